/*
 * Shows a product's details passed in through the launching Intent: name, barcode, maker, author,
 * publisher and a description page URL. onCreate reads the extras, and then initLayout hides each
 * row whose value is null or empty and fills in the rest. The URL is loaded into a WebView only
 * when one is given. A pre-draw listener then sizes that WebView to the screen space left below
 * the top section, using the screenHeight field that onCreate has already raised to the longer
 * screen side. The back key, the home button and the back view each call exit().
 */
package com.albetra.parity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.view.CustomTextView;

public class FMGoodsDetailActivity extends BaseActionBarActivity implements View.OnClickListener {

	private String goodsName;
	private String barcode;
	private String company;
	private String author;
	private String publishhouse;
	private WebView web;
	private String descpUrl;
	private BitmapLoader loader;
	/**
	 * Starts as the display height. onCreate replaces it with the larger of height and width
	 * before the first draw reads it, so in landscape the longer side is used.
	 */
	private int screenHeight = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().heightPixels;
	/**
	 * Pixels per dp, used to turn the fixed 80 dp and 50 dp allowances in the web view height into
	 * pixels.
	 */
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;

	@Override
	public void changeSkin() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_detail);

		loader = FmTmApplication.getInstance().getLoader();
		FmTmApplication.getInstance().addActivity(this);
		LinearLayout main = (LinearLayout) findViewById(R.id.main);
		// Forces the root layout to the full screen size reported by the application, whatever
		// size the XML gives it.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(FmTmApplication.getInstance().getScreenWidth(), FmTmApplication
				.getInstance().getScreenHeight());
		main.setLayoutParams(lp);

		Intent intent = getIntent();
		goodsName = intent.getStringExtra("goodsName");
		barcode = intent.getStringExtra("barcode");
		company = intent.getStringExtra("company");
		author = intent.getStringExtra("author");
		publishhouse = intent.getStringExtra("publishhouse");
		descpUrl = intent.getStringExtra("descpUrl");
		// initLayout must run after the extras are read, because it decides each row's visibility
		// from these fields.
		initLayout();

		int width = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels;
		// Runs after initLayout but before any draw, so the pre-draw listener sees this value. For
		// example, 1080 x 1920 keeps 1920, and 1920 x 1080 also yields 1920.
		screenHeight = screenHeight > width ? screenHeight : width;

		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(
				getString(R.string.FMComparePriceActivity_goods_detail)));
	}

	private void initLayout() {

		Button back = (Button) findViewById(R.id.back);

		LinearLayout nameLayout = (LinearLayout) findViewById(R.id.nameLayout);
		LinearLayout barcodeLayout = (LinearLayout) findViewById(R.id.barcodeLayout);
		LinearLayout companyLayout = (LinearLayout) findViewById(R.id.companyLayout);
		LinearLayout authorLayout = (LinearLayout) findViewById(R.id.authorLayout);
		LinearLayout publishhouseLayout = (LinearLayout) findViewById(R.id.publishhouseLayout);
		LinearLayout webLayout = (LinearLayout) findViewById(R.id.webLayout);

		CustomTextView nameText = (CustomTextView) findViewById(R.id.name);
		TextView barcodeText = (TextView) findViewById(R.id.barcode);
		TextView companyText = (TextView) findViewById(R.id.company);
		TextView authorText = (TextView) findViewById(R.id.author);
		TextView publishhouseText = (TextView) findViewById(R.id.publishhouse);
		web = (WebView) findViewById(R.id.web);
		final TextView emptyView = (TextView) findViewById(R.id.view);
		final LinearLayout topLayout = (LinearLayout) findViewById(R.id.topLayout);

		web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 设置优先只使用一列进行布局

		// 名称
		if (TextUtils.isEmpty(goodsName)) {
			nameLayout.setVisibility(View.GONE);
		} else {
			nameLayout.setVisibility(View.VISIBLE);
			nameText.SetText(goodsName);
		}
		// 条形码
		if (TextUtils.isEmpty(barcode)) {
			barcodeLayout.setVisibility(View.GONE);
		} else {
			barcodeLayout.setVisibility(View.VISIBLE);
			barcodeText.setText(barcode);
		}
		// 生产厂商
		if (TextUtils.isEmpty(company)) {
			companyLayout.setVisibility(View.GONE);
		} else {
			companyLayout.setVisibility(View.VISIBLE);
			companyText.setText(company);
		}
		// 作者
		if (TextUtils.isEmpty(author)) {
			authorLayout.setVisibility(View.GONE);
		} else {
			authorLayout.setVisibility(View.VISIBLE);
			authorText.setText(author);
		}
		// 出版社
		if (TextUtils.isEmpty(publishhouse)) {
			publishhouseLayout.setVisibility(View.GONE);
		} else {
			publishhouseLayout.setVisibility(View.VISIBLE);
			publishhouseText.setText(publishhouse);
		}
		// 描述
		if (TextUtils.isEmpty(descpUrl)) {
			webLayout.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			webLayout.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			WebSettings webSettings = web.getSettings();
			webSettings.setBlockNetworkImage(true); // 把图片加载放在最后来加载渲染
			webSettings.setJavaScriptEnabled(true);
			web.loadUrl(descpUrl);
			web.requestFocus();
		}

		// size the web view to fill the space left below the top layout
		ViewTreeObserver vto = topLayout.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The measured height is available here because onPreDraw runs after layout. Rows
				// hidden as GONE add nothing to it, so missing fields leave the web view more
				// room.
				int height = topLayout.getMeasuredHeight();

				int statusHeight = FmTmApplication.getInstance().getStatusHeight(FMGoodsDetailActivity.this);
				// Subtracts the status bar, 80 dp and 50 dp of fixed space, and the top section
				// from the screen height. For example, at density 3: 1920 - 75 - 240 - 600 - 150 =
				// 855 px.
				int webHeight = (int) (screenHeight - statusHeight - 80 * density - height - 50 * density);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, webHeight);
				web.setLayoutParams(lp);
				// Returning true lets this draw go ahead. The listener stays registered, so the
				// height is recomputed before each draw.
				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed after exit(), so the framework's default back handling does not also
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			exit();
			break;
		default:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so the home case reports the item as handled; other items defer to the
		// superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			exit();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
