/*
 * Shows a list of promotion products related to the goods id passed in the intent. If the "json"
 * extra holds a result, it is parsed into saleData and the list is built at once; otherwise
 * loadProducts sends a "promotionProducts" request through a PromotionCallback with a loading
 * dialog. setupList adds the header, the adapter, a spinning footer when there is more than one
 * page, and a scroll listener, and refreshList later updates counts and drops the footer once
 * everything is loaded. Package-level static helpers let the handler, callback, dialog and
 * receiver classes reset state, show messages or close the page. The refresh broadcast receiver is
 * live only between onStart and onStop.
 */
package com.albetra.feimaor.parity;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.PromotionResult;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FMRelatedSaleActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private String goodsId;
	private String json;

	ListView listView;
	SaleListAdapter adapter;
	PromotionResult saleData;

	HttpTask requestTask;
	private BroadcastReceiver receiver;
	/**
	 * Static, so after each onCreate it points to the RelatedSaleHandler of the newest instance.
	 */
	public static Handler handler;
	LoadingDialog loadingDialog;

	// 列表总数据数
	int totalCount;
	// 已加载数据数
	int loadedCount;
	boolean loadedFlag;

	LinearLayout footerView;

	Bitmap background;
	// 屏幕宽度
	private int screenWidth = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().widthPixels;
	// 屏幕高度
	private int screenHeight = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().heightPixels;

	/**
	 * These static helpers take the activity explicitly so the separate listener and callback
	 * classes can reset its fields.
	 */
	static void clearRequestTask(FMRelatedSaleActivity activity) {
		activity.requestTask = null;
	}

	static void clearFooterShown(FMRelatedSaleActivity activity) {
		activity.footerShown = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.related_sale);
		FeimaorApplication.getInstance().addActivity(this);
		// 设置背景图片
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.main);
		// Forces the root to the full screen size in pixels, as read when the instance was built.
		layout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,
				screenHeight));
		FeimaorApplication.getInstance().getScreenHeight();
		// The sale_bg bitmap is loaded by id here and recycled by the same id in onDestroy.
		layout.setBackgroundDrawable(new BitmapDrawable(FeimaorApplication
				.getInstance()
				.getCacheManager()
				.loadBitmap(R.drawable.sale_bg,
						FeimaorApplication.getInstance().getScreenWidth())));

		Intent intent = getIntent();
		goodsId = intent.getStringExtra("goodsId");
		json = intent.getStringExtra("json");

		handler = new RelatedSaleHandler(this);

		// With no usable json extra the first page is fetched over the network, with a dialog
		// shown.
		if (TextUtils.isEmpty(json)) {
			loadProducts(true);
		} else {
			// If parsing fails only the stack trace is printed, and setupList never runs, so the
			// list gets no adapter.
			try {
				JSONObject jsonObject = new JSONObject(json);
				saleData = new PromotionResult(jsonObject);
				totalCount = saleData.getTotalCount();
				setupList();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Page number written into each request body.
	 */
	int pageIndex = 0;

	/*
	 * 拉取折扣商品列表
	 */
	final void loadProducts(boolean isDialog) {

		// The dialog appears only when isDialog is true; its dismiss listener receives this
		// activity.
		if (isDialog) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			loadingDialog
					.setOnDismissListener(new RelatedSaleDismissListener(this));
		}
		// The body is built by concatenation with goodsId placed between quotes as is, e.g.
		// goodsId A1 and page 0 give "goodsid":"A1" and "pageIndex":0.
		String json = "{\"promotshowtype\":1,\"ptypeid\":0,\"goodsid\":\""
				+ goodsId + "\",\"displaySortType\":0,\"distType\":0,"
				+ "\"pageIndex\":" + pageIndex + "}";
		requestTask = new PromotionCallback(this, this, FeimaorApplication
				.getInstance().getServerUrl(),
				FeimaorApplication.getInstance().getUtil(), isDialog);
		requestTask.execute("promotionProducts", json, json, true);
	}

	boolean busy = false;
	boolean footerShown = false;

	/**
	 * 填充列表
	 */
	final void setupList() {
		// Counts only the products already held in saleData.
		loadedCount = saleData.getProducts().size();

		Button button1 = (Button) findViewById(R.id.back);
		Button button2 = (Button) findViewById(R.id.type);
		button1.setOnClickListener(this);
		button2.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.list);

		// The footer is added once when totalCount exceeds one page, e.g. 25 against a page size
		// of 10, and footerShown stops it from being added twice; with 8 it is left out, or
		// removed if already shown.
		if (totalCount > saleData.getPageSize() && !footerShown) {

			footerView = (LinearLayout) LayoutInflater
					.from(getApplicationContext()).inflate(
							R.layout.bottom_progress_bar, null);

			ImageView img = (ImageView) footerView.findViewById(R.id.loading);

			Animation operatingAnim = AnimationUtils.loadAnimation(this,
					R.anim.loading);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);

			img.startAnimation(operatingAnim);

			// The footer and header are added before setAdapter, which older ListView versions
			// require.
			listView.addFooterView(footerView);
			footerShown = true;
		} else if (totalCount <= saleData.getPageSize() && footerShown) {
			footerShown = false;
			listView.removeFooterView(footerView);
		}
		adapter = new SaleListAdapter(this, saleData.getProducts());
		RelativeLayout headView = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.related_sale_head, null);
		// The header takes position 0, so product rows start at position 1.
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new SaleScrollListener(this));
	}

	/**
	 * 刷新列表
	 */
	final public void refreshList() {

		loadedCount = saleData.getProducts().size();
		// Once the adapter holds as many rows as totalCount, e.g. 25 of 25, the spinner footer is
		// removed for good.
		if (adapter.getCount() >= totalCount && footerShown) {
			footerShown = false;
			listView.removeFooterView(footerView);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 显示提示对话框
	 */
	static void showMessageDialog(FMRelatedSaleActivity activity, String message) {
		// It cannot be cancelled, so only the positive button, with its MessageConfirmListener,
		// closes it.
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.setPositiveButton(activity.getString(R.string.ok),
				new MessageConfirmListener(activity));
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			FeimaorApplication.getInstance().removeActivity(this);
			return true;

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);

			break;

		default:
			break;

		}

	}

	static void noop() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// With the header at 0 and products at 1 to count, the footer sits at count + 1, e.g.
		// position 11 for 10 products; a tap there currently does nothing.
		if (position != 0 && position == adapter.getCount() + 1) {
			if (footerShown) {
				// 点击底部加载项时暂不处理
			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		FeimaorApplication.getInstance().getCacheManager()
				.recycle(R.drawable.sale_bg);

		// Frees the adapter's resources and drops the reference so it is not released twice.
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		if (background != null && !background.isRecycled()) {
			background.recycle();
			background = null;
		}

	}

	/**
	 * 注册广播
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so refresh broadcasts reach the page only
		// while it is started; the calls must stay paired, since unregistering a receiver that was
		// never registered throws.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.albetra.feimaor");
		receiver = new RefreshReceiver(this);
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * 移除广播
	 */
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	/**
	 * Lets helper classes close the page the same way as the back key and back button.
	 */
	static void closePage(FMRelatedSaleActivity activity) {
		FeimaorApplication.getInstance().removeActivity(activity);
	}
}
