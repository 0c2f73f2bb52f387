/*
 * Shows a pull-to-refresh grid of sec-kill goods that are loaded page by page from a server
 * endpoint, and keeps an in-memory copy and a disk backup of the first page. Startup goes through
 * initLayout. Each pull starts a GetDataTask, which sets pageIndex and calls httpPost. The request
 * listener posts message codes to the handler, which parses the JSON through parseJsonStr and
 * showMainLayout, fills secKillEntities and refreshes the adapter. pageIndex and maxPage are
 * shared state: pageIndex is moved forward before a request and stepped back when a later page
 * fails or is cancelled, while maxPage is set only when page 0 parses. Tapping a grid item or its
 * buy button opens WebViewActivity with that item's buy URL.
 */
package com.albetra.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.HomeSecKillEntity;
import com.albetra.entity.HomeSecKillListEntity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Home页秒杀
 */
public class SecKillActivity extends BaseActionBarActivity {

	/**
	 * Title for the action bar. It is taken from saved state first, then from the intent extra,
	 * and falls back to the sec_kill string when both are empty.
	 */
	private String secKillTitleText;

	/**
	 * Time of the last successful parse of a network response, formatted for the locale. It stays
	 * null until the first success, so pull-down shows no label before then.
	 */
	private String lastUpdate;
	private ImageLoader loader;
	private ProgressDialog dialog;
	private RequestQueue mQueue;

	/**
	 * Backing list for the adapter. It is cleared only when page 0 parses; later pages are
	 * appended to it.
	 */
	private List<HomeSecKillEntity> secKillEntities;
	private SecKillAdapter adapter;
	private RelativeLayout emptyLayout;
	private PullToRefreshGridView pullToRefreshGridView;
	private GridView secKillGrid;
	/**
	 * Last task started by a pull. The touch listener cancels it and sets it to null.
	 */
	private GetDataTask task;
	private Handler handler;
	private LinearLayout onlineEmpty;
	private LinearLayout offlineEmpty;
	/**
	 * Used as the tag for cancelAll on the queue and as the key for both the in-memory and the
	 * disk JSON copy.
	 */
	private final String KEY = "SecKillActivity";

	/**
	 * Zero-based page that is loaded or being requested. httpPost puts it in the request body.
	 */
	private int pageIndex = 0;
	/**
	 * -1 means no page 0 has parsed yet; after that it holds the page count worked out from the
	 * total.
	 */
	private int maxPage = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sec_kill);

		if (savedInstanceState != null) {
			secKillTitleText = savedInstanceState.getString("secKillTitleText");
		} else {
			secKillTitleText = getIntent().getStringExtra("secKillTitleText");
		}

		if (TextUtils.isEmpty(secKillTitleText)) {
			secKillTitleText = getString(R.string.sec_kill);
		}

		// 设置标题
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(
				secKillTitleText));
		dialog = new ProgressDialog(this);
		mQueue = FMutils.newRequestQueue(this);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance()
				.getBitmapImageCache());
		secKillEntities = new ArrayList<HomeSecKillEntity>();
		adapter = new SecKillAdapter();

		// initLayout must run after initView, because parsing calls showMainLayout and
		// showEmptyLayout, which use views that initView assigns.
		initHandler();
		initView();
		initLayout();
	}

	@Override
	public void changeSkin() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			exit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("secKillTitleText", secKillTitleText);
		super.onSaveInstanceState(outState);
	}

	private void initHandler() {
		// Message codes: 1 is a request error, 2 is a response string in msg.obj, 3 means the last
		// page is already loaded, and 4 only ends the refresh indicator.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (pullToRefreshGridView.isRefreshing()) {
						pullToRefreshGridView.onRefreshComplete();
					}

					// On a first page both outcomes end in the offline empty view. A later page
					// steps pageIndex back instead. Only the toast depends on network state NETWORK_ON.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						Toast.makeText(SecKillActivity.this,
								getString(R.string.get_data_fail),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SecKillActivity.this,
								getString(R.string.home_offline_mode),
								Toast.LENGTH_SHORT).show();
					}

					if (pageIndex > 0) {
						--pageIndex;
					} else {
						showEmptyLayout(false);
					}
					break;
				case 2:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}

					if (pullToRefreshGridView.isRefreshing()) {
						pullToRefreshGridView.onRefreshComplete();
					}

					String jsonStr = (String) msg.obj;
					// A parsed page 0 is also stored in memory and on disk, so initLayout can show
					// it next time. Later pages are not stored, so the cached copy only ever holds
					// the first page.
					if (parseJsonStr(jsonStr)) {
						DateFormat dateformat = DateFormat
								.getDateTimeInstance();
						lastUpdate = dateformat.format(new Date());

						if (pageIndex == 0) {
							FmTmApplication.getInstance().setJsonStr(KEY,
									jsonStr);
							JsonCacheUtil.backupEntity(KEY, jsonStr);
						}
						break;
					}

					// When a response does not parse, page 0 shows the online empty view, and a
					// later page rolls pageIndex back so the next pull-up asks for the same page
					// again.
					if (pageIndex == 0) {
						showEmptyLayout(true);
					}

					if (pageIndex > 0) {
						--pageIndex;
					}
					break;
				case 3:
					if (pullToRefreshGridView.isRefreshing()) {
						pullToRefreshGridView.onRefreshComplete();
					}
					Toast.makeText(SecKillActivity.this,
							getString(R.string.load_to_last_page),
							Toast.LENGTH_SHORT).show();
					break;
				case 4:
					pullToRefreshGridView.onRefreshComplete();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initView() {
		pullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_scrollview_sec_kill);
		secKillGrid = pullToRefreshGridView.getRefreshableView();
		pullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// The label is updated only after at least one load has succeeded.
						if (!TextUtils.isEmpty(lastUpdate)) {
							pullToRefreshGridView
									.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getString(R.string.last_update)
													+ lastUpdate);
						}

						// Pull-down always asks for page 0, and parsing page 0 clears the list, so
						// the grid is replaced rather than extended.
						task = new GetDataTask();
						task.execute(0);

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						task = new GetDataTask();
						// Pull-up asks for the next page. GetDataTask checks that page against
						// maxPage before it sends anything.
						task.execute(pageIndex + 1);

					}
				});

		pullToRefreshGridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// If the user moves a finger while a refresh runs, the indicator ends and the task
				// is cancelled. A task that already finished has already advanced pageIndex, so
				// pageIndex is stepped back. Pending requests tagged KEY are cancelled on every
				// move, whether a refresh runs or not.
				case MotionEvent.ACTION_MOVE:
					if (pullToRefreshGridView.isRefreshing()) {
						handler.sendEmptyMessage(4);
						if (task != null) {
							if (task.getStatus() == AsyncTask.Status.FINISHED
									&& pageIndex > 0) {
								--pageIndex;
							}
							task.cancel(true);
							task = null;
						}
					}

					mQueue.cancelAll(KEY);
					break;
				}
				// Returning false lets the view still handle the touch for scrolling and pulling.
				return false;
			}
		});

		emptyLayout = (RelativeLayout) findViewById(R.id.rlayout_empty);

		secKillGrid.setAdapter(adapter);
		secKillGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SecKillActivity.this,
						WebViewActivity.class);
				// position indexes straight into secKillEntities, the same list the adapter
				// counts.
				intent.putExtra("url", secKillEntities.get(position).getBuyUrl());
				startActivity(intent);
			}
		});
		onlineEmpty = (LinearLayout) findViewById(R.id.llayout_online_empty);
		offlineEmpty = (LinearLayout) findViewById(R.id.llayout_offline_empty);
		onlineEmpty.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);

	}

	/**
	 * The lookup order is the in-memory copy, then the network when the state is NETWORK_ON, then the
	 * disk backup. If all of these fail, the offline empty view shows.
	 */
	private void initLayout() {
		String json = FmTmApplication.getInstance().getJsonStr(KEY);
		// On success, parseJsonStr has already filled the grid as a side effect, so no further
		// work is needed here.
		if (!parseJsonStr(json)) {

			if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
				httpPost();
			} else {
				json = JsonCacheUtil.getEntityJsonStr(KEY);
				if (!parseJsonStr(json)) {

					showEmptyLayout(false);
				}
			}
		}
	}

	/**
	 * Returns true only when the string is non-empty, parses, has resCode 0 and a non-null
	 * resContent. By then the views have already been updated through showMainLayout. Empty or
	 * null input returns false without any parsing.
	 */
	private boolean parseJsonStr(String json) {
		if (!TextUtils.isEmpty(json)) {
			BaseEntity<HomeSecKillListEntity> baseEntity = JSON.parseObject(
					json,
					new TypeReference<BaseEntity<HomeSecKillListEntity>>() {
					});
			if (baseEntity != null && baseEntity.getResCode() == 0
					&& baseEntity.getResContent() != null) {
				HomeSecKillListEntity homeSecKillListEntity = baseEntity
						.getResContent();
				showMainLayout(homeSecKillListEntity);
				return true;
			}
		}
		return false;
	}

	private void showMainLayout(HomeSecKillListEntity homeSecKillListEntity) {
		pullToRefreshGridView.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);

		if (pageIndex == 0) {
			secKillEntities.clear();
			int total = homeSecKillListEntity.getTotal();
			// Page size is taken as 25 here. For example, total 60 gives ceil(2.4) = 3 pages,
			// indexes 0 to 2. Total 0 gives maxPage 0, which leaves only page 0 to request.
			maxPage = (int) Math.ceil(total / 25.0);
		}

		List<HomeSecKillEntity> homeSecKillEntities = homeSecKillListEntity
				.getGoodsList();

		// A non-empty goods list is appended and the grid redraws. An empty list on a later page
		// leaves the grid as it was.
		if (homeSecKillEntities != null && homeSecKillEntities.size() > 0) {
			secKillEntities.addAll(homeSecKillEntities);
			adapter.notifyDataSetChanged();
		} else if (pageIndex == 0 && TextUtils.isEmpty(bannerUrl)) {
			showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
		}
	}

	/**
	 * Both branches hide the grid; showMainLayout makes it visible again. true selects the online
	 * empty view, false the offline one.
	 */
	private void showEmptyLayout(boolean online) {
		pullToRefreshGridView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		if (online) {
			onlineEmpty.setVisibility(View.VISIBLE);
			offlineEmpty.setVisibility(View.GONE);
		} else {
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}

	private String bannerUrl;

	private void httpPost() {
		String fid = "secKill";
		// The body carries the current pageIndex, for example {"pageIndex":2}, so pageIndex must
		// be set before this call.
		String content = "{\"pageIndex\":" + pageIndex + "}";

		// Dismissing the progress dialog, including with the back key, cancels every request
		// tagged KEY.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll(KEY);
			}
		});

		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(
				this, fid, FmTmApplication.getInstance().getFMUtil()), content,
				new Listener<JSONObject>() {

					@Override
					public void onPreExecute() {
						super.onPreExecute();

						// The progress dialog appears only for a load that is not a pull refresh,
						// such as the first load from initLayout; pulls use their own indicator.
						if (!dialog.isShowing()
								&& pullToRefreshGridView.getState() != PullToRefreshBase.State.REFRESHING) {
							dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject response) {
						// The response goes to the handler as code 2, so parsing and view updates
						// happen on the handler's thread, the main thread where onCreate created
						// it.
						handler.obtainMessage(2, response.toString())
								.sendToTarget();
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						handler.sendEmptyMessage(1);
					}

				});

		request.setTag(KEY);
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(request);
	}

	/**
	 * The result is always null; all outcomes are reported through handler messages.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

		@Override
		protected String[] doInBackground(Integer... params) {
			// A page loads when it is page 0, when it is below maxPage, or when maxPage is still -1
			// because no first page has been parsed. pageIndex is set before httpPost, because httpPost puts
			// it in the request body and the response handler reads it.
			if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
				pageIndex = params[0];
				httpPost();
			} else if (pageIndex != 0) {
				handler.sendEmptyMessage(3);
			} else {
				handler.sendEmptyMessage(4);
			}
			return null;
		}
	}

	private class SecKillAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// getItem returns null and getItemId returns 0, so click handling relies on position
			// alone.
			return secKillEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row inflates its views once and keeps them in a ViewHolder tag; a recycled row
			// reuses that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View
						.inflate(SecKillActivity.this,
								R.layout.item_sec_kill,
								null);
				holder.goodPic = (NetworkImageView) convertView
						.findViewById(R.id.image_good_pic);
				holder.type = (ImageView) convertView
						.findViewById(R.id.image_type);
				holder.descp = (TextView) convertView
						.findViewById(R.id.text_descp);
				holder.goodName = (TextView) convertView
						.findViewById(R.id.text_good_name);
				holder.origPrice = (TextView) convertView
						.findViewById(R.id.text_orig_price);
				holder.price = (TextView) convertView.findViewById(R.id.text_price);
				holder.buy = (TextView) convertView.findViewById(R.id.text_buy);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final HomeSecKillEntity entity = secKillEntities.get(position);

			// With no image URL, the load_fail placeholder shows. Otherwise image_loading shows
			// while the loader fetches the URL.
			if (TextUtils.isEmpty(entity.getImageUrl())) {
				holder.goodPic.setImageUrl(null, loader);
				holder.goodPic.setDefaultImageResId(0);
				holder.goodPic.setDefaultImageResId(R.mipmap.load_fail);
			} else {
				holder.goodPic.setDefaultImageResId(0);
				holder.goodPic.setDefaultImageResId(R.mipmap.image_loading);
				holder.goodPic.setImageUrl(entity.getImageUrl(), loader);

			}

			// The image width is half of the screen width minus big_margin, and the height is
			// three fifths of that width. Example: a 1080 px screen with a 40 px margin gives
			// width 520 and height 312.
			int width = (FmTmApplication.getInstance().getScreenWidth() - getResources()
					.getDimensionPixelOffset(R.dimen.big_margin)) / 2;
			int height = width * 3 / 5;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, height);
			holder.goodPic.setLayoutParams(lp);

			// Types 0, 1 and 2 map to badge images. Any other value leaves -1, which hides the
			// badge.
			int resId = -1;
			switch (entity.getType()) {
			case 0:
				resId = R.mipmap.tejia;
				break;
			case 1:
				resId = R.mipmap.miaosha;
				break;
			case 2:
				resId = R.mipmap.tuangou;
				break;
			}

			if (resId != -1) {
				holder.type.setImageResource(resId);
				holder.type.setVisibility(View.VISIBLE);
			} else {
				holder.type.setVisibility(View.GONE);
			}

			// A null description hides the text view; an empty string still shows it.
			if (entity.getDescp() != null) {
				holder.descp.setVisibility(View.VISIBLE);
				holder.descp.setText(entity.getDescp());
			} else {
				holder.descp.setVisibility(View.GONE);
			}

			holder.goodName.setText(entity.getGoodsName());
			holder.origPrice.setText(entity.getOrigPrice());
			// Draws the original price with a line through it.
			holder.origPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.price.setText(entity.getPrice());
			holder.buy.setText("去" + entity.getBuyIcon());
			// The listener is set again on every bind, so a recycled row opens the URL of the
			// entity it now shows.
			holder.buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SecKillActivity.this,
							WebViewActivity.class);
					intent.putExtra("url", entity.getBuyUrl());
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds the views of one grid row, stored as the row's tag so findViewById runs only when the
	 * row is inflated.
	 */
	static class ViewHolder {
		NetworkImageView goodPic;
		ImageView type;
		TextView descp;
		TextView goodName;
		TextView origPrice;
		TextView price;
		TextView buy;
	}
}
