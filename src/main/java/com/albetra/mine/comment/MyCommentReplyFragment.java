/*
 * Shows a paged list of comment replies fetched from the replyCommentList endpoint, with pull-down
 * to reload page 0 and pull-up to fetch the next page. When nothing is loaded yet, initLayout
 * either sends the first request or, if the network state is not NETWORK_ON, parses the cached
 * first-page JSON. httpPost results reach the Handler as message 2 (JSON text) or 1 (failure), and
 * the handler renders them through parseJsonStr and showMainLayout or shows an empty layout. Pull
 * gestures run GetDataTask, which sets the shared pageIndex and calls httpPost, or posts message 3
 * when the page lies past maxPage. Pages hold 25 rows, and a short page ends paging by switching
 * to pull-from-start and adding the end footer.
 */
package com.albetra.mine.comment;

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
import com.albetra.emojicon.EmojiconTextView;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.CommentReplyEntity;
import com.albetra.entity.CommentReplyListEntity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 我的-我的评论回复
 */
public class MyCommentReplyFragment extends Fragment {

    /**
     * KEY is the cache key for the first page's JSON and the tag cancelled when a touch scroll
     * starts.
     */
    private final String KEY = "MyCommentReplyFragment";

    private View view;
    private RequestQueue mQueue;

    private float density;

    private ProgressDialog dialog;

    private MyCommentActivity activity;
    private LinearLayout onlineCollectionEmpty;
    private LinearLayout onlineExchangeEmpty;
    private LinearLayout offlineEmpty;
    private LinearLayout onlineEmpty;
    private Handler handler;
    private ListView listView;
    private PullToRefreshListView pullToRefreshListView;
    private PullToRefreshScrollView pullToRefreshScrollView;
    /**
     * Footer that marks the end of the list; the footer-count checks keep it from being added
     * twice.
     */
    private View endView;

    /**
     * Formatted time of the last successful parse, shown as the last-update label on the next
     * pull.
     */
    private String lastUpdate;
    /**
     * Index of the page most recently requested; GetDataTask sets it before httpPost sends it, and
     * the handler steps it back when a later page fails.
     */
    private int pageIndex = 0;
    /**
     * Page count derived from the server total when page 0 is parsed; it stays -1 until then.
     */
    private int maxPage = -1;

    private List<CommentReplyEntity> comments = new ArrayList<CommentReplyEntity>();
    private CommentAdapter adapter;
    private ImageLoader loader;

    /**
     * Latest GetDataTask, kept so a touch scroll can cancel it.
     */
    private GetDataTask task;

    /**
     * Leaving the view sets the app-wide unread comment count to 0 and asks the activity to redraw
     * its red dot.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FmTmApplication.getInstance().setUnreadComment(0);
        activity.setRedDot();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list, container, false);
        return view;
    }

    /**
     * initHandler and initView must run before initLayout, because initLayout may parse cached
     * JSON or start a request whose results use the handler and the pull views. The cast assumes
     * the host activity is a MyCommentActivity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (MyCommentActivity) getActivity();
        adapter = new CommentAdapter();
        mQueue = FMutils.newRequestQueue(activity);
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());

        density = FmTmApplication.getInstance().getDensity();

        dialog = new ProgressDialog(activity);

        initHandler();
        initView();
        initLayout();
    }

    private void initHandler() {
        // Handler() binds to the looper of the thread running onViewCreated, so messages posted
        // from request callbacks and from GetDataTask are handled there. Codes: 1 failure, 2
        // success with JSON text in obj, 3 no more pages with the gesture code in obj, 4 end a
        // refresh.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: // 获取数据失败
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        // The same state value picks the toast. NETWORK_ON reports a load failure, and
                        // anything else reports offline mode.
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            if (activity != null) {
                                Toast.makeText(activity, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (activity != null) {
                                Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // A failed first page shows the offline empty layout; a failed later page
                        // keeps the list and steps pageIndex back.
                        if (pageIndex > 0) {
                            pageIndex--;
                        } else {
                            showEmptyLayout(false);
                        }
                        break;

                    case 2: // 获取数据成功
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        // When parseJsonStr returns true it has already rendered the rows, even
                        // for an empty list, where page 0 shows the online empty layout. Only page
                        // 0 is backed up, so an offline start sees the first page.
                        String jsonStr = (String) msg.obj;
                        if (parseJsonStr(jsonStr)) {
                            lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
                            if (pageIndex == 0) { // 本地缓存首页数据
                                JsonCacheUtil.backupEntity(KEY, jsonStr);
                            }
                        } else {
                            // Text that does not parse (empty, nonzero resCode or no content)
                            // gives the online empty layout on page 0; on a later page it undoes
                            // GetDataTask's step so the next pull-up asks for the same page again.
                            if (pageIndex == 0) {
                                showEmptyLayout(true);
                            }
                            if (pageIndex > 0) {
                                pageIndex--;
                            }
                        }
                        break;

                    case 3: // 刷新或加载完毕或到达最后一页
                        // obj holds the gesture code GetDataTask received: 122 for pull-down, 121
                        // for pull-up.
                        int type = (Integer) msg.obj;
                        if (type == 122) { // 下拉刷新
                            if (activity != null) {
                                Toast.makeText(activity, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
                            }
                        } else if (type == 121) { // 上拉加载更多
                            if (activity != null) {
                                Toast.makeText(activity, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
                            }
                            // Once past the last page, pull-up is no longer offered, and the
                            // footer below marks the end of the list.
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }
                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }
                        // The list already holds one footer here, so a count below 2 means endView
                        // has not been added yet.
                        if (listView.getFooterViewsCount() < 2) {
                            listView.addFooterView(endView, null, false);
                        }
                        break;

                    // Posted when a touch scroll starts during a refresh, ending the refresh
                    // indicator without waiting for a response.
                    case 4: // pull to refresh refreshing状态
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
        pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);
        endView.setClickable(false);
        listView = pullToRefreshListView.getRefreshableView();
        // The scroll view holds the empty layouts, so pulling it can only reload page 0.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (!TextUtils.isEmpty(lastUpdate)) {
                    pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                }

                task = new GetDataTask();
                task.execute(0, 122);
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts at page 0, so the end footer is removed; showMainLayout sets
                // the mode back to BOTH when the new first page arrives.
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
                // Pull-up asks for the page after pageIndex; GetDataTask checks it against
                // maxPage.
                task = new GetDataTask();
                task.execute(pageIndex + 1, 121);
            }
        });
        pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A finger scroll during a refresh ends the refresh and cancels the pending task;
                // any finger scroll also cancels queued requests tagged with KEY.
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
                Intent intent = new Intent(activity, FMComparePriceActivity.class);
                // Click positions run one ahead of the comments index, so position 1 maps to
                // comments.get(0). The entity is read from comments because getItem returns null.
                intent.putExtra("goodsId", comments.get(position - 1).getGoodsid());
                startActivity(intent);
            }
        });

        // All four empty layouts start hidden; showEmptyLayout makes one of them visible later.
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
        // comments is set when the field is declared, so in practice this checks the size; a
        // reused fragment instance that already has rows shows them without a request.
        if (comments == null || comments.size() == 0) {
            // Any network state other than NETWORK_ON is handled as offline mode: the cached first page
            // is used, or the offline empty layout if that cannot be parsed.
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
     * Returns true whenever the response has resCode 0 and content, even with an empty list, and
     * does the rendering itself through showMainLayout, so callers only handle false. Null or
     * empty text returns false without parsing.
     */
    private boolean parseJsonStr(String json) {
        boolean hasContent = false;
        if (!TextUtils.isEmpty(json)) {
            BaseEntity<CommentReplyListEntity> baseEntity = JSON.parseObject(json, new TypeReference<BaseEntity<CommentReplyListEntity>>() {
            });
            if (baseEntity != null && baseEntity.getResCode() == 0 && baseEntity.getResContent() != null) {
                CommentReplyListEntity commentReplyListEntity = baseEntity.getResContent();
                showMainLayout(commentReplyListEntity);
                hasContent = true;
            }
        }
        return hasContent;
    }

    /**
     * online picks the online or offline empty layout, and the collection and exchange layouts
     * stay hidden. The list is hidden and the scroll view shown, so pull-down still works on an
     * empty screen.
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
     * Page 0 replaces the rows and fixes maxPage, e.g. a total of 26 gives ceil(1.04) = 2 pages.
     * Later pages append.
     */
    private void showMainLayout(CommentReplyListEntity commentReplyListEntity) {
        if (pageIndex == 0) {
            comments.clear();
            int total = commentReplyListEntity.getTotal();
            maxPage = (int) Math.ceil(total / 25.0);
        }
        // BOTH is set again for every parsed page, so a reload after reaching the end offers
        // pull-up again; a short page narrows it below.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        List<CommentReplyEntity> commentList = commentReplyListEntity.getCommentList();
        if (commentList != null && commentList.size() > 0) {
            comments.addAll(commentList);
            showMainLayout();
            if (commentList.size() < 25) { // 每页限制25条，小于25条表示列表没有数据了
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if (listView.getFooterViewsCount() < 2) {
                    listView.addFooterView(endView, null, false);
                }
            }
        } else {
            // An empty later page leaves the list as it is; only page 0 switches to an empty
            // layout, chosen by the current network state.
            if (pageIndex == 0) {
                showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
            }
        }
    }

    /**
     * Counts all loaded rows, not the latest page: fewer than 25 in total, e.g. 10, means only a
     * short first page exists. It then swaps the scroll view for the list and redraws.
     */
    private void showMainLayout() {
        if (comments.size() < 25) {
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
     * 网络：获取评论回复列表
     */
    private void httpPost() {
        // The request body carries only the page number, e.g. {"pageIndex":2}.
        String content = "{\"pageIndex\":" + pageIndex + "}"; // 页数
        // Dismissing the progress dialog cancels requests tagged replyCommentList, so closing it
        // stops a pending load.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mQueue.cancelAll("replyCommentList");
            }
        });
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "replyCommentList", FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The modal dialog appears only when no pull view is refreshing, since a pull
                // refresh already shows its own header.
                if (!dialog.isShowing() && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING && pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // The JSON is passed on as text, so the handler can parse it and cache the same
                // string.
                handler.obtainMessage(2, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                // Remaining replyCommentList requests are cancelled before message 1 reports the
                // failure.
                mQueue.cancelAll("replyCommentList");
                handler.sendEmptyMessage(1);
            }
        });
        request.setTag("replyCommentList");
        // The cache expiry of this request is given in days.
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue this fragment created in onViewCreated.
        mQueue.stop();
    }

    /**
     * Builds rows straight from the fragment's comments list; getItem and getItemId return null
     * and 0, so clicks use comments by position.
     */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            View rowView = convertView;
            // New rows inflate item_comment_reply and keep their child views in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (rowView == null) {
                holder = new ViewHolder();
                rowView = View.inflate(activity, R.layout.item_comment_reply, null);
                holder.postByPic = (NetworkImageView) rowView.findViewById(R.id.image_post_by_pic);
                holder.postBy = (TextView) rowView.findViewById(R.id.text_post_by);
                holder.time = (TextView) rowView.findViewById(R.id.text_time);
                holder.detail = (EmojiconTextView) rowView.findViewById(R.id.text_post_detail);
                holder.goodname = (TextView) rowView.findViewById(R.id.text_good_name);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            CommentReplyEntity entity = comments.get(position);
            // With a picture URL, the default image is cleared and a rounded image is loaded with
            // loader and density. Without one, null is passed and the default head is shown. Both
            // branches set the image because rows are reused.
            if (!TextUtils.isEmpty(entity.getPicurl())) {
                holder.postByPic.setDefaultImageResId(0);
                holder.postByPic.setmyTag(R.id.image_post_by_pic);
                holder.postByPic.setcornerImageUrl(entity.getPicurl(), loader, density);
            } else {
                holder.postByPic.setcornerImageUrl(null, loader, density);
                holder.postByPic.setDefaultImageResId(R.mipmap.default_user_head);
            }

            holder.postBy.setText(entity.getPostBy());
            holder.time.setText(entity.getDate());
            holder.detail.setText(entity.getDetail());
            holder.goodname.setText(entity.getGoodsname());
            return rowView;
        }
    }

    private static class ViewHolder {
        NetworkImageView postByPic;
        TextView postBy;
        TextView time;
        EmojiconTextView detail;
        TextView goodname;
    }

    /**
     * Takes two Integer params: the page to load and the gesture code (122 pull-down, 121 pull-up)
     * that is passed on in message 3.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

        @Override
        protected String[] doInBackground(Integer... params) {
            // A maxPage of -1 means the page count is not known yet, so any page may be requested.
            // Once known, only indexes below it are fetched. For example, a total of 60 gives
            // maxPage 3, so pages 0, 1 and 2 load and a request for page 3 posts message 3
            // instead. A total of 0 gives maxPage 0, so only page 0 can still be requested.
            if ((maxPage > 0 && params[0] < maxPage) || maxPage == -1 || params[0] == 0) { // 未到最后一页
                pageIndex = params[0];
                httpPost();
            } else {
                handler.obtainMessage(3, params[1]).sendToTarget();
            }
            // No result is used; the work finishes through httpPost and the handler, and
            // onPostExecute is not overridden.
            return null;
        }
    }
}
