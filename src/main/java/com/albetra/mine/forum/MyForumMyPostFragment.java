/*
 * Shows the user's own forum posts in a paged pull-to-refresh list, loading the "myPostList"
 * endpoint online, or a cached copy of the first page when offline. Pull gestures start
 * GetDataTask, which checks the requested page against maxPage and then either calls httpPost or
 * posts an end-of-list message. Network callbacks post to the handler, which parses the JSON,
 * fills posts and the adapter, and switches between the list and the empty layouts. pageIndex,
 * maxPage and posts are shared by the task, the handler and the adapter. pageIndex is advanced
 * before each request and stepped back when a later page fails.
 */
package com.albetra.mine.forum;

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

import org.json.JSONObject;

public class MyForumMyPostFragment extends Fragment {

    /**
     * Names the JSON cache entry for page 0 and is also the tag cancelled when the user starts
     * dragging the list.
     */
    private final String KEY = "MyForumMyPostFragment";

    private ListView listView;
    private PullToRefreshScrollView pullToRefreshScrollView;
    private PullToRefreshListView pullToRefreshListView;
    private View endView;

    private PostAdapter adapter;
    /**
     * Pages accumulate here in order; the list is cleared only when page 0 is parsed, so pulling
     * up appends.
     */
    private List<CollectionPostEntity> posts = new ArrayList<CollectionPostEntity>();
    private LinearLayout onlineCollectionEmpty;
    private LinearLayout onlineExchangeEmpty;
    private LinearLayout onlineEmpty;
    private LinearLayout offlineEmpty;

    private MyForumActivity activity;
    private Handler handler;
    /**
     * Time of the last successful parse, shown as the last-updated label on the next pull.
     */
    private String lastUpdate;
    /**
     * Zero-based page last requested; GetDataTask sets it before httpPost, which sends it in the
     * request body.
     */
    private int pageIndex = 0;
    /**
     * -1 means no page 0 has been parsed yet; after that it holds ceil(total / 25).
     */
    private int maxPage = -1;
    /**
     * Most recent task, kept so a drag can cancel it.
     */
    private GetDataTask task;
    private RequestQueue mQueue;
    private ProgressDialog dialog;
    private ImageLoader loader;
    private View view;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (MyForumActivity) getActivity();
        adapter = new PostAdapter();
        mQueue = FMutils.newRequestQueue(activity);
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
        dialog = new ProgressDialog(activity);

        // The handler must exist before initView registers listeners that send to it, and
        // initLayout needs the views that initView finds.
        initHandler();
        initView();
        initLayout();
    }

    private void initHandler() {
        // Message codes: 1 is a failed request, 2 carries the response JSON in obj, 3 means no
        // further page and carries the pull action in obj, and 4 just stops the list's refresh
        // indicator.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // 错误处理
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }

                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }

                        // 根据网络状态提示 (NETWORK_ON 为在线)
                        if(FmTmApplication.getInstance().getNetworkState() != FmTmApplication.NETWORK_ON) {
                            if(activity != null) {
                                Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if(activity != null) {
                                Toast.makeText(activity, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // 显示空提示界面
                        if(pageIndex == 0) {
                            showEmptyLayout(false);
                        } else {
                            pageIndex--;
                        }
                        break;
                    case 2:
                        // 解析显示内容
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
                        // False for an empty string, a non-zero resCode or missing content; true
                        // even when the post list inside is empty.
                        if (parseJsonStr(jsonStr)) {
                            lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
                            if(pageIndex == 0) {
                                // 只有第一页 才缓存
                                JsonCacheUtil.backupEntity(KEY, jsonStr);
                            }
                        } else {
                            // An unusable first page shows the online empty layout, and an
                            // unusable later page rolls pageIndex back.
                            if(pageIndex == 0) {
                                // 显示空提示界面
                                showEmptyLayout(true);
                            }

                            if(pageIndex > 0) {
                                pageIndex--;
                            }
                        }
                        break;
                    case 3:
                        // 已经到最后一页 (122 下拉, 121 上提)
                        int action = (Integer) msg.obj;
                        if (action == 122) {
                            if(activity != null) {
                                Toast.makeText(activity, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
                            }
                        } else if(action == 121) {
                            if(activity != null) {
                                Toast.makeText(activity, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
                            }
                            // Only the pull-up case turns off pulling from the end; the pull-down
                            // case only shows a toast.
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START) ;
                        }
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }

                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }

                        // 显示"加载完毕" View...
                        if (listView.getFooterViewsCount() < 2) {
                            listView.addFooterView(endView, null, false);
                        }
                        break;
                    case 4:
                        // Sent by the scroll listener when a drag starts during a refresh.
                        pullToRefreshListView.onRefreshComplete();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private void initView() {
        pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);

        // Inflated once and reused for every footer add and remove.
        endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);

        listView = pullToRefreshListView.getRefreshableView();
        // 空界面 下拉刷新
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The label shows the previous successful load time and is set before the new
                // request starts.
                if (!TextUtils.isEmpty(lastUpdate)) {
                    pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update)
                        + lastUpdate);
                }
                // Pulling the empty layout always reloads from page 0 with the pull-down action
                // code.
                task = new GetDataTask();
                task.execute(0, 122);
            }
        });
        // 列表界面 下拉 上提 刷新
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 移除"加载完毕" View...
                if (listView.getFooterViewsCount() > 1) {
                    listView.removeFooterView(endView);
                }
                if (!TextUtils.isEmpty(lastUpdate)) {
                    pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update)
                        + lastUpdate);
                }
                task = new GetDataTask();
                task.execute(0, 122);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the next page; GetDataTask decides whether that page exists.
                task = new GetDataTask();
                task.execute(pageIndex + 1, 121);
            }
        });

        // 开始拖动时取消刷新和请求
        pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Starting a drag while refreshing stops the indicator and cancels the running
                // task. Requests tagged with KEY are cancelled on every drag start, whether or not
                // a refresh is running.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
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

        // 点击列表看帖详情
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Position 0 is treated as a header row, so list position 1 maps to posts index 0.
                CollectionPostEntity entity = posts.get(position-1);
                Intent intent = new Intent(activity, ForumPostDetailActivity.class);
                intent.putExtra("postId", entity.getPostId());
                activity.startActivity(intent);
            }
        });

        onlineCollectionEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_collection_empty);
        onlineExchangeEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_exchange_empty);
        onlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_empty);
        offlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_offline_empty);
        // All four empty layouts start hidden; showEmptyLayout later reveals exactly one of them.
        onlineCollectionEmpty.setVisibility(View.GONE);
        onlineExchangeEmpty.setVisibility(View.GONE);
        onlineEmpty.setVisibility(View.GONE);
        offlineEmpty.setVisibility(View.GONE);
    }

    private void initLayout() {
        // When the same fragment instance gets a new view, posts still holds earlier rows, so no
        // request is made and the list is simply shown again.
        if(posts == null || posts.size() == 0) {
            // Offline, page 0 comes from the cache, and a missing or unparseable entry shows the
            // offline empty layout. Online, a request goes out for the current pageIndex.
            if(FmTmApplication.getInstance().getNetworkState() != FmTmApplication.NETWORK_ON) {
                // 离线情况下
                // 先加载缓存
                String jsonStr = JsonCacheUtil.getEntityJsonStr(KEY);
                if(!parseJsonStr(jsonStr)) {
                    // 无缓存时提示
                    showEmptyLayout(false);
                }
            } else {
                // 在线从网络获取最新
                httpPost();
            }
        } else {
            showMainLayout();
        }
    }

    private boolean parseJsonStr(String jsonStr) {
        boolean isSucc = false;
        if (!TextUtils.isEmpty(jsonStr)) {
            // fastjson maps the text into BaseEntity of CollectionPostListEntity; resCode 0 with
            // non-null content is applied to the current pageIndex.
            BaseEntity<CollectionPostListEntity> base = JSON.parseObject(jsonStr,
                    new TypeReference<BaseEntity<CollectionPostListEntity>>() {
                    });
            if (base != null && base.getResCode() == 0 && base.getResContent() != null) {
                CollectionPostListEntity collectionPostListEntity = base.getResContent();
                showMainLayout(collectionPostListEntity);
                isSucc = true;
            }
        }

        return isSucc;
    }

    /**
     * Hides the list and shows the scroll view, so the empty state can still be pulled to refresh.
     * isOnline picks which message shows, and the collection and exchange layouts always stay
     * hidden here.
     */
    private void showEmptyLayout(boolean isOnline) {
        pullToRefreshListView.setVisibility(View.GONE);
        pullToRefreshScrollView.setVisibility(View.VISIBLE);
        if(isOnline) {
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

    private void showMainLayout(CollectionPostListEntity collectionPostListEntity) {
        // maxPage is recomputed only from page 0. For example, total 60 gives ceil(2.4) = 3, so
        // pages 0 to 2 can be requested and a pull-up for page 3 gets message 3. Total 0 gives 0,
        // which allows only page 0.
        if(pageIndex == 0) {
            posts.clear();
            // 根据服务器返回的总数算出最大页数, 每页25条
            int total = collectionPostListEntity.getTotal();
            maxPage = (int) Math.ceil(total / 25.0);
        }

        // Reset to BOTH on every successful parse, which turns pull-up back on after an earlier
        // end of list.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        List<CollectionPostEntity> postList = collectionPostListEntity.getPostlist();
        if(postList != null && postList.size() > 0) {
            posts.addAll(postList);
            showMainLayout();

            // 判断是否已到最后一页, 告诉用户已经到现在位置了
            if(postList.size() < 25) {
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                // 显示"加载完毕" View...start
                if (listView.getFooterViewsCount() < 2) {
                    listView.addFooterView(endView, null, false);
                }
                // 显示"加载完毕" View...end
            }
        } else {
            // 无数据时
            // 首次进入无数据时
            if(pageIndex == 0) {
                boolean isOnline = FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON;
                // 显示空提示界面
                showEmptyLayout(isOnline);
            }
        }
    }

    private void showMainLayout() {
        // 判断是否已到最后一页, 告诉用户已经到现在位置了
        if(posts.size() < 25) {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

            // 显示"加载完毕" View...start
            if (listView.getFooterViewsCount() < 2) {
                listView.addFooterView(endView, null, false);
            }
            // 显示"加载完毕" View...end
        }
        pullToRefreshScrollView.setVisibility(View.GONE);
        pullToRefreshListView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private void httpPost() {
        // Builds a body such as {"pageIndex":2}.
        String content = "{\"pageIndex\":" + pageIndex + "}";

        // The listener is replaced on every request. Any dismissal, including the handler's own
        // after a response, cancels requests tagged "myPostList".
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mQueue.cancelAll("myPostList");
            }
        });

        JsonObjectRequest request = new JsonObjectRequest(
                FMutils.PostUrlContent(activity, "myPostList", FmTmApplication.getInstance().getFMUtil()),
                content, new Listener<JSONObject>() {

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The dialog appears only when neither pull view is refreshing, so loads started
                // by a pull show just the refresh indicator.
                if (!dialog.isShowing() && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING
                        && pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // The response goes to the handler as a string, so parsing and view updates run on
                // the thread that created the handler.
                handler.obtainMessage(2, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                handler.sendEmptyMessage(1);
            }
        });

        request.setTag("myPostList");
        // Passes a 2000-day cache expiry to the request.
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue created in onViewCreated when the fragment is destroyed.
        mQueue.stop();
    }

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView boutique;
        ImageView hot;
        EmojiconTextView title;
        ImageView picture;
        TextView postBy;
        TextView postFromOrTime;
        TextView postReply;
        View line;
    }

    private class PostAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(final int position) {
            // Item and id lookups are not used here; the click handler reads posts directly.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup viewGroup) {
            View view = convertView;
            ViewHolder holder;

            if (view == null) {
                holder = new ViewHolder();

                view = View.inflate(activity, R.layout.item_post_simple, null);
                holder.boutique = (ImageView) view.findViewById(R.id.image_boutique);
                holder.hot = (ImageView) view.findViewById(R.id.image_hot);
                holder.title = (EmojiconTextView) view.findViewById(R.id.text_post_title);
                holder.picture = (ImageView) view.findViewById(R.id.image_pic);
                holder.postBy = (TextView) view.findViewById(R.id.text_post_by);
                holder.postFromOrTime = (TextView) view.findViewById(R.id.text_post_from_or_time);
                holder.postReply = (TextView) view.findViewById(R.id.text_post_reply);
                holder.line = view.findViewById(R.id.bottom_line);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            CollectionPostEntity entity = posts.get(position);
            // 第1位，是否热帖。1代表热帖。
            int posttype = entity.getPosttype();
            // Bit 0 marks a hot post and bit 1 a boutique post. For example, posttype 3 shows both
            // icons and 2 shows only the boutique one.
            if(1 == (posttype & 1)) {
                holder.hot.setVisibility(View.VISIBLE);
            } else {
                holder.hot.setVisibility(View.GONE);
            }
            /**
             * 第2位，是否精华帖。1代表精华帖。
             */
            if(2 == (posttype & 2)) {
                holder.boutique.setVisibility(View.VISIBLE);
            } else {
                holder.boutique.setVisibility(View.GONE);
            }
            holder.title.setText(entity.getPostTitle());
            // The picture icon shows only when picExist is exactly 1.
            if(1 == entity.getPicExist()) {
                holder.picture.setVisibility(View.VISIBLE);
            } else {
                holder.picture.setVisibility(View.GONE);
            }
            // Fills the R.string.from format with the post type name.
            String from = String.format(getResources().getString(R.string.from), entity.getPostTypeName());
            holder.postBy.setText(from);
            holder.postFromOrTime.setText(entity.getPostTime());
            // Concatenating with an empty string picks setText(CharSequence); an int would be read
            // as a resource id.
            holder.postReply.setText(entity.getReplyNum() + "");

            return view;
        }
    }

    /**
     * AsyncTask 获取数据
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

        @Override
        protected String[] doInBackground(final Integer... param) {

            // Read as page == 0 || (maxPage > 0 && page < maxPage) || maxPage == -1. Pages go out
            // for page 0, while maxPage is unknown, or while the index is below it.
            if (param[0] == 0 || maxPage > 0 && param[0] < maxPage || maxPage == -1) {
                // For example, with maxPage 3 and pageIndex 2, a pull-up passes 3, which is not
                // below 3, so message 3 is sent with action 121.
                pageIndex = param[0];
                httpPost();
            } else {
                handler.obtainMessage(3, param[1]).sendToTarget();
            }

            // Nothing is returned and there is no onPostExecute; all results arrive through the
            // handler.
            return null;
        }
    }
}
