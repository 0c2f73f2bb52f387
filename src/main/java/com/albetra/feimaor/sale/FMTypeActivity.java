/*
 * Lists sale items from one of three sources, chosen by the "from" intent extra. A value of 13
 * uses the page state's items and hides the header, 14 uses the application's AppListener with its
 * title and date, and any other value uses the TypeGroup at "index" in the page state. Placeholder
 * bitmaps are taken from the cache manager in onCreate before the list is built, and onDestroy
 * releases them by the same resource ids. The back button and the back key both go through
 * closeActivity, which removes the activity and plays a closing animation.
 */
package com.albetra.feimaor.sale;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.AppListener;
import com.albetra.feimaor.model.DmCollection;
import com.albetra.feimaor.model.SaleItem;
import com.albetra.feimaor.model.TypeGroup;
import com.albetra.feimaor.util.BitmapLoader;

import java.util.List;

public class FMTypeActivity extends Activity implements View.OnClickListener {
	ImageView[] iconViews;
	Bitmap[] iconBitmaps;
	Bitmap loadFailBitmap;
	/**
	 * Both default to -1 when the extra is missing. With from -1 the TypeGroup branch runs, and
	 * index -1 then fails its range check, so no rows are built.
	 */
	private int from;
	private int index;
	private float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
	private Bitmap loadingBitmap;
	private Bitmap noImageBitmap;
	private DmCollection dmCollection;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.type_layout);
		FeimaorApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		int width = FeimaorApplication.getInstance().getScreenWidth();
		int height = FeimaorApplication.getInstance().getScreenHeight();
		main.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		BitmapLoader bitmapLoader = FeimaorApplication.getInstance().getCacheManager();
		width = FeimaorApplication.getInstance().getScreenWidth();
		height = FeimaorApplication.getInstance().getScreenHeight();
		Bitmap background = bitmapLoader.decodeScaled(R.drawable.comment_bg2,width);
		main.setBackgroundDrawable(new BitmapDrawable(background));
		Intent intent = getIntent();
		from = intent.getIntExtra("from", -1);
		index = intent.getIntExtra("index", -1);
		// The same resource ids are released in onDestroy, so every getBitmap here needs a
		// matching release there.
		loadingBitmap = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.small_loading);
		loadFailBitmap = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.small_load_fail);
		
		// Fetched only in the no-image state, which is why onDestroy releases it only when it is
		// non-null.
		if(FeimaorApplication.getInstance().isNoImageState()){
			noImageBitmap = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.small_noimage);
		}
		
		ImageButton backBtn = (ImageButton) findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		// May be null; branch 13 and the default branch both check it before use.
		dmCollection = FeimaorApplication.getInstance().getPageState();
		populateList();
	}

	private void populateList() {
		LinearLayout top = (LinearLayout) findViewById(R.id.topLayout);
		TextView name = (TextView) findViewById(R.id.name);
		TextView date = (TextView) findViewById(R.id.date);
		List<SaleItem> saleList = null;
		if (from == 13) {
			top.setVisibility(View.GONE);
			if (dmCollection != null) {
				saleList = dmCollection.getSaleItems();
			}
		} else if (from == 14) {
			AppListener appListener = FeimaorApplication.getInstance().getAppListener();
			// Returning here builds no list, and the header keeps the visibility set by the
			// layout.
			if (appListener == null) {
				return;
			}
			saleList = appListener.getSaleItems();
			top.setVisibility(View.VISIBLE);
			name.setText(appListener.getTitle());
			date.setText(appListener.getDate());

		} else {
			top.setVisibility(View.VISIBLE);
			// The range check keeps get() in bounds; with 3 groups, index 3 is skipped, saleList
			// stays null and no rows are added.
			if (dmCollection != null && index >= 0 && index < dmCollection.getTypeGroups().size()) {
				TypeGroup typeGroup = (TypeGroup) dmCollection.getTypeGroups().get(index);
				if (typeGroup == null) {
					return;
				}
				saleList = typeGroup.getSaleItems();
				name.setText(typeGroup.getName());
				date.setText(typeGroup.getDate());
			}
		}

		LinearLayout list = (LinearLayout) findViewById(R.id.list);
		if (saleList == null) {
			return;
		}
		// Slot i belongs to row i, and the same index goes to the image loader.
		iconViews = new ImageView[saleList.size()];
		iconBitmaps = new Bitmap[saleList.size()];
		for (int i = 0; i < saleList.size(); i++) {
			LayoutInflater inflater = LayoutInflater.from(this);
			RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.sale_type_list_info, null);
			ImageView icon = (ImageView) item.findViewById(R.id.icon);
			TextView nameTv = (TextView) item.findViewById(R.id.name);
			TextView detail = (TextView) item.findViewById(R.id.detail);
			iconViews[i] = icon;
			// The state is checked again for every row. In the no-image state no download starts,
			// so the iconBitmaps slots stay null.
			if(FeimaorApplication.getInstance().isNoImageState()){
				icon.setImageBitmap(noImageBitmap);
			}else{
				icon.setImageBitmap(loadingBitmap);
				String urlStr = saleList.get(i).getImageUrl();
				if (!TextUtils.isEmpty(urlStr)) {
					TypeImageLoader imageloader = new TypeImageLoader(this, this, FeimaorApplication.getInstance().getOpCodeB(), FeimaorApplication.getInstance().getUtil());
					imageloader.loadImage(urlStr, i);
				}
			}

			// A status of 1 marks the item name in red.
			if (saleList.get(i).getStatus() == 1) {
				nameTv.setTextColor(Color.RED);
			}
			nameTv.setText(saleList.get(i).getName());
			detail.setText(saleList.get(i).getDetail());
			// Top padding of 6dp in pixels; with density 1.5 this is 9 px.
			item.setPadding(0, (int) (6 * density), 0, 0);
			item.setOnClickListener(new TypeItemClick(this, saleList.get(i).getLink()));
			list.addView(item);
		}

	}

	/**
	 * The transition is overridden after removal, so the close uses the type_close animation.
	 */
	final void closeActivity() {
		FeimaorApplication.getInstance().removeActivity(this);
		overridePendingTransition(R.anim.invariant, R.anim.type_close);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			closeActivity();
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with decodeScaled and getBitmap in onCreate, by resource id.
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.comment_bg2);
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.small_loading);
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.small_load_fail);
		if(noImageBitmap != null){
			FeimaorApplication.getInstance().getCacheManager().release(R.drawable.small_noimage);
		}
		if(iconBitmaps != null){
			// Recycles each icon that was loaded and not yet recycled, then clears its slot.
			for(int i=0;i<iconBitmaps.length;i++){
				if(iconBitmaps[i] != null && !iconBitmaps[i].isRecycled()){
					iconBitmaps[i].recycle();
					iconBitmaps[i] = null;
				}
			}
		}
		
	}

}
