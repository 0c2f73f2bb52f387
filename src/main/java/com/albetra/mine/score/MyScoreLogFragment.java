/*
 * Shows a paged list of score log entries, 25 per page, fetched by POST requests whose body
 * carries only a page index. Pull-down and pull-up gestures start a GetDataTask, which checks the
 * requested page against maxPage and then either enqueues the request or reports that no more
 * pages exist. Request callbacks post numbered messages to a main-thread Handler. On success it
 * parses the JSON and appends entries to the scores list, which the adapter reads. The fields
 * pageIndex, maxPage, scores and lastUpdate are shared by all these paths. The first page is
 * cached and read back when the network state is not NETWORK_ON.
 */
package com.albetra.mine.score;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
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
import com.albetra.entity.ScoreLogListEntity;
import com.albetra.entity.ScoreOrPointLogEntity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 积分流水记录
 */
public class MyScoreLogFragment extends Fragment {

	/**
	 * The scroll view hosts the empty layouts and the list view hosts the entries; showEmptyLayout
	 * and showMainLayout each make one visible and hide the other.
	 */
	private PullToRefreshScrollView pullToRefreshScrollView;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * The ListView inside pullToRefreshListView, used to add and remove the endView footer.
	 */
	private ListView listView;

	/**
	 * Only onlineEmpty and offlineEmpty are ever made visible here; the collection and exchange
	 * layouts are kept hidden in every path.
	 */
	private LinearLayout onlineCollectionEmpty;
	private LinearLayout onlineExchangeEmpty;
	private LinearLayout onlineEmpty;
	private LinearLayout offlineEmpty;

	/**
	 * Shown when a request starts, unless a pull gesture is already refreshing; dismissing it
	 * cancels requests tagged "myscore".
	 */
	private ProgressDialog dialog;

	private View view;
	/**
	 * End-of-list footer; every add is guarded by a footer count below two, so repeated calls do
	 * not stack it.
	 */
	private View endView;

	private MyScoreActivity activity;
	private ScoreAdapter adapter;
	/**
	 * Entries from all loaded pages. Page 0 clears it, and the adapter reads it directly.
	 */
	private List<ScoreOrPointLogEntity> scores;

	private RequestQueue mQueue;
	private Handler handler;
	private ImageLoader loader;
	/**
	 * The most recently started task, kept so a touch scroll can cancel it.
	 */
	private GetDataTask task;

	/**
	 * Page of the current or last request. GetDataTask raises it, and the handler lowers it again
	 * when a later page fails or does not parse.
	 */
	private int pageIndex = 0;
	/**
	 * Stays -1 until the first page is parsed, then holds ceil(total / 25).
	 */
	private int maxPage = -1;
	/**
	 * Formatted time of the last successful parse, shown as the last-updated label on the next
	 * pull.
	 */
	private String lastUpdate;

	public MyScoreLogFragment() {
		// Created here rather than in onViewCreated so entries survive a view recreation on the
		// same fragment, letting initLayout skip the request.
		this.scores = new ArrayList<ScoreOrPointLogEntity>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Requires the host to be MyScoreActivity; any other host throws ClassCastException.
		activity = (MyScoreActivity) getActivity();
		adapter = new ScoreAdapter();
		mQueue = FMutils.newRequestQueue(activity);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
		dialog = new ProgressDialog(activity);

		// The handler must exist before initLayout can start a request that posts to it, and
		// initView must bind views before initLayout toggles them.
		initHandler();
		initView();
		initLayout();
	}

	private void initHandler() {
		// Created on the main thread, so messages from request callbacks and from GetDataTask's
		// background thread run on the UI thread. Message 1 is an error, 2 carries the response
		// JSON, 3 means no further page, and 4 ends an interrupted refresh.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:      //错误
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (pullToRefreshListView.isRefreshing()) {
							pullToRefreshListView.onRefreshComplete();
						}
						if (pullToRefreshScrollView.isRefreshing()) {
							pullToRefreshScrollView.onRefreshComplete();
						}

						// State NETWORK_ON gets the fetch-failed toast. Any other state gets the
						// offline-mode toast.
						if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
							if (activity != null)
								Toast.makeText(activity, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
						} else {
							if (activity != null)
								Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
						}

						// A failed later page rolls pageIndex back so the next pull-up retries
						// that page. A failed first page shows the offline empty layout.
						if (pageIndex > 0) {
							--pageIndex;
						} else {
							showEmptyLayout(false);
						}
						break;
					case 2:    //上下拉刷新成功
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (pullToRefreshListView.isRefreshing()) {
							pullToRefreshListView.onRefreshComplete();
						}
						if (pullToRefreshScrollView.isRefreshing()) {
							pullToRefreshScrollView.onRefreshComplete();
						}

						String jsonStr = (String) msg.obj;
						if (parseJsonStr(jsonStr)) {
							lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
							// Only the first page is cached. It is what initLayout reads back when
							// the network state is not NETWORK_ON.
							if (pageIndex == 0) {
								JsonCacheUtil.backupEntity("MyScoreLogFragment", jsonStr);
							}
						} else {
							// A first page that does not parse shows the online empty layout, and
							// a later page is rolled back instead.
							if (pageIndex == 0) {
								showEmptyLayout(true);
							}
							if (pageIndex > 0) {
								--pageIndex;
							}
						}
						break;
					case 3:    //刷新加载完毕
						// obj is the kind passed as GetDataTask's second parameter: 121 for
						// pull-up, 122 for refresh.
						int type = (int) msg.obj;
						if (type == 121) {
							if (activity != null)
								Toast.makeText(activity, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
							// Pulling up past the last page disables further pull-up.
							pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else if (type == 122) {
							if (activity != null)
								Toast.makeText(activity, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
						}
						if (pullToRefreshListView.isRefreshing()) {
							pullToRefreshListView.onRefreshComplete();
						}
						if (pullToRefreshScrollView.isRefreshing()) {
							pullToRefreshScrollView.onRefreshComplete();
						}

						if (listView.getFooterViewsCount() < 2) {
							listView.addFooterView(endView, null, false);
						}
						break;
					case 4:
						// Sent by the scroll listener when a touch scroll interrupts a refresh.
						pullToRefreshListView.onRefreshComplete();
						break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initView() {
		pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);
		listView = pullToRefreshListView.getRefreshableView();

		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The label shows the previous load's time, set before the new request starts.
				if (!TextUtils.isEmpty(lastUpdate)) {
					pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				// Parameters are (page, kind); page 0 always passes the maxPage check.
				task.execute(0, 122);
			}
		});

		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A reload may bring back more pages, so the end footer is removed; the count
				// above one mirrors the guard used when adding it.
				if (listView.getFooterViewsCount() > 1) {
					listView.removeFooterView(endView);
				}
				if (!TextUtils.isEmpty(lastUpdate)) {
					pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				task.execute(0, 122);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				task = new GetDataTask();
				// Asks for the next page, but pageIndex only advances inside the task if that page
				// is in range.
				task.execute(pageIndex + 1, 121);
			}
		});

		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int state) {
				if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {    //手指滑动时结束刷新并取消请求
					if (pullToRefreshListView.isRefreshing()) {
						handler.sendEmptyMessage(4);
						if (task != null) {
							task.cancel(true);
						}
					}
					// Runs on every touch scroll, whether or not a refresh is in progress.
					mQueue.cancelAll("MyScoreLogFragment");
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
		onlineCollectionEmpty.setVisibility(View.GONE);
		onlineExchangeEmpty.setVisibility(View.GONE);
		onlineEmpty.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);
	}

	private void initLayout() {
		// Entries already present mean the view was recreated, so the list is shown again without
		// a request.
		if (scores == null || scores.size() == 0) {
			// Under state NETWORK_ON the first page is requested. Otherwise the cached first page is
			// parsed, and the offline empty layout is shown if that fails.
			if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
				httpPost();
			} else {
				String json = JsonCacheUtil.getEntityJsonStr("MyScoreLogFragment");
				if (!parseJsonStr(json)) {
					showEmptyLayout(false);
				}
			}
		} else {
			showMainLayout();
		}
	}

	/**
	 * Returns true only when the JSON is non-empty, resCode is 0 and resContent is non-null; in
	 * that case the content has already been applied through showMainLayout. An empty or null
	 * string returns false without parsing.
	 */
	private boolean parseJsonStr(String json) {
		boolean hasContent = false;
		if (!TextUtils.isEmpty(json)) {
			BaseEntity<ScoreLogListEntity> baseEntity = JSON.parseObject(json, new TypeReference<BaseEntity<ScoreLogListEntity>>() {
			});
			if (baseEntity != null && baseEntity.getResCode() == 0 && baseEntity.getResContent() != null) {
				ScoreLogListEntity scoreLogListEntity = baseEntity.getResContent();
				showMainLayout(scoreLogListEntity);
				hasContent = true;
			}
		}
		return hasContent;
	}

	/**
	 * online picks which empty layout to show; both variants hide the list.
	 */
	private void showEmptyLayout(boolean online) {
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshScrollView.setVisibility(View.VISIBLE);
		if (online) {
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.VISIBLE);
			offlineEmpty.setVisibility(View.GONE);
		} else {
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Page 0 replaces the list and sets the page count, e.g. total 60 gives ceil(2.4) = 3 pages.
	 * The mode is reset to BOTH first, so pull-up is re-enabled after a refresh.
	 */
	private void showMainLayout(ScoreLogListEntity scoreLogListEntity) {
		if (pageIndex == 0) {
			scores.clear();
			int total = scoreLogListEntity.getTotal();
			maxPage = (int) Math.ceil((double) total / 25);
		}
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		List<ScoreOrPointLogEntity> scoreOrPointLogEntities = scoreLogListEntity.getScoreList();
		if (scoreOrPointLogEntities != null && scoreOrPointLogEntities.size() > 0) {
			scores.addAll(scoreOrPointLogEntities);
			showMainLayout();
			// A page shorter than 25 is taken as the last one, so pull-up is disabled and the end
			// footer is added.
			if (scoreOrPointLogEntities.size() < 25) {
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				if (listView.getFooterViewsCount() < 2) {
					listView.addFooterView(endView, null, false);
				}
			}
		} else {
			// An empty list on the first page shows an empty layout. The variant follows the
			// NETWORK_ON check passed as the online flag. An empty later page changes nothing.
			if (pageIndex == 0) {
				showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
			}
		}
	}

	/**
	 * Also used after a view recreation. Fewer than 25 entries in total means there is only one
	 * partial page.
	 */
	private void showMainLayout() {
		if (scores.size() < 25) {
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			if (listView.getFooterViewsCount() < 2) {
				listView.addFooterView(endView, null, false);
			}
		}
		pullToRefreshScrollView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}


	private void httpPost() {
		// For example, pageIndex 2 gives the body {"pageIndex":2}.
		String content = "{\"pageIndex\":" + pageIndex + "}";
		// The listener is set again on every call; any dismissal, including the handler's own,
		// cancels requests tagged "myscore".
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mQueue.cancelAll("myscore");
			}
		});
		JsonObjectRequest request = new JsonObjectRequest(
				FMutils.PostUrlContent(activity, "myscore", FmTmApplication.getInstance().getFMUtil()),
				content, new Listener<JSONObject>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				// The dialog appears only for loads not started by a pull gesture, such as the
				// first load.
				if (!dialog.isShowing() && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING
						&& pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
					dialog.show();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				Log.e("OMG", response.toString());
				// The response text becomes msg.obj, which message 2 parses.
				handler.obtainMessage(2, response.toString()).sendToTarget();
			}

			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				handler.sendEmptyMessage(1);
			}
		});
		// This tag matches the cancelAll in the dismiss listener.
		request.setTag("myscore");
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(request);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the queue, so no callbacks from this fragment's requests are delivered after it is
		// destroyed.
		mQueue.stop();
	}

	/**
	 * Builds rows over scores and reuses inflated rows through a ViewHolder stored in the view
	 * tag.
	 */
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = View.inflate(activity, R.layout.item_score_or_point_log, null);

				holder.typename = (TextView) view.findViewById(R.id.text_score_type_name);
				holder.descp = (TextView) view.findViewById(R.id.text_score_descp);
				holder.time = (TextView) view.findViewById(R.id.text_score_time);
				holder.point = (TextView) view.findViewById(R.id.text_score_point);
				holder.scoreOrPoint = (TextView) view.findViewById(R.id.text_score_or_point);
				// The label is the same for every row, so it is set once at inflation.
				holder.scoreOrPoint.setText(getString(R.string.score));

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ScoreOrPointLogEntity entity = scores.get(position);
			holder.typename.setVisibility(View.GONE);
			holder.descp.setText(entity.getDescp());
			holder.time.setText(entity.getTime());

			int score = entity.getScore();
			// Zero and positive scores get a plus sign in orange, so 5 shows "+5". Negative scores
			// keep their own sign in black, so -3 shows "-3".
			if (score >= 0) {
				holder.point.setText("+" + entity.getScore());
				holder.point.setTextColor(getResources().getColor(R.color.orange));
				holder.scoreOrPoint.setTextColor(getResources().getColor(R.color.orange));
			} else {
				holder.point.setText("" + entity.getScore());
				holder.point.setTextColor(getResources().getColor(R.color.black));
				holder.scoreOrPoint.setTextColor(getResources().getColor(R.color.black));
			}
			return view;
		}
	}

	private static class ViewHolder {
		TextView typename;
		TextView descp;
		TextView time;
		TextView point;
		TextView scoreOrPoint;

	}

	/**
	 * The background step only decides and enqueues; onPostExecute then closes the pull indicators
	 * on the UI thread once the request is enqueued, not when its response arrives.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

		@Override
		protected String[] doInBackground(Integer... params) {
			// maxPage stays -1 until the first page is parsed, so any page may be requested then.
			// Afterwards only indices below maxPage are fetched. With total 51, maxPage is 3 and
			// pages 0 to 2 load. Page 0 is always fetched, so a refresh works even when maxPage
			// is 0.
			if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
				// Must be set before httpPost, which reads it to build the body.
				pageIndex = params[0];
				httpPost();
			} else {
				// An out-of-range page sends no request, only message 3 with the gesture kind.
				handler.obtainMessage(3, params[1]).sendToTarget();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (pullToRefreshListView.isRefreshing()) {
				pullToRefreshListView.onRefreshComplete();
			}
			if (pullToRefreshScrollView.isRefreshing()) {
				pullToRefreshScrollView.onRefreshComplete();
			}

			super.onPostExecute(result);
		}
	}
}
