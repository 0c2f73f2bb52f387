/*
 * Shows collected posts in a paged pull-to-refresh list, with a delete mode for removing ticked
 * posts and a button that clears them all. Request success and error callbacks, the paging task
 * and the scroll listener report back as numbered messages to one Handler. That handler dismisses
 * the progress dialog, ends refresh animations, parses results and switches between the list and
 * the empty-state scroll view. Paging state is shared through pageIndex and maxPage: GetDataTask
 * sets pageIndex before calling httpPost, and the handler steps it back when a later page fails or
 * comes back unusable. The first page's raw JSON is cached under KEY and read back at start-up
 * when offline, and it is overwritten with an empty string after a successful clear or deletion.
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
import android.widget.AbsListView.OnScrollListener;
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
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.emojicon.EmojiconTextView;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.CollectionPostEntity;
import com.albetra.entity.CollectionPostListEntity;
import com.albetra.forum.ForumPostDetailActivity;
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
 * 我的收藏（帖子Tab下）
 */
public class MyCollectionPostFragment extends Fragment {
    /**
     * Used both as the JsonCacheUtil key for the saved first-page response and as the tag passed
     * to mQueue.cancelAll when the list is dragged.
     */
    private final String KEY = "MyCollectionPostFragment";

    /**
     * Cast from getActivity() in onViewCreated, so the hosting activity must be a
     * MyCollectionActivity. It receives row counts through setState and launches the post detail
     * screen.
     */
    private MyCollectionActivity activity;
    /**
     * The one handler that turns messages 1 to 8 from requests, the paging task and the scroll
     * listener into view updates.
     */
    private Handler handler;
    private View view;


    /**
     * Created per fragment and stopped in onDestroy. Requests are tagged "myCollect",
     * "clearCollect" or "cancelCollect" so that each kind can be cancelled by tag.
     */
    private RequestQueue mQueue;
    private ImageLoader loader;



    //空视图
    private LinearLayout onlineCollectionEmpty;//暂无任何收藏
    /**
     * Of the four empty views, showEmptyLayout makes only onlineCollectionEmpty or offlineEmpty
     * visible; the other two are kept hidden everywhere in this class.
     */
    private LinearLayout onlineExchangeEmpty;//暂无内容
    private LinearLayout onlineEmpty;//暂无内容
    private LinearLayout offlineEmpty;//无网络连接

    /**
     * Shared by all three request methods. Each method installs its own dismiss listener, so
     * dismissal cancels the tag of whichever request set the listener last.
     */
    private ProgressDialog dialog;

    //收藏列表
    private PullToRefreshListView pullToRefreshListView;
    /**
     * Holds the empty-state views and replaces the list when there is nothing to show; its own
     * pull-down reloads page 0.
     */
    private PullToRefreshScrollView pullToRefreshScrollView;
    private ListView listView;
    /**
     * End-of-list footer, appended to listView when no further page can be loaded and removed
     * again on pull-down.
     */
    private View endView;
    private CollectionAdapter adapter;
    /**
     * Most recent paging task, kept so that a drag during a refresh can cancel it.
     */
    private GetDataTask task;
    /**
     * Formatted time of the last successful load, shown as the last-updated label on the next
     * pull.
     */
    private String lastUpdate;


    /**
     * Zero-based page most recently requested. GetDataTask sets it before each request, and a
     * failed or unusable later page steps it back so the next pull-up asks for the same page
     * again.
     */
    private int pageIndex = 0;
    /**
     * Page count derived from the server total on page 0, at 25 rows per page. A value of -1 means
     * the count is unknown and any page may be requested; it is reset to -1 whenever the list is
     * emptied.
     */
    private int maxPage = -1;

    /**
     * Rows backing the adapter in display order; a page 0 result replaces them and later pages
     * append to them.
     */
    private List<CollectionPostEntity> collections = new ArrayList<>();

    //确认编辑的布局
    private LinearLayout bottomLayout;
    /**
     * Shows the delete label with the number of ticked rows and sends the cancel request for those
     * rows.
     */
    private Button del;
    /**
     * Sends the request that removes every collected post at once.
     */
    private Button clear;

    //是否可删除
    private boolean delState = false;
    /**
     * Entities ticked in delete mode, matched against collections with remove and contains.
     * setDelState empties this list, which is why case 7 removes the ticked rows from collections
     * before calling it.
     */
    private List<CollectionPostEntity> deleteItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because initView looks up every child view through it.
        view = inflater.inflate(R.layout.fragment_list_collections, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (MyCollectionActivity) getActivity();
        adapter = new CollectionAdapter();

        // The queue, loader and dialog are built before initLayout, because initLayout may send a
        // request right away, and that request shows the dialog.
        mQueue = FMutils.newRequestQueue(activity);
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
        dialog = new ProgressDialog(activity);

        // The handler must exist before any request can post to it, and initView must run before
        // initLayout because both layout switches use the views it looks up.
        initHandler();
        initView();
        initLayout();
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Codes: 1 load failed, 2 load response, 3 no further page, 4 drag during refresh,
                // 5 clear response, 6 clear failed, 7 cancel response, 8 cancel failed.
                switch (msg.what) {
                    case 1://链接出错
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        // Network state NETWORK_ON is the online case; any other value is reported as
                        // offline mode.
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {   //在线模式下获取数据失败
                            if (activity!=null) {
                                Toast.makeText(activity, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (activity!=null) {
                                Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // A failed first page shows the offline empty layout, whatever the
                        // network state; a failed later page keeps the list and steps pageIndex back.
                        if (pageIndex == 0) {
                            showEmptyLayout(false);
                        } else {
                            pageIndex--;
                        }
                        break;
                    case 2://链接成功
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        // msg.obj is the response text. parseJsonStr has already updated the list
                        // by the time it returns true, which happens only for resCode 0 with
                        // non-null content.
                        String jsonStr = (String) msg.obj;
                        boolean visible = parseJsonStr(jsonStr);
                        if (visible) {
                            lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
                            // Only first-page responses are backed up, so an offline start shows
                            // the first page alone.
                            if (pageIndex == 0) {
                                //备份数据
                                JsonCacheUtil.backupEntity(KEY, jsonStr);
                            }
                        } else {
                            // An unusable page 0 response shows the online no-collections layout,
                            // unlike case 1, which shows the offline one.
                            if (pageIndex == 0) {
                                showEmptyLayout(true);
                            }
                            //没有更多的数据，则还原指针
                            if (pageIndex > 0) {
                                pageIndex--;
                            }
                        }
                        break;
                    case 3://已加载到末页
                        // msg.obj is the second argument given to GetDataTask: 121 from pull-up
                        // and 122 from both pull-down paths.
                        int type = (int) msg.obj;
                        if (type == 122) {
                            if (activity!=null) {
                                Toast.makeText(activity, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
                            }
                        } else if (type == 121) {
                            if (activity!=null) {
                                Toast.makeText(activity, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
                            }
                            // After a refused pull-up, only pull-down stays enabled until a later
                            // page 0 result sets the mode back to BOTH.
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }

                        // A footer count below two is treated as endView not yet attached, so
                        // repeated end-of-list signals add it only once.
                        if (listView.getFooterViewsCount() < 2) {
                            listView.addFooterView(endView, null, false);
                        }
                        break;
                    case 4://刷新时拖动列表，结束刷新

                        // Sent by the scroll listener when the user drags the list while a refresh
                        // is running.
                        pullToRefreshListView.onRefreshComplete();
                        break;
                    case 5://清空帖子列表成功
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // obj is the raw clear response. A non-zero resCode shows errmsg if it is
                        // non-empty; a missing key throws JSONException, which is only printed.
                        JSONObject clearJson = (JSONObject) msg.obj;
                        try {
                            int code = clearJson.getInt("resCode");
                            if (code == 0) {
                                //清空页码
                                maxPage = -1;
                                pageIndex = 0;
                                //清空缓存
                                JsonCacheUtil.backupEntity(KEY, "");
                                //清空集合
                                collections.clear();
                                //还原删除模式
                                setDelState(false);
                                if (activity != null) {
                                    activity.setState(collections.size(), false);
                                }
                                showEmptyLayout(true);
                                Toast.makeText(activity, "帖子收藏已清空", Toast.LENGTH_SHORT).show();
                            } else {
                                String errmsg = clearJson.getString("errmsg");
                                if (!TextUtils.isEmpty(errmsg))
                                    Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6://清空帖子列表失败
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {   //在线模式下清空失败
                            if (activity!=null) {
                                Toast.makeText(activity, getString(R.string.clear_fail), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (activity!=null) {
                                Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 7://取消收藏成功
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        JSONObject json = (JSONObject) msg.obj;
                        try {
                            int code = json.getInt("resCode");
                            if (code == 0) {
                                //清空缓存
                                JsonCacheUtil.backupEntity(KEY, "");
                                //批量删除
                                for (CollectionPostEntity entity : deleteItems) {
                                    collections.remove(entity);
                                }
                                //退出删除模式
                                setDelState(false);

                                if (activity != null) {
                                    activity.setState(collections.size(), false);
                                }


                                // If the deletion emptied the list, paging resets and the empty
                                // layout matches the current network state.
                                if (collections.size() == 0) {
                                    //重置页码
                                    maxPage = -1;
                                    pageIndex = 0;
                                    showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
                                }
                            } else {
                                String errmsg = json.getString("errmsg");
                                if (!TextUtils.isEmpty(errmsg))
                                    Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 8://取消收藏失败
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {   //在线模式下取消收藏失败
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

        // Both containers come from the same layout: the list shows data and the scroll view shows
        // the empty states.
        pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);

        endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);
        // The inner ListView; endView is added to and removed from it directly rather than through
        // the wrapper.
        listView = pullToRefreshListView.getRefreshableView();

        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (!TextUtils.isEmpty(lastUpdate)) {
                    pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                }

                // A pull on the empty-state view always restarts from page 0.
                task = new GetDataTask();
                task.execute(0, 122);
            }
        });

        //下拉刷新 加载
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //向下拉，移除底部布局
                if (listView.getFooterViewsCount() > 1) {
                    listView.removeFooterView(endView);
                }

                if (!TextUtils.isEmpty(lastUpdate))
                    pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                task = new GetDataTask();
                task.execute(0, 122);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for the page after pageIndex; GetDataTask decides whether that page
                // exists.
                task = new GetDataTask();
                task.execute(pageIndex + 1, 121);
            }

        });

        pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                //手指在拖动的状态下，取消刷新
                if (state == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if (pullToRefreshListView.isRefreshing()) {
                        handler.sendEmptyMessage(4);
                        if (task != null) {
                            task.cancel(true);
                        }
                    }
                    // KEY-tagged requests are cancelled on every touch scroll, whether or not a
                    // refresh is running.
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
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                //正在删除状态
                if (delState) {
                    // Click positions run one ahead of collections indexes here, so position 1 is
                    // collections.get(0). The row's check tag, not deleteItems, decides whether
                    // this click ticks or unticks it.
                    ImageView check = (ImageView) view.findViewById(R.id.check);
                    String tag = (String) check.getTag();
                    if ("check".equals(tag)) {
                        check.setTag("not_check");
                        check.setBackgroundResource(R.drawable.be_selected);
                        //移出删除标记
                        deleteItems.remove(collections.get(position - 1));
                    } else {
                        check.setTag("check");
                        check.setBackgroundResource(R.drawable.selected);
                        //加入删除标记
                        deleteItems.add(collections.get(position - 1));
                    }
                    // The label is plain when nothing is ticked; with three rows ticked it becomes
                    // the delete label followed by "(3)".
                    if (deleteItems.size() == 0) {
                        del.setText(getString(R.string.delete));
                    } else {
                        del.setText(getString(R.string.delete) + "(" + deleteItems.size() + ")");
                    }
                } else {
                    // toEntity is remembered so that removeToEntity can later drop exactly this
                    // post. The detail screen is started through the activity with request code 0,
                    // so the result goes to the activity.
                    toEntity = collections.get(position - 1);
                    Intent intent = new Intent(activity, ForumPostDetailActivity.class);
                    intent.putExtra("postId", toEntity.getPostId());
                    intent.putExtra("from", "MyCollectionActivity");
                    activity.startActivityForResult(intent, 0);
                }
            }
        });

        // All empty views start hidden; showEmptyLayout later picks one.
        onlineCollectionEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_collection_empty);
        onlineExchangeEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_exchange_empty);
        onlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_empty);
        offlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_offline_empty);

        onlineCollectionEmpty.setVisibility(View.GONE);
        onlineExchangeEmpty.setVisibility(View.GONE);
        onlineEmpty.setVisibility(View.GONE);
        offlineEmpty.setVisibility(View.GONE);

        // The bottom bar holding del and clear is visible only in delete mode.
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottomLayout);
        del = (Button) view.findViewById(R.id.del);
        clear = (Button) view.findViewById(R.id.clear);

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

    private void clearHttpPost() {
        // Fixed request body. Success posts message 5 with the response object and an error posts
        // message 6; dismissing the dialog cancels any "clearCollect" request still queued.
        String content = "{\"type\":2}";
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

    private void cancelHttpPost() {
        // Builds the post id list for the cancel body, for example ids 12 and 34 give
        // {"cancelPostArr":[12,34]}. Ids are inserted unquoted, and with nothing ticked the array
        // is sent empty.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < deleteItems.size(); i++) {
            sb.append(deleteItems.get(i).getPostId());
            // The separator is skipped after the last id, so there is no trailing comma.
            if (i < deleteItems.size() - 1)
                sb.append(",");
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mQueue.cancelAll("cancelCollect");
            }
        });
        String content = "{\"cancelPostArr\":[" + sb.toString() + "]}";
        // Success posts message 7 with the response object and an error posts message 8.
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
                handler.sendEmptyMessage(8);
            }
        });

        request.setTag("cancelCollect");
        request.setForceUpdate(true);
        mQueue.add(request);
    }

    private void initLayout() {
        //如果集合不为空，则直接显示数据
        if (collections == null || collections.size() == 0) {
            // Online, the list is requested with the current pageIndex. Offline, the cached first
            // page is parsed, and the offline empty layout is shown if that yields nothing.
            if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                httpPost();
            } else {
                String json = JsonCacheUtil.getEntityJsonStr(KEY);
                if (!parseJsonStr(json)) {
                    showEmptyLayout(false);
                }
            }
        } else {
            // Rows already held in collections are shown again without a request.
            showMainLayout();
        }
    }

    /**
     * 解析JsonStr
     */
    private boolean parseJsonStr(String json) {
        // Null or empty text returns false without parsing. A resCode of 0 with content returns
        // true even when postlist is empty, and showMainLayout then handles the empty case.
        boolean hasContent = false;
        if (!TextUtils.isEmpty(json)) {
            BaseEntity<CollectionPostListEntity> baseEntity = JSON.parseObject(json, new TypeReference<BaseEntity<CollectionPostListEntity>>() {
            });
            if (baseEntity != null && baseEntity.getResCode() == 0 && baseEntity.getResContent() != null) {
                CollectionPostListEntity collectionPostListEntity = baseEntity.getResContent();
                //显示列表页面
                showMainLayout(collectionPostListEntity);
                hasContent = true;
            }
        }


        return hasContent;
    }

    /**
     * 隐藏正在加载的布局，并且显示空白布局
     */
    private void showEmptyLayout(boolean online) {
        // Reports zero rows to the activity and swaps the list for the scroll view. It shows the
        // no-collections view when online is true and the offline notice otherwise.
        activity.setState(0,false);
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

    /**
     * 显示主布局
     */
    private void showMainLayout(CollectionPostListEntity collectionPostListEntity) {
        // Page 0 replaces the rows and computes the page count: a total of 60 gives ceil(2.4) = 3
        // pages, and a total of 0 gives 0.
        if (pageIndex == 0) {
            collections.clear();
            //解析最大页码数
            int total = collectionPostListEntity.getTotal();
            maxPage = (int) Math.ceil(total / 25.0);

        }
        // The mode is reset to BOTH on every result and then narrowed again when the data turns
        // out to be short.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        List<CollectionPostEntity> postEntities = collectionPostListEntity.getPostlist();
        if (postEntities != null && postEntities.size() > 0) {
            collections.addAll(postEntities);
            showMainLayout();

            //判断集合是否不满一页的，要以最后一个页数为限
            if (postEntities.size() < 25) {
                // A page under 25 rows is the last one. For example, a total of 30 gives maxPage
                // 2, page 1 returns 5 rows, so pull-up is switched off and endView is added.
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if (listView.getFooterViewsCount() < 2) {
                    listView.addFooterView(endView, null, false);
                }
            }
        } else {
            // An empty later page keeps the rows already shown; only an empty page 0 switches to
            // the empty layout.
            if (pageIndex == 0) {
                showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
            }
        }
    }

    /**
     * 显示主布局
     */
    private void showMainLayout() {
        // Checks the size of the whole list, so fewer than 25 rows in total also disables pull-up.
        // notifyDataSetChanged at the end makes the adapter re-read collections.
        activity.setState(collections.size(),false);
        //判断集合是否不满一页的，要以最后一个页数为限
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
     * 获取我的收藏的帖子
     */
    private void httpPost() {
        // The body carries the current page, so page 2 sends {"pageIndex":2,"type":2}.
        String content = "{\"pageIndex\":" + pageIndex + ",\"type\":2}";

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
                // The dialog is shown only when neither pull view is already showing its refresh
                // indicator.
                if (!dialog.isShowing() && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING && pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // The response is passed on as text, so the handler can cache exactly what it
                // parsed.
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
        // Stops the queue created for this fragment when the fragment is destroyed.
        mQueue.stop();
    }

    /**
     * 设置是否可以删除
     * @param state
     */
    public void setDelState(boolean state){
       // Entering or leaving delete mode always clears the selection and resets the label. The
       // adapter is refreshed so that check marks appear or vanish on every row.
       delState = state;
       del.setText(getString(R.string.delete));
       deleteItems.clear();
       if(state){
          bottomLayout.setVisibility(View.VISIBLE);
       }else{
          bottomLayout.setVisibility(View.GONE);
       }
       adapter.notifyDataSetChanged();
    }
    public void removeToEntity(){
       // Removes the post opened last from the list. If the list becomes empty, paging resets and
       // the empty layout is shown; otherwise the list is redrawn.
       collections.remove(toEntity);
       if(collections.size()==0){
       //重置页码
          maxPage = -1;
          pageIndex = 0;
          showEmptyLayout(FmTmApplication.getInstance().getNetworkState()==FmTmApplication.NETWORK_ON);
       }else{
           adapter.notifyDataSetChanged();
       }
    }
    //收藏的帖子
    private CollectionPostEntity toEntity;


    /**
     * ViewHolder模型优化
     */
    private static class ViewHolder {
        /**
         * Child views of one row, stored in the row's tag so that recycled rows skip findViewById.
         */
        ImageView boutique,hot,picture,check;
        EmojiconTextView title;
        TextView postBy,postFromOrTime,postReply;
        View line;
    }

    /**
     * 收藏的帖子列表
     */
    private class CollectionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Rows come straight from collections, so every change to that list needs
            // notifyDataSetChanged.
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
            if (convertView == null) {
                holder = new ViewHolder();
                // Rows are inflated only when there is no recycled view to reuse.
                convertView = View.inflate(activity, R.layout.item_post_simple, null);


                holder.boutique = (ImageView) convertView.findViewById(R.id.image_boutique);
                holder.hot = (ImageView) convertView.findViewById(R.id.image_hot);
                holder.title = (EmojiconTextView) convertView.findViewById(R.id.text_post_title);
                holder.picture = (ImageView) convertView.findViewById(R.id.image_pic);
                holder.postBy = (TextView) convertView.findViewById(R.id.text_post_by);
                holder.postFromOrTime = (TextView) convertView.findViewById(R.id.text_post_from_or_time);
                holder.postReply = (TextView) convertView.findViewById(R.id.text_post_reply);
                holder.line = convertView.findViewById(R.id.bottom_line);
                holder.check = (ImageView)convertView.findViewById(R.id.check);


                //convertView.setTag()将ViewHolder存入View
                convertView.setTag(holder);
            } else {
                //拿出赋予View的ViewHolder
                holder = (ViewHolder) convertView.getTag();
            }

            CollectionPostEntity entity = collections.get(position);

            // posttype holds bit flags: bit 1 shows the hot icon and bit 2 the boutique icon, so 3
            // shows both and 2 shows only boutique.
            int posttype = entity.getPosttype();
            if(1 == (posttype & 1)) {
                holder.hot.setVisibility(View.VISIBLE);
            } else {
                holder.hot.setVisibility(View.GONE);
            }
            if(2 == (posttype & 2)) {
                holder.boutique.setVisibility(View.VISIBLE);
            } else {
                holder.boutique.setVisibility(View.GONE);
            }

            holder.title.setText(entity.getPostTitle());

            // The picture icon appears only when picExist equals 1.
            if(1 == entity.getPicExist()) {
                holder.picture.setVisibility(View.VISIBLE);
            } else {
                holder.picture.setVisibility(View.GONE);
            }

            // R.string.from is a format string filled with the post type name.
            String from = String.format(MyCollectionPostFragment.this.getResources().getString(R.string.from), entity.getPostTypeName());
            holder.postBy.setText(from);
            holder.postFromOrTime.setText(entity.getPostTime());
            holder.postReply.setText(entity.getReplyNum() + "");

            // Rows are recycled, so the check tag held by a reused view is reset from deleteItems
            // before it decides which mark to show.
            holder.check.setTag(deleteItems.contains(entity) ? "check" : "");
            if(delState){
                String isCheck = (String)holder.check.getTag();
                holder.check.setVisibility(View.VISIBLE);
                if ("check".equals(isCheck)){
                    holder.check.setBackgroundResource(R.drawable.selected);
                } else {
                    holder.check.setBackgroundResource(R.drawable.be_selected);
                }
            }else {
                holder.check.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * 按页码加载数据，已到末页时通知handler
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {
        @Override
        protected String[] doInBackground(Integer... params) {
            // Page 0 is always fetched; a later page only while the page count is unknown (-1) or
            // the requested index is below it. With maxPage 3, a pull-up from page 2 asks for 3
            // and is refused.
            if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
                // pageIndex is set before httpPost, so both the request body and the handler's
                // page 0 checks refer to the new page.
                pageIndex = params[0];
                httpPost();
            } else {
                // A refused page sends no request; the handler ends the refresh, shows a toast and
                // attaches endView.
                handler.obtainMessage(3, params[1]).sendToTarget();
            }

            return null;
        }
    }

}
