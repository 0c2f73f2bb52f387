/*
 * Builds each history row from an FMHistoryBarcodeEntity, inflating one layout for type 0 entries
 * and another for all other types. Rows read edit mode and the selection from the host through
 * isDelState and getClearList. The Activity passed in must therefore be an
 * FMBarcodeHistoryActivity, or the cast in getView fails. Row images come from
 * FMHistoryBarcodeManager's bitmap cache keyed by file path, with two placeholder bitmaps loaded
 * once in the constructor. computationTime turns the stored date text into a short relative time.
 */
package com.albetra.mine.history;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.view.CustomTextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FMBarcodeHistoryAdapter extends ArrayAdapter<FMHistoryBarcodeEntity> {
	private Activity activity;
	private BitmapLoader loader;
	private Bitmap loading;
	private Bitmap noImage;
	/**
	 * Read once; rows get text size 14 when the width is 1080 or more, or exactly 540.
	 */
	private int screenWidth = FmTmApplication.getInstance().getScreenWidth();
	
	public FMBarcodeHistoryAdapter(Activity activity, List<FMHistoryBarcodeEntity> list) {
		super(activity, 0, list);
		this.activity = activity;
		loader = FmTmApplication.getInstance().getLoader();
		// Both placeholders are loaded once and shared by every row.
		loading = loader.loadBitmap(R.drawable.img2);
		noImage = loader.loadBitmap(R.drawable.no_commodity);
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		FMHistoryBarcodeEntity entry = getItem(position);
		View view;
		
		// 类型0为商品条码，其余为二维码
		if(entry.getType()==0){
			// A new row is inflated on every call; convertView is not used.
			view = LayoutInflater.from(activity).inflate(R.layout.barcode_history_list_info, null);
			
			TextView barcode = (TextView) view.findViewById(R.id.barcode);
			TextView time = (TextView) view.findViewById(R.id.time);
			TextView goodsName = (TextView) view.findViewById(R.id.goodsName);
			TextView price = (TextView) view.findViewById(R.id.price);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			ImageView check = (ImageView) view.findViewById(R.id.check);
			if(screenWidth>=1080||screenWidth==540){
				barcode.setTextSize(14);
			}
			
			FMBarcodeHistoryActivity historyActivity = (FMBarcodeHistoryActivity) activity;
			// In edit mode the tag is set to the entry's file path, the same key
			// FMBarcodeHistoryActivity puts into clearList, so a redrawn row shows as selected
			// while its path is in the list.
			if(historyActivity.isDelState()){
				check.setTag(entry.getFilePath());
				check.setVisibility(View.VISIBLE);
				List<String> clearList = historyActivity.getClearList();
				String flag = (String) check.getTag();
				if(clearList.contains(flag)){
					check.setBackgroundResource(R.drawable.selected);
				}else{
					check.setBackgroundResource(R.drawable.be_selected);
				}
			}else{
				check.setTag("");
				check.setVisibility(View.GONE);
			}
			
			time.getPaint().setFakeBoldText(true);
			if (!TextUtils.isEmpty(entry.getDate())){
				String date = computationTime(entry.getDate());
				time.setText(date);
			}
			if (!TextUtils.isEmpty(entry.getTypeDetail())){
				barcode.setText("条码："+entry.getTypeDetail());
			}
			
			String displayContent = entry.getDisplayContent();
			// Only null falls back to the grey placeholder text; an empty string is still shown in
			// the dark color.
			if (displayContent != null){
				//泛色
				goodsName.setTextColor(Color.rgb(51, 51, 51));
				goodsName.setText(displayContent);
			} else {
				goodsName.setTextColor(Color.rgb(153, 153, 153));
				goodsName.setText(activity.getString(R.string.FMBarcodeHistoryActivity_noGoodsInfo));
			}
			
			String info = entry.getOtherDetail();
			// An empty price leaves the price view as the layout sets it.
			if (!TextUtils.isEmpty(info)){
				//泛色
				price.setTextColor(this.getContext().getResources().getColor(R.color.orange));
				price.setText(info);
			}
			
			String path = entry.getFilePath();
			// Without a path the no-image bitmap is shown; otherwise the loading bitmap is set and
			// then replaced in the same call by the cached bitmap, or by the no-image bitmap when
			// the cache misses or throws.
			if (TextUtils.isEmpty(path)) {
				image.setImageBitmap(noImage);
			} else {
				image.setImageBitmap(loading);
				Bitmap cachedBitmap = null;
				try {
				 	cachedBitmap = FMHistoryBarcodeManager.getInstance().getBitmapFromCache(path);
				}catch(Exception e){
					e.printStackTrace();
				}
				if (cachedBitmap == null) {
					image.setImageBitmap(noImage);
				} else {
					image.setImageBitmap(cachedBitmap);
				}
			}
		}else{
			view = LayoutInflater.from(activity).inflate(R.layout.barcode_history_list_info2, null);
			
			TextView time = (TextView) view.findViewById(R.id.time);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			TextView name = (TextView) view.findViewById(R.id.name);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			CustomTextView text = (CustomTextView) view.findViewById(R.id.text1);
			ImageView check = (ImageView) view.findViewById(R.id.check);
			if(screenWidth>=1080||screenWidth==540){
				name.setTextSize(14);
			}
			
			// Types 1 to 4 each get their own label and icon; any other non-zero type keeps the
			// layout's defaults.
			if (entry.getType() == 1){
				//名片
				name.setText(activity.getString(R.string.FMBarcodeHistoryAdapter_card));
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.qr_7));
			} else if (entry.getType() == 2){
				//网址URL
				name.setText(activity.getString(R.string.FMBarcodeHistoryAdapter_url));
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.qr_5));
			} else if (entry.getType() == 3){
				//文本
				name.setText(activity.getString(R.string.FMBarcodeHistoryAdapter_text));
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.qr_15));
			} else if (entry.getType() == 4){
				//电子票
				name.setText(activity.getString(R.string.FMBarcodeHistoryAdapter_huoche));
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.qr_13));
			}
			
			// Types 1, 2 and 4 use the one-argument SetText; type 3 and any unlisted type pass
			// true as well.
			if (entry.getType() != 2 && entry.getType() != 1 && entry.getType() != 4){
				if (!TextUtils.isEmpty(entry.getDisplayContent())){
					text.SetText(entry.getDisplayContent(),true);
				}
			} else {
				if (!TextUtils.isEmpty(entry.getDisplayContent())){
					text.SetText(entry.getDisplayContent());
				}
			}
			
			time.getPaint().setFakeBoldText(true);
			if (!TextUtils.isEmpty(entry.getDate())){
				String date = computationTime(entry.getDate());
				time.setText(date);
			}
			String path = entry.getFilePath();
			if (TextUtils.isEmpty(path)) {
				image.setImageBitmap(noImage);
			} else {
				image.setImageBitmap(loading);
				Bitmap cachedBitmap = null;
				try {
				 	cachedBitmap = FMHistoryBarcodeManager.getInstance().getBitmapFromCache(path);
				}catch(Exception e){
					e.printStackTrace();
				}
				if (cachedBitmap == null) {
					image.setImageBitmap(noImage);
				} else {
					image.setImageBitmap(cachedBitmap);
				}
			}
			
			FMBarcodeHistoryActivity historyActivity = (FMBarcodeHistoryActivity) activity;
			if(historyActivity.isDelState()){
				check.setTag(entry.getFilePath());
				check.setVisibility(View.VISIBLE);
				List<String> clearList = historyActivity.getClearList();
				String flag = (String) check.getTag();
				if(clearList.contains(flag)){
					check.setBackgroundResource(R.drawable.selected);
				}else{
					check.setBackgroundResource(R.drawable.be_selected);
				}
			}else{
				check.setTag("");
				check.setVisibility(View.GONE);
			}
		}
		// Both layouts get the same background after their fields are filled.
		view.setBackgroundResource(R.drawable.sale_type_item_bg);
		
		return view;
	}
	
	/**
	 * 计算扫描时间
	 * @param times
	 * @return
	 */
	private String computationTime(String times){
		// Returns "" when the input is empty or any date part cannot be extracted or parsed.
		String date = "";
		
		if (!TextUtils.isEmpty(times)){
			String year = "";
			String month = "";
			String day = "";
			String hours = "";
			String minute = "";
			// The text is split in turn on the localized year, month and day strings and then on
			// ":"; each step needs at least two pieces, so a missing marker leaves a field empty
			// and the result "".
			String[] dates = times.split(activity.getString(R.string.year));
			if (dates != null && dates.length >=2){
				year = dates[0];
				if (!TextUtils.isEmpty(dates[1])){
					String[] month_day = dates[1].split(activity.getString(R.string.month));
					if (month_day != null && month_day.length >= 2){
						month = month_day[0]; 
						
						if (!TextUtils.isEmpty(month_day[1])){
							String[] day_time = month_day[1].split(activity.getString(R.string.day));
							if (day_time != null && day_time.length >=2){
								day = day_time[0];
								if (!TextUtils.isEmpty(day_time[1])){
									String[] hour_minute = day_time[1].split(":");
									if (hour_minute != null && hour_minute.length >= 2){
										// The first character of the hour piece is dropped, so a
										// remainder of " 14:30" after the day marker gives hours
										// "14" and minute "30".
										hours = hour_minute[0].substring(1);
										minute = hour_minute[1];
									}
								}
							}
						}
					}
				}
			}
			if (!TextUtils.isEmpty(year) && !TextUtils.isEmpty(month) && !TextUtils.isEmpty(day) && !TextUtils.isEmpty(hours) && !TextUtils.isEmpty(minute)){
				String dateString = year + "-" + month + "-" + day + " " + hours + ":" + minute;
				// The parse uses the ParsePosition form, which returns null instead of throwing on
				// bad text; the null is checked below.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				ParsePosition pos = new ParsePosition(0);
				if (formatter != null){
					Date parsedDate = formatter.parse(dateString, pos);//可能为null
					if (parsedDate != null){
						// Both times are in whole seconds, so diff counts seconds elapsed since
						// the scan.
						long used = parsedDate.getTime() / 1000;//时间戳
						long now = System.currentTimeMillis() / 1000;
						// Zero or negative diff shows the just-now text. For example, diff 7200
						// gives 7200/3600 = 2 plus the hour suffix, and diff 100000 gives 1 plus
						// the day suffix by integer division. Diff 40000000 passes the one-year
						// threshold and shows the full year, month and day.
						long diff = now - used;
						
						//计算出时间差，在进行逻辑判断
						if (diff > 0){
							//说明是过去的时间戳
							//判断时间差 diff：1分钟=60 ；1小时=3600 ；1天=86400 ；1个月=2592000 ；1年=31536000
							if (diff >= 31536000){
								//1年前
								date = year + activity.getString(R.string.year) + month + activity.getString(R.string.month) + day + activity.getString(R.string.day);
							} else if (diff >= 2592000){
								//1个月前
								date = month + activity.getString(R.string.month) + day + activity.getString(R.string.day);
							}else if (diff >= 86400 && diff < 2592000){
								//几天前
								date = diff / 86400 + activity.getString(R.string.FMBarcodeHistoryAdapter_day_after);
							} else if (diff >= 3600 && diff < 86400){
								//几小时前
								date = diff / 3600 + activity.getString(R.string.FMBarcodeHistoryAdapter_hour_after);
							} else if (diff >= 60 && diff < 3600){
								//几分钟前
								date = diff / 60 + activity.getString(R.string.FMBarcodeHistoryAdapter_minute_after);
							} else if (diff < 60){
								//刚刚
								date = activity.getString(R.string.FMBarcodeHistoryAdapter_just_now);
							}
						} else {
							//刚刚
							date = activity.getString(R.string.FMBarcodeHistoryAdapter_just_now);
						}
					} 
				}
			}
		}
		// Returns the relative text, or "" when no branch above set it.
		return date;
	}
}
