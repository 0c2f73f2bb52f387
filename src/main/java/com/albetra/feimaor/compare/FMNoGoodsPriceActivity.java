/*
 * Screen shown when a barcode lookup finds no goods: it shows a prompt plus the barcode extra over
 * images taken from the shared bitmap cache. The back key and the back, scan and reScan controls
 * all close it through the application's removeActivity. While started it registers a ScanReceiver
 * for the com.albetra.feimaor action and unregisters it in onStop, so the receiver is live only
 * between those two calls. onDestroy releases the cached drawables by resource id.
 */
package com.albetra.feimaor.compare;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;

/**
 * 未找到比价结果界面
 * 
 */
public class FMNoGoodsPriceActivity extends Activity implements View.OnClickListener {
	private String barcode;
	private BroadcastReceiver receiver;

	// 屏幕参数
	private int screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
	private float screenDensity = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
	/**
	 * Recycled and cleared in onDestroy when it is non-null and not yet recycled.
	 */
	Bitmap background;
	/**
	 * Static, so it refers to the NoGoodsHandler of the most recently created instance.
	 */
	public static Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.no_goods_price);
		FeimaorApplication.getInstance().addActivity(this);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
		int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,
				screenHeight));
		// 获取背景
		BitmapLoader bl = FeimaorApplication.getInstance().getCacheManager();
		int bitmapWidth = FeimaorApplication.getInstance().getScreenWidth();
		FeimaorApplication.getInstance().getScreenHeight();
		Bitmap bitmap1 = bl.getScaledBitmap(R.drawable.home_bg, bitmapWidth);
		@SuppressWarnings("deprecation")
		BitmapDrawable drawable = new BitmapDrawable(bitmap1);
		mainLayout.setBackgroundDrawable(drawable);
		handler = new NoGoodsHandler(this);

		Button back = (Button) findViewById(R.id.back);
		Button scan = (Button) findViewById(R.id.scan);
		RelativeLayout reScan = (RelativeLayout) findViewById(R.id.reScan);
		back.setOnClickListener(this);
		scan.setOnClickListener(this);
		reScan.setOnClickListener(this);

		LinearLayout middleLayout = (LinearLayout) findViewById(R.id.mainLayout);
		// Side padding is 10dp turned into pixels and top padding is a fifth of the height; e.g.
		// density 2.0 and height 1280 give 20px sides and a 256px top.
		middleLayout.setPadding((int) (10 * screenDensity), this.screenHeight / 5,
				(int) (10 * screenDensity), 0);

		RelativeLayout bottom = (RelativeLayout) findViewById(R.id.bottom);
		Bitmap barcode_bg = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.esau_barcode_bg);
		bottom.setBackgroundDrawable(new BitmapDrawable(barcode_bg));

		ImageView imageView = (ImageView) findViewById(R.id.noGoods);
		imageView.setImageBitmap(FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.no_barcode_goods));

		Intent intent = getIntent();
		// If the extra is missing, barcode is null and StringBuilder.append writes the text "null"
		// after the prompt.
		barcode = intent.getStringExtra("barcode");
		TextView tv=(TextView) findViewById(R.id.name);
		String str=String.valueOf(getString(R.string.FMNoGoodsPriceActivity_find_barcode));
		tv.setText(new StringBuilder(str).append(barcode).toString());
		
	}
	/**
	 * Consumes the back key and closes through the registry instead of the default finish; every
	 * other key goes to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FeimaorApplication.getInstance().removeActivity(this);
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		// scan and reScan share one branch and, like back, they only close this screen.
		case R.id.scan:
		case R.id.reScan:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		}
	}

	public void onResume() {
		super.onResume();
	}

	static void closeActivity(FMNoGoodsPriceActivity activity) {
		FeimaorApplication.getInstance().removeActivity(activity);
	}

	public void onDestroy() {
        super.onDestroy();
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.home_bg);
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.no_barcode_goods);
		FeimaorApplication.getInstance().getCacheManager().release(R.drawable.esau_barcode_bg);
		if(background != null && !background.isRecycled()) {
			background.recycle();
			background = null;
	    }
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop must stay paired, because unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.albetra.feimaor");
		receiver = new ScanReceiver(this);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}
}
