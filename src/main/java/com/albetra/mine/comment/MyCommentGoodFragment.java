/*
 * Shows the user's product comments in a pull-to-refresh list, loaded page by page from the
 * "myComment" request, with a cached copy of the first page used when the network is off.
 * onViewCreated builds the request queue, image loader, progress dialog and handler; initView then
 * wires the listeners, and initLayout starts the first load. Network callbacks, GetDataTask and
 * the scroll listener post numbered messages to a Handler created on the main thread. The Handler
 * parses responses, updates the shared comments list, pageIndex and maxPage, and switches between
 * the list and the empty-state scroll view.
 */
package com.albetra.mine.comment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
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
import com.albetra.emojicon.EmojiconTextView;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.CommentGoodEntity;
import com.albetra.entity.CommentGoodListEntity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 评论商品fragment
 */

public class MyCommentGoodFragment extends Fragment {

	/**
	 * Key for the first page's JSON backup, which is read back when offline; also passed to
	 * mQueue.cancelAll when a touch scroll starts.
	 */
	private final String KEY = "MyCommentGoodFragment";

	private View view;
	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;
	private PullToRefreshScrollView pullToRefreshScrollView;
	private LinearLayout offlineEmpty;
	private LinearLayout onlineEmpty;
	private LinearLayout onlineExchangeEmpty;
	private LinearLayout onlineCollectionEmpty;
	private String lastUpdate; //上次刷新时间
	/**
	 * Zero-based index of the page last requested: GetDataTask sets it before sending, and the
	 * handler decrements it when a later page fails so the next pull-up asks for the same page
	 * again.
	 */
	private int pageIndex = 0;
	/**
	 * Stays -1 until a first page is parsed, then ceil(total / 25); for example, a total of 51
	 * gives 3 pages (indexes 0 to 2).
	 */
	private int maxPage = -1; //总页数
	/**
	 * Shared by the adapter, the item click listener and showMainLayout; it is cleared only when
	 * page 0 arrives, so later pages append.
	 */
	private List<CommentGoodEntity> comments = new ArrayList<CommentGoodEntity>();
	private CommentAdapter adapter;
	private ProgressDialog dialog;
	private RequestQueue mQueue;
	private ImageLoader loader;
	private float density;
	/**
	 * Most recent load task, kept so a touch scroll during a refresh can cancel it.
	 */
	private GetDataTask task;
	/**
	 * Footer marking the end of the list; each add is guarded by a footer count below 2, which
	 * treats one footer as already present, so endView is added only once.
	 */
	private View endView;

	private Handler handler;
	private MyCommentActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// The hosting activity must be a MyCommentActivity or this cast throws.
		activity = (MyCommentActivity) getActivity();
		adapter = new CommentAdapter();
		mQueue = FMutils.newRequestQueue(activity);
		loader = new SelfImageoader(mQueue, 
				FmTmApplication.getInstance().getBitmapImageCache());
		density = FmTmApplication.getInstance().getDensity();
		dialog = new ProgressDialog(activity);
		// initView must run before initLayout, because initLayout may parse cached JSON and touch
		// the list views at once.
		initHandler();
		initView();
		initLayout();
	}
	
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes: 1 = request failed, 2 = response JSON in msg.obj, 3 = no request sent
				// (msg.obj holds the caller's type), 4 = stop the list's refresh indicator.
				switch (msg.what) {
				case 1://网络异常
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					if(pullToRefreshListView.isRefreshing()){
						pullToRefreshListView.onRefreshComplete();
					}
					if(pullToRefreshScrollView.isRefreshing()){
						pullToRefreshScrollView.onRefreshComplete();
					}
					if(FmTmApplication.getInstance().getNetworkState() 
							== FmTmApplication.NETWORK_ON){
						if(activity != null){
							Toast.makeText(activity, 
									getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
						}
					}
					else{
						if(activity != null){
							Toast.makeText(activity, 
									getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
						}
					}
					// A failed first page leaves nothing to show, so the offline empty layout
					// appears; a failed later page, e.g. page 2, sets pageIndex back to 1.
					if(pageIndex == 0){
						showEmptyLayout(false);
					}
					else{
						pageIndex--;
					}
					break;

				case 2://得到响应
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					if(pullToRefreshListView.isRefreshing()){
						pullToRefreshListView.onRefreshComplete();
					}
					if(pullToRefreshScrollView.isRefreshing()){
						pullToRefreshScrollView.onRefreshComplete();
					}
					String jsonStr = (String) msg.obj;
					// parseJsonStr also fills the list; lastUpdate feeds the "last updated" label
					// on the next pull.
					if(parseJsonStr(jsonStr)){
						lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
						// Only page 0 is backed up. initLayout reads this backup when the network
						// state is not NETWORK_ON, so it restores just the first page.
						if(pageIndex == 0){
							//备份结果
							JsonCacheUtil.backupEntity(KEY, jsonStr);
						}
					}
					else{
						// An unusable response shows the online empty layout only on page 0; later
						// pages just roll back pageIndex.
						if(pageIndex == 0){
							showEmptyLayout(true);
						}
						if(pageIndex > 0){
							pageIndex--;
						}
					}
					break;
				case 3:
					int type = (Integer) msg.obj;
					// 122 and 121 are the second arguments passed by the pull-down and pull-up
					// listeners.
					if(type == 122){ //刷新完成
						if(activity != null){
							Toast.makeText(activity, 
									getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
						}
					}
					else if(type == 121){ //已经到最后一页
						if(activity != null){
							Toast.makeText(activity, 
									getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
						}
						// Turning off pull-up stops further load-more gestures until
						// showMainLayout sets BOTH again.
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					if(pullToRefreshListView.isRefreshing()){
						pullToRefreshListView.onRefreshComplete();
					}
					if(pullToRefreshScrollView.isRefreshing()){
						pullToRefreshScrollView.onRefreshComplete();
					}
					if(listView.getFooterViewsCount() < 2){
						listView.addFooterView(endView, null, false);
					}
					break;
				case 4:
					pullToRefreshListView.onRefreshComplete();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	//初始化view

	private void initView(){
		pullToRefreshScrollView = (PullToRefreshScrollView) 
				view.findViewById(R.id.pull_refresh_scrollview);
		pullToRefreshListView = (PullToRefreshListView) 
				view.findViewById(R.id.pull_refresh_list);
		endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);
		endView.setClickable(false);
		listView = pullToRefreshListView.getRefreshableView();
		// The scroll view is the empty-state container; pulling it always asks for page 0.
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){

			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				if(!TextUtils.isEmpty(lastUpdate)){
					pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(
							getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				task.execute(0, 122);
			}
		});
		pullToRefreshListView.setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A fresh page 0 may have more pages after it, so the end marker is
						// removed before reloading.
						if(listView.getFooterViewsCount() > 1){
							listView.removeFooterView(endView);
						}
						//加载最新的数据
						if(!TextUtils.isEmpty(lastUpdate)){
							pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
									getString(R.string.last_update) + lastUpdate);
						}
						task = new GetDataTask();
						task.execute(0, 122);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						task = new GetDataTask();
						// Asks for the next page; GetDataTask decides whether it exists.
						task.execute(pageIndex + 1, 121);
					}
				});
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView absListView, int state){
				// Starting a touch scroll during a refresh ends the indicator and cancels the
				// pending task.
				if(state == SCROLL_STATE_TOUCH_SCROLL){
					if(pullToRefreshListView.isRefreshing()){
						handler.sendEmptyMessage(4);
						if(task != null){
							task.cancel(true);
						}
					}
					mQueue.cancelAll(KEY);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount){

			}
		});
		pullToRefreshListView.setAdapter(adapter);
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				Intent intent = new Intent(activity, FMComparePriceActivity.class);
				// position is one ahead of the comments index, treating row 0 as a header.
				intent.putExtra("goodsId", comments.get(position - 1).getGoodsid());
				startActivity(intent);
			}
		});
		onlineCollectionEmpty = (LinearLayout) view.findViewById(
				R.id.llayout_online_collection_empty);
		onlineExchangeEmpty = (LinearLayout) view.findViewById(
				R.id.llayout_online_exchange_empty);
		onlineEmpty = (LinearLayout) view.findViewById(
				R.id.llayout_online_empty);
		offlineEmpty = (LinearLayout) view.findViewById(
				R.id.llayout_offline_empty);
		onlineCollectionEmpty.setVisibility(View.GONE);
		onlineExchangeEmpty.setVisibility(View.GONE);
		onlineEmpty.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);
	}

	//初始化布局
	private void initLayout(){
		// When the fragment's view is rebuilt with comments already loaded, they are shown without
		// a new request.
		if(comments == null || comments.size() == 0){
			if(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON){
				httpPost();
			}
			else{
				// Offline, only the backed-up page 0 is available; if the cache is missing or
				// unparsable, the offline empty layout is shown.
				String json = JsonCacheUtil.getEntityJsonStr(KEY);
				if(!parseJsonStr(json)){
					showEmptyLayout(false);
				}
			}
		}
		else{
			showMainLayout();
		}
	}

	/**
	 * Returns true only for a non-empty string with resCode 0 and a non-null resContent; an empty
	 * comment list still returns true, and showMainLayout then picks the empty layout.
	 */
	private boolean parseJsonStr(String json){
		boolean hasContent = false;
		if(!TextUtils.isEmpty(json)){
			BaseEntity<CommentGoodListEntity> result =
					JSON.parseObject(json,
							new TypeReference<BaseEntity<CommentGoodListEntity>>(){});
			if(result != null){
				if(result.getResCode() == 0){ //请求正常
					if(result.getResContent() != null){ //解析成功
						CommentGoodListEntity commentGoodListEntity = result.getResContent();
						showMainLayout(commentGoodListEntity);
						hasContent = true;
					}
				}
			}
		}
		return hasContent;
	}

	private void showEmptyLayout(boolean online) {
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshScrollView.setVisibility(View.VISIBLE);
		if(online){ //在线状态
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.VISIBLE);
			offlineEmpty.setVisibility(View.GONE);
		}
		else{ //离线状态
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On page 0 the list and maxPage are reset; a total of 0 gives maxPage 0, so GetDataTask sends
	 * nothing for pull-ups after that.
	 */
	private void showMainLayout(CommentGoodListEntity commentGoodListEntity){
		if(pageIndex == 0){
			comments.clear();
			int total = commentGoodListEntity.getTotal();
			maxPage = (int) Math.ceil(total / 25d);
		}
		// Allow both gestures first, then narrow to pull-down if this page came back with fewer
		// than 25 rows, since a short page is the last one.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		List<CommentGoodEntity> commentGoodEntities = commentGoodListEntity.getCommentList();
		if(commentGoodEntities != null && commentGoodEntities.size() > 0){
			comments.addAll(commentGoodEntities);
			showMainLayout();
			if(commentGoodEntities.size() < 25){
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				if(listView.getFooterViewsCount() < 2){
					listView.addFooterView(endView, null, false);
				}
			}
		}
		else{
			if(pageIndex == 0){
				showEmptyLayout(FmTmApplication.getInstance()
						.getNetworkState() == FmTmApplication.NETWORK_ON);
			}
		}
	}

	/**
	 * Uses the whole list size, so a first page of 10 rows also gets the end footer and loses
	 * pull-up.
	 */
	private void showMainLayout(){
		if(comments.size() < 25){
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			if(listView.getFooterViewsCount() < 2){
				listView.addFooterView(endView, null, false);
			}
		}
		pullToRefreshScrollView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	//发送请求

	private void httpPost(){
		// The body carries only the page index; the request tag below is what
		// cancelAll("myComment") matches.
		String content = "{\"pageIndex\":" + pageIndex + "}";
		//用于取消正在进行的请求
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialogInterface){
				mQueue.cancelAll("myComment");
			}
		});
		JsonObjectRequest request = new JsonObjectRequest(
				FMutils.PostUrlContent(activity, "myComment",
						FmTmApplication.getInstance().getFMUtil()), content,
				new Listener<JSONObject>(){
					@Override
					public void onPreExecute(){
						super.onPreExecute();
						// The dialog is skipped while either pull view shows its own refresh
						// indicator.
						if(!dialog.isShowing() &&
								pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING &&
								pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING){
							dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject obj){
						// The JSON is handed over as text so that parsing and view updates happen
						// in the handler.
						handler.obtainMessage(2, obj.toString()).sendToTarget();
					}

					@Override
					public void onError(FMutilsError error){
						super.onError(error);
						handler.sendEmptyMessage(1);
					}
				});
		request.setTag("myComment");
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(request);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops the queue this fragment created in onViewCreated.
		mQueue.stop();
	}

	/**
	 * params[0] is the wanted page and params[1] the message type; the result is always null and
	 * nothing runs after the background step.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String[]>{

		@Override
		protected String[] doInBackground(Integer... params){
			// A request goes out only for page 0, while no first page has been parsed (maxPage still -1),
			// or when the wanted index is below maxPage. pageIndex changes only when a request is actually
			// sent. Otherwise message 3 reports the type given by the caller.
			if((maxPage > 0 && params[0] < maxPage) || params[0] == 0 ||
					maxPage == -1){
				pageIndex = params[0];
				httpPost();
			}
			else{
				handler.obtainMessage(3, params[1]).sendToTarget();
			}
			return null;
		}

	}

	/**
	 * getItem and getItemId carry no data; rows read comments directly by position.
	 */
	private class CommentAdapter extends BaseAdapter{

		@Override
		public int getCount(){
			return comments.size();
		}

		@Override
		public Object getItem(int position){
			return null;
		}

		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent){
			ViewHolder holder;
			if(view == null){
				holder = new ViewHolder();
				view = View.inflate(activity, R.layout.item_comment_good, null);
				holder.preMy = (TextView) view.findViewById(R.id.text_pre_my);
				holder.preReply = (TextView) view.findViewById(R.id.text_pre_reply);
				holder.postBy = (TextView) view.findViewById(R.id.text_post_by);
				holder.date = (TextView) view.findViewById(R.id.text_date);
				holder.gradeRb = (RatingBar) view.findViewById(R.id.rb_grade);
				holder.detail = (EmojiconTextView) view.findViewById(R.id.text_detail);
				holder.goodname = (TextView) view.findViewById(R.id.text_good_name);
				view.setTag(holder);
			}
			else{
				holder = (ViewHolder) view.getTag();
			}
			CommentGoodEntity entity = comments.get(position);
			int grade = entity.getGrade();
			// A positive grade marks the user's own rated comment, shown with stars and the
			// poster; otherwise the row reads as the user's reply to replyTo, or to a guest when
			// replyTo is empty.
			if(grade > 0){
				holder.gradeRb.setVisibility(View.VISIBLE);
				holder.preMy.setVisibility(View.GONE);
				holder.preReply.setVisibility(View.GONE);
				holder.gradeRb.setRating(grade);
				holder.postBy.setText(entity.getPostBy() + ":");
			}
			else{
				holder.gradeRb.setVisibility(View.GONE);
				holder.preMy.setVisibility(View.VISIBLE);
				holder.preReply.setVisibility(View.VISIBLE);
				// The reply label takes the current skin's base colour each time a row is bound.
				holder.preReply.setTextColor(Color.parseColor(
						GlobalSkin.getInstance().getSkin().baseColor));
				holder.preMy.setText(getString(R.string.my) + " ");
				String replyTo = entity.getReplyTo();
				holder.postBy.setText(" " + (TextUtils.isEmpty(replyTo)?
						getString(R.string.guest) : replyTo) + ":");
			}
			holder.date.setText(entity.getDate());
			holder.detail.setText(entity.getDetail());
			holder.goodname.setText(entity.getGoodsname());
			return view;
		}
	}

	/**
	 * Caches a row's child views in its tag so a recycled row skips findViewById.
	 */
	private static class ViewHolder{
		TextView preMy;
		TextView preReply;
		TextView postBy;
		TextView date;
		RatingBar gradeRb;
		EmojiconTextView detail;
		TextView goodname;
	}

}
