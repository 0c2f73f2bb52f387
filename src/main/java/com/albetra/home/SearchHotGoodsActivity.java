/*
 * Shows a paged list of hot search goods, loading pages from a remote POST endpoint and falling
 * back to stored JSON when there is no data or no network. onCreate builds the request queue and
 * image loader, then initLayout tries the in-memory JSON, then the network or the disk backup.
 * Request callbacks and the background task post numbered messages to a Handler created on the
 * main thread, which stops progress indicators, parses the JSON into the shared list and adjusts
 * pageIndex, loadingMore and allLoaded. Scrolling to the last row starts a GetDataTask for the
 * next page, pull-to-refresh starts one for page 0, and tapping a row opens the price comparison
 * screen with that goods id.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.HomeSearchHotEntity;
import com.albetra.entity.HomeSearchHotListEntity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;
import com.albetra.view.progress.AnimatedArcDrawable;
import com.albetra.view.progress.RefreshLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 搜索热门商品
 */
public class SearchHotGoodsActivity extends BaseActionBarActivity {

    /**
     * Used three ways: as the tag for cancelling requests, as the key for the in-memory JSON store
     * and as the key for the backup cache.
     */
    private final String KEY = "SearchHotGoodsActivity";

    private ProgressDialog dialog;
    private RequestQueue mQueue;
    private LinearLayout offlineEmpty;
    private LinearLayout onlineEmpty;

    private Handler handler;

    private RefreshLayout refreshLayout;

    /**
     * Set when a next-page load starts and cleared by every handler message, so onScroll cannot
     * start a second load while one is pending.
     */
    private boolean loadingMore;
    /**
     * Starts true so no scroll load can run until showMainLayout has parsed a first page and set
     * it false.
     */
    private boolean allLoaded = true;
    private String lastUpdate;
    /**
     * Zero-based page last requested; httpPost sends it, and failed later pages step it back.
     */
    private int pageIndex = 0;
    /**
     * Stays -1 until a first page is parsed, which lets GetDataTask accept any page before the
     * total is known.
     */
    private int maxPage = -1;
    private PullToRefreshScrollView pullToRefreshScrollView;
    /**
     * Refers to the same ListView that listView is set to in initView, so both names act on one
     * widget.
     */
    private ListView pullToRefreshListView;
    private ProgressBar progressBar;
    /**
     * Footer marking the end of the list; added once no further pages will load and removed again
     * on refresh.
     */
    private View endView;
    private ImageLoader loader;

    /**
     * Backing list for the adapter: page 0 clears it and later pages append to it.
     */
    private List<HomeSearchHotEntity> searchHotEntitiess;

    private ListView listView;
    private SearchHotAdapter adapter;
    /**
     * Latest GetDataTask, kept so a touch scroll during a refresh can cancel it.
     */
    private GetDataTask task;

    private String searchTitleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_hot_goods);
        // After recreation the title comes from the saved bundle, otherwise from the launching
        // intent; an empty value falls back to the hot search string resource.
        if (savedInstanceState != null) {
            searchTitleText = savedInstanceState.getString("searchTitleText");
        } else {
            searchTitleText = getIntent().getStringExtra("searchTitleText");
        }
        if (TextUtils.isEmpty(searchTitleText)) {
            searchTitleText = getString(R.string.hot_search_goods);
        }
        // 使用自定义布局
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(searchTitleText));
        dialog = new ProgressDialog(this);

        mQueue = FMutils.newRequestQueue(this);

        // The image loader shares the application's bitmap cache, so rows reuse images already
        // decoded elsewhere.
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());

        searchHotEntitiess = new ArrayList<>();
        adapter = new SearchHotAdapter();

        // initView must run before initLayout, because parsing cached JSON calls showMainLayout,
        // which uses the views and footers that initView looks up.
        initHandler();
        initView();
        initLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the title so onCreate can restore it after the activity is recreated.
        outState.putString("searchTitleText", searchTitleText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void changeSkin() {
        // Re-renders the visible rows so they pick up the new skin.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is handled by exit() and reported as consumed; any other item goes to
        // the superclass.
        boolean isSuper = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                isSuper = false;
                exit();
                break;
        }
        return isSuper ? super.onOptionsItemSelected(item) : true;
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 is a request error, 2 a success carrying the JSON text in obj, 3 a
                // page past maxPage carrying 122 or 121 in obj, and 4 a refresh aborted by touch
                // scrolling.
                switch (msg.what) {
                    case 1:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.stopRefreshing();
                        }
                        loadingMore = false;

                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        // NETWORK_ON: online
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            Toast.makeText(SearchHotGoodsActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SearchHotGoodsActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        }
                        // A failed first page shows the offline empty layout; a failed later page
                        // steps pageIndex back so the next scroll retries it, e.g. a failure on
                        // page 2 leaves pageIndex 1 and the next scroll requests 2 again.
                        if (pageIndex == 0) {
                            showEmptyLayout(false);
                        } else {
                            pageIndex -= 1;
                        }
                        break;
                    case 2:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.stopRefreshing();
                        }
                        loadingMore = false;

                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }

                        // Only page 0 is stored, in application memory and through JsonCacheUtil,
                        // so initLayout can show the first page immediately next time, even
                        // offline.
                        String jsonStr = (String) msg.obj;
                        if (parseJsonStr(jsonStr)) {
                            lastUpdate = DateFormat.getDateTimeInstance().format(
                                    new Date());
                            if (pageIndex == 0) {
                                FmTmApplication.getInstance().setJsonStr(KEY, jsonStr);
                                JsonCacheUtil.backupEntity(KEY, jsonStr);
                            }

                        } else {
                            // An unparsable or failed response on the first page shows the online
                            // empty layout; on a later page pageIndex is stepped back as in
                            // message 1.
                            if (pageIndex == 0) {
                                showEmptyLayout(true);
                            }
                            if (pageIndex > 0) {
                                pageIndex -= 1;
                            }
                        }
                        break;

                    // No further page exists: a toast matches the request type, the progress
                    // footer is swapped for endView, and allLoaded stops later scroll loads.
                    case 3:
                        int type = (Integer) msg.obj;
                        // 122: refresh, 121: load more
                        if (type == 122) {
                            Toast.makeText(SearchHotGoodsActivity.this, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
                        } else if (type == 121) {
                            Toast.makeText(SearchHotGoodsActivity.this, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
                        }

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.stopRefreshing();
                        }
                        loadingMore = false;
                        allLoaded = true;

                        pullToRefreshListView.removeFooterView(progressBar);
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        listView.addFooterView(endView, null, false);
                        break;
                    case 4:
                        // Only resets the spinner and the load flag; the task and requests are
                        // cancelled by the scroll listener that sends this.
                        refreshLayout.stopRefreshing();
                        loadingMore = false;
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private void initView() {
        pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview_search_hot);
        pullToRefreshListView = (ListView) findViewById(R.id.pull_refresh_list_search_hot);

        progressBar = new ProgressBar(SearchHotGoodsActivity.this);
        progressBar.setIndeterminateDrawable(new AnimatedArcDrawable(progressBar));

        pullToRefreshListView.addFooterView(progressBar);

        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        endView = LayoutInflater.from(this).inflate(
                R.layout.view_end, null);
        // endView is also added with isSelectable false, so tapping it does nothing.
        endView.setClickable(false);

        listView = pullToRefreshListView;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Footer rows (progress bar or end marker) have positions past the data, so their
                // clicks are ignored.
                if (position >= searchHotEntitiess.size()) return;
                Intent intent = new Intent(SearchHotGoodsActivity.this, FMComparePriceActivity.class);
                intent.putExtra("goodsId",
                        searchHotEntitiess.get(position).getGoodsId());
                startActivity(intent);
            }
        });

        // This scroll view is visible only while an empty layout shows; pulling it reloads page 0,
        // code 122 meaning a refresh.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                task = new GetDataTask();
                task.execute(0, 122);
            }
        });

        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The end marker is removed before reloading page 0, since the new first page
                // decides again whether more pages exist.
                listView.removeFooterView(endView);
                task = new GetDataTask();
                task.execute(0, 122);
            }

        });

        pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Touch scrolling during a refresh aborts it: message 4 stops the spinner, and the
                // task and every request tagged KEY are cancelled.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if (refreshLayout.isRefreshing()) {
                        handler.sendEmptyMessage(4);
                        if (task != null) {
                            task.cancel(true);
                        }
                        mQueue.cancelAll(KEY);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row, a footer included, is on screen; the next page loads unless all
                // pages are in or a load is pending.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!allLoaded && !loadingMore) {
                        loadingMore = true;
                        task = new GetDataTask();
                        task.execute(pageIndex + 1, 121);
                    }
                }
            }
        });

        pullToRefreshListView.setAdapter(adapter);

        onlineEmpty = (LinearLayout) findViewById(R.id.llayout_online_empty);
        offlineEmpty = (LinearLayout) findViewById(R.id.llayout_offline_empty);

        // Both empty layouts start hidden until a load fails or returns no goods.
        onlineEmpty.setVisibility(View.GONE);
        offlineEmpty.setVisibility(View.GONE);
    }

    private void initLayout() {
        // Tries the in-memory JSON first, then the network when online, otherwise the disk backup,
        // and shows the offline empty layout only when all of these give nothing.
        String json = FmTmApplication.getInstance().getJsonStr(KEY);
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
     * Returns true only for a non-empty string whose parsed entity has resCode 0 and non-null
     * content; on success it also renders the page through showMainLayout, so a call changes the
     * screen.
     */
    private boolean parseJsonStr(String json) {
        boolean parseOK = false;
        if (!TextUtils.isEmpty(json)) {
            BaseEntity<HomeSearchHotListEntity> baseEntity = JSON.parseObject(json, new TypeReference<BaseEntity<HomeSearchHotListEntity>>() {
            });
            if (baseEntity != null && baseEntity.getResCode() == 0 && baseEntity.getResContent() != null) {
                HomeSearchHotListEntity homeSearchHotListEntity = baseEntity.getResContent();
                showMainLayout(homeSearchHotListEntity);
                parseOK = true;
            }
        }
        return parseOK;
    }

    private void showMainLayout(HomeSearchHotListEntity homeSearchHotListEntity) {
        refreshLayout.setVisibility(View.VISIBLE);
        pullToRefreshScrollView.setVisibility(View.GONE);
        // A first page resets the list and recomputes maxPage, e.g. a total of 60 gives ceil(2.4)
        // = 3 pages, numbered 0 to 2.
        if (pageIndex == 0) {
            searchHotEntitiess.clear();

            // 25 items per page
            int total = homeSearchHotListEntity.getTotal();
            maxPage = (int) Math.ceil(total / 25.0);

            // Removing before adding keeps a single progress footer when page 0 is loaded again.
            pullToRefreshListView.removeFooterView(progressBar);
            pullToRefreshListView.addFooterView(progressBar);
            allLoaded = false;
        }

        List<HomeSearchHotEntity> homeSearchHotEntities = homeSearchHotListEntity.getGoodsList();
        if (homeSearchHotEntities != null && homeSearchHotEntities.size() > 0) {
            searchHotEntitiess.addAll(homeSearchHotEntities);
            adapter.notifyDataSetChanged();
            // A page shorter than 25 is taken as the last one; with a total of 60, page 2 has 10
            // items and ends the list. With a total of 50, page 1 is full, so the next scroll asks
            // for page 2, which GetDataTask refuses with message 3.
            if (homeSearchHotEntities.size() < 25) {
                pullToRefreshListView.removeFooterView(progressBar);
                allLoaded = true;
                listView.addFooterView(endView, null, false);
            }
        } else {
            // An empty first page shows the empty layout matching the network state; an empty
            // later page changes nothing.
            if (pageIndex == 0) {
                showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
            }
        }
    }

    /**
     * The list container and the scroll view holding both empty layouts are swapped; online picks
     * which empty layout shows.
     */
    private void showEmptyLayout(boolean online) {
        refreshLayout.setVisibility(View.GONE);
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
        // Stops the request queue that onCreate created for this activity.
        mQueue.stop();
        super.onDestroy();
    }

    private void httpPost() {
        String fid = "searchHot";

        // The body carries the current pageIndex, e.g. {"pageIndex":2}, so callers must set
        // pageIndex before calling.
        String content = "{\"pageIndex\":" + pageIndex + "}";

        // Dismissing the blocking dialog cancels every request tagged KEY.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mQueue.cancelAll(KEY);
            }
        });
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, fid, FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();

                // The blocking dialog only shows when no other indicator is active: no list
                // refresh, no next-page load and no pull on the scroll view.
                if (!dialog.isShowing() && (!refreshLayout.isRefreshing() && !loadingMore) && pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // The response text is passed to message 2 so parsing and view changes run in the
                // handler.
                handler.obtainMessage(2, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                handler.sendEmptyMessage(1);
            }
        });
        // The tag lets cancelAll(KEY) reach this request from the scroll listener and the dialog.
        request.setTag(KEY);
        // Sets the request's cache expiry to 2000 days.
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
    }

    /**
     * Holds a row's subviews in the row's tag so recycled rows skip the view lookups.
     */
    private static class ViewHolder {
        NetworkImageView goodPic;
        ImageView top;
        TextView descp;
        TextView goodName;
        TextView goodPrice;
        ImageView compareUp;
        TextView compare;
    }

    /**
     * Rows are read straight from searchHotEntitiess by position; the click handler indexes the
     * same list rather than calling getItem.
     */
    private class SearchHotAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchHotEntitiess.size();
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

                convertView = View.inflate(SearchHotGoodsActivity.this, R.layout.item_search_hot2,
                        null);
                holder.goodPic = (NetworkImageView) convertView.findViewById(R.id.image_good_pic);
                holder.top = (ImageView) convertView.findViewById(R.id.image_top);
                holder.descp = (TextView) convertView.findViewById(R.id.text_good_descp);
                holder.goodName = (TextView) convertView.findViewById(R.id.text_good_name);
                holder.goodPrice = (TextView) convertView.findViewById(R.id.text_good_price);
                holder.compareUp = (ImageView) convertView.findViewById(R.id.image_compare_up);
                holder.compare = (TextView) convertView.findViewById(R.id.text_compare);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HomeSearchHotEntity entity = searchHotEntitiess.get(position);
            // A row without an image URL clears any URL left from a recycled row and shows the
            // failure image; otherwise the loading image shows until the loader fetches the URL.
            if (TextUtils.isEmpty(entity.getImageUrl())) {

                holder.goodPic.setImageUrl(null, loader);
                holder.goodPic.setDefaultImageResId(0);
                holder.goodPic.setDefaultImageResId(R.mipmap.load_fail);
            } else {
                holder.goodPic.setDefaultImageResId(0);
                holder.goodPic.setDefaultImageResId(R.mipmap.image_loading);
                holder.goodPic.setImageUrl(entity.getImageUrl(), loader);
            }

            // The first five rows get rank badges top_1 to top_5 and the compare-up icon; other
            // rows hide both, since a recycled row may still show them.
            if (position >= 0 && position < 5) {
                holder.top.setVisibility(View.VISIBLE);
                int id = 0;

                switch (position) {
                    case 0:
                        id = R.mipmap.top_1;
                        break;
                    case 1:
                        id = R.mipmap.top_2;
                        break;
                    case 2:
                        id = R.mipmap.top_3;
                        break;
                    case 3:
                        id = R.mipmap.top_4;
                        break;
                    case 4:
                        id = R.mipmap.top_5;
                        break;
                }

                holder.top.setBackgroundResource(id);
                holder.compareUp.setVisibility(View.VISIBLE);
            } else {
                holder.top.setVisibility(View.GONE);
                holder.compareUp.setVisibility(View.GONE);
            }
            holder.goodName.setText(entity.getGoodsName());
            holder.descp.setText(entity.getDescp());
            holder.goodPrice.setText(entity.getPrice());
            // The item's price count is formatted into the has_compare string.
            holder.compare.setText(String.format(getString(R.string.has_compare), entity.getPriceNum()));
            return convertView;
        }

    }

    /**
     * params[0] is the page to load and params[1] the request type, 122 for refresh or 121 for
     * load more, which is passed on to message 3 when the page is refused.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

        @Override
        protected String[] doInBackground(Integer... params) {
            // Operator precedence groups this as page == 0 || (maxPage > 0 && page < maxPage) || maxPage == -1.
            // A maxPage of -1 means no first page has been parsed yet, so any page may be
            // requested. For example, with maxPage 3, page 3 is refused and message 3 is sent. A
            // total of 0 gives maxPage 0, so only page 0 may be requested.
            if (params[0] == 0 || maxPage > 0 && params[0] < maxPage || maxPage == -1) {
                // Sets the shared pageIndex before httpPost, which sends it and which the handler
                // later rolls back on failure.
                pageIndex = params[0];
                httpPost();
            } else {
                handler.obtainMessage(3, params[1]).sendToTarget();
            }
            return null;
        }
    }
}
