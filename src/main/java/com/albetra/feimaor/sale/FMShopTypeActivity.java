/*
 * Shows a shop's promotion types. onCreate sizes the root layout to the screen, sets a scaled
 * background, reads "pmainid" from the launching intent and starts a "promotionType" request while
 * a loading dialog is shown. The package-private static helpers take the activity as an argument,
 * so other classes in this package can use them to build the list, clear the pending task, show an
 * error or close the screen. Each row with an image URL starts an image load keyed by its row
 * index, which is why iconViews and iconBitmaps are sized to the item count. A broadcast receiver
 * is registered only between onStart and onStop, and onDestroy releases cached drawables and
 * recycles icon bitmaps.
 */
package com.albetra.feimaor.sale;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.AppListener;
import com.albetra.feimaor.model.SaleItem;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.net.http.HttpTask;

import java.util.List;

public class FMShopTypeActivity extends Activity implements View.OnClickListener {
	/**
	 * Pixel sizes and density are read once, when the instance is constructed, from the
	 * application's display metrics.
	 */
	private int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;
	private int screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
	/**
	 * Scales dp to pixels for row padding; with density 2.0, 10dp becomes 20 px.
	 */
	float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
	Bitmap loadFailBitmap = null;
	Bitmap[] iconBitmaps;
	ImageView[] iconViews;
	/**
	 * Static, and replaced in every onCreate, so it refers to the ShopHandler of the most recently
	 * created instance.
	 */
	public static Handler handler;
	LoadingDialog loadingDialog;
	HttpTask requestTask;
	private BroadcastReceiver receiver;
	AppListener shopInfo;
	String mainId;
	Bitmap background;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fm_sale_shop_type);
		FeimaorApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		main.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,screenHeight));
		BitmapLoader bitmapLoader = FeimaorApplication.getInstance().getCacheManager();
		int width = FeimaorApplication.getInstance().getScreenWidth();
		int height = FeimaorApplication.getInstance().getScreenHeight();
		// Scaled to the screen width only; the matching release by resource id happens in
		// onDestroy.
		Bitmap background = bitmapLoader.decodeScaled(R.drawable.sale_bg,width);
		main.setBackgroundDrawable(new BitmapDrawable(background));
		handler = new ShopHandler(this);
		Intent intent = getIntent();
		mainId = intent.getStringExtra("pmainid");
		loadShop();
	}

	/**
	 * Lets a class in this package drop the activity's reference to the finished request.
	 */
	static void clearRequestTask(FMShopTypeActivity activity) {
		activity.requestTask = null;
	}

	final void loadShop() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		loadingDialog.setOnDismissListener(new ShopDismissListener(this));
		// Builds the JSON body by concatenation: mainId "123" gives {"pmainid":"123"}, and a
		// missing extra gives {"pmainid":"null"}.
		String param = "{\"pmainid\":\"" + mainId + "\"}";
		// Kept in a field so that clearRequestTask can clear it later.
		requestTask = new ShopRequest(this, this, FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getUtil());
		requestTask.request("promotionType", param, param, false);
	}

	// Fills the list with one row per sale item; the first row also shows the shop's name and time.
	static void showShopTypes(FMShopTypeActivity activity) {
		Button backBtn = (Button) activity.findViewById(R.id.back);
		backBtn.setOnClickListener(activity);
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.list);
		List<SaleItem> saleList = activity.shopInfo.getSaleItems();
		if (saleList == null) {
			return;
		}
		// Slot i in both arrays belongs to row i, and the same index is passed to the image
		// loader.
		activity.iconViews = new ImageView[saleList.size()];
		activity.iconBitmaps = new Bitmap[saleList.size()];
		for (int i = 0; i < saleList.size(); i++) {
			RelativeLayout item;
			if (i == 0) {
				item = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.sale_type_list_head, null);
				TextView shopName = (TextView) item.findViewById(R.id.shopName);
				TextView shopTime = (TextView) item.findViewById(R.id.shopTime);
				shopName.setText(activity.shopInfo.getTitle());
				shopTime.setText(activity.shopInfo.getDate());
			} else {
				item = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.sale_type_list_info, null);
			}
			ImageView icon = (ImageView) item.findViewById(R.id.icon);
			TextView nameTv = (TextView) item.findViewById(R.id.name);
			TextView detail = (TextView) item.findViewById(R.id.detail);
			ImageView line = (ImageView) item.findViewById(R.id.line);
			icon.setVisibility(View.VISIBLE);
			activity.iconViews[i] = icon;
			String urlStr = saleList.get(i).getImageUrl();
			// Rows with a null or empty URL start no load, so their iconBitmaps slot stays null.
			if (!TextUtils.isEmpty(urlStr)) {
				new ShopImageLoader(activity, activity, FeimaorApplication.getInstance().getOpCodeB(), FeimaorApplication.getInstance().getUtil()).loadImage(urlStr, i);
			}
			// A status of 1 marks the item name in red; every other status keeps the layout's
			// default colour.
			if (saleList.get(i).getStatus() == 1) {
				nameTv.setTextColor(Color.RED);
			}
			nameTv.setText(saleList.get(i).getName());
			detail.setText(saleList.get(i).getDetail());
			// Row 0 keeps the header layout's own background. With three items, row 1 gets the
			// center background, and row 2 hides its divider and gets the bottom background.
			if (i != 0) {
				if (i == saleList.size() - 1) {
					line.setVisibility(View.GONE);
					item.setBackgroundResource(R.drawable.list_bottom_info_bg);
				} else {
					item.setBackgroundResource(R.drawable.list_center_info_bg);
				}
			}
			nameTv.setPadding((int) (activity.density * 10.0f), (int) (6.0f * activity.density), 0, 0);
			detail.setPadding((int) (activity.density * 10.0f), 0, 0, 0);
			// Each row's listener captures that item's link at build time.
			item.setOnClickListener(new ShopItemClick(activity, saleList.get(i).getLink()));
			list.addView(item);
		}
	}

	static void showErrorDialog(FMShopTypeActivity activity, String message) {
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setMessage(message);
		// Because the dialog cannot be cancelled, it is closed only through its positive button,
		// which is handled by ShopErrorListener.
		dialog.setCancelable(false);
		dialog.setPositiveButton(activity.getString(R.string.ok), new ShopErrorListener(activity));
		dialog.show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed by returning true, and the activity is removed through the
		// application instead of by the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FeimaorApplication.getInstance().removeActivity(this);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		}

	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with the decodeScaled call in onCreate for the same resource id.
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.sale_bg);
		if (background != null && !background.isRecycled()) {
			background.recycle();
			background = null;
		}

		if (loadFailBitmap != null) {
			FeimaorApplication.getInstance().getCacheManager().release(R.drawable.logo_load_fail);
		}

		if (iconBitmaps != null) {
			// Each loaded icon is recycled once, and its slot is set to null so that a later pass
			// skips it.
			for (int i = 0; i < iconBitmaps.length; i++) {
				if (iconBitmaps[i] != null && !iconBitmaps[i].isRecycled()) {
					iconBitmaps[i].recycle();
					iconBitmaps[i] = null;
				}
			}
		}
	}

	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.albetra.feimaor");
		// A new receiver is created on every onStart because onStop unregisters the previous one.
		receiver = new ShopReceiver(this);
		registerReceiver(receiver, filter);
	}

	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	static void closeActivity(FMShopTypeActivity activity) {
		FeimaorApplication.getInstance().removeActivity(activity);
	}
}
