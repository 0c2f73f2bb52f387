/*
 * Shows a paged list of point exchange records fetched from the server's myexchange action, 25 per
 * page. httpPost sends the current pageIndex, and its listener hands the result to handler as
 * message 1 (error) or 2 (JSON text); the handler parses it through parseJsonStr into
 * showMainLayout, which fills exchanges for PointAdapter. Pull-down restarts at page 0 through
 * GetDataTask, which sends message 3 once past maxPage, while pull-up increments pageIndex and
 * posts directly. The first page's JSON is cached under KEY and read back when the network state
 * is not NETWORK_ON. Empty or failed first pages switch to the scroll view holding the empty
 * layouts.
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
import com.albetra.entity.PointExchangeEntity;
import com.albetra.entity.PointExchangeListEntity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MyPointExchangeHistoryFragment extends Fragment {
    /**
     * Cache key for the first page's JSON in JsonCacheUtil, also passed to mQueue.cancelAll when
     * the list is dragged.
     */
    private final String KEY = "MyPointExchangeHistoryFragment";

    private View view;
    private MyPointActivity activity;
    private PullToRefreshScrollView pullToRefreshScrollView;
    private PullToRefreshListView pullToRefreshListView;
    private PointAdapter adapter;
    /**
     * Footer marking the end of the list; the code treats a footer count of 2 as meaning it is
     * attached, adds it only below that count and removes it on pull-down.
     */
    private View endView;
    private ListView listView;

    private LinearLayout onlineCollectionEmpty;
    private LinearLayout onlineExchangeEmpty;
    private LinearLayout onlineEmpty;
    private LinearLayout offlineEmpty;

    private ProgressDialog dialog;
    private RequestQueue mQueue;
    private ImageLoader loader;
    private Handler handler;
    /**
     * Latest pull-down task, kept so a drag during a refresh can cancel it.
     */
    private GetDataTask task;
    /**
     * Set on pull-up and cleared by either request callback, so a second pull-up before the reply
     * neither increments pageIndex nor sends another request.
     */
    private boolean loadingMore;

    /**
     * Local date-time of the last response that parsed; while empty, the refresh header's
     * last-update label is left unchanged.
     */
    private String lastUpdate;

    /**
     * Zero-based page last requested; 0 means the response replaces exchanges, higher values
     * append to it.
     */
    private int pageIndex = 0;
    /**
     * Page count derived from the first page's total; -1 until a first page has been parsed, which
     * GetDataTask treats as unknown.
     */
    private int maxPage = -1;

    /**
     * Backing list for PointAdapter; cleared only when page 0 is shown.
     */
    private List<PointExchangeEntity> exchanges = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the fragment to be hosted by MyPointActivity.
        activity = (MyPointActivity) getActivity();
        adapter = new PointAdapter();
        mQueue = FMutils.newRequestQueue(activity);
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
        dialog = new ProgressDialog(activity);
        // initLayout may call httpPost, parseJsonStr and the layout methods, which use dialog,
        // mQueue, handler and the views that initView looks up, so it runs last.
        initHandler();
        initView();
        initLayout();
    }

    private void initHandler(){
        // Created on the main thread here, so request callbacks reach the views through it. The
        // what codes are: 1 request error, 2 response JSON text in obj, 3 requested page beyond
        // maxPage with the refresh type in obj, 4 stop the list's refresh spinner.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        // Every loading indicator is cleared, whichever one started the request.
                        if (dialog.isShowing()) dialog.dismiss();
                        if (pullToRefreshListView.isRefreshing()) pullToRefreshListView.onRefreshComplete();
                        if (pullToRefreshScrollView.isRefreshing()) pullToRefreshScrollView.onRefreshComplete();
                        // NETWORK_ON: online mode
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON){
                            if (activity != null) Toast.makeText(activity, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        }else {
                            if (activity != null) Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        }
                        // A request error for the first page shows the offline empty layout,
                        // whatever the network state. A failed later page keeps the loaded items
                        // and steps pageIndex back, so the next pull-up asks for it again.
                        if (pageIndex == 0) showEmptyLayout(false);
                        else pageIndex--;
                        break;
                    case 2:
                        if (dialog.isShowing()) dialog.dismiss();
                        if (pullToRefreshListView.isRefreshing()) pullToRefreshListView.onRefreshComplete();
                        if (pullToRefreshScrollView.isRefreshing()) pullToRefreshScrollView.onRefreshComplete();
                        // A true parse has already updated the list; only page 0 is backed up, so
                        // the offline cache holds the first page.
                        String jsonStr = (String) msg.obj;
                        if (parseJsonStr(jsonStr)){
                            lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
                            if (pageIndex == 0) {
                                JsonCacheUtil.backupEntity(KEY, jsonStr);
                            }
                        }else {
                            // Reached when the text is empty, resCode is not 0 or the content is
                            // missing: a first page shows the online empty layout, a later page is
                            // stepped back so the next pull-up asks for it again.
                            if (pageIndex == 0) {
                                showEmptyLayout(true);
                            }
                            if (pageIndex > 0) {
                                pageIndex --;
                            }
                        }
                        break;
                    case 3:
                        // 122: pull-down refresh, 121: pull-up load
                        int type = (Integer) msg.obj;
                        if (type == 122){
                            if (activity != null)
                                Toast.makeText(activity, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
                        }else if (type == 121){
                            if (activity != null)
                                Toast.makeText(activity, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
                            // Disables pull-up so no further page is asked for; pull-down stays
                            // on.
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        if (pullToRefreshListView.isRefreshing())
                            pullToRefreshListView.onRefreshComplete();
                        if (pullToRefreshScrollView.isRefreshing())
                            pullToRefreshScrollView.onRefreshComplete();
                        if (listView.getFooterViewsCount() < 2) {
                            listView.addFooterView(endView, null, false);
                        }
                        break;
                    case 4:
                        // Sent by the scroll listener when the user drags the list during a
                        // refresh.
                        pullToRefreshListView.onRefreshComplete();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private void initView(){
        pullToRefreshScrollView = (PullToRefreshScrollView)view.findViewById(R.id.pull_refresh_scrollview);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);
        listView = pullToRefreshListView.getRefreshableView();

        // The scroll view is visible only with an empty layout; pulling it reloads page 0 with
        // type 122.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (!TextUtils.isEmpty(lastUpdate)){
                    pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                }
                task = new GetDataTask();
                task.execute(0, 122);
            }
        });

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down starts again from page 0, so the end footer comes off; it is added
                // back if the new data is short.
                if (listView.getFooterViewsCount() > 1) {
                    listView.removeFooterView(endView);
                }
                if (!TextUtils.isEmpty(lastUpdate)){
                    pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                }
                task = new GetDataTask();
                task.execute(0, 122);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // pageIndex is raised before httpPost because the request body is built from it,
                // e.g. with page 0 shown the body becomes {"pageIndex":1}. This path skips
                // GetDataTask and maxPage; pull-up is instead stopped by switching the mode to
                // PULL_FROM_START once the last page is seen.
                if (!loadingMore) {
                    loadingMore = true;
                    pageIndex ++;
                    httpPost();
                }
            }
        });

        pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // When a finger starts dragging the list mid-refresh, the spinner is stopped and
                // the pending pull-down task is cancelled.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if (pullToRefreshListView.isRefreshing()){
                        handler.sendEmptyMessage(4);
                        if (task != null) task.cancel(true);
                    }
                    mQueue.cancelAll(KEY);
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        pullToRefreshListView.setAdapter(adapter);
        onlineCollectionEmpty = (LinearLayout)view.findViewById(R.id.llayout_online_collection_empty);
        onlineExchangeEmpty = (LinearLayout)view.findViewById(R.id.llayout_online_exchange_empty);
        onlineEmpty = (LinearLayout)view.findViewById(R.id.llayout_online_empty);
        offlineEmpty = (LinearLayout)view.findViewById(R.id.llayout_offline_empty);
        // All four empty panels start hidden; showEmptyLayout makes one of them visible.
        onlineCollectionEmpty.setVisibility(View.GONE);
        onlineExchangeEmpty.setVisibility(View.GONE);
        onlineEmpty.setVisibility(View.GONE);
        offlineEmpty.setVisibility(View.GONE);
    }

    private void initLayout(){
        // exchanges is a fragment field, so if the view is recreated while it holds data, the list is
        // shown without a new request.
        if (exchanges == null || exchanges.size() == 0) {
            // NETWORK_ON is online mode: fetch from the server. Otherwise fall back to the cached first
            // page.
            if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                httpPost();
            } else {
                String json = JsonCacheUtil.getEntityJsonStr(KEY);
                if (!parseJsonStr(json)) {
                    showEmptyLayout(false);
                }
            }
        }else {
            showMainLayout();
        }
    }

    /**
     * Returns true only for non-empty JSON whose resCode is 0 with non-null content, after passing
     * that content to showMainLayout. A response with an empty exchange list still returns true,
     * since showMainLayout shows the empty layout itself.
     */
    private boolean parseJsonStr(String json){
        if (!TextUtils.isEmpty(json)) {
            BaseEntity<PointExchangeListEntity> baseEntity = JSON.parseObject(json, new TypeReference<BaseEntity<PointExchangeListEntity>>() {
            });
            if (baseEntity != null && baseEntity.getResCode() == 0 && baseEntity.getResContent() != null) {
                PointExchangeListEntity pointExchangeListEntity = baseEntity.getResContent();
                showMainLayout(pointExchangeListEntity);
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the list and shows the scroll view with one panel: the exchange-empty panel when
     * online is true, meaning the server returned nothing, or the offline panel when false.
     */
    private void showEmptyLayout(boolean online){
        pullToRefreshListView.setVisibility(View.GONE);
        pullToRefreshScrollView.setVisibility(View.VISIBLE);
        if (online){
            onlineCollectionEmpty.setVisibility(View.GONE);
            onlineExchangeEmpty.setVisibility(View.VISIBLE);
            onlineEmpty.setVisibility(View.GONE);
            offlineEmpty.setVisibility(View.GONE);
        }else {
            onlineCollectionEmpty.setVisibility(View.GONE);
            onlineExchangeEmpty.setVisibility(View.GONE);
            onlineEmpty.setVisibility(View.GONE);
            offlineEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Merges one parsed page into exchanges. Example: page 0 with total 60 gives maxPage ceil(2.4)
     * = 3, so pages 0 to 2 exist; a total of 0 gives maxPage 0.
     */
    private void showMainLayout(PointExchangeListEntity pointExchangeListEntity){
        if (pageIndex == 0) {
            exchanges.clear();
            int total = pointExchangeListEntity.getTotal();
            // 25 items per page
            maxPage = (int) Math.ceil(total/25.0);
        }
        // Both pull directions are re-enabled for each page, then narrowed again below if this
        // page turns out to be the last.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        List<PointExchangeEntity> exchangeEntities = pointExchangeListEntity.getExchangeList();
        if (exchangeEntities == null || exchangeEntities.size() <= 0) {
            // An empty page 0 shows the empty layout; an empty later page means the end was
            // reached, and the items already loaded stay.
            if (pageIndex == 0) {
                showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
            } else {
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if (listView.getFooterViewsCount() < 2) {
                    listView.addFooterView(endView, null, false);
                }
            }
        } else {
            exchanges.addAll(exchangeEntities);
            showMainLayout();
            // A page shorter than 25 is treated as the last: 60 items come as pages of 25, 25 and
            // 10, and the 10-item page stops pull-up.
            if (exchangeEntities.size() < 25) {
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if (listView.getFooterViewsCount() < 2) {
                    listView.addFooterView(endView, null, false);
                }
            }
        }
    }

    /**
     * Shows the list and redraws it. A list holding fewer than 25 items in total cannot have a
     * second page, so pull-up is turned off and the end footer added; this covers data read from
     * the cache or kept from an earlier view.
     */
    private void showMainLayout(){
        if (exchanges.size() < 25) {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            if (listView.getFooterViewsCount() < 2) {
                listView.addFooterView(endView, null, false);
            }
        }
        pullToRefreshScrollView.setVisibility(View.GONE);
        pullToRefreshListView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private void httpPost(){
        // The request body carries only the page number, e.g. {"pageIndex":2}.
        String content = "{\"pageIndex\":"+pageIndex+"}";
        // Dismissing the progress dialog cancels requests tagged myexchange, which includes this
        // one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mQueue.cancelAll("myexchange");
            }
        });

        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "myexchange", FmTmApplication.getInstance().getFMUtil()),
                content, new Listener<JSONObject>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The dialog appears only when neither view shows its refresh spinner, so the
                // first load uses the dialog and pulls use the header or footer spinner.
                if (!dialog.isShowing() && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING
                        && pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // The result goes to handler as a string, and the handler does the parsing and
                // view updates; loadingMore is cleared here and in onError so pull-up works again.
                handler.obtainMessage(2, obj.toString()).sendToTarget();
                if (loadingMore) {
                    loadingMore = false;
                }
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                handler.sendEmptyMessage(1);
                if (loadingMore) {
                    loadingMore = false;
                }
            }
        });
        request.setTag("myexchange");
        request.setCacheExpireTime(TimeUnit.DAYS,2000);
        mQueue.add(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue created in onViewCreated for this fragment.
        mQueue.stop();
    }

    /**
     * Draws one row per entry in exchanges; it reads the list directly, so the fragment calls
     * notifyDataSetChanged after changing it.
     */
    private class PointAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return exchanges.size();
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
            // Rows are recycled: a new row is inflated once and its text views are kept in a
            // ViewHolder tag.
            if (view == null){
                holder = new ViewHolder();
                view = View.inflate(activity, R.layout.item_point_exchange, null);
                holder.typename = (TextView)view.findViewById(R.id.text_exchange_type_name);
                holder.descp = (TextView)view.findViewById(R.id.text_exchange_descp);
                holder.money = (TextView)view.findViewById(R.id.text_money);
                holder.time = (TextView)view.findViewById(R.id.text_exchange_time);
                holder.no = (TextView)view.findViewById(R.id.text_exchange_no);
                holder.pwd = (TextView)view.findViewById(R.id.text_exchange_pwd);
                view.setTag(holder);
            }else {
                holder = (ViewHolder)view.getTag();
            }
            PointExchangeEntity entity = exchanges.get(position);
            holder.typename.setText(String.format(getString(R.string.middle_bracket), entity.getTypename()));
            holder.money.setText(String.format(getString(R.string.yuan), entity.getMoney()));
            String account = entity.getAccount();
            // An entry with an account shows the pay account and hides the password line;
            // otherwise card number and password are shown. Visibility is set in both branches
            // because a recycled row may come from the other kind.
            if (!TextUtils.isEmpty(account)){
                holder.no.setText(String.format(getString(R.string.pay_account), account));
                holder.pwd.setVisibility(View.GONE);
            }else {
                holder.no.setText(String.format(getString(R.string.card_no), entity.getCardno()));
                holder.pwd.setText(String.format(getString(R.string.card_pwd), entity.getCardpsd()));
                holder.pwd.setVisibility(View.VISIBLE);
            }
            holder.descp.setText(entity.getDescp());
            holder.time.setText(entity.getTime());
            return view;
        }

        private class ViewHolder{
            TextView typename;
            TextView money;
            TextView no;
            TextView pwd;
            TextView descp;
            TextView time;
        }
    }

    /**
     * Takes the page to load and the refresh type (122 pull-down, 121 pull-up), and either starts
     * the request or reports through message 3 that the page is past the end.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

        @Override
        protected String[] doInBackground(Integer... params) {
            // maxPage -1 means the total is not known yet, so the page is always fetched. Example:
            // with maxPage 3, page 0 is fetched. Page 0 is fetched even when maxPage is 0. Past the
            // last page, message 3 is sent instead.
            if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
                // httpPost reads pageIndex for the request body, and page 0 makes showMainLayout
                // clear the list.
                pageIndex = params[0];
                httpPost();
            } else {
                handler.obtainMessage(3, params[1]).sendToTarget();
            }
            return null;
        }
    }
}
