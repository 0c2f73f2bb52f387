/*
 * Shows three switchable paged lists (scan, say and tao) over a full-screen background, each with
 * its own loader, adapter, list view and footer. onCreate sizes the root layout, builds the
 * three-title menu and calls loadData, which picks a request key from currentTab and sends a
 * first-page request through a LatestRequestTask. showScanList, showSayList and showTaoList each
 * make one list visible and hide the other two. Each then rebuilds that list's adapter from its
 * loader's items and attaches paging, item-click and refresh listeners. The back button, the back
 * key and exit all finish through the application object, and onDestroy frees the background,
 * adapters and placeholder bitmap.
 */
package com.albetra.feimaor.say;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.albetra.net.request.RequestTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.BarcodeLatest;
import com.albetra.feimaor.model.CommentLatest;
import com.albetra.feimaor.model.TaobaoLatest;
import com.albetra.feimaor.util.BitmapUtils;
import com.albetra.feimaor.util.ImageCache;
import com.albetra.feimaor.view.CustomMenusView;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.RTPullListView;

import java.util.ArrayList;
import java.util.List;

public class FMSayActivity extends Activity implements
		View.OnClickListener{

	LinearLayout emptyView;

	LoadingDialog loadingDialog;

	/**
	 * Loader, adapter, list, footer and footer flag for the scan tab; showScanList calls getItems
	 * on the loader without a null check, so the loader must be set before it runs.
	 */
	BarcodeLatest scanLoader;
	ScanListAdapter scanAdapter;
	RTPullListView scanList;
	LinearLayout scanFooter;
	/**
	 * Set once the scan footer has been added, so later calls to showScanList never add a second
	 * footer; nothing in this class resets it.
	 */
	boolean scanLoadingMore = false;
	CommentLatest sayLoader;
	SayListAdapter sayAdapter;
	RTPullListView sayList;
	LinearLayout sayFooter;
	boolean sayLoadingMore = false;
	TaobaoLatest taoLoader;
	TaoListAdapter taoAdapter;
	RTPullListView taoList;
	LinearLayout taoFooter;
	boolean taoLoadingMore = false;
	private CustomMenusView menusView;

	// 当前页
	int currentTab = 1;

	/**
	 * Placeholder image for the empty view, decoded in onCreate and owned by this activity until
	 * onDestroy recycles it.
	 */
	private Bitmap noContentBitmap;

	/**
	 * Static, so it holds the handler of the most recently created instance; each onCreate
	 * replaces it.
	 */
	public static Handler uiHandler;

	RequestTask requestTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to run before setContentView, so this call must
		// stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉Activity上面的标题栏
		setContentView(R.layout.say);
		FeimaorApplication.getInstance().addActivity(this);

		final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
		int mainLayoutWidth = FeimaorApplication.getInstance().getScreenWidth();
		int mainLayoutHeight = FeimaorApplication.getInstance().getScreenHeight();
		RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(mainLayoutWidth,
				mainLayoutHeight);
		mainLayout.setLayoutParams(mainLayoutParams);

		// 加载背景图片
		final ImageCache imgLoader = FeimaorApplication.getInstance().getImageCache();
		int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		
		// The background comes from the shared image cache, sized by screen width; onDestroy
		// recycles it through the same cache by the same resource id.
		Bitmap bgBitmap = imgLoader.getBitmap(R.drawable.sale_bg,screenWidth);
		mainLayout.setBackgroundDrawable(new BitmapDrawable(bgBitmap));

		noContentBitmap = BitmapUtils.decode(R.drawable.no_content_bg);

		uiHandler = new SayHandler(FMSayActivity.this);

		Button backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(this);

		List<CharSequence> menusTitle = new ArrayList<CharSequence>();

		menusTitle.add(getString(R.string.FMSayActivity_scan));
		menusTitle.add(getString(R.string.FMSayActivity_say));
		menusTitle.add(getString(R.string.FMSayActivity_tao));

		menusView = (CustomMenusView) findViewById(R.id.menusView);
		// currentTab uses 1 for scan, 2 for say and any other value for tao, matching the switch
		// in loadData.
		menusView.setMenusText(menusTitle, 0);
		menusView.setOnClickListener(new MenuClickListener(FMSayActivity.this));

		scanList = (RTPullListView) findViewById(R.id.scanList);
		sayList = (RTPullListView) findViewById(R.id.sayList);
		taoList = (RTPullListView) findViewById(R.id.taoList);

		emptyView = (LinearLayout) findViewById(R.id.empty);

		ImageView noContentImgView = (ImageView) findViewById(R.id.noContent);
		noContentImgView.setImageBitmap(noContentBitmap);

		// The first load shows the blocking loading dialog.
		loadData(true);
	}

	/**
	 * Sends a first-page request for the current tab; when showLoadingDialog is true, a new dialog
	 * is shown and given its dismiss listener before the request goes out, and the flag is also
	 * handed to the request task. Example: currentTab 2 gives commentLatest, while 3 or any other
	 * value gives taobaoLatest.
	 */
	final void loadData(boolean showLoadingDialog) {
		if (showLoadingDialog) {
			loadingDialog = new LoadingDialog(FMSayActivity.this);
			loadingDialog.show();
			loadingDialog.setOnDismissListener(new SayDismissListener(FMSayActivity.this));
		}
		String key;
		switch (currentTab) {
		case 1:
			key = "barcodeLatest";
			break;
		case 2:
			key = "commentLatest";
			break;
		default:
			key = "taobaoLatest";
			break;
		}
		requestTask = new LatestRequestTask(FMSayActivity.this,FMSayActivity.this,
				FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getClientInfo(),
				showLoadingDialog);
		// Both JSON arguments ask for pageIndex 0, so every call restarts from the first page.
		requestTask.request(key, "{\"pageIndex\":" + 0 + "}", "{\"pageIndex\":"
				+ 0 + "}", false);
	}

	/**
	 * The old adapter is released before a new one is built from the loader's current items, so
	 * this can run after every load without keeping the previous adapter alive.
	 */
	void showScanList() {
		scanList.setVisibility(View.VISIBLE);
		sayList.setVisibility(View.GONE);
		taoList.setVisibility(View.GONE);
		if (scanLoader.getItems().size() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		scanList.setUpdateTime(scanLoader.getUpdateTime());
		if (scanAdapter != null) {
			scanAdapter.release();
			scanAdapter = null;
		}
		scanAdapter = new ScanListAdapter(this, scanLoader.getItems());
		// 数据较多时在列表底部添加加载进度条
		if (scanLoader.getTotal() > 50 && !scanLoadingMore) {
			// With a total of 51 or more and no footer yet, a spinning progress footer is added;
			// addFooterView runs before setAdapter, which older ListView versions require.
			scanLoadingMore = true;
			scanFooter = (LinearLayout) LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.bottom_progress_bar, null);
			ImageView loadingView = (ImageView) scanFooter.findViewById(R.id.loading);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			loadingView.startAnimation(animation);
			scanList.addFooterView(scanFooter);
		}
		// A new adapter and new listeners are created on each call, and each listener holds this
		// activity.
		scanList.setAdapter(scanAdapter);
		scanList.setListener(new ScanLoadMoreListener(this));
		scanList.setOnItemClickListener(new ScanItemClickListener(this));
		scanList.setonRefreshListener(new ScanRefreshListener(this));
	}

	/**
	 * Same steps as showScanList, using sayLoader, sayAdapter, sayFooter and sayLoadingMore.
	 */
	void showSayList() {
		sayList.setVisibility(View.VISIBLE);
		scanList.setVisibility(View.GONE);
		taoList.setVisibility(View.GONE);
		if (sayLoader.getItems().size() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		sayList.setUpdateTime(sayLoader.getUpdateTime());
		if (sayAdapter != null) {
			sayAdapter.release();
			sayAdapter = null;
		}
		sayAdapter = new SayListAdapter(this, sayLoader.getItems());
		// 数据较多时在列表底部添加加载进度条
		if (sayLoader.getTotal() > 50 && !sayLoadingMore) {
			sayLoadingMore = true;
			sayFooter = (LinearLayout) LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.bottom_progress_bar, null);
			ImageView loadingView = (ImageView) sayFooter.findViewById(R.id.loading);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			loadingView.startAnimation(animation);
			sayList.addFooterView(sayFooter);
		}
		sayList.setAdapter(sayAdapter);
		sayList.setListener(new SayLoadMoreListener(this));
		sayList.setOnItemClickListener(new SayItemClickListener(this));
		sayList.setonRefreshListener(new SayRefreshListener(this));
	}

	/**
	 * Same steps for the tao tab, using taoLoader, taoAdapter, taoFooter and taoLoadingMore.
	 */
	void showTaoList() {
		taoList.setVisibility(View.VISIBLE);
		scanList.setVisibility(View.GONE);
		sayList.setVisibility(View.GONE);
		if (taoLoader.getItems().size() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		if (taoAdapter != null) {
			taoAdapter.release();
			taoAdapter = null;
		}
		taoList.setUpdateTime(taoLoader.getUpdateTime());
		taoAdapter = new TaoListAdapter(this, taoLoader.getItems());
		// 数据较多时在列表底部添加加载进度条
		if (taoLoader.getTotal() > 50 && !taoLoadingMore) {
			taoLoadingMore = true;
			taoFooter = (LinearLayout) LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.bottom_progress_bar, null);
			ImageView loadingView = (ImageView) taoFooter.findViewById(R.id.loading);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			loadingView.startAnimation(animation);
			taoList.addFooterView(taoFooter);
		}
		taoList.setAdapter(taoAdapter);
		taoList.setListener(new TaoLoadMoreListener(this));
		taoList.setOnItemClickListener(new TaoItemClickListener(this));
		taoList.setonRefreshListener(new TaoRefreshListener(this));
	}

	void showErrorDialog(String message) {
		// The dialog is not cancelable, so only its OK button, handled by ErrorDialogListener,
		// closes it.
		MessageDialog dialog = new MessageDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.setPositiveButton(getString(R.string.ok), new ErrorDialogListener(this));
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().finishActivity(this);
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Consumes the back key and finishes through the same application object that addActivity
		// registered this activity with in onCreate.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// 关闭Activity
			FeimaorApplication.getInstance().finishActivity(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	void exit() {
		FeimaorApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the cached background by the resource id used to fetch it.
		FeimaorApplication.getInstance().getImageCache().recycle(R.drawable.sale_bg);

		if (scanAdapter != null) {
			scanAdapter.release();
			scanAdapter = null;
		}
		if (sayAdapter != null) {
			sayAdapter.release();
			sayAdapter = null;
		}
		if (taoAdapter != null) {
			taoAdapter.release();
			taoAdapter = null;
		}
		// The isRecycled check keeps a bitmap that is already recycled from being recycled twice.
		if (noContentBitmap != null && !noContentBitmap.isRecycled()) {
			noContentBitmap.recycle();
			noContentBitmap = null;
		}
	}

}
