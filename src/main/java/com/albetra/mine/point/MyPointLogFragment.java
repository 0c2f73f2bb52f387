/*
 * Shows the user's point log as a paged list of 25 entries per page, fetched from the server's
 * "mygift" endpoint, with a pull-to-refresh scroll view that holds the empty-state layouts.
 * httpPost sends the request and its callbacks post messages to the Handler: 1 on error, 2 with
 * the reply JSON. The Handler parses the reply, appends entries to the shared points list and
 * updates the adapter, so all view changes happen on the main thread. Pull-down reloads page 0
 * through GetDataTask, while pull-up loads the next page. When the network is not on, the first
 * page comes from the reply cached under "MyPointLogFragment".
 */
package com.albetra.mine.point;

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
import com.albetra.entity.PointLogListEntity;
import com.albetra.entity.ScoreOrPointLogEntity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MyPointLogFragment extends Fragment {
	private View view;
	private MyPointActivity activity;
	private Handler handler;
	/**
	 * Zero-based index of the last page requested; it is raised before a pull-up request and
	 * lowered again if that request fails.
	 */
	private int pageIndex=0;
	/**
	 * Page count derived from the server total on page 0; -1 means no page has been parsed yet,
	 * and loading is then allowed.
	 */
	private int maxPage=-1;
	private PullToRefreshScrollView pullToRefreshScrollView;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private PointAdapter adapter;
	private GetDataTask task;
	private List<ScoreOrPointLogEntity> points = new ArrayList<ScoreOrPointLogEntity>();
	private View endView;
	private RequestQueue mQueue;
	private ImageLoader loader;
	private ProgressDialog dialog;
	/**
	 * Time of the last successful parse, shown in the pull header's last-updated label.
	 */
	private String lastUpdate;
	private LinearLayout onlineCollectionEmpty,onlineExchangeEmpty,onlineEmpty,offlineEmpty;
	/**
	 * Blocks a second pull-up load until the current request's success or error callback clears
	 * it.
	 */
	private boolean loadingMore = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = (MyPointActivity) getActivity();
		adapter = new PointAdapter();
		mQueue = FMutils.newRequestQueue(activity);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance()
				.getBitmapImageCache());
		dialog = new ProgressDialog(activity);
		// The Handler and views must exist before initLayout, which may call httpPost (whose
		// callbacks post to the Handler) or parse cached JSON straight into the views.
		initHandler();
		initView();
		initLayout();
	}

	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					if(pullToRefreshScrollView.isRefreshing()){
						pullToRefreshScrollView.onRefreshComplete();
					}
					// Only network state NETWORK_ON gets the fetch-failed message; any other state is
					// reported as offline mode.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						if (activity != null) {
							Toast.makeText(activity,
									getString(R.string.get_data_fail),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						if (activity != null) {
							Toast.makeText(activity,
									getString(R.string.home_offline_mode),
									Toast.LENGTH_SHORT).show();
						}
					}
					// A failed pull-up rolls back the page increment, so the same page is
					// requested again next time; a failed first page shows the offline empty
					// layout.
					if (pageIndex > 0) {
						pageIndex--;
					} else {
						showEmptyLayout(false);
					}
					break;
				case 2:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					if(pullToRefreshScrollView.isRefreshing()){
						pullToRefreshScrollView.onRefreshComplete();
					}
					String jsonStr=(String) msg.obj;
					if(parseJsonStr(jsonStr)){
						lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
						// Only page 0 is cached, because initLayout restores just that one page
						// when the network is not on.
						if(pageIndex==0){
							JsonCacheUtil.backupEntity("MyPointLogFragment", jsonStr);
						}
					}else{
						if(pageIndex==0){
							showEmptyLayout(true);
						}
						// An unusable later page is rolled back like a failed one, so the next
						// pull-up retries it.
						if(pageIndex>0){
							pageIndex--;
						}
					}
					break;
				case 3:
					// The code comes from GetDataTask's second argument or from onPullUpToRefresh:
					// 122 only toasts refresh complete, while 121 toasts last page and turns off
					// pull-up.
					int type = (Integer)msg.obj;
					if (type == 122) {
						if (activity != null) {
							Toast.makeText(
									activity,
									getString(R.string.refresh_complete), Toast.LENGTH_SHORT)
							.show();
						}
					}else if(type == 121){
						if (activity != null) {
							Toast.makeText(activity,
									getString(R.string.load_to_last_page),
									Toast.LENGTH_SHORT).show();
						}
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					if(pullToRefreshScrollView.isRefreshing()){
						pullToRefreshScrollView.onRefreshComplete();
					}
					// The end view is added only while fewer than two footers are attached, so
					// repeated calls don't add it again.
					if(listView.getFooterViewsCount()<2){
						listView.addFooterView(endView, null,false);
					}
					break;
				case 4:
					pullToRefreshListView.onRefreshComplete();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			};
		};
	}

	private void initView() {
		pullToRefreshScrollView=(PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		endView = LayoutInflater.from(activity).inflate(
				R.layout.view_end, null);
		listView = pullToRefreshListView.getRefreshableView();
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if(!TextUtils.isEmpty(lastUpdate)){
					pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update)+lastUpdate);
				}
				task = new GetDataTask();
				task.execute(0,122);				
			}
		});
		pullToRefreshListView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (listView.getFooterViewsCount() > 1) {
					listView.removeFooterView(endView);
				}
				if(!TextUtils.isEmpty(lastUpdate)){
					pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update)+lastUpdate);
				}
				task = new GetDataTask();
				task.execute(0,122);

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if(!loadingMore){
					loadingMore = true;
					// Example: a total of 60 gives maxPage 3; from pageIndex 1 the check 2 < 3
					// loads page 2, and from pageIndex 2 the check 3 < 3 fails and posts the
					// last-page message instead.
					if ((maxPage > 0 && pageIndex+1 < maxPage) || maxPage ==-1) {
						pageIndex++;
						httpPost();
					} else {
						handler.obtainMessage(3, 121)
						.sendToTarget();
					}
				}
			}
		});
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// When the user starts dragging during a refresh, message 4 ends the refresh
				// animation and the pending task is cancelled.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					if (pullToRefreshListView.isRefreshing()) {
						handler.sendEmptyMessage(4);
						if (task != null) {
							task.cancel(true); // 取消结果的获取
						}
					}
					mQueue.cancelAll("MyPointLogFragment");
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		pullToRefreshListView.setAdapter(adapter);
		onlineCollectionEmpty=(LinearLayout) view.findViewById(R.id.llayout_online_collection_empty);
		onlineExchangeEmpty=(LinearLayout) view.findViewById(R.id.llayout_online_exchange_empty);
		onlineEmpty=(LinearLayout) view.findViewById(R.id.llayout_online_empty);
		offlineEmpty=(LinearLayout) view.findViewById(R.id.llayout_offline_empty);
		onlineCollectionEmpty.setVisibility(View.GONE);
		onlineExchangeEmpty.setVisibility(View.GONE);
		onlineEmpty.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);
		TextView detail = (TextView) onlineEmpty.findViewById(R.id.detail);
		detail.setText(R.string.rewards_empty_detail);
		
	}

	private void initLayout() {
		// Entries already present in points are shown again without a new request.
		if (points == null || points.size() == 0) {
			// State NETWORK_ON fetches from the server; any other state falls back to the cached page 0
			// reply.
			if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
				httpPost();
			} else {
				String json=JsonCacheUtil.getEntityJsonStr("MyPointLogFragment");
				if(!parseJsonStr(json)){
					showEmptyLayout(false);
				}
			}
		} else {
			showMainLayout();
		}
	}
	/**
	 * Returns true only for a non-empty reply whose resCode is 0 and whose content is non-null. In
	 * that case it has already added the page to the list. Any other reply leaves the views as
	 * they are.
	 */
	private boolean parseJsonStr(String jsonStr){
		boolean result =false;
		if(!TextUtils.isEmpty(jsonStr)){
			BaseEntity<PointLogListEntity> baseEntity=JSON.parseObject(jsonStr, new TypeReference<BaseEntity<PointLogListEntity>>(){});
			if(baseEntity!=null){
				if(baseEntity.getResCode()==0){
					if(baseEntity.getResContent()!=null){
						PointLogListEntity pointLogListEntity = baseEntity.getResContent();
						showMainLayout(pointLogListEntity);
						result = true;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Hides the list and shows the scroll view with exactly one of the two empty layouts visible,
	 * online or offline.
	 */
	private void showEmptyLayout(boolean isOnline){
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshScrollView.setVisibility(View.VISIBLE);
		if(isOnline){
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.VISIBLE);
			offlineEmpty.setVisibility(View.GONE);
		}else{
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}
	private void showMainLayout(PointLogListEntity entity) {
		// Page 0 starts a fresh list and sets maxPage. For example, total 51 gives ceil(2.04) = 3
		// pages.
		if(pageIndex==0){
			points.clear();
			int total = entity.getTotal();
			maxPage = (int) Math.ceil(total/25.0d);
		}
		// Pull-up is turned on here and turned off again below if this page came back short.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// giftList is this page's entries; this.points is the accumulated list.
		List<ScoreOrPointLogEntity> giftList=entity.getGiftList();
		if(giftList!=null&&giftList.size()>0){
			this.points.addAll(giftList);
			showMainLayout();
			// A page with fewer than 25 entries must be the last one, so pull-up is turned off and
			// the end footer is shown.
			if(giftList.size()<25){
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				if(listView.getFooterViewsCount()<2){
					listView.addFooterView(endView, null, false);
				}
			}
		}else{
			// An empty later page changes nothing on screen; only an empty first page swaps in the
			// empty layout.
			if(pageIndex==0){
				showEmptyLayout((FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON)?true:false);
			}
		}
	}
	private void showMainLayout(){
		// Checks the accumulated list, so a first page with fewer than 25 entries ends paging even
		// before per-page checks run.
		if(points.size()<25){
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			if(listView.getFooterViewsCount()<2){
				listView.addFooterView(endView, null, false);
			}
		}
		pullToRefreshScrollView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	// 连接服务器 获取数据
	private void httpPost() {
		// The request body carries only the current pageIndex, so the caller must set pageIndex
		// before calling.
		String content = ("{\"pageIndex\":" + pageIndex + "}");
		// Dismissing the progress dialog cancels every queued request tagged "mygift", which
		// includes this one.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll("mygift");
			}
		});
		JsonObjectRequest request = new JsonObjectRequest(
				FMutils.PostUrlContent(activity, "mygift", FmTmApplication
						.getInstance().getFMUtil()), content,

				new Listener<JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();
						// The progress dialog is shown only when neither pull view is already
						// showing its own refresh indicator.
						if (!dialog.isShowing()
								&& pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING 
								&& pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
							dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject obj) {
						// The reply is passed to the Handler as text, so parsing and view updates
						// run on the main thread.
						handler.obtainMessage(2, obj.toString()).sendToTarget();
						if(loadingMore){
							loadingMore = false;
						}
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						handler.sendEmptyMessage(1);
						if(loadingMore){
							loadingMore = false;
						}
					}

				});

		request.setTag("mygift");
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);// 设置请求缓存多少天
		mQueue.add(request);
	}

	/**
	 * The first parameter is the page to load and the second is the code forwarded in message 3
	 * when that page is out of range. The shown callers pass 0, so they always reach httpPost.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

		@Override
		protected String[] doInBackground(Integer... params) {
			if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage ==-1) {
				pageIndex = params[0];
				httpPost();
			} else {
				handler.obtainMessage(3, params[1])
				.sendToTarget();
			}
			return null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the request queue created in onViewCreated, so its callbacks no longer post to
		// this fragment's Handler.
		mQueue.stop();
	}

	private class PointAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return points.size();
		}

		/**
		 * getItem and getItemId return fixed placeholder values; getView reads points directly by
		 * position.
		 */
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
			View view = convertView;
			ViewHolder holder ;
			// A new row is inflated only when there is no view to reuse; its TextViews are cached
			// in a ViewHolder stored as the tag.
			if (view == null) {
				holder = new ViewHolder();
				view = View.inflate(activity, R.layout.item_score_or_point_log,
						null);
				holder.typename = (TextView) view
						.findViewById(R.id.text_score_type_name);
				holder.descp = (TextView) view
						.findViewById(R.id.text_score_descp);
				holder.time = (TextView) view.findViewById(R.id.text_score_time);
				holder.point = (TextView) view
						.findViewById(R.id.text_score_point);
				holder.scoreOrPoint = (TextView) view.findViewById(R.id.text_score_or_point);
				holder.scoreOrPoint.setText(getString(R.string.point));
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ScoreOrPointLogEntity entity = points.get(position);
			holder.typename.setText(String.format(getString(R.string.middle_bracket), entity.getTypename()));
			holder.descp.setText(entity.getDescp());
			holder.time.setText(entity.getTime());
			int point = entity.getPoint();
			// Zero and gains get a plus sign and orange colour, and losses keep their own minus
			// sign in black. For example, 5 shows "+5" and -3 shows "-3".
			if(point >= 0){
				holder.point.setText("+" + entity.getPoint());
				holder.point.setTextColor(getResources().getColor(R.color.orange));
				holder.scoreOrPoint.setTextColor(getResources().getColor(R.color.orange));
			}else{
				holder.point.setText(""+ entity.getPoint());
				holder.point.setTextColor(getResources().getColor(R.color.black));
				holder.scoreOrPoint.setTextColor(getResources().getColor(R.color.black));
			}
			return view;
		}

	}

	private static class ViewHolder {
		private TextView typename,descp,time,point,scoreOrPoint;
	}
}
