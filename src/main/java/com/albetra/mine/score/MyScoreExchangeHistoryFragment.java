/*
 * Shows a paged list of score exchange records loaded by a POST request, with pull-down refresh
 * and pull-up load-more. onViewCreated builds the request queue and progress dialog, then init
 * sets up the Handler and views and does the first load: online it posts page 0, offline it parses
 * the cached page-0 JSON. Network callbacks and GetDataTask post numbered messages to the Handler
 * (1 error, 2 success JSON, 3 past the last page, 4 scroll during refresh), and the Handler runs
 * them on the main thread. The Handler parses the reply, appends to scores and switches between
 * the list and the empty-state scroll view. pageIndex and maxPage are state shared by these paths.
 */
package com.albetra.mine.score;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.ScoreExchangeEntity;
import com.albetra.entity.ScoreExchangeListEntity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 兑换记录
 */
public class MyScoreExchangeHistoryFragment extends Fragment {

	/**
	 * Cache key for the backed-up page-0 JSON, and the tag cancelled whenever the list is
	 * touch-scrolled.
	 */
	private final String KEY = "MyScoreExchangeHistoryFragment";

	private MyScoreActivity activity;

	private View view;
	private LinearLayout onlineCollectionEmpty;// 在线，我的收藏‘无’图片
	private LinearLayout onlineExchangeEmpty;// 在线，兑换礼品‘无’图片
	private LinearLayout onlineEmpty;// 在线，其他‘无’图片
	private LinearLayout offlineEmpty;// 离线‘无’图片

	private PullToRefreshScrollView pullToRefreshScrollView;
	private PullToRefreshListView pullToRefreshListView;
	private ProgressDialog dialog;
	private ListView listView;

	private Handler handler;

	private ScoreAdapter adapter;

	private RequestQueue mQueue;
	private ImageLoader loader;
	private String lastUpdate;// 最近更新时间

	/**
	 * Zero-based page of the request in flight or last loaded. A reply handled while it is 0
	 * replaces the list, and any later page appends to it.
	 */
	private int pageIndex = 0;// 请求页数
	/**
	 * -1 means no total is known yet, so GetDataTask lets any requested page through.
	 */
	private int maxPage = -1;// 最大页数

	/**
	 * Backs ScoreAdapter. It is cleared only when a page-0 reply parses, and it survives when this
	 * fragment instance gets a new view.
	 */
	private List<ScoreExchangeEntity> scores = new ArrayList<ScoreExchangeEntity>();

	/**
	 * The most recent task started, kept so a touch-scroll during a refresh can cancel it.
	 */
	private GetDataTask task;// 异步加载数据有关
	/**
	 * The "no more data" footer. It is added only while the list has fewer than two footers and
	 * removed only when it has more than one, so it is never added twice.
	 */
	private View endView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = (MyScoreActivity) getActivity();
		adapter = new ScoreAdapter();
		mQueue = FMutils.newRequestQueue(activity);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
		dialog = new ProgressDialog(activity);
		init();

	}

	/**
	 * 初始化Handler
	 */
	private void initHandler() {
		handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					// A failed request first closes the dialog and ends any pull animation, so the
					// screen does not stay in a loading state.
					if (dialog.isShowing())
						dialog.dismiss();

					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}

					if (pullToRefreshScrollView.isRefreshing()) {
						pullToRefreshScrollView.onRefreshComplete();
					}

					// Whichever toast is shown, a failed first page then shows the offline empty
					// layout; a failed later page steps pageIndex back instead.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						if (activity != null) {
							Toast.makeText(activity, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
						}
					} else {
						if (activity != null) {
							Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
						}
					}

					// 显示离线无数据的样式
					if (pageIndex > 0) {
						pageIndex--;
					} else {
						showEmptyLayout(false);
					}
					break;
				case 2:
					// httpPost回调数据加载成功

					if (dialog.isShowing())
						dialog.dismiss();

					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}

					if (pullToRefreshScrollView.isRefreshing()) {
						pullToRefreshScrollView.onRefreshComplete();
					}

					String jsonStr = (String) msg.obj;

					// On success the last-update label text is refreshed. Only a page-0 reply is
					// backed up, so the offline path in initLayout reads a first-page response.
					if (parseJsonStr(jsonStr)) {
						lastUpdate = DateFormat.getDateTimeInstance().format(new Date());

						if (pageIndex == 0) {
							JsonCacheUtil.backupEntity(KEY, jsonStr);// 备份缓存数据
						}
					} else {
						// A reply that fails to parse on page 0 shows the online empty layout. On
						// a later page, pageIndex steps back so the next pull-up asks for the same
						// page again.
						if (pageIndex == 0)
							showEmptyLayout(true);

						if (pageIndex > 0)
							pageIndex--;// 若数据异常，则重置请求页码
					}

					break;
				case 3:
					// 已加载所有数据

					int type = (Integer) msg.obj;

					// type is the second argument given to GetDataTask: 122 from a pull-down
					// refresh, 121 from a pull-up load-more.
					if (type == 122) {
						if (activity != null) {
							Toast.makeText(activity, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
						}
					} else if (type == 121) {
						if (activity != null) {
							Toast.makeText(activity, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT)
									.show();
						}

						// 设置成ListView只支持头部下拉刷新
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}

					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}

					if (pullToRefreshScrollView.isRefreshing()) {
						pullToRefreshScrollView.onRefreshComplete();
					}

					// 尾部添加“没有更多数据”显示
					if (listView.getFooterViewsCount() < 2) {
						listView.addFooterView(endView, null, false);
					}
					break;
				case 4:
					// ListView执行滚动事件
				{
					// Sent from the scroll listener when the user touch-scrolls during a refresh,
					// so the refresh animation is ended at once.
					pullToRefreshListView.onRefreshComplete();

				}
					break;
				}

				super.handleMessage(msg);
			}

		};
	}

	/**
	 * 初始化控件及数据
	 */
	private void init() {
		initHandler();

		initView();
		initLayout();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);

		endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);

		// The inner ListView; the end footer is added to and removed from it directly.
		listView = pullToRefreshListView.getRefreshableView();

		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

				if (!TextUtils.isEmpty(lastUpdate)) {
					pullToRefreshScrollView.getLoadingLayoutProxy()
							.setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}

				task = new GetDataTask();
				// Pulling the empty-state scroll view reloads page 0, which lets the user retry
				// from an empty screen.
				task.execute(0, 122);

			}
		});

		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				if (listView.getFooterViewsCount() > 1) {
					// Dropping the end footer lets the new page 0 decide again whether the list
					// ends.
					listView.removeFooterView(endView);
				}

				if (!TextUtils.isEmpty(lastUpdate)) {
					pullToRefreshListView.getLoadingLayoutProxy()
							.setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}

				task = new GetDataTask();
				task.execute(0, 122);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉加载更多

				task = new GetDataTask();
				// Asks for the next page. GetDataTask moves pageIndex only if that page passes its
				// maxPage check; otherwise it sends message 3.
				task.execute(pageIndex + 1, 121);
			}
		});

		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// A touch-scroll during a refresh ends the animation and cancels the task.
				// Requests tagged with KEY are cancelled on any touch-scroll, refreshing or not.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					if (pullToRefreshListView.isRefreshing()) {
						handler.sendEmptyMessage(4);// ListView执行滚动事件

						if (task != null) {
							task.cancel(true);
						}
					}

					mQueue.cancelAll(KEY);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		pullToRefreshListView.setAdapter(adapter);

		onlineCollectionEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_collection_empty);
		onlineExchangeEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_exchange_empty);
		onlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_empty);
		offlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_offline_empty);

		// All four empty layouts start hidden; showEmptyLayout later reveals exactly one of two of
		// them.
		onlineCollectionEmpty.setVisibility(View.GONE);
		onlineExchangeEmpty.setVisibility(View.GONE);
		onlineEmpty.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);
	}

	/**
	 * 数据 视图初始化
	 */
	private void initLayout() {
		// scores is empty on first creation, so a load starts. When the activity reuses this
		// fragment instance, scores still holds rows and the list is shown again without a
		// request.
		if (scores == null || scores.size() == 0) {
			if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
				// 在线

				httpPost();
			} else {
				// 离线

				String jsonStr = JsonCacheUtil.getEntityJsonStr(KEY);

				// Offline with no cache, or a cache that fails to parse, shows the offline empty
				// layout.
				if (!parseJsonStr(jsonStr))
					showEmptyLayout(false);
			}
		} else {
			showMainLayout();
		}
	}

	/**
	 * 数据处理
	 * 
	 * @param jsonStr
	 * @return 是否解析到有效数据
	 */
	private boolean parseJsonStr(String jsonStr) {
		// Returns true only for a non-empty string that parses with resCode 0 and non-null
		// resContent. showMainLayout runs before returning, so a reply with an empty exchange list
		// still returns true and shows the empty layout itself.
		boolean hasContent = false;

		if (!TextUtils.isEmpty(jsonStr)) {
			BaseEntity<ScoreExchangeListEntity> baseEntity = JSON.parseObject(jsonStr,
					new TypeReference<BaseEntity<ScoreExchangeListEntity>>() {
					});

			if (baseEntity != null && baseEntity.getResCode() == 0) {
				if (baseEntity.getResContent() != null) {
					ScoreExchangeListEntity scoreExchangeListEntity = baseEntity.getResContent();

					showMainLayout(scoreExchangeListEntity);
					hasContent = true;
				}
			}
		}
		return hasContent;
	}

	/**
	 * 显示空信息
	 * 
	 * @param hasNetWork
	 *            true显示在线状态，false显示离线状态
	 */
	private void showEmptyLayout(boolean hasNetWork) {
		// The empty state swaps the list for the scroll view, so pull-down refresh still works.
		// The collection and generic layouts are hidden in both branches.
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshScrollView.setVisibility(View.VISIBLE);

		if (hasNetWork) {// 有网
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.VISIBLE);
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.GONE);
		} else {// 离线
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 处理Json数据后，显示界面数据
	 * 
	 * @param scoreExchangeListEntity
	 */
	private void showMainLayout(ScoreExchangeListEntity scoreExchangeListEntity) {

		// Only page 0 resets the rows and works out maxPage at 25 per page. For example, a total
		// of 51 gives ceil(2.04) = 3, so pages 0 to 2 can be fetched; a total of 0 gives 0.
		if (pageIndex == 0) {
			scores.clear();

			int total = scoreExchangeListEntity.getTotal();
			maxPage = (int) Math.ceil(total / 25.0);

		}

		// Both pull directions are enabled again on each parsed page, then narrowed below if this
		// page is short.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		List<ScoreExchangeEntity> scoreExchangeEntities = scoreExchangeListEntity.getExchangeList();

		if (scoreExchangeEntities != null && scoreExchangeEntities.size() > 0) {
			scores.addAll(scoreExchangeEntities);

			// 显示界面
			showMainLayout();

			// A page with fewer than 25 rows is treated as the last one. With a total of 51, page
			// 2 returns 1 row, so pull-up is disabled and the end footer is added.
			if (scoreExchangeEntities.size() < 25) {
				// 设置成ListView只支持头部下拉刷新
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

				if (listView.getFooterViewsCount() < 2) {
					listView.addFooterView(endView, null, false);
				}
			}
		} else {
			// An empty later page changes nothing on screen and keeps the advanced pageIndex.
			if (pageIndex == 0) {
				showEmptyLayout((FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON));
			}
		}
	}

	/**
	 * 显示主界面
	 */
	private void showMainLayout() {
		// Fewer than 25 rows in all means the list does not fill one page, so load-more is turned
		// off.
		if (scores.size() < 25) {
			// 设置成ListView只支持头部下拉刷新
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

			if (listView.getFooterViewsCount() < 2) {
				listView.addFooterView(endView, null, false);
			}
		}

		pullToRefreshScrollView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Http请求
	 */
	private void httpPost() {

		// The body is built by string concatenation; pageIndex 2 gives {"pageIndex":2,"type":1}.
		String content = "{\"pageIndex\":" + pageIndex + ",\"type\":" + 1 + "}";
		// Dismissing the progress dialog cancels requests tagged "myexchange". The listener is set
		// again on each call.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll("myexchange");
			}
		});
		JsonObjectRequest request = new JsonObjectRequest(
				FMutils.PostUrlContent(activity, "myexchange", FmTmApplication.getInstance().getFMUtil()), content,
				new Listener<JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();
						// The dialog is shown only when neither view is in a pull refresh, so the
						// dialog does not appear on top of the pull indicator.
						if (!dialog.isShowing() && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING
								&& pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
							dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject obj) {

						// Both callbacks hand off to the Handler, so parsing and view changes
						// happen on the main thread.
						handler.obtainMessage(2, obj.toString()).sendToTarget();
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						handler.sendEmptyMessage(1);
					}
				});
		request.setTag("myexchange");
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(request);
	}

	private class ScoreAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return scores.size();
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
			// Each new row looks up its TextViews once and stores them in its tag. Recycled rows
			// read them back from the tag instead of calling findViewById again.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = View.inflate(activity, R.layout.item_score_exchange, null);

				holder.goodname = (TextView) convertView.findViewById(R.id.text_exchange_good_name);
				holder.descp = (TextView) convertView.findViewById(R.id.text_exchange_descp);
				holder.memo = (TextView) convertView.findViewById(R.id.text_exchange_memo);
				holder.time = (TextView) convertView.findViewById(R.id.text_exchange_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ScoreExchangeEntity entity = scores.get(position);

			holder.goodname.setText(entity.getExchangeGoodsName());
			holder.descp.setText(entity.getExchangeDescp());

			// The memo is hidden when empty, so a recycled row does not keep the memo of an
			// earlier entry.
			if (!TextUtils.isEmpty(entity.getMemo())) {
				holder.memo.setVisibility(View.VISIBLE);
				holder.memo.setText(entity.getMemo());
			} else {
				holder.memo.setVisibility(View.GONE);
			}

			holder.time.setText(entity.getTime());

			return convertView;
		}

	}

	private static class ViewHolder {
		TextView goodname;
		TextView descp;
		TextView memo;
		TextView time;
	}

	/**
	 * params[0] is the requested page and params[1] the caller type, 122 or 121. The work in
	 * doInBackground only checks the page and either starts a request or posts message 3.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

		@Override
		protected String[] doInBackground(Integer... params) {

			// With maxPage 3, pages 0 to 2 are fetched and page 3 sends message 3. With maxPage 0
			// (a total of 0), only page 0 is fetched and any other page sends message 3.
			if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
				// pageIndex must be set before httpPost, because the request body reads it and the
				// Handler later uses it to choose between replacing and appending.
				pageIndex = params[0];
				httpPost();
			} else {
				handler.obtainMessage(3, params[1]).sendToTarget();
			}

			return null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}
}
