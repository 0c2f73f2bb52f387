/*
 * Shows the user's saved price-comparison items as a paged pull-to-refresh list, loaded with a
 * "myCollect" POST, and lets the user open an item in FMComparePriceActivity or delete selected or
 * all items. Every network callback and the paging task post numbered messages to one Handler,
 * which updates the shared state (collections, pageIndex, maxPage, deleteItems, delState) and
 * swaps between the list and a scroll view that holds the empty layouts. Paging goes through
 * GetDataTask, which sets pageIndex before httpPost so the handler knows which page answered and
 * can step back on failure. The first page is cached under KEY with JsonCacheUtil and read back
 * when the application reports no network. setDelState and removeToEntity are public so code
 * outside the fragment can switch delete mode and drop the item last opened.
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
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.CollectionCompareEntity;
import com.albetra.entity.CollectionCompareListEntity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MyCollectionActivity: onViewCreated casts getActivity() to it, and several
 * paths call its setState.
 */
public class MyCollectionCompareFragment extends Fragment {
    /**
     * Serves both as the JsonCacheUtil key for the cached first page and as the request tag
     * cancelled when the user touch-scrolls the list.
     */
    private final String KEY = "MyCollectionCompareFragment";
    private View view;
    private PullToRefreshScrollView pullToRefreshScrollView;
    private PullToRefreshListView pullToRefreshListView;
    /**
     * Footer inflated once in initView and added to the list when the last page is reached, then
     * removed again on pull-down.
     */
    private View endView;
    private ListView listView;
    private LinearLayout offlineEmpty;
    private LinearLayout onlineExchangeEmpty;
    private LinearLayout onlineCollectionEmpty;
    private LinearLayout onlineEmpty;
    private RequestQueue mQueue;
    private MyCollectionActivity activity;
    private GetDataTask task;
    private ImageLoader loader;
    private ProgressDialog dialog;
    private Handler handler;
    private CollectionAdapter adapter;
    /**
     * Formatted time of the last successful load, shown in the pull header on the next pull; stays
     * null until a load succeeds, and the header is then left unchanged.
     */
    private String lastUpdate;
    /**
     * Zero-based page last requested; GetDataTask sets it before httpPost, and the handler steps
     * it back when a later page fails so a retry asks for the same page.
     */
    private int pageIndex = 0;
    /**
     * Page count from the server total, ceil(total / 25); -1 means unknown, which lets GetDataTask
     * fetch any page.
     */
    private int maxPage = -1;
    /**
     * Items of every page loaded so far, in order; the adapter reads it directly and row click
     * positions index into it.
     */
    private List<CollectionCompareEntity> collections = new ArrayList<CollectionCompareEntity>();
    /**
     * True while delete mode is on: rows show check marks and clicks select instead of opening the
     * compare screen.
     */
    private boolean delState = false;
    private Button del;
    private Button clear;
    private LinearLayout bottomLayout;
    /**
     * Items picked for deletion; looked up with contains and remove, so matching follows
     * CollectionCompareEntity's equals.
     */
    private List<CollectionCompareEntity> deleteItems = new ArrayList<CollectionCompareEntity>();
    /**
     * Item last opened from the list, kept so removeToEntity can drop it from collections.
     */
    private CollectionCompareEntity toEntity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_collections, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs the hosting activity to be a MyCollectionActivity, otherwise this cast throws.
        activity = (MyCollectionActivity) getActivity();
        adapter = new CollectionAdapter();
        mQueue = FMutils.newRequestQueue(activity);
        // Images for rows go through this loader, which is backed by the application-wide bitmap
        // cache.
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
        dialog = new ProgressDialog(activity);
        // The handler must exist before initView installs listeners that post to it, and initView
        // must find the views before initLayout may call showEmptyLayout or showMainLayout on
        // them.
        initHandler();
        initView();
        initLayout();
    }

    private void initHandler() {
        // Created on the main thread in onViewCreated, so handleMessage runs there, which lets
        // request callbacks and GetDataTask's background thread hand results over before any view
        // is touched.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // network state NETWORK_ON means online; anything else is treated as offline
                switch (msg.what) {
                    // Load of the list failed. Dismiss whichever progress indicator is showing,
                    // tell the user, and for page 0 show the offline empty layout. For later
                    // pages, step pageIndex back so the next pull-up asks for the same page again.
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
                        } else {
                            showEmptyLayout(false);
                        }
                        break;
                    // A list page arrived; msg.obj is the response JSON as a string. Refresh
                    // indicators are closed first, whatever the outcome.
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
                            // Set only when parseJsonStr accepts the response, which includes a
                            // response with an empty item list.
                            lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
                            if (pageIndex == 0) {
                                // Only page 0 is cached, since the offline path in initLayout
                                // parses one cached response as the first page.
                                JsonCacheUtil.backupEntity(KEY, jsonStr);
                            }
                        } else {
                            // A non-zero resCode or missing content on page 0 counts as an empty
                            // online collection; on later pages pageIndex is stepped back so the
                            // next pull-up retries the same page.
                            if (pageIndex == 0) {
                                showEmptyLayout(true);
                            }
                            if (pageIndex > 0) {
                                pageIndex--;
                            }
                        }
                        break;
                    // GetDataTask refused the page because it lies past maxPage; msg.obj is the
                    // second value given to execute, 122 from the pull-down listeners and 121 from
                    // pull-up.
                    case 3:
                        int type = (int) msg.obj;
                        if (type == 122) {
                            if (activity != null) {
                                Toast.makeText(activity, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
                            }
                        } else if (type == 121) {
                            if (activity != null) {
                                Toast.makeText(activity, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
                            }
                            // Once the last page is reached, pull-up is turned off so only
                            // pull-down refresh stays possible.
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        // The count check keeps endView from being added again once the list
                        // already has two footers.
                        if (listView.getFooterViewsCount() < 2) {
                            listView.addFooterView(endView, null, false);
                        }
                        break;
                    // Posted by the scroll listener when the user touch-scrolls during a refresh,
                    // so the refresh header is closed.
                    case 4:
                        pullToRefreshListView.onRefreshComplete();
                        break;
                    // Answer to clearHttpPost; msg.obj is the response JSON, and resCode 0 means
                    // every item was removed.
                    case 5:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        JSONObject clearJson = (JSONObject) msg.obj;
                        try {
                            int code = clearJson.getInt("resCode");
                            if (code == 0) {
                                // Paging, the cached first page and the selection are all reset,
                                // so the next load starts over from page 0.
                                maxPage = -1;
                                pageIndex = 0;
                                JsonCacheUtil.backupEntity(KEY, "");
                                collections.clear();
                                setDelState(false);
                                if (activity != null) {
                                    activity.setState(collections.size(), false);
                                }
                                showEmptyLayout(true);
                                // Unlike the other toasts here this one does not check activity
                                // for null.
                                Toast.makeText(activity, "比价收藏已清空", Toast.LENGTH_SHORT).show();
                            } else {
                                // getString throws JSONException when the response has no errmsg,
                                // which the catch below only logs.
                                String errmsg = clearJson.getString("errmsg");
                                if (!TextUtils.isEmpty(errmsg)) {
                                    Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // clearHttpPost failed; the toast differs by network state, as for a failed
                    // list load.
                    case 6:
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
                    // Answer to cancelHttpPost; on resCode 0 the selected items are removed
                    // locally instead of reloading the list.
                    case 7:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        JSONObject json = (JSONObject) msg.obj;
                        try {
                            int code = json.getInt("resCode");
                            if (code == 0) {
                                // The cached first page would still hold the removed items, so it
                                // is replaced with an empty string.
                                JsonCacheUtil.backupEntity(KEY, "");
                                for (CollectionCompareEntity entity : deleteItems) {
                                    collections.remove(entity);
                                }
                                setDelState(false);
                                if (activity != null) {
                                    activity.setState(collections.size(), false);
                                }
                                // When the last item goes, paging resets so the next load asks for
                                // page 0 with unknown maxPage.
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
                    // cancelHttpPost failed; the list and selection are left as they were.
                    case 8:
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

    private void initView() {
        pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);
        endView.setClickable(false);
        // The ListView inside the pull-to-refresh wrapper; footers are added to it directly.
        listView = pullToRefreshListView.getRefreshableView();
        // The scroll view is shown only with the empty layouts, so pulling it reloads page 0.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (!TextUtils.isEmpty(lastUpdate)) {
                    pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                }
                task = new GetDataTask();
                // Page 0 is always fetched by GetDataTask; 122 comes back in message 3 only if a
                // page is refused.
                task.execute(0, 122);
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Dropping the end footer before a fresh load lets showMainLayout or message 3 add
                // it again if the new data is still short.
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
                // Asks for the next page; if it lies past maxPage, GetDataTask posts message 3
                // instead of loading.
                task.execute(pageIndex + 1, 121);
            }
        });
        pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a touch scroll cancels, so a fling or idle state never stops a running
                // load.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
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
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        pullToRefreshListView.setAdapter(adapter);
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In delete mode a click toggles the row's check tag and drawable and adds or
                // removes the item in deleteItems.
                if (delState) {
                    ImageView check = (ImageView) view.findViewById(R.id.check);
                    String tag = (String) check.getTag();
                    if ("check".equals(tag)) {
                        check.setTag("not_check");
                        check.setBackgroundResource(R.drawable.be_selected);
                        // Positions are shifted by one against collections, which presumes one
                        // header row ahead of the items.
                        deleteItems.remove(collections.get(position - 1));
                    } else {
                        check.setTag("check");
                        check.setBackgroundResource(R.drawable.selected);
                        deleteItems.add(collections.get(position - 1));
                    }
                    // The delete button shows the count, e.g. three picked items give the delete
                    // label followed by "(3)".
                    if (deleteItems.size() == 0) {
                        del.setText(getString(R.string.delete));
                    } else {
                        del.setText(getString(R.string.delete) + "(" + deleteItems.size() + ")");
                    }
                } else {
                    // Outside delete mode the item is remembered in toEntity and its goodsId is
                    // passed to the compare screen.
                    toEntity = collections.get(position - 1);
                    Intent intent = new Intent(activity, FMComparePriceActivity.class);
                    intent.putExtra("goodsId", toEntity.getGoodsId());
                    startActivity(intent);
                }
            }
        });
        onlineCollectionEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_collection_empty);
        TextView emptyTitle = (TextView) onlineCollectionEmpty.findViewById(R.id.text1);
        TextView emptyHint = (TextView) onlineCollectionEmpty.findViewById(R.id.text2);
        // The shared empty layout gets texts for this screen here, since the layout file serves
        // more than one list.
        emptyTitle.setText("您未收藏商品比价页");
        emptyHint.setText("快去扫码比价吧");
        onlineExchangeEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_exchange_empty);
        onlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_empty);
        offlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_offline_empty);
        // All empty layouts start hidden; showEmptyLayout later picks the online or offline one.
        onlineCollectionEmpty.setVisibility(View.GONE);
        onlineExchangeEmpty.setVisibility(View.GONE);
        onlineEmpty.setVisibility(View.GONE);
        offlineEmpty.setVisibility(View.GONE);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottomLayout);
        del = (Button) view.findViewById(R.id.del);
        clear = (Button) view.findViewById(R.id.clear);
        // Delete sends only the ids in deleteItems; clear removes everything on the server.
        del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelHttpPost();
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearHttpPost();
            }
        });
    }

    /**
     * Posts "clearCollect" and reports back through message 5 on success or 6 on error; the dialog
     * stays up until the handler dismisses it.
     */
    private void clearHttpPost() {
        String postUrl = "clearCollect";
        String content = "{\"type\":0}";
        // Dismissing the dialog, by the user or by the handler once an answer arrives, cancels
        // queued requests tagged "clearCollect".
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mQueue.cancelAll("clearCollect");
            }
        });
        // FMutils.PostUrlContent builds the full URL from the path name and the application's
        // FMutil.
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, postUrl, FmTmApplication.getInstance().getFMUtil()), content,
                new Listener<JSONObject>() {

                    @Override
                    public void onPreExecute() {
                        super.onPreExecute();
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The handler owns all view and state updates, so the callback only
                        // forwards the response.
                        handler.obtainMessage(5, obj).sendToTarget();
                    }

                    @Override
                    public void onError(FMutilsError error) {
                        super.onError(error);
                        handler.sendEmptyMessage(6);
                    }

                });
        // The tag must match the one cancelled in the dismiss listener.
        request.setTag("clearCollect");
        request.setForceUpdate(true);
        mQueue.add(request);
    }

    /**
     * Posts "cancelCollect" with the goodsId of every selected item; results come back through
     * message 7 or 8.
     */
    private void cancelHttpPost() {
        StringBuilder sb = new StringBuilder();
        // Joins ids with commas and no trailing comma, e.g. ids 11 and 12 give "11,12"; an empty
        // selection gives an empty array.
        for (int i = 0; i < deleteItems.size(); ++i) {
            sb.append(deleteItems.get(i).getGoodsId());
            if (i < deleteItems.size() - 1) {
                sb.append(",");
            }
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mQueue.cancelAll("cancelCollect");
            }
        });
        String postUrl = "cancelCollect";
        // Ids are written without quotes, so "11,12" becomes {"cancelArr":[11,12]}.
        String content = "{\"cancelArr\":[" + sb.toString() + "]}";
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, postUrl, FmTmApplication.getInstance().getFMUtil()), content,
                new Listener<JSONObject>() {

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
                        handler.sendEmptyMessage(8);
                    }

                });
        request.setTag("cancelCollect");
        request.setForceUpdate(true);
        mQueue.add(request);
    }

    /**
     * Runs once the views exist: an empty list is loaded from the network or, offline, from the
     * cached first page; a non-empty list is simply shown again.
     */
    private void initLayout() {
        if (collections == null || collections.size() == 0) {
            if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                httpPost();
            } else {
                String json = JsonCacheUtil.getEntityJsonStr(KEY);
                // With no cached response, or one parseJsonStr rejects, the offline empty layout
                // is shown.
                if (!parseJsonStr(json)) {
                    showEmptyLayout(false);
                }
            }
        } else {
            showMainLayout();
        }
    }

    /**
     * Parses with fastjson into BaseEntity and hands the content to showMainLayout; returns true
     * only for resCode 0 with non-null content, and false for empty input.
     */
    private boolean parseJsonStr(String json) {
        if (!TextUtils.isEmpty(json)) {
            BaseEntity<CollectionCompareListEntity> baseEntity = JSON.parseObject(json, new TypeReference<BaseEntity<CollectionCompareListEntity>>() {
            });
            if (baseEntity != null && baseEntity.getResCode() == 0) {
                if (baseEntity.getResContent() != null) {
                    CollectionCompareListEntity collectionCompareListEntity = baseEntity.getResContent();
                    // Still returns true when the item list is empty; showMainLayout then shows
                    // the empty layout for page 0.
                    showMainLayout(collectionCompareListEntity);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hides the list and shows the scroll view with one empty layout: the collection-empty one
     * when online, the offline one otherwise.
     */
    private void showEmptyLayout(boolean isOnline) {
        // Reports zero items to the hosting activity whenever the empty state appears.
        activity.setState(0, false);
        pullToRefreshListView.setVisibility(View.GONE);
        pullToRefreshScrollView.setVisibility(View.VISIBLE);
        if (isOnline) {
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

    /**
     * Merges one page into collections; page 0 replaces the list and recomputes maxPage, later
     * pages append.
     */
    private void showMainLayout(CollectionCompareListEntity collectionCompareListEntity) {
        if (pageIndex == 0) {
            collections.clear();
            int total = collectionCompareListEntity.getTotal();
            // E.g. a total of 60 gives ceil(2.4) = 3 pages, so pages 0 to 2 may be requested; a
            // total of 50 gives exactly 2.
            maxPage = (int) Math.ceil(total / 25.0);
        }
        // Pull-up is turned on first and turned off below only when this page is short.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        List<CollectionCompareEntity> compareEntities = collectionCompareListEntity.getCollectList();
        if (compareEntities != null && compareEntities.size() > 0) {
            collections.addAll(compareEntities);
            showMainLayout();
            // A page under 25 items is taken as the last: with a total of 60, page 2 returns 10
            // items and pull-up stops here. With a total of 50, page 1 is full, so the end is
            // found only when GetDataTask refuses page 2.
            if (compareEntities.size() < 25) {
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if (listView.getFooterViewsCount() < 2) {
                    listView.addFooterView(endView, null, false);
                }
            }
        } else {
            // An empty later page changes nothing, since items from earlier pages are still shown.
            if (pageIndex == 0) {
                showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON ? true : false);
            }
        }
    }

    /**
     * Shows the list with whatever collections holds and tells the hosting activity the item
     * count.
     */
    private void showMainLayout() {
        activity.setState(collections.size(), false);
        // Fewer than 25 items in all means a single short page, so pull-up is turned off and the
        // end footer is added.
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

    /**
     * Requests the page in pageIndex; the answer reaches the handler as message 2 with the JSON
     * text, or message 1 on error.
     */
    private void httpPost() {
        String postUrl = "myCollect";
        // E.g. pageIndex 2 gives {"pageIndex":2}; the caller must set pageIndex first.
        String content = "{\"pageIndex\":" + pageIndex + "}";
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mQueue.cancelAll("myCollect");
            }
        });
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, postUrl, FmTmApplication.getInstance().getFMUtil()), content,
                new Listener<JSONObject>() {

                    @Override
                    public void onPreExecute() {
                        super.onPreExecute();
                        // The dialog is shown only when no pull gesture is refreshing, since a
                        // pull already shows its own header.
                        if (!dialog.isShowing() && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING
                                && pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // Sent as a string so parseJsonStr can read it with fastjson and the same
                        // text can be cached for page 0.
                        handler.obtainMessage(2, obj.toString()).sendToTarget();
                    }

                    @Override
                    public void onError(FMutilsError error) {
                        super.onError(error);
                        handler.sendEmptyMessage(1);
                    }

                });
        request.setTag("myCollect");
        // List requests get a cache expiry of 2000 days, while clear and cancel set force update
        // instead.
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue this fragment created, so its pending requests end with the fragment.
        mQueue.stop();
    }

    /**
     * Entering or leaving delete mode always drops the current selection. getView sets each row's
     * check tag from deleteItems, so recycled rows do not carry a selection from an earlier delete
     * session.
     */
    public void setDelState(boolean delState) {
        this.delState = delState;
        if (delState) {
            // Entering delete mode resets the button label, since the earlier selection count no
            // longer holds.
            this.del.setText(getString(R.string.delete));
        }
        this.deleteItems.clear();
        if (delState) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
        // Redraws the rows so check marks appear or vanish with the mode.
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the item last opened from the list; when none remain, paging resets and the empty
     * layout is shown.
     */
    public void removeToEntity() {
        collections.remove(toEntity);
        if (collections.size() == 0) {
            maxPage = -1;
            pageIndex = 0;
            showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON ? true : false);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows are drawn straight from collections; getItem and getItemId are not used by the click
     * handler, which reads collections itself.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = convertView;
            // A new row is inflated only when none is offered for reuse, and its child views are
            // kept in a ViewHolder on the row tag.
            if (rowView == null) {
                holder = new ViewHolder();
                rowView = View.inflate(activity, R.layout.item_search_hot, null);
                holder.goodPic = (NetworkImageView) rowView.findViewById(R.id.image_good_pic);
                holder.top = (ImageView) rowView.findViewById(R.id.image_top);
                holder.goodName = (TextView) rowView.findViewById(R.id.text_good_name);
                holder.goodPrice = (TextView) rowView.findViewById(R.id.text_good_price);
                holder.score = (RatingBar) rowView.findViewById(R.id.rb_score);
                holder.compare = (TextView) rowView.findViewById(R.id.text_compare);
                holder.time = (TextView) rowView.findViewById(R.id.text_time);
                holder.check = (ImageView) rowView.findViewById(R.id.check);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            CollectionCompareEntity entity = collections.get(position);
            // With no image URL the row shows the load-failure image; otherwise the loading image
            // shows until the URL loads.
            if (TextUtils.isEmpty(entity.getImageUrl())) {
                holder.goodPic.setImageUrl(null, loader);
                holder.goodPic.setDefaultImageResId(0);
                holder.goodPic.setDefaultImageResId(R.mipmap.load_fail);
            } else {
                holder.goodPic.setDefaultImageResId(0);
                holder.goodPic.setDefaultImageResId(R.mipmap.image_loading);
                holder.goodPic.setImageUrl(entity.getImageUrl(), loader);
            }
            holder.top.setVisibility(View.GONE);
            holder.goodName.setText(entity.getGoodsName());
            // Rating is the summed scores over the summed comment counts of both sources, e.g.
            // scores 30 and 10 over 8 and 2 comments give 40 / 10 = 4; with no comments it stays
            // at 3.
            float rating = 3;
            if (entity.getTotalComment() + entity.getFeimaorTotalComment() > 0)
                rating = (entity.getTotalScore() + entity.getFeimaorTotalScore()) / (entity.getTotalComment() + entity.getFeimaorTotalComment());
            holder.score.setRating(rating);
            holder.goodPrice.setText(entity.getPrice());
            // The top badge and compare text of the shared row layout are hidden on this screen.
            holder.compare.setVisibility(View.GONE);
            holder.time.setText(entity.getCollectDate());
            // Unselected rows get an empty tag rather than "not_check"; onItemClick treats any tag
            // other than "check" as unselected.
            holder.check.setTag(deleteItems.contains(entity) ? "check" : "");
            // Selection drawn here follows deleteItems, which onItemClick updates. After
            // setDelState the list is empty, so the row draws as unselected.
            if (delState) {
                String isCheck = (String) holder.check.getTag();
                holder.check.setVisibility(View.VISIBLE);
                if ("check".equals(isCheck)) {
                    holder.check.setBackgroundResource(R.drawable.selected);
                } else {
                    holder.check.setBackgroundResource(R.drawable.be_selected);
                }
            } else {
                // Outside delete mode the check mark is hidden whatever its tag holds.
                holder.check.setVisibility(View.GONE);
            }
            return rowView;
        }
    }

    /**
     * Keeps a row's child views so reused rows skip the lookups.
     */
    private static class ViewHolder {
        NetworkImageView goodPic;
        ImageView top;
        TextView goodName;
        TextView goodPrice;
        RatingBar score;
        TextView compare;
        TextView time;
        ImageView check;
    }

    /**
     * params[0] is the page to load and params[1] is a value echoed back in message 3 when that
     * page is refused.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {
        @Override
        protected String[] doInBackground(Integer... params) {
            // Fetch when paging is unknown (-1), or when the page lies in 0 to maxPage - 1. With
            // maxPage 3, a pull-up from page 2 asks for 3 and is refused. Page 0 is always
            // fetched, even when maxPage is 0 (a total of 0).
            if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
                // Set before httpPost because the request body and the handler both read
                // pageIndex.
                pageIndex = params[0];
                httpPost();
            } else {
                // A refused page reaches the handler as message 3, which ends the refresh and
                // marks the end of the list.
                handler.obtainMessage(3, params[1]).sendToTarget();
            }
            // The result is unused; everything reaches the UI through the handler instead.
            return null;
        }
    }
}
