/*
 * Shows one topic's goods as a paged list, with a banner as the first row, loaded 25 items per
 * page from the "topic" POST request. On start the code tries the in-memory JSON copy, then the
 * network or the disk backup. Pull gestures start a GetDataTask, which checks the page against
 * maxPage and calls httpPost. Request results reach the Handler, which parses them through
 * parseJsonStr into showMainLayout or switches to an empty layout. pageIndex, maxPage, loading and
 * topicEntities are shared by the handler, the touch listener and the task, and a failed or
 * interrupted later page steps pageIndex back so that it is asked for again.
 */
package com.albetra.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.HomeTopicEntity;
import com.albetra.entity.HomeTopicListEntity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TopicGoodsActivity extends BaseActionBarActivity {

    /**
     * KEY is used three ways: as the request tag for cancelAll, as the in-memory JSON key in
     * FmTmApplication, and as the disk backup key in JsonCacheUtil.
     */
    private final String KEY = "TopicGoodsActivity";
    private ListView listView;
    private LinearLayout offlineEmpty;
    private PullToRefreshListView pullToRefreshListView;
    private TopicAdapter adapter;
    private List<HomeTopicEntity> topicEntities;
    private RequestQueue mQueue;
    private ImageLoader loader;
    private Handler handler;
    private NetworkImageView banner;
    private String bannerUrl;
    private View viewMarginBelowBanner;
    /**
     * The page last asked for. GetDataTask sets it before httpPost, and it is lowered again when a
     * later page fails, gives no valid data or is interrupted by a drag, so the next pull-up asks
     * for that same page.
     */
    private int pageIndex = 0;
    /**
     * True from the moment httpPost queues a request until onSuccess or onError runs. httpPost can
     * run on the AsyncTask worker thread while the touch listener reads this flag on the UI
     * thread, hence volatile.
     */
    private volatile boolean loading;
    private LinearLayout onlineEmpty;
    /**
     * End-of-list footer, inflated once and reused. Every add checks that fewer than 2 footers
     * exist and every removal checks for more than 1, so a count of 2 is treated as endView
     * already being attached.
     */
    private View endView;
    private String topicTitleText;
    /**
     * Formatted time of the last response that parsed as valid, shown as the pull-down label on
     * the next refresh.
     */
    private String lastUpdate;
    // 获取话题用到的线程
    private GetDataTask task;
    // 如果存在服务器端返回了最大页数,则用此值来判断stop的时机
    private int maxPage = -1;
    /**
     * Holds the online and offline empty layouts and is visible only after showEmptyLayout;
     * pulling it reloads page 0.
     */
    private PullToRefreshScrollView pullToRefreshScrollView;
    /**
     * Shown only for requests that no pull indicator is already showing. Dismissing it cancels
     * every request tagged KEY.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_goods);

        // The title comes from saved state first, then the intent extra, then the default string,
        // so a recreated activity keeps its title.
        if (savedInstanceState != null) {
            topicTitleText = savedInstanceState.getString("topicTitleText");
        } else {
            topicTitleText = getIntent().getStringExtra("topicTitleText");
        }

        if (TextUtils.isEmpty(topicTitleText)) {
            topicTitleText = getString(R.string.default_topic_title);
        }

        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(topicTitleText));

        // The queue and image loader must exist before the adapter draws rows, because both banner
        // and goods images load through the loader.
        mQueue = FMutils.newRequestQueue(this);
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance()
                .getBitmapImageCache());
        topicEntities = new ArrayList<>();
        adapter = new TopicAdapter();
        dialog = new ProgressDialog(this);
        // The order matters: initLayout can call showMainLayout, which uses the views set up in
        // initView, and httpPost, whose callbacks use handler and dialog. Both therefore have to
        // be ready before initLayout runs.
        initHandler();
        initView();
        initLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("topicTitleText", topicTitleText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void changeSkin() {
        // A skin change only needs the visible rows rebuilt, so it asks the adapter to redraw
        // them.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The action bar home item is consumed here and routed to exit(); every other item goes to
        // the base class.
        if (item.getItemId() == android.R.id.home) {
            exit();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void initHandler() {
        // Message codes: 1 is a request error, 2 is a success with the JSON text in obj, 3 is a
        // page past maxPage with the refresh type (121 or 122) in obj, and 4 is a drag during a
        // refresh. The handler is created in onCreate, so it runs on the UI thread even though
        // messages come from request callbacks and from doInBackground.
        handler = new Handler() {

            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }

                        // The toast tells apart a failed request while the network state is
                        // NETWORK_ON from offline mode.
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            Toast.makeText(TopicGoodsActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(TopicGoodsActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        }

                        // After an error on page 0 the offline empty layout is shown, whatever the network
                        // state. A pull on its scroll view reloads page 0. A failed later page keeps the
                        // shown goods and steps pageIndex back so the next pull-up retries it.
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
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }

                        // obj holds the response JSON as a string, so it can be parsed and also
                        // stored unchanged as cache.
                        String jsonStr = (String) msg.obj;

                        // 解析数据成功且数据有效
                        if (parseJsonStr(jsonStr)) {
                            // lastUpdate only moves forward on valid data. Only page 0 is cached,
                            // so any copy later read by initLayout, where pageIndex is 0, starts
                            // the list from its first page.
                            lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
                            if (pageIndex == 0) {
                                FmTmApplication.getInstance().setJsonStr(KEY, jsonStr);
                                JsonCacheUtil.backupEntity(KEY, jsonStr);
                            }
                        } else {
                            // A response that fails the resCode or resContent check shows the
                            // online empty layout on page 0. On a later page it keeps the shown
                            // goods and steps pageIndex back.
                            if (pageIndex == 0) {
                                showEmptyLayout(true);
                            }
                            if (pageIndex > 0) {
                                pageIndex--;
                            }
                        }

                        break;
                    // Type 122 only toasts that the refresh is complete. Type 121, a pull-up past
                    // the last page, also narrows the mode to pull-down only so that pull-up stops
                    // asking. Both end the indicators and attach the end footer once.
                    case 3:
                        int type = (int) msg.obj;
                        if (type == 122) {
                            Toast.makeText(TopicGoodsActivity.this, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
                        } else if (type == 121) {
                            Toast.makeText(TopicGoodsActivity.this, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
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
                    // Sent from the touch listener when the user drags while a refresh is running.
                    // It only ends the indicators, because the task and requests are cancelled
                    // there.
                    case 4:
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private void initView() {
        // The end footer is inflated once with no parent, so the same view can be added and
        // removed many times.
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list_topic);
        endView = LayoutInflater.from(this).inflate(R.layout.view_end, null);
        // Footers are added to this inner ListView, not to the pull-to-refresh wrapper.
        listView = pullToRefreshListView.getRefreshableView();

        pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview_topic);
        // A pull on the empty layout reloads page 0 with type 122, which is how the screen
        // recovers from an empty or offline state.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                task = new GetDataTask();
                task.execute(0, 122);
            }
        });

        pullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        // A pull-down reload may bring back more pages, so the end footer is
                        // removed first. A footer count above 1 means endView is attached.
                        if (listView.getFooterViewsCount() > 1) {
                            listView.removeFooterView(endView);
                        }

                        // The label shows when the data now on screen was loaded, set before the
                        // new request starts.
                        if (!TextUtils.isEmpty(lastUpdate)) {
                            pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
                                    getString(R.string.last_update) + lastUpdate);
                        }

                        task = new GetDataTask();
                        task.execute(0, 122);

                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        // Asks for the next page. pageIndex itself is only changed if GetDataTask
                        // accepts the page.
                        task = new GetDataTask();
                        task.execute(pageIndex + 1, 121);

                    }
                });

        // Runs on every drag movement, not only during loading. Example: while page 2 loads
        // (pageIndex 2, loading true), a drag sets pageIndex to 1, clears loading and cancels all
        // KEY requests, so the next pull-up asks for page 2 again.
        pullToRefreshListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (pullToRefreshListView.isRefreshing()) {
                            handler.sendEmptyMessage(4);
                            if (task != null) {
                                task.cancel(true);
                            }
                        }
                        if (loading && pageIndex > 0) {
                            pageIndex--;
                        }
                        loading = false;
                        mQueue.cancelAll(KEY);
                        break;
                }
                // Returning false lets the list still handle the same touch for scrolling and
                // pulling.
                return false;
            }
        });
        pullToRefreshListView.setAdapter(adapter);
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The code treats click positions as one ahead of adapter positions, and adapter
                // row 0 is the banner. Goods therefore start at position 2: for example, position
                // 2 opens topicEntities[0]'s buy URL and position 3 opens topicEntities[1]'s.
                if (position >= 2) {
                    Intent intent = new Intent(TopicGoodsActivity.this, WebViewActivity.class);
                    intent.putExtra("url", topicEntities.get(position - 2).getBuyUrl());
                    startActivity(intent);
                }
            }
        });

        // Both empty layouts start hidden; only showEmptyLayout makes one of them visible.
        onlineEmpty = (LinearLayout) findViewById(R.id.llayout_online_empty);
        offlineEmpty = (LinearLayout) findViewById(R.id.llayout_offline_empty);

        onlineEmpty.setVisibility(View.GONE);
        offlineEmpty.setVisibility(View.GONE);
    }

    /**
     * Sources are tried in order: the in-memory copy, then the network when the state is NETWORK_ON, then
     * the disk backup. The offline empty layout is shown only when all of these give no valid
     * data.
     */
    private void initLayout() {
        // pageIndex is still 0 here, so a parsed cached copy also resets the list, the banner and
        // maxPage, the same as a fresh first page would.
        String json = FmTmApplication.getInstance().getJsonStr(KEY);
        if (!parseJsonStr(json)) {
            if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                // Called directly rather than through GetDataTask, using the initial pageIndex of
                // 0. No pull is refreshing at this point, so the progress dialog is shown.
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
     * Returns true only for non-empty JSON whose resCode is 0 and whose resContent is non-null. A
     * valid response with an empty goods list still returns true. Rendering happens inside through
     * showMainLayout, so one call both tests the data and displays it.
     */
    private boolean parseJsonStr(String json) {
        boolean hasContent = false;
        if (!TextUtils.isEmpty(json)) {
            BaseEntity<HomeTopicListEntity> baseEntity = JSON.parseObject(json, new TypeReference<BaseEntity<HomeTopicListEntity>>() {
            });
            if (baseEntity != null
                    && baseEntity.getResCode() == 0
                    && baseEntity.getResContent() != null) {
                HomeTopicListEntity homeTopicListEntity = baseEntity.getResContent();
                showMainLayout(homeTopicListEntity);
                hasContent = true;
            }
        }
        return hasContent;
    }

    private void showMainLayout(HomeTopicListEntity homeTopicListEntity) {
        pullToRefreshListView.setVisibility(View.VISIBLE);
        pullToRefreshScrollView.setVisibility(View.GONE);

        // Page 0 replaces the list and takes the banner and total from the response; later pages
        // only append.
        if (pageIndex == 0) {
            topicEntities.clear();
            bannerUrl = homeTopicListEntity.getBanner();
            int total = homeTopicListEntity.getTotal();
            // Example: a total of 60 gives 60 / 25.0 = 2.4, which ceil turns into 3, so pages 0 to
            // 2 exist. A total of 0 gives maxPage 0.
            maxPage = (int) Math.ceil(total / 25.0);
        }

        // Pull-up is enabled again on every valid response and then narrowed below when the page
        // turns out to be the last one.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        List<HomeTopicEntity> homeTopicEntities = homeTopicListEntity.getGoodsList();
        if (homeTopicEntities != null && homeTopicEntities.size() > 0) {
            topicEntities.addAll(homeTopicEntities);
            adapter.notifyDataSetChanged();

            // A page shorter than 25 items is taken as the last one. Example: with a total of 50,
            // page 1 holds a full 25 and leaves pull-up on. The next pull-up asks for page 2,
            // which GetDataTask refuses because 2 is not below maxPage 2, so message 3 ends the
            // list instead.
            if (homeTopicEntities.size() < 25) {
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if (listView.getFooterViewsCount() < 2) {
                    listView.addFooterView(endView, null, false);
                }
            }

        } else {
            // An empty page 0 with a banner still shows the list, with the banner row only and the
            // end footer. An empty later page adds nothing and leaves pull-up enabled.
            if (pageIndex == 0) {
                if (TextUtils.isEmpty(bannerUrl)) {
                    // The online empty layout is used when the network state is NETWORK_ON, and the
                    // offline one otherwise.
                    showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
                } else {
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    if (listView.getFooterViewsCount() < 2) {
                        listView.addFooterView(endView, null, false);
                    }
                }
            }
        }
    }

    /**
     * Swaps the list for the scroll view. online picks which of the two empty messages is shown,
     * and exactly one of them ends up visible.
     */
    private void showEmptyLayout(boolean online) {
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

    @Override
    protected void onDestroy() {
        // The request queue is stopped before the activity is torn down.
        mQueue.stop();
        super.onDestroy();
    }

    private void httpPost() {
        String fid = "topic";
        // The request body carries only the current page, for example {"pageIndex":2}, so
        // pageIndex must be set before this call.
        String content = "{\"pageIndex\":" + pageIndex + "}";
        // The listener is set again on each call. Any dismissal, including the handler's after a
        // response, cancels requests tagged KEY.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mQueue.cancelAll(KEY);
            }
        });
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, fid,
                FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The dialog is skipped while either pull indicator is refreshing, so a pull shows
                // only its own indicator and a direct load from initLayout shows the dialog.
                if (!dialog.isShowing()
                        && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING
                        && pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                loading = false;
                // The JSON is handed over as text, so the UI-thread handler can both parse it and
                // store it as the cache copy.
                handler.obtainMessage(2, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                loading = false;
                handler.sendEmptyMessage(1);
            }

        });
        // The tag lets the touch listener and the dialog dismissal cancel this request through
        // cancelAll(KEY).
        request.setTag(KEY);
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        // loading is set before the request is queued, so the touch listener sees it as in flight
        // from this point on.
        loading = true;
        mQueue.add(request);
    }

    /*****************************************Adapter******************************************************/

    private class TopicAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            // Two row types keep the banner view from being recycled into a goods row or the other
            // way round.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getCount() {
            // 0索引是banner,余下的才是话题的商品列表
            return topicEntities.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Neither value is used by the click handling in the code, which reads topicEntities
            // directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            final int type = getItemViewType(position);
            // Both branches inflate a new banner view for row 0, even when a convertView is given,
            // and the banner field always points to the most recently built one.
            if (view == null) {
                if (type == 0) {
                    view = View.inflate(TopicGoodsActivity.this, R.layout.view_image, null);
                    banner = (NetworkImageView) view.findViewById(R.id.image_banner);
                    viewMarginBelowBanner = view.findViewById(R.id.view_margin_below_banner);
                    if (!TextUtils.isEmpty(bannerUrl)) {
                        banner.setVisibility(View.VISIBLE);
                        viewMarginBelowBanner.setVisibility(View.VISIBLE);
                        banner.setImageUrl(bannerUrl, loader);
                        int[] size = FmTmApplication.getInstance().getImageSize(bannerUrl);
                        // size[0] is used as the image width and size[1] as its height, scaled to
                        // the screen width. Example: a 750x300 image on a 1080-pixel screen gives
                        // 300 * 1080 / 750 = 432. Multiplying first keeps integer division from
                        // truncating 300 / 750 to 0.
                        int bannerHeight = size[1] * FmTmApplication.getInstance().getScreenWidth() / size[0];
                        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight);
                        banner.setLayoutParams(bannerParams);
                    } else {
                        banner.setVisibility(View.GONE);
                        viewMarginBelowBanner.setVisibility(View.GONE);
                    }
                } else {
                    // A new goods row gets a holder stored as its tag, which the recycled branch
                    // below reads back.
                    ViewHolder holder = new ViewHolder();
                    view = View.inflate(TopicGoodsActivity.this, R.layout.item_topic, null);

                    holder.goodPic = (NetworkImageView) view.findViewById(R.id.image_good_pic);
                    holder.goodName = (TextView) view.findViewById(R.id.text_good_name);
                    holder.goodDescp = (TextView) view.findViewById(R.id.text_good_descp);
                    holder.goodPrice = (TextView) view.findViewById(R.id.text_good_price);
                    holder.buy = (TextView) view.findViewById(R.id.text_buy);
                    holder.compare = (ImageView) view.findViewById(R.id.image_compare);

                    view.setTag(holder);

                    // position - 1 skips the banner row; for example, row 1 shows
                    // topicEntities[0].
                    final HomeTopicEntity entity = topicEntities.get(position - 1);

                    // With no image URL the row shows the load_fail image; otherwise the
                    // image_loading placeholder is shown while the URL loads.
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
                    holder.goodDescp.setText(entity.getDescp());
                    holder.goodPrice.setText(entity.getPrice());
                    String goodsId = entity.getGoodsId();
                    if (TextUtils.isEmpty(goodsId)) {
                        holder.compare.setVisibility(View.GONE);
                    } else {
                        holder.compare.setVisibility(View.VISIBLE);
                        // The compare button only appears for goods that have a goodsId, and it
                        // opens the price comparison screen with that id.
                        holder.compare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(TopicGoodsActivity.this, FMComparePriceActivity.class);
                                intent.putExtra("goodsId", entity.getGoodsId());
                                startActivity(intent);
                            }
                        });
                    }
                    String buyIcon = entity.getBuyIcon();
                    if (TextUtils.isEmpty(buyIcon)) {
                        holder.buy.setVisibility(View.GONE);
                    } else {
                        holder.buy.setVisibility(View.VISIBLE);
                        // The buy label is "去" followed by buyIcon and is hidden when buyIcon is
                        // empty.
                        holder.buy.setText("去" + buyIcon);
                    }
                }
            } else {
                if (type == 0) {
                    view = View.inflate(TopicGoodsActivity.this, R.layout.view_image, null);
                    banner = (NetworkImageView) view.findViewById(R.id.image_banner);
                    viewMarginBelowBanner = view.findViewById(R.id.view_margin_below_banner);
                    if (!TextUtils.isEmpty(bannerUrl)) {
                        banner.setVisibility(View.VISIBLE);
                        viewMarginBelowBanner.setVisibility(View.VISIBLE);
                        banner.setImageUrl(bannerUrl, loader);
                        int[] size = FmTmApplication.getInstance().getImageSize(bannerUrl);
                        int bannerHeight = size[1] * FmTmApplication.getInstance().getScreenWidth() / size[0];
                        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight);
                        banner.setLayoutParams(bannerParams);
                    } else {
                        banner.setVisibility(View.GONE);
                        viewMarginBelowBanner.setVisibility(View.GONE);
                    }
                } else {
                    // A recycled goods row may have shown another entity, so every field,
                    // visibility and click listener is set again here.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    final HomeTopicEntity entity = topicEntities.get(position - 1);
                    // load_fail is set as the default before the URL, so an empty or failed image
                    // URL shows that image on recycled rows.
                    holder.goodPic.setDefaultImageResId(R.mipmap.load_fail);
                    holder.goodPic.setImageUrl(entity.getImageUrl(), loader);
                    holder.goodName.setText(entity.getGoodsName());
                    holder.goodDescp.setText(entity.getDescp());
                    holder.goodPrice.setText(entity.getPrice());
                    String goodsId = entity.getGoodsId();
                    if (TextUtils.isEmpty(goodsId)) {
                        holder.compare.setVisibility(View.GONE);
                    } else {
                        holder.compare.setVisibility(View.VISIBLE);
                        holder.compare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(TopicGoodsActivity.this, FMComparePriceActivity.class);
                                intent.putExtra("goodsId", entity.getGoodsId());
                                startActivity(intent);
                            }
                        });
                    }
                    String buyIcon = entity.getBuyIcon();
                    if (TextUtils.isEmpty(buyIcon)) {
                        holder.buy.setVisibility(View.GONE);
                    } else {
                        holder.buy.setVisibility(View.VISIBLE);
                        holder.buy.setText("去" + buyIcon);
                        // In this recycled branch the buy label also opens the entity's buy URL in
                        // WebViewActivity.
                        holder.buy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(TopicGoodsActivity.this, WebViewActivity.class);
                                intent.putExtra("url", entity.getBuyUrl());
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
            return view;
        }
    }

    /**
     * Holds a goods row's child views, so recycled rows are refilled without looking them up
     * again.
     */
    static class ViewHolder {
        /**
         * 商品图片，名称，描述，价钱，应跳转的链接
         **/
        NetworkImageView goodPic;
        TextView goodName;
        TextView goodDescp;
        TextView goodPrice;
        TextView buy;
        ImageView compare;
    }

    /**
     * Takes two integers: params[0] is the page to ask for and params[1] is the refresh type, 122
     * for pull-down or scroll-view reload and 121 for pull-up.
     */
    private class GetDataTask extends
            AsyncTask<Integer, Void, String[]> {

        /**
         * Runs on the AsyncTask worker thread. It sets pageIndex and queues the request from
         * there, and every UI change goes through the handler.
         */
        @Override
        protected String[] doInBackground(Integer... params) {

            // Java groups this as page == 0 || (maxPage > 0 && page < maxPage) || maxPage == -1. With 60 items
            // maxPage is 3, so pages 0 to 2 are requested and page 3 is refused. Page 0 is always
            // requested, so a pull-down still reloads when total was 0.
            if (params[0] == 0 || maxPage > 0 && params[0] < maxPage || maxPage == -1) {
                // 如果最大页数尚未取得,或传过来的页数是有效的(比如想查第3页,小于最大页数),开启请求
                pageIndex = params[0];
                httpPost();
            } else {
                // 传过来的页数参数超出了服务器可返回的最大数目,我们终止pullToRefresh的refresh操作并提示用户已经到达最后一页
                handler.obtainMessage(3, params[1]).sendToTarget();
            }
            // No result is passed on: the outcome arrives as handler messages from the request
            // callbacks or from the refused-page branch.
            return null;
        }
    }
}
