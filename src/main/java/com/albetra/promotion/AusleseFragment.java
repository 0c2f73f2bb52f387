/*
 * Shows a paged list of promotion entries in a pull-to-refresh expandable list, where each group
 * has one child row holding add-to-plan and share actions. The host calls init before the view is
 * created, because onViewCreated reads isRefresh to decide whether initLayout loads data.
 * initLayout uses data already held, then JSON cached under KEY, and otherwise calls httpPost.
 * httpPost's callbacks post message 1 on error or 2 with the JSON to the handler, which parses it
 * through parseJsonStr into showMainLayout. Pull gestures run GetDataTask, which either requests
 * the page through httpPost or posts message 3; pageIndex, maxPage, auleses and expandPosition are
 * shared by all of these.
 */
package com.albetra.promotion;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.ByteJsonRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.PromotionEntity;
import com.albetra.entity.PromotionListEntity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.plan.FMPlanListDialog;
import com.albetra.util.JsonCacheUtil;
import com.albetra.util.Share;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/***
 * 精品特卖
 *
 */
public final class AusleseFragment extends Fragment {
	private View view;//布局
	private AusleseActivity activity;//activity
	private Handler handler;
	private RequestQueue mQueue;
	private ImageLoader loader;
	private ProgressDialog dialog;
	/**
	 * Most recent GetDataTask, kept so that a touch scroll during a refresh can cancel it.
	 */
	private GetDataTask task;

	private PullToRefreshExpandableListView pullToRefreshListView;
	private PullToRefreshScrollView pullToRefreshScrollView;
	private ExpandableListView expandableListView;
	/**
	 * Footer shown once no more pages can be loaded; it is added as not selectable.
	 */
	private View endView;

	private LinearLayout onlineEmpty;
	private LinearLayout offlineEmpty;

	/**
	 * Page last requested, starting at 0; a failed or empty later page steps it back so the next
	 * pull-up asks for the same page again.
	 */
	private int pageIndex = 0;
	/**
	 * -1 until a first page has been parsed, then ceil(total / 25); for example, total 60 gives
	 * 2.4, which rounds up to 3 pages.
	 */
	private int maxPage = -1;
	private int mainid;	//主类ID
	private int typeid;	//类型ID
	/**
	 * Cache key for both the in-memory JSON and the persisted backup, e.g. mainid 2 and typeid 5
	 * give "AusleseFragmentpmainid[2]-ptypeid[5]".
	 */
	private String KEY = "AusleseFragment";//保存数据的Key
	private AusleseAdapter adapter;//适配器
	private List<PromotionEntity> auleses = new ArrayList<>();//数据
	/**
	 * Index of the single expanded group, or -1 when none is expanded.
	 */
	private int expandPosition = -1;// 展开的position
	/**
	 * Time of the last successful parse, formatted for the default locale and shown as the pull
	 * header's last-updated label.
	 */
	private String lastUpdate;
	/**
	 * Text shown in the date header above the first row when mainid is not 0.
	 */
	private String date;//更新时间

	/**
	 * Read in onViewCreated; when false, nothing is loaded until refresh is called.
	 */
	private boolean isRefresh = false;//是否能刷新


	/**
	 * 初始化数据
	 *
	 * @param pmainid
	 * @param ptypeid
	 * @param refresh
	 */
	public void init(int pmainid, int ptypeid, boolean refresh, String pdate) {
		mainid = pmainid;
		typeid = ptypeid;
		isRefresh = refresh;
		date = pdate;
		// Appends the ids to KEY's current value, so it matches the key rebuilt in refresh only
		// when KEY still holds just its prefix.
		KEY += "pmainid[" + mainid + "]-ptypeid[" + typeid + "]";
	}

	/**
	 * 刷新
	 *
	 * @param ptypeid
	 */
	public void refresh(int ptypeid) {
		typeid = ptypeid;
		// KEY is rebuilt from the prefix here instead of appended to, so each type switch gets its
		// own cache key.
		KEY = "AusleseFragment" + "pmainid[" + mainid + "]-ptypeid[" + typeid + "]";
		pageIndex = 0;
		maxPage = -1;
		auleses.clear();
		// Adding the footer before setAdapter lets the list wrap the adapter so footers can be
		// added later (older Android releases reject addFooterView after setAdapter); removing it
		// again hides the footer until the last page.
		if (expandableListView.getFooterViewsCount() > 0) {
			expandableListView.removeFooterView(endView);
		}
		expandableListView.addFooterView(endView);
		expandableListView.setAdapter(adapter);
		expandableListView.removeFooterView(endView);
		// Calls httpPost directly for page 0, skipping GetDataTask's maxPage check, which was just
		// reset to -1 anyway.
		httpPost();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored fragment always reloads, so isRefresh is set to true and the ids and date
		// come from onSaveInstanceState.
		if (savedInstanceState != null) {
			mainid = savedInstanceState.getInt("pmainid");
			typeid = savedInstanceState.getInt("ptypeid");
			date = savedInstanceState.getString("date");
			isRefresh = true;
			KEY += "pmainid[" + mainid + "]-ptypeid[" + typeid + "]";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_expandable_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The host must be an AusleseActivity, otherwise this cast throws.
		activity = (AusleseActivity) getActivity();
		adapter = new AusleseAdapter();
		mQueue = FMutils.newRequestQueue(activity);
		// The image loader shares the request queue and uses the application-wide bitmap cache.
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
		dialog = new ProgressDialog(activity);
		// The handler is created before initLayout because initLayout may call httpPost, whose
		// callbacks post to the handler; initView comes first because initLayout touches the
		// views.
		initHandler();
		initView();// 初始化控件
		if (isRefresh) {
			initLayout();// 根据传进来的参数判断是否需要刷新
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pmainid", mainid);
		outState.putInt("ptypeid", typeid);
		outState.putString("date", date);
		outState.putBoolean("isRefresh", isRefresh);
	}

	private void initHandler() {
		// Created on the main thread, so request callbacks and GetDataTask hand their results back
		// to the UI through it. Message 1 is an error, 2 carries the JSON string, 3 carries
		// GetDataTask's type code, and 4 ends a cancelled pull refresh.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1://联网错误
						// Any request outcome first clears the progress dialog and both pull
						// spinners, because either pull view may have started the request.
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (pullToRefreshListView.isRefreshing()) {
							pullToRefreshListView.onRefreshComplete();
						}
						if (pullToRefreshScrollView.isRefreshing()) {
							pullToRefreshScrollView.onRefreshComplete();
						}

						// The toast depends on the network state: NETWORK_ON reports a failed load, any
						// other state reports offline mode. A failed first page then shows the
						// offline empty view; a failed later page undoes the pull-up increment.
						if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
							}
						} else {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
							}
						}

						if (pageIndex > 0) {
							pageIndex--;
						} else if (auleses.isEmpty()) {
							showEmptyLayout(false);
						}
						break;
					case 2://联网成功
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
						// Only the first page is written to the in-memory store and the backup,
						// which are the copies initLayout reads when no list data is held.
						if (parseJsonStr(jsonStr)) {
							lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
							if (pageIndex == 0) {
								FmTmApplication.getInstance().setJsonStr(KEY, jsonStr);
								JsonCacheUtil.backupEntity(KEY, jsonStr);
							}
						} else {
							// An unusable first page shows the online empty view, while a later
							// one steps pageIndex back so the same page is retried.
							if (pageIndex == 0) {
								showEmptyLayout(true);
							}
							if (pageIndex > 0) {
								pageIndex--;
							}
						}
						break;
					case 3:
						// 无更多数据或已是最新的数据
						int type = (Integer) msg.obj;
						if (type == 0x7a) {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
							}
						} else if (type == 0x79) {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
							}
							// 设置只能下拉刷新
							pullToRefreshListView.setMode(Mode.PULL_FROM_START);
						}
						// 重置刷新
						if (pullToRefreshListView.isRefreshing()) {
							pullToRefreshListView.onRefreshComplete();
						}
						if (pullToRefreshScrollView.isRefreshing()) {
							pullToRefreshScrollView.onRefreshComplete();
						}
						// The end footer is added only when no footer is present, so repeated
						// message 3s do not stack footers.
						if (expandableListView.getFooterViewsCount()<1) {
							expandableListView.addFooterView(endView, null, false);
						}
						break;
					case 4://取消刷新

						// Sent by the scroll listener when the user touch-scrolls during a
						// refresh.
						pullToRefreshListView.onRefreshComplete();

						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initView() {
		// The scroll view holds the empty layouts and stays pullable when there is no data; the
		// list view shows the entries, and only one of the two is visible at a time.
		pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		pullToRefreshListView = (PullToRefreshExpandableListView) view.findViewById(R.id.pull_refresh_list);
		expandableListView = pullToRefreshListView.getRefreshableView();

		endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);

		// Pull-down on the empty screen reloads page 0 with the pull-down type code.
		pullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if(!TextUtils.isEmpty(lastUpdate)) {
					pullToRefreshScrollView.getLoadingLayoutProxy()
							.setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				task.execute(0, 0x7a);
			}

		});

		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ExpandableListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ExpandableListView> refreshView) {
				// The end footer is dropped because a reload may again have more pages.
				if (expandableListView.getFooterViewsCount() > 0) {
					expandableListView.removeFooterView(endView);
				}
				if(!TextUtils.isEmpty(lastUpdate)) {
					pullToRefreshListView.getLoadingLayoutProxy()
							.setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				task.execute(0, 0x7a);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ExpandableListView> refreshView) {
				task = new GetDataTask();
				// Asks for the next page; GetDataTask updates pageIndex only if that page is
				// within maxPage.
				task.execute(pageIndex+1, 0x79);
			}

		});

		pullToRefreshListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// Touching the list during a refresh ends the spinner, cancels the task and drops
				// pending requests tagged promotionProducts. The cancel also runs on touch scrolls
				// when nothing is refreshing.
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					if (pullToRefreshListView.isRefreshing()) {
						handler.sendEmptyMessage(4);
						if (task != null) {
							task.cancel(true);
						}
					}

					mQueue.cancelAll("promotionProducts");

				}

				// Any scroll that is not idle collapses the open group so an expanded child row
				// does not scroll out of sync.
				if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
					if (expandPosition != -1) {
						expandableListView.collapseGroup(expandPosition);
						expandPosition = -1;
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		// 不显示展开按钮
		expandableListView.setGroupIndicator(null);
		expandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Keeps one group open: expanding another group collapses the previous one, for
				// example expanding 4 while 1 is open collapses 1.
				if (expandPosition != -1 && expandPosition != groupPosition) {
					expandableListView.collapseGroup(expandPosition);
				}
				expandPosition = groupPosition;
			}
		});

		expandableListView.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Click on group 5 while 2 is open: 2 collapses and expandPosition becomes -1,
				// then expanding 5 makes onGroupExpand set it to 5.
				if (expandPosition != -1 && expandPosition != groupPosition) {
					parent.collapseGroup(expandPosition);
					expandPosition = -1;
				}

				// Entries with isCompare 1 open the price comparison screen instead of expanding.
				if (auleses.get(groupPosition).getIsCompare() == 1) {
					Intent intent = new Intent(activity, FMComparePriceActivity.class);
					intent.putExtra("goodsId", auleses.get(groupPosition).getGoodsid());
					startActivity(intent);
				} else {
					boolean isExpanded = parent.isGroupExpanded(groupPosition);

					if (isExpanded) {
						parent.collapseGroup(groupPosition);
					} else {
						parent.expandGroup(groupPosition);
					}
				}

				// Returning true consumes the click so the list's own expand/collapse does not run
				// a second time.
				return true;
			}
		});
		expandableListView.addFooterView(endView);
		expandableListView.setAdapter(adapter);
		expandableListView.removeFooterView(endView);

		onlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_empty);
		offlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_offline_empty);
		// Both empty layouts start hidden; showEmptyLayout chooses which one to show.
		onlineEmpty.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);
	}



	/**
	 * 初始化布局
	 */
	public void initLayout() {
		// Lookup order: data already in the list, then the in-memory JSON for KEY, then a network
		// request when the state is NETWORK_ON. Otherwise the persisted backup is used, and only if that
		// also fails is the offline empty view shown.
		if (auleses != null && auleses.size() != 0) {//如果保存有数据，则显示数据
			// Re-shows data the fragment still holds, e.g. when the view is recreated, without a
			// new request.
			showMainLayout();
		} else {//否则判断是否可以在线刷新，否则本地加载
			String json = FmTmApplication.getInstance().getJsonStr(KEY);
			if (!parseJsonStr(json)) {
				if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
					httpPost();
				} else {
					if (!parseJsonStr(JsonCacheUtil.getEntityJsonStr(KEY))) {
						showEmptyLayout(false);
					}
				}
			}

		}
	}

	/**
	 * 解析json
	 * @param json
	 * @return
	 */
	private boolean parseJsonStr(String json) {
		// Returns true only for a non-empty string whose resCode is 0 and whose content is
		// present; display happens as a side effect inside this call, even when the list inside is
		// empty.
		boolean hasContent = false;
		if (!TextUtils.isEmpty(json)) {
			BaseEntity<PromotionListEntity> baseEntity = JSON.parseObject(
					json, new TypeReference<BaseEntity<PromotionListEntity>>() {
					});
			if (baseEntity != null && baseEntity.getResCode() == 0
					&& baseEntity.getResContent() != null) {
				PromotionListEntity promotionListEntity = baseEntity
						.getResContent();
				showMainLayout(promotionListEntity);
				hasContent = true;
			}
		}
		return hasContent;
	}

	/**
	 * 展示空布局
	 * @param online
	 */
	private void showEmptyLayout(boolean online){
		// The list is hidden and the scroll view shown so pull-down refresh still works on the
		// empty screen.
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshScrollView.setVisibility(View.VISIBLE);

		if (online) {
			onlineEmpty.setVisibility(View.VISIBLE);
			offlineEmpty.setVisibility(View.GONE);
		} else {
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 将<b>promotionListEntity</b>对象内的数据展示在界面上
	 * @param promotionListEntity
     */
	private void showMainLayout(PromotionListEntity promotionListEntity) {
		// Page 0 replaces the list and recomputes maxPage from the total; total 0 gives maxPage 0,
		// after which only page 0 can be fetched.
		if (pageIndex == 0) {
			auleses.clear();
			int total = promotionListEntity.getTotal();
			double dTotal = total / (25 * 1.0);
			maxPage = (int) Math.ceil(dTotal);
		}

		// Both pull directions are re-enabled first; a short page below turns pull-up off again.
		pullToRefreshListView.setMode(Mode.BOTH);

		List<PromotionEntity> promotionEntities = promotionListEntity.getPromotionList();
		if (promotionEntities != null && promotionEntities.size() > 0) {
			auleses.addAll(promotionEntities);
			showMainLayout();

			// A page with fewer than 25 entries is treated as the last page, even if maxPage says
			// more exist.
			if (promotionEntities.size()<25) {
				pullToRefreshListView.setMode(Mode.PULL_FROM_START);
				if (expandableListView.getFooterViewsCount()<1) {
					expandableListView.addFooterView(endView, null, false);
				}
			}

		} else {
			// An empty later page changes nothing visible. An empty first page shows the online
			// empty view only when the network state is NETWORK_ON.
			if (pageIndex == 0) {
				showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
			}

		}
	}

	/**
	 * 直接将数据集内的数进行刷新
	 */
	private void showMainLayout() {
		// Fewer than 25 entries in total means the data fits on one page, so pull-up is turned off
		// and the end footer shown.
		if (auleses.size()<25) {
			pullToRefreshListView.setMode(Mode.PULL_FROM_START);
			if (expandableListView.getFooterViewsCount()<1) {
				expandableListView.addFooterView(endView, null, false);
			}
		}

		pullToRefreshScrollView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);

		// The adapter reads auleses directly, so this redraw is how list changes become visible.
		adapter.notifyDataSetChanged();
	}

	private void httpPost() {
		if(mQueue == null){//当mQueue为空时，需要重新获取mQueue，否则请求不进去
			if(activity == null){
				activity = (AusleseActivity) getActivity();
			}
			mQueue = FMutils.newRequestQueue(activity);
			loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
		}
		String goodsid = "";
		// Page 2 with mainid 1 and typeid 3 gives
		// {"pmainid":1,"ptypeid":3,"goodsid":"","pageIndex":2}.
		String content = "{\"pmainid\":" + mainid
				+ ",\"ptypeid\":" + typeid
				+ ",\"goodsid\":\"" + goodsid
				+ "\",\"pageIndex\":" + (pageIndex) + "}";

		// Dismissing the progress dialog, for example with back, cancels requests with this tag;
		// the handler's own dismiss on completion also triggers it.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mQueue.cancelAll("promotionProducts");
			}
		});

		ByteJsonRequest request = new ByteJsonRequest(activity, "promotionProducts", content,  FmTmApplication.getInstance().getFMUtil(), 100, new Listener<JSONObject>() {

					@Override
					public void onPreExecute() {
						super.onPreExecute();
						// The dialog is shown only when neither pull view is refreshing, so a pull
						// refresh never shows both the spinner and the dialog.
						if (!dialog.isShowing()
								&& pullToRefreshListView.getState() != State.REFRESHING
								&& pullToRefreshScrollView.getState() != State.REFRESHING) {
							dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject obj) {
						// The JSON goes to the handler as a string so parsing and UI updates run
						// on the main thread.
						handler.obtainMessage(2, obj.toString()).sendToTarget();
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						handler.sendEmptyMessage(1);
					}
				});
		// The tag matches the one used by both cancelAll calls.
		request.setTag("promotionProducts");
		request.setCacheExpireTime(TimeUnit.DAYS,2000);

		// 加入请求队列
		mQueue.add(request);
	}

	/**
	 * Holds a group row's child views so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		NetworkImageView goodPic;
		TextView name;
		TextView price;
		ImageView compare;
		ImageView save;
		ImageView more;
		TextView expired;
		TextView shopname;
		TextView descp;
		LinearLayout dateLayout;
		TextView date;

	}

	/**
	 * Every group has exactly one child, the action row; getGroup, getChild and the ids carry no
	 * data because rows read auleses by position.
	 */
	private class AusleseAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return auleses.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * 获取组件显示
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder ;
			// A null convertView gets a new row with its holder in the tag; a recycled row reuses
			// that tag.
			if (v == null) {
				holder = new ViewHolder();
				v = View.inflate(activity, R.layout.item_auslese, null);
				holder.goodPic = (NetworkImageView) v.findViewById(R.id.image_auslese_url);
				holder.name  = (TextView) v.findViewById(R.id.text_auslese_name);
				holder.descp = (TextView) v.findViewById(R.id.text_auslese_descp);
				holder.price = (TextView) v.findViewById(R.id.text_auslese_price);
				holder.expired = (TextView) v.findViewById(R.id.text_auslese_expired);
				holder.shopname = (TextView) v.findViewById(R.id.text_auslese_shopname);
				holder.more = (ImageView) v.findViewById(R.id.image_auslese_more);
				holder.compare = (ImageView) v.findViewById(R.id.image_auslese_compare);
				holder.save = (ImageView) v.findViewById(R.id.image_auslese_save);

				holder.date = (TextView) v.findViewById(R.id.text_date);
				holder.dateLayout = (LinearLayout) v.findViewById(R.id.llayout_date);


				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			final PromotionEntity entity = auleses.get(groupPosition);

			//显示日期
			if (groupPosition == 0
					&& mainid != 0) {
				holder.dateLayout.setVisibility(View.VISIBLE);
				holder.date.setText(String.format(getString(R.string.promt_date), date));
			} else {
				holder.dateLayout.setVisibility(View.GONE);
			}


			//设置默认图片
			if (TextUtils.isEmpty(entity.getImageUrl())) {
				holder.goodPic.setImageUrl(null, loader);
				holder.goodPic.setDefaultImageResId(0);
				holder.goodPic.setDefaultImageResId(R.mipmap.load_fail);
			} else {
				holder.goodPic.setDefaultImageResId(0);
				holder.goodPic.setDefaultImageResId(R.mipmap.image_loading);
				holder.goodPic.setImageUrl(entity.getImageUrl(), loader);
			}

			holder.name.setText(entity.getPromotionName());
			holder.descp.setText(entity.getPromotionDescp());

			// Expired entries hide the save button, show the expired label and grey out the
			// description.
			if (entity.getExpired() == 1) {
				holder.save.setVisibility(View.GONE);
				holder.expired.setVisibility(View.VISIBLE);
				holder.descp.setTextColor(Color.parseColor("#cccccc"));
			} else {
				holder.save.setVisibility(View.VISIBLE);
				holder.expired.setVisibility(View.GONE);
				holder.descp.setTextColor(Color.parseColor("#666666"));
			}

			// Shop name and distance show only for mainid 0; INVISIBLE keeps the space so the row
			// layout does not shift.
			if (mainid == 0) {
				holder.shopname.setVisibility(View.VISIBLE);
				holder.shopname.setText(entity.getShopNameAndDistance());
			} else {
				holder.shopname.setVisibility(View.INVISIBLE);
			}
			holder.price.setText(entity.getPrice());

			if (entity.getIsCompare() == 1) {
				holder.compare.setVisibility(View.VISIBLE);
				// The listener is set again on each bind because it captures this row's entity,
				// which changes when a row is recycled.
				holder.compare.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, FMComparePriceActivity.class);
						intent.putExtra("goodsId", entity.getGoodsid());
						startActivity(intent);
					}
				});
			} else {
				holder.compare.setVisibility(View.GONE);
			}

			holder.more.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The more button toggles the same group the group click would; onGroupExpand
					// still keeps only one group open.
					boolean isExpanded = expandableListView.isGroupExpanded(groupPosition);
					if (isExpanded) {
						expandableListView.collapseGroup(groupPosition);
					} else {
						expandableListView.expandGroup(groupPosition);
					}
				}
			});

			return v;
		}

		/**
		 * 获取子类显示
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// The child row is inflated on every call, and convertView is not reused.
			View v = View.inflate(activity, R.layout.item_auslese_child, null);
			LinearLayout addPlan = (LinearLayout) v.findViewById(R.id.llayout_auslese_add_plan);
			LinearLayout share = (LinearLayout) v.findViewById(R.id.llayout_auslese_share);

			addPlan.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity,FMPlanListDialog.class);
					intent.putExtra("goodsId", auleses.get(groupPosition).getGoodsid());
					intent.putExtra("goodsName", auleses.get(groupPosition).getPromotionName());
					// The price remark is added only when a price exists; the plan dialog gets
					// mainid as promotionContent.
					if (auleses.get(groupPosition).getPrice() != null) {
						intent.putExtra("remark", getString(R.string.FMCaptureActivity_price)+auleses.get(groupPosition).getPrice());
					}
					intent.putExtra("promotionContent", mainid);
					startActivity(intent);
				}
			});

			share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The share link is built from the entry's pdetailid and the signed-in user's
					// jiaid, and it needs the start entity and user info to be present.
					String shareUrl = "http://www.share.example/nsharefm.action?name=p_"
							+ auleses.get(groupPosition).getPdetailid()
							+ "&jiaid="
							+ FmTmApplication.getInstance().getStartEntity().getUserInfo().getJiaid();
					new Share(activity, shareUrl, auleses.get(groupPosition).getImageUrl(), auleses
							.get(groupPosition).getPromotionName(),auleses.get(groupPosition).getPdetailid()+"", 16);
				}
			});
			return v;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable; their inner layouts handle clicks themselves.
			return false;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mQueue != null) {
			// Stopping the queue ends its work when the fragment is destroyed.
			mQueue.stop();
		}
	}

	/**
	 * params[0] is the page to load and params[1] the type code passed on in message 3; the result
	 * is always null and no onPostExecute is defined.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String[]> {
		@Override
		protected String[] doInBackground(Integer... params) {
			// maxPage of -1 means no first page has been parsed yet, so any page may be fetched.
			// Otherwise only pages below maxPage are fetched, e.g. with maxPage 3 a request for
			// page 3 posts message 3. The first page is always fetched, so a pull-down can reload
			// after maxPage 0 (total 0); later pages then post message 3. This runs on a
			// background thread, so pageIndex is set and httpPost is called off the main thread.
			if ((maxPage > 0 && params[0] < maxPage) || maxPage == -1 || params[0] == 0) {
				pageIndex = params[0];
				httpPost();
			} else {
				// The type code travels in msg.obj so the handler can pick the toast for pull-down
				// or pull-up.
				handler.obtainMessage(3, params[1]).sendToTarget();
			}
			return null;
		}
	}

}
