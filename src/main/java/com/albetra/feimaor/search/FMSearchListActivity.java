/*
 * Shows the results of a product search whose text arrives in the "searchText" intent extra.
 * onCreate sizes the root layout to the screen, sets the background, clears CacheManager and
 * stores a new handler in the static uiHandler. It then runs the first search behind a loading
 * dialog. search hands the request to SearchCallback, which is given this activity. showList and
 * refresh read searchResult and totalCount, so those must be filled before either runs. Tapping a
 * row opens FMComparePriceActivity for that item's goodsId, and a broadcast receiver is registered
 * only between onStart and onStop.
 */
package com.albetra.feimaor.search;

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
import com.albetra.feimaor.model.GoodsItem;
import com.albetra.feimaor.model.SearchResult;
import com.albetra.feimaor.parity.FMComparePriceActivity;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.CacheManager;
import com.albetra.feimaor.view.CustomStorkeView;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import org.json.JSONObject;

public class FMSearchListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	ListView listView;

	LinearLayout footerView;

	private String searchText;

	SearchResult searchResult;

	// 当前请求的页数
	int pageIndex = 0;

	// 可以加载的总数量
	int totalCount;

	// 已经加载的数量
	int loadedCount;

	boolean pending;

	HttpTask request;
	/**
	 * Static, so it is replaced each time onCreate runs and always points at the handler of the
	 * most recently created instance.
	 */
	public static Handler uiHandler;
	LoadingDialog loadingDialog;

	SearchAdapter adapter;

	boolean initialized = false;

	boolean footerShown = false;

	/**
	 * Static flag that onResume checks and clears, so the rating dialog appears once per time some
	 * code sets it.
	 */
	public static boolean needRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_list);
		FeimaorApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		int width = FeimaorApplication.getInstance().getScreenWidth();
		int height = FeimaorApplication.getInstance().getScreenHeight();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		main.setLayoutParams(lp);
		BitmapLoader bl = FeimaorApplication.getInstance().getBitmapLoader();
		int bgWidth = FeimaorApplication.getInstance().getScreenWidth();
		FeimaorApplication.getInstance().getScreenHeight();
		Bitmap bm = bl.loadBitmap(R.drawable.home_bg, bgWidth);
		main.setBackgroundDrawable(new BitmapDrawable(bm));

		CacheManager.getInstance().clear();

		searchText = getIntent().getStringExtra("searchText");
		uiHandler = new SearchHandler2(this);
		// Runs after searchText and uiHandler are set, because both the request parameters and the
		// handler must exist before the request starts.
		search(true);
	}

	
	private void search(boolean showDialog) {
		if (showDialog) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			loadingDialog.setOnDismissListener(new SearchDismissListener2(this));
		}
		String url = "search";
		// JSONObject.quote escapes and wraps the text. For example, ab"c on page 0 gives
		// {"searchName":"ab\"c","pageIndex":0}.
		String params = "{\"searchName\":" + JSONObject.quote(searchText) + ",\"pageIndex\":" + pageIndex + "}";
		// The request key is the full parameter string, so each search text and page pair gets its
		// own key.
		String key = params;
		request = new SearchCallback(this, this, FeimaorApplication.getInstance().getServerAddress(), FeimaorApplication.getInstance().getClientInfo(), showDialog);
		request.execute(url, params, key, true);
	}

	// Builds the result list with its header and, while more results remain, a loading footer
	final void showList() {
		// Counts the items currently held in searchResult, whatever page they came from.
		loadedCount = searchResult.getItems().size();
		((Button) findViewById(R.id.back)).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
		// The footer is added at most once, guarded by footerShown. For example, totalCount 50
		// with a result count of 20 adds the spinning footer. Once totalCount no longer exceeds
		// the result count, a footer that is showing is removed.
		if (totalCount > searchResult.getResultCount() && !footerShown) {
			footerView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.bottom_progress_bar, null);
			ImageView loading = (ImageView) footerView.findViewById(R.id.loading);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			loading.startAnimation(animation);
			listView.addFooterView(footerView);
			footerShown = true;
		} else if (totalCount <= searchResult.getResultCount() && footerShown) {
			footerShown = false;
			listView.removeFooterView(footerView);
		}
		adapter = new SearchAdapter(this, searchResult.getItems());
		RelativeLayout header = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.search_list_head, null);
		((CustomStorkeView) header.findViewById(R.id.title)).setText(new StringBuilder(String.valueOf(getString(R.string.FMSearchListActivity_find))).append(totalCount).append(getString(R.string.FMSearchListActivity_find_end)).toString());
		listView.addHeaderView(header);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new SearchScrollListener(this));
	}

	/**
	 * Does nothing until showList has created the adapter. After that it drops the footer once the
	 * adapter holds at least totalCount rows, then redraws the list.
	 */
	public final void refresh() {
		loadedCount = searchResult.getItems().size();
		if (adapter != null) {
			if (adapter.getCount() >= totalCount) {
				if (footerShown) {
					footerShown = false;
					listView.removeFooterView(footerView);
				}
			}

			adapter.notifyDataSetChanged();
		}
	}

	final void showErrorDialog(String message) {
		// Skipped while the activity is finishing, so no dialog is attached to a window that is
		// being torn down. The dialog is not cancelable, so only its OK button, handled by
		// SearchErrorListener, closes it.
		if (!isFinishing()) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setCancelable(false);
			dialog.setMessage(message);
			dialog.setPositiveButton(getString(R.string.ok), new SearchErrorListener(this));
			dialog.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			FeimaorApplication.getInstance().removeActivity(this);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		default:
			break;
		}
	}

	private void openGoods(int index) {
		String gid = ((GoodsItem)searchResult.getItems().get(index)).getGoodsId();
		Intent intent = new Intent(this, FMComparePriceActivity.class);
		intent.putExtra("goodsId", gid);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header, and when the footer shows it sits at adapter.getCount() + 1.
		// With 10 items and a footer, position 11 is ignored, while position 3 opens item index 2.
		if (position == 0 || (position == (adapter.getCount() + 1) && footerShown)) {
			return;
		} else {
			openGoods(position - 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needRefresh) {
			needRefresh = false;
			FeimaorApplication.getInstance().showRatingDialog(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the background that onCreate loaded from the shared BitmapLoader under the same
		// resource id.
		FeimaorApplication.getInstance().getBitmapLoader().releaseBitmap(R.drawable.home_bg);
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		if (background != null && !background.isRecycled()) {
			background.recycle();
			background = null;
		}
	}
	
	private BroadcastReceiver receiver;
	
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.albetra.feimaor");
		receiver = new SearchReceiver(this);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	final void close() {
		FeimaorApplication.getInstance().removeActivity(this);
	}

	Bitmap background;

}
