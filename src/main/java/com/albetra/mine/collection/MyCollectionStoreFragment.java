/*
 * Shows the user's saved shops as a paged pull-to-refresh list, fetched from the server in pages
 * of 25, with the first page's raw JSON cached under KEY for starts without network. Success and
 * error callbacks only post numbered messages to one Handler. The Handler dismisses the progress
 * dialog, ends refresh indicators, parses the data or rolls back pageIndex, and switches between
 * the list and a scrollable empty layout. pageIndex and maxPage are shared by GetDataTask, the
 * Handler and showMainLayout, and maxPage is set only when page 0 is parsed. A delete mode,
 * toggled by setDelState, lets rows be checked into deleteItems; cancelHttpPost sends them and the
 * Handler then removes them locally, while clearHttpPost empties everything.
 */
package com.albetra.mine.collection;

import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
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
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.CollectionStoreEntity;
import com.albetra.entity.CollectionStoreListEntity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionStoreFragment extends Fragment {

	/**
	 * Used as the cache key for the first page's JSON and as the tag cancelled when the user
	 * starts a touch-scroll.
	 */
	private final String KEY = "MyCollectionStoreFragment";

	private View view;
	private MyCollectionActivity activity;
	/**
	 * pageIndex is the page most recently requested, starting at 0 and sent as-is in the request
	 * body. maxPage is the page count worked out from the server total; -1 means not yet known,
	 * and in that state GetDataTask will request any page.
	 */
	private int pageIndex = 0, maxPage = -1;
	/** 店铺收藏列表 */
	private List<CollectionStoreEntity> collections = new ArrayList<CollectionStoreEntity>();
	private CollectionAdapter adapter;
	private ImageLoader loader;
	/**
	 * The last GetDataTask started, kept so that a touch-scroll can cancel it.
	 */
	private GetDataTask task;
	/** 是否删除，默认false */
	private boolean delState = false;
	private LinearLayout bottomLayout;
	private Button del, clear;
	/**
	 * Rows checked in delete mode. cancelHttpPost sends them, and they are removed from
	 * collections once the server confirms.
	 */
	private List<CollectionStoreEntity> deleteItems = new ArrayList<CollectionStoreEntity>();
	/**
	 * The row last opened in the web view by a normal click; removeToEntity drops exactly this
	 * entry.
	 */
	private CollectionStoreEntity toEntity;
	private ProgressDialog dialog;
	/**
	 * End-of-list footer. The footer-count checks treat a count below 2 as meaning it is not
	 * attached yet, so it is not added twice.
	 */
	private View endView;
	private RequestQueue mQueue;
	/**
	 * Created in initHandler. Every request outcome comes back through it as a message code from 1
	 * to 8.
	 */
	private Handler handler;

	/** 收藏列表 布局 */
	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;
	private PullToRefreshScrollView pullToRefreshScrollView;
	private LinearLayout offlineEmpty;
	private LinearLayout onlineCollectionEmpty;
	private LinearLayout onlineExchangeEmpty;
	private LinearLayout onlineEmpty;

	/** 最后更新时间 */
	private String lastUpdate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_list_collections, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The cast requires the host to be MyCollectionActivity, whose setState receives the item
		// count throughout this class.
		activity = (MyCollectionActivity) getActivity();
		adapter = new CollectionAdapter();

		// A new request queue is made for each view creation, and the image loader shares it with
		// the app-wide bitmap cache.
		mQueue = FMutils.newRequestQueue(activity);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
		dialog = new ProgressDialog(activity);
		// The order matters: the Handler and views must exist before initLayout, because it may
		// start a request or parse the cache straight away.
		initHandler();
		initView();
		initLayout();
	}

	/** 初始化Handler */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
					// Code 1 means the page fetch failed.
					case 1:
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (pullToRefreshListView.isRefreshing()) {
							pullToRefreshListView.onRefreshComplete();
						}
						if (pullToRefreshScrollView.isRefreshing()) {
							pullToRefreshScrollView.onRefreshComplete();
						}
						// With network state NETWORK_ON the toast reports a failed fetch; any other state
						// shows the offline-mode message.
						if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
							}
						} else {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
							}
						}
						// 显示空布局
						if (pageIndex > 0) {
							pageIndex--;
						} else {
							showEmptyLayout(false);
						}
						break;
					// Code 2 carries the response as a string, so it can be both parsed and cached
					// word for word.
					case 2:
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
							/** 刷新时间 */
							lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
							// Only page 0 is cached, because the offline path in initLayout parses
							// the cache as a first page.
							if (pageIndex == 0) {
								JsonCacheUtil.backupEntity(KEY, jsonStr);
							}
						} else {
							if (pageIndex == 0) {
								showEmptyLayout(true);
							}
							if (pageIndex > 0) {
								pageIndex--;
							}
						}
						break;
					// Code 3 comes from GetDataTask when the requested page is past maxPage. 122
					// is the code sent by pull-down and 121 the code sent by pull-up; on 121,
					// pull-up is turned off and the end footer is shown.
					case 3:
						int type = (Integer) msg.obj;
						if (type == 122) {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
							}
						} else if (type == 121) {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
							}
							pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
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
					// Code 4 only stops the list's refresh indicator after a touch-scroll
					// interrupts a refresh.
					case 4:
						pullToRefreshListView.onRefreshComplete();
						break;
					case 5:
						// 清除店铺收藏成功
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						JSONObject clearJson = (JSONObject) msg.obj;
						try {
							int code = clearJson.getInt("resCode");

							// A resCode of zero means the clear succeeded. Paging goes back to
							// unknown, the cache is overwritten with an empty string so a start
							// without network shows the empty layout, and delete mode ends.
							if (code == 0) {
								maxPage = -1;
								pageIndex = 0;
								JsonCacheUtil.backupEntity(KEY, "");
								collections.clear();
								setDelState(false);
								if (activity != null) {
									activity.setState(collections.size(), false);
								}
								showEmptyLayout(true);
								Toast.makeText(activity, "店铺收藏已清空", Toast.LENGTH_SHORT).show();
							} else {
								String errmsg = clearJson.getString("errmsg");
								if (!TextUtils.isEmpty(errmsg)) {
									Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 6:
						// 清除店铺收藏失败
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.clear_fail), Toast.LENGTH_SHORT).show();
							}
						} else {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
							}
						}
						break;
					case 7:
						// 删除收藏成功
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						JSONObject json = (JSONObject) msg.obj;
						try {
							int code = json.getInt("resCode");
							if (code == 0) {

								// The cached first page would still list the deleted shops, so the
								// cache is emptied rather than edited.
								JsonCacheUtil.backupEntity(KEY, "");

								// This must run before setDelState(false), which clears
								// deleteItems. Each removal matches by equals, and deleteItems
								// holds the same objects taken from collections.
								for (CollectionStoreEntity entity : deleteItems) {
									collections.remove(entity);
								}
								setDelState(false);

								if (activity != null) {
									activity.setState(collections.size(), false);
								}

								// If the last items were removed, paging resets so the next fetch
								// starts at page 0 with maxPage unknown.
								if (collections.size() == 0) {
									maxPage = -1;
									pageIndex = 0;
									showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON ? true : false);
								}
							} else {
								String errmsg = json.getString("errmsg");
								if (!TextUtils.isEmpty(errmsg)) {
									Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 8:
						// 删除收藏失败
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.cancel_fail), Toast.LENGTH_SHORT).show();
							}
						} else {
							if (activity != null) {
								Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
							}
						}
						break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Looks up the views, wires the refresh, scroll and click listeners, and hides all four empty
	 * layouts. It needs activity and view to be set, and runs before initLayout.
	 */
	private void initView() {
		pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);
		listView = pullToRefreshListView.getRefreshableView();

		// The scroll view holds the empty layouts, so pulling it retries from page 0 with code
		// 122.
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if (!TextUtils.isEmpty(lastUpdate)) {
					pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				task.execute(new Integer[]{0, 122});
			}
		});

		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Removes the end footer before page 0 is reloaded; showMainLayout adds it back if
				// the first page is short.
				if (listView.getFooterViewsCount() > 1) {
					listView.removeFooterView(endView);
				}
				if (!TextUtils.isEmpty(lastUpdate)) {
					pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				task.execute(new Integer[]{0, 122});
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				task = new GetDataTask();
				// Asks for the next page and leaves GetDataTask to decide whether it exists. For
				// example, a total of 60 gives maxPage 3, so pages 1 and 2 are fetched and a
				// request for page 3 produces code 3 with 121.
				task.execute(new Integer[]{pageIndex + 1, 121});
			}
		});

		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int state) {
				// A touch-scroll during a refresh ends the indicator and cancels the pending task.
				if (state == SCROLL_STATE_TOUCH_SCROLL) {

					if (pullToRefreshListView.isRefreshing()) {
						handler.sendEmptyMessage(4);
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

		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In delete mode a click toggles the row's check tag and its membership in
				// deleteItems, then adds the count to the delete button, so three checked rows
				// give the delete text followed by "(3)".
				if (delState) {
					ImageView check = (ImageView) view.findViewById(R.id.check);
					String tag = (String) check.getTag();
					if ("check".equals(tag)) {
						check.setTag("not_check");
						check.setBackgroundResource(R.drawable.be_selected);
						// Click positions are one ahead of the collections index, so row position is
						// collections[position - 1].
						deleteItems.remove(collections.get(position - 1));
					} else {
						check.setTag("check");
						check.setBackgroundResource(R.drawable.selected);
						deleteItems.add(collections.get(position - 1));
					}

					if (deleteItems.size() == 0) {
						del.setText(getString(R.string.delete));
					} else {
						del.setText(getString(R.string.delete) + "(" + deleteItems.size() + ")");
					}
				} else {
					// Outside delete mode the row opens its shop URL, and the entity is kept in
					// toEntity.
					toEntity = collections.get(position - 1);
					startWebViewActivity(toEntity.getEshopurl());
				}
			}
		});

		onlineCollectionEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_collection_empty);
		TextView emptyTitle = (TextView) onlineCollectionEmpty.findViewById(R.id.text1);
		TextView emptyHint = (TextView) onlineCollectionEmpty.findViewById(R.id.text2);
		emptyTitle.setText("您未收藏店铺");
		emptyHint.setText("看到心仪的商品先收藏下吧");

		onlineExchangeEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_exchange_empty);
		onlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_empty);
		offlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_offline_empty);

		onlineCollectionEmpty.setVisibility(View.GONE);
		onlineExchangeEmpty.setVisibility(View.GONE);
		onlineEmpty.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);

		bottomLayout = (LinearLayout) view.findViewById(R.id.bottomLayout);
		del = (Button) view.findViewById(R.id.del);
		clear = (Button) view.findViewById(R.id.clear);

		// del sends the current selection even when it is empty; clear removes every saved shop.
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelHttpPost();
			}
		});

		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearHttpPost();
			}
		});
	}

	/** 清空店铺收藏请求 */
	private void clearHttpPost() {
		// The body is {"type":1}.
		String content = "{\"type\":" + 1 + "}";
		// Each request installs its own dismiss listener, replacing the previous one. Dismissing
		// the dialog, whether by the user or by the Handler after the response, cancels requests
		// tagged clearCollect.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mQueue.cancelAll("clearCollect");
			}
		});

		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "clearCollect", FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
			@Override
			public void onSuccess(JSONObject obj) {
				// Success hands the JSONObject to code 5, and errors go to code 6.
				handler.obtainMessage(5, obj).sendToTarget();
			}
			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				handler.sendEmptyMessage(6);
			}
		});
		request.setTag("clearCollect");
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	/** 删除店铺收藏请求 */
	private void cancelHttpPost() {
		// This replaces the shared dismiss listener, so closing the dialog now cancels the delete
		// request instead.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mQueue.cancelAll("cancelCollect");
			}
		});
		JSONObject obj = null;
		try {
			// Builds {"eshopArr":[...]} with one object per checked row, holding its goods id,
			// brand id and collection type. With nothing checked, the array is empty.
			JSONArray array = new JSONArray();
			for (CollectionStoreEntity entity : deleteItems) {
				JSONObject item = new JSONObject();
				item.put("eshopGoodsId", entity.getEshopgoodsid()).put("shopBrandId", entity.getShopbrandid())
						.put("colType", entity.getColType());
				array.put(item);
			}
			obj = new JSONObject();
			obj.put("eshopArr", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String content = obj.toString();
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "cancelCollect", FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
			@Override
			public void onSuccess(JSONObject obj) {
				handler.obtainMessage(7, obj).sendToTarget();
			}
			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				// On error, other requests with the same tag are cancelled before code 8 is
				// posted.
				mQueue.cancelAll("cancelCollect");
				handler.sendEmptyMessage(8);
			}
		});
		request.setTag("cancelCollect");
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	private void initLayout() {

		// A non-empty list, which can only come from an earlier view of this same fragment, is
		// redrawn without a fetch. Only an empty list triggers a fetch or a cache read.
		if (collections == null || collections.size() == 0) {
			// Fetch from the server when the network state is NETWORK_ON. Otherwise fall back to the
			// cached first page, and show the offline empty layout if that cache is empty or
			// unusable.
			if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
				httpPost();
			} else {
				String json = JsonCacheUtil.getEntityJsonStr(KEY);
				if (!parseJsonStr(json)) {
					showEmptyLayout(false);
				}
			}
		} else {
			showMainLayout();
		}
	}

	/**
	 * 解析jsonStr串
	 *
	 * @param json
	 * @return 返回boolean值
	 */
	private boolean parseJsonStr(String json) {
		// Returns true whenever resCode is 0 and resContent is present, even if its list is empty;
		// showMainLayout then handles the empty case.
		boolean hasContent = false;
		if (!TextUtils.isEmpty(json)) {
			BaseEntity<CollectionStoreListEntity> baseEntity = JSON.parseObject(json, new TypeReference<BaseEntity<CollectionStoreListEntity>>() {
			});
			if (baseEntity != null && baseEntity.getResCode() == 0) {
				if (baseEntity.getResContent() != null) {
					CollectionStoreListEntity collectionStoreListEntity = baseEntity.getResContent();
					showMainLayout(collectionStoreListEntity);
					hasContent = true;
				}
			}
		}
		return hasContent;
	}

	/**
	 * 显示空布局
	 *
	 * @param online 是否联网，true表示联网，false表示没联网
	 */
	private void showEmptyLayout(boolean online) {
		// Reports zero items to the activity before switching to the scroll view, which carries
		// the pull-to-refresh used to retry.
		activity.setState(0, false);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshScrollView.setVisibility(View.VISIBLE);
		if (online) {
			onlineCollectionEmpty.setVisibility(View.VISIBLE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.GONE);
		} else {
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}

	private void showMainLayout(CollectionStoreListEntity collectionStoreListEntity) {
		// Page 0 replaces the list and sets maxPage from the total; a total of 51 gives ceil(2.04)
		// = 3. Later pages append to the list.
		if (pageIndex == 0) {
			collections.clear();
			int total = collectionStoreListEntity.getTotal();
			maxPage = (int) Math.ceil(total / 25.0);
		}

		// Pull-up is re-enabled first, then turned off again when this page holds fewer than 25
		// items, since a short page is the last one.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		List<CollectionStoreEntity> storeEntities = collectionStoreListEntity.getCollectList();
		if (storeEntities != null && storeEntities.size() > 0) {
			collections.addAll(storeEntities);
			showMainLayout();
			if (storeEntities.size() < 25) {
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				if (listView.getFooterViewsCount() < 2) {
					listView.addFooterView(endView, null, false);
				}
			}
		} else {
			// An empty later page leaves the list unchanged. Only an empty first page switches to
			// the empty layout, whose form follows the network state.
			if (pageIndex == 0) {
				showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON ? true : false);
			}
		}

	}

	private void showMainLayout() {
		// Judges by the size of the whole list, so a list under 25 items has no further page to
		// pull. It also shows the list and hides the scroll view holding the empty layouts.
		activity.setState(collections.size(), false);
		if (collections.size() < 25) {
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

		// The body reads pageIndex, so callers must set it first, as GetDataTask does.
		String content = "{\"pageIndex\":" + pageIndex + ",\"type\":" + 1 + "}";
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mQueue.cancelAll("myCollect");
			}
		});

		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "myCollect", FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				// The dialog is skipped while either pull view is refreshing, since the pull
				// header already shows progress.
				if (!dialog.isShowing() && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING && pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
					dialog.show();
				}
			}

			@Override
			public void onSuccess(JSONObject obj) {
				// Success sends the response text to code 2, and errors send code 1.
				handler.obtainMessage(2, obj.toString()).sendToTarget();
			}
			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				handler.sendEmptyMessage(1);
			}
		});
		request.setTag("myCollect");
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(request);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the request queue created in onViewCreated.
		mQueue.stop();
	}

	/**
	 * Always clears the selection and resets the delete button text. getView sets each row's check
	 * tag from deleteItems, so recycled rows carry no earlier selection.
	 */
	public void setDelState(boolean state) {
		this.delState = state;
		del.setText(getString(R.string.delete));
		deleteItems.clear();
		if (state) {
			bottomLayout.setVisibility(View.VISIBLE);
		} else {
			bottomLayout.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	public void removeToEntity() {
		// If the list becomes empty, paging resets and the empty layout is shown; otherwise only
		// the rows are redrawn.
		collections.remove(toEntity);
		if (collections.size() == 0) {
			maxPage = -1;
			pageIndex = 0;
			showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON ? true : false);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/** 跳转到webview中显示 */
	private void startWebViewActivity(String url) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		// The shop URL travels to WebViewActivity as the "url" extra.
		intent.putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		NetworkImageView goodPic; // 商品图片
		TextView goodName; // 商品名称
		TextView isTaobao; // 1 淘宝，其他 e店
		TextView shopname; // 店铺名字
		TextView time; // 收藏时间
		LinearLayout rankLayout; // 排名
		TextView goodPrice; // 商品价格
		ImageView check;
	}

	/**
	 * Draws one row for each entry in collections, in list order.
	 */
	private class CollectionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return collections.size();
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
			// A holder is built only for a fresh row; a recycled row takes its holder from the
			// tag.
			if (view == null) {
				holder = new ViewHolder();
				view = View.inflate(activity, R.layout.item_store_collection, null);
				holder.goodPic = (NetworkImageView) view.findViewById(R.id.image_good_pic);
				holder.goodName = (TextView) view.findViewById(R.id.text_good_name);
				holder.isTaobao = (TextView) view.findViewById(R.id.text_is_taobao);
				holder.shopname = (TextView) view.findViewById(R.id.text_shopname);
				holder.time = (TextView) view.findViewById(R.id.text_time);
				holder.rankLayout = (LinearLayout) view.findViewById(R.id.llayout_rank);
				holder.goodPrice = (TextView) view.findViewById(R.id.text_good_price);
				holder.check = (ImageView) view.findViewById(R.id.check);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			CollectionStoreEntity entity = collections.get(position);

			// An empty URL shows the load-fail image. Otherwise the loading placeholder shows
			// until the loader delivers the picture.
			if (TextUtils.isEmpty(entity.getImageUrl())) {
				holder.goodPic.setImageUrl(null, loader);
				holder.goodPic.setDefaultImageResId(0);
				holder.goodPic.setDefaultImageResId(R.mipmap.load_fail);
			} else {
				holder.goodPic.setDefaultImageResId(0);
				holder.goodPic.setDefaultImageResId(R.mipmap.image_loading);
				holder.goodPic.setImageUrl(entity.getImageUrl(), loader);
			}

			holder.goodName.setText(entity.getGoodsName());

			// colType 1 labels the row Taobao on blue, and any other value labels it e-shop on
			// orange.
			if (1 == entity.getColType()) {
				holder.isTaobao.setText(getString(R.string.taobao));
				holder.isTaobao.setBackgroundColor(getResources().getColor(R.color.blue));
			} else {
				holder.isTaobao.setText(getString(R.string.eshop));
				holder.isTaobao.setBackgroundColor(getResources().getColor(R.color.orange));
			}

			holder.shopname.setText(entity.getShopname());

			int rank = entity.getRank();
			// Cleared every time because a recycled row still holds the previous row's icons.
			holder.rankLayout.removeAllViews();
			holder.rankLayout.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.post_small_icon);
			// Rank 100 shows a single Tmall icon. Ranks 1 to 20 choose an icon by band of five and
			// show rank mod 5 copies, with multiples of 5 showing five: rank 7 gives two blue
			// icons and rank 10 gives five. A rank of 0 or less hides the layout.
			if (rank == 100) {
				ImageView imageView = new ImageView(activity);
				imageView.setBackgroundResource(R.mipmap.icon_tmall);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
				imageView.setLayoutParams(lp);
				holder.rankLayout.addView(imageView);
			} else if (rank > 0) {
				int iconId = 0;
				if (rank > 0 && rank <= 5) {
					iconId = R.drawable.icon_red;
				} else if (rank > 5 && rank <= 10) {
					iconId = R.drawable.icon_blue;
				} else if (rank > 10 && rank <= 15) {
					iconId = R.drawable.icon_cap;
				} else if (rank > 15 && rank <= 20) {
					iconId = R.drawable.icon_crown;
				}
				int iconCount = 0;
				if (rank == 5 || rank == 10 || rank == 15 || rank == 20) {
					iconCount = 5;
				} else {
					iconCount = rank % 5;
				}
				for (int j = 0; j < iconCount; j++) {
					ImageView imageView = new ImageView(activity);
					imageView.setBackgroundResource(iconId);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
					imageView.setLayoutParams(lp);
					holder.rankLayout.addView(imageView);
				}
			} else {
				holder.rankLayout.setVisibility(View.GONE);
			}
			holder.goodPrice.setText(entity.getPrice());
			holder.time.setText(entity.getCollectDate());

			// The check tag follows deleteItems, so a redrawn row keeps its selection.
			holder.check.setTag(deleteItems.contains(entity) ? "check" : "");
			// Checkboxes are visible only in delete mode.
			if (delState) {
				String isCheck = (String) holder.check.getTag();
				holder.check.setVisibility(View.VISIBLE);
				if ("check".equals(isCheck)) {
					holder.check.setBackgroundResource(R.drawable.selected);
				} else {
					holder.check.setBackgroundResource(R.drawable.be_selected);
				}
			} else {
				holder.check.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * The page check runs on a background thread and calls httpPost from there. pages[0] is the
	 * wanted page and pages[1] is the refresh code passed back in message 3.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

		@Override
		protected String[] doInBackground(Integer... pages) {
			// 页码在范围内则请求该页，否则通知已无更多数据
			if (pages[0] == 0 || maxPage > 0 && pages[0] < maxPage || maxPage == -1) {
				// Set before httpPost because the request body reads it; the Handler rolls it back
				// if that page then fails.
				pageIndex = pages[0];
				httpPost();
			} else {
				// With maxPage 3, for example, page 2 is fetched but page 3 ends up here.
				handler.obtainMessage(3, pages[1]).sendToTarget();
			}
			return null;
		}
	}
}
