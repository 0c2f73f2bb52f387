/*
 * Shows a paged list of promotion products. onCreate reads the pmainid, ptypeid and pdetailid
 * extras and calls loadSaleList, which builds one of three JSON queries for the current pageIndex
 * and sends it through SaleListTask. showSaleList then attaches a header, an optional loading
 * footer and a new SaleListAdapter to the ListView, and refresh updates that adapter in place. The
 * paging fields keep the page number, totals and header and footer state across repeated loads.
 * The back key and back button remove the page through the application's activity list.
 */
package com.albetra.feimaor.sale;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.albetra.lib.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.PromotionResult;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.CacheManager;
import com.albetra.feimaor.view.CustomStorkeView;
import com.albetra.feimaor.view.LoadingDialog;

/**activity of promotions' list<br>
 * 特卖列表相关的页面
 * */
public class FMSaleListActivity extends Activity implements OnClickListener {

	/**activity's handler of UI*/
	public static Handler handler;

	public static boolean needReload = false;

	/**request object*/
	HttpTask saleTask;

	/**loading dialog*/
	LoadingDialog loadingDialog;

	/**promotions list*/
	ListView listView;

	/**promotions list adapter*/
	SaleListAdapter saleAdapter;

	/**promotions info*/
	PromotionResult saleData;

	/**broadcast receiver*/
	private BroadcastReceiver receiver;

	Bitmap background;

	/**
	 * Title view inside the list header, found once when the header is added and given the title
	 * on every showSaleList.
	 */
	CustomStorkeView titleView;

	/**
	 * With mainId present the query uses promotshowtype 0, otherwise the query is by type only.
	 */
	private String mainId;

	/**
	 * Inserted into the JSON without quotes, unlike mainId.
	 */
	String typeId;

	/**
	 * Adds a pdetailid field to the query, but only when mainId is also present.
	 */
	private String detailId;

	/**
	 * Instance copies of the display size, used only to size the root layout.
	 */
	private int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;

	private int screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;

	/**页相关的变量*/
	int pageIndex = 0;
	/**
	 * Total number of items for the query; the footer stays while this exceeds what has been
	 * loaded.
	 */
	int totalCount;
	/**
	 * Size of saleData's item list as of the last showSaleList or refresh.
	 */
	int itemCount;
	boolean isLoading = false;
	boolean isEnd;
	boolean isFooterAdded = false;
	boolean isHeaderAdded = false;
	/**
	 * Kept so that the same footer instance can be removed later.
	 */
	LinearLayout footerView;

	/**
	 * Passed on unchanged to FMTypeActivity, with -1 when the intent lacks the extra.
	 */
	private int fromSource;
	private int index;

	void clearSaleTask() {
		saleTask = null;
	}

	/**
	 * Clears the flag only; the footer view stays in the list.
	 */
	void resetFooterAdded() {
		isFooterAdded = false;
	}

	/**@see android.app.Activity#onCreate(android.os.Bundle)*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.related_sale);

		// Registered so that removeActivity in the back handlers has this page to remove.
		FeimaorApplication.getInstance().addActivity(this);

		RelativeLayout main = (RelativeLayout)findViewById(R.id.main);
		main.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
		BitmapLoader cacheManager = FeimaorApplication.getInstance().getCacheManager();
		int sampleSize = FeimaorApplication.getInstance().getSampleSize();
		int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		Bitmap bitmap = cacheManager.loadBitmap(R.drawable.sale_bg, sampleSize);
		Drawable drawable = new BitmapDrawable(bitmap);
		main.setBackgroundDrawable(drawable);

		//清空缓存
		CacheManager.getInstance().clear();

		// The flag is cleared before the dialog is shown, so the rating dialog appears once per
		// map initialisation.
		if (FeimaorApplication.getInstance().isMapInited()) {
			FeimaorApplication.getInstance().setMapInited(false);
			FeimaorApplication.getInstance().showRatingDialog(this);
		}

		Intent intent = getIntent();
		fromSource = intent.getIntExtra("from", -1);
		index = intent.getIntExtra("index", -1);
		
		mainId = intent.getStringExtra("pmainid");
		typeId = intent.getStringExtra("ptypeid");
		detailId = intent.getStringExtra("pdetailid");
		
		handler = new SaleListHandler(this);
		// The first load shows the blocking dialog; loadSaleList also accepts false to load
		// without it.
		loadSaleList(true);
	}

	final void loadSaleList(boolean showDialog) {
		if (showDialog) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			loadingDialog.setOnDismissListener(new ListLoadingDismissListener(this));
		}

		// With mainId "m1", typeId "3", no detailId and pageIndex 2, the key is
		// {"promotshowtype":0,"pmainid":"m1","ptypeid":3,"displaySortType":0,"pageIndex":2}.
		String jsonkey = null;
		if (!TextUtils.isEmpty(mainId)) {
			if (!TextUtils.isEmpty(detailId)) {
				jsonkey = "{\"promotshowtype\":0,\"pmainid\":\"" + mainId + "\",\"ptypeid\":" + typeId + ",\"pdetailid\":" + detailId + ",\"displaySortType\":0,\"pageIndex\":" + pageIndex + "}";
			} else {
				jsonkey = "{\"promotshowtype\":0,\"pmainid\":\"" + mainId + "\",\"ptypeid\":" + typeId + ",\"displaySortType\":0,\"pageIndex\":" + pageIndex + "}";
			}
		} else {
			jsonkey = "{\"promotshowtype\":1,\"ptypeid\":" + typeId + ",\"displaySortType\":0,\"distType\":0,\"pageIndex\":" + pageIndex + "}";
		}

		saleTask = new SaleListTask(this, this, FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getUtil(), showDialog);
		// The same string is sent as both key and body, with the last flag true.
		saleTask.request("promotionProducts", jsonkey, jsonkey, true);
	}

	/**Fills the list with the loaded promotions.*/
	void showSaleList() {
		itemCount = saleData.getItems().size();
		Button back = (Button)findViewById(R.id.back);
		((Button)findViewById(R.id.type)).setOnClickListener(this);
		back.setOnClickListener(this);
		listView = (ListView)findViewById(R.id.list);
		// a loading footer is shown while more items remain
		if (totalCount > saleData.getItemCount() && !isFooterAdded) {
			// Inflated from the application context, with its spinner animation started each time
			// a footer is created.
			footerView = (LinearLayout)LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.bottom_progress_bar, null);
			ImageView loading = (ImageView)footerView.findViewById(R.id.loading);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			loading.startAnimation(animation);
			listView.addFooterView(footerView);
			isFooterAdded = true;
		} else if (totalCount <= saleData.getItemCount() && isFooterAdded) {
			isFooterAdded = false;
			listView.removeFooterView(footerView);
		}

		// The old adapter is released before a new one is built over the full item list.
		if (saleAdapter != null) {
			saleAdapter.release();
			saleAdapter = null;
		}
		saleAdapter = new SaleListAdapter(this, saleData.getItems(), saleData.getDisplayType());

		// The header is added only once per activity; the titleView from that first header is
		// reused for every title.
		if (!isHeaderAdded) {
			isHeaderAdded = true;
			RelativeLayout header = (RelativeLayout)LayoutInflater.from(this)
					.inflate(R.layout.sale_list_head, null);
			titleView = (CustomStorkeView)header.findViewById(R.id.title);
			listView.addHeaderView(header);
		}
		titleView.setText(saleData.getTitle());
		listView.setAdapter(saleAdapter);
		// A new scroll listener replaces the old one on every call.
		listView.setOnScrollListener(new SaleListScrollListener(this));
	}

	public final void refresh() {
		// Updates the existing adapter after saleData has grown; without an adapter only itemCount
		// changes.
		itemCount = saleData.getItems().size();
		if (saleAdapter != null) {
			// Compares the adapter's count, not saleData's item count, with totalCount before
			// dropping the footer.
			if (saleAdapter.getCount() >= totalCount && isFooterAdded) {
				isFooterAdded = false;
				listView.removeFooterView(footerView);
			}

			saleAdapter.notifyDataSetChanged();
		}
	}

	void showErrorDialog(String message) {
		// No dialog is shown once the activity is finishing.
		if (!isFinishing()) {
			com.albetra.feimaor.view.MessageDialog dialog = new com.albetra.feimaor.view.MessageDialog(this);
			dialog.setMessage(message);
			dialog.setCancelable(false);
			dialog.setButton(getString(R.string.ok), new SaleListErrorListener(this));
			dialog.show();
		}
	}

	/**@see android.app.Activity#onKeyDown(int, android.view.KeyEvent)*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed and handed to the application's activity list instead of Android's
			// default handling.
			FeimaorApplication.getInstance().removeActivity(this);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**@see android.view.View.OnClickListener#onClick(android.view.View)*/
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;

		case R.id.type:
			Intent intent = new Intent(this, FMTypeActivity.class);
			intent.putExtra("from", fromSource);
			intent.putExtra("index", index);
			startActivity(intent);
			// The type page opens with the type_open animation while this page uses invariant.
			overridePendingTransition(R.anim.type_open, R.anim.invariant);
			break;
		}
	}

	/**@see android.app.Activity#onResume()*/
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**@see android.app.Activity#onDestroy()*/
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the cached background and the current adapter.
		FeimaorApplication.getInstance().getCacheManager().recycleBitmap(R.drawable.sale_bg);

		if (saleAdapter != null) {
			saleAdapter.release();
			saleAdapter = null;
		}

		if (background != null && !background.isRecycled()) {
			background.recycle();
			background = null;
		}
	}

	/**@see android.app.Activity#onStart()*/
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.albetra.feimaor");
		receiver = new SaleListReceiver(this);
		// A new receiver is made on each start, and onStop unregisters that same instance.
		registerReceiver(receiver, filter);
	}

	/**@see android.app.Activity#onStop()*/
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	void closePage() {
		// Closes the page the same way as the back key and back button.
		FeimaorApplication.getInstance().removeActivity(this);
	}

}
