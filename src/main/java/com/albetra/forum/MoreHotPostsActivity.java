/*
 * Shows a paged list of forum hot posts, 25 per page, where a pull-down reloads from page 0 and a
 * pull-up loads the next page. Each pull starts a GetDataTask, which either sets pageIndex and
 * calls httpPost or, when the page is out of range, sends message 3. Request callbacks post
 * message 1 (failure) or 2 (JSON reply) to the Handler, which parses the reply into the shared
 * posts list that HotPostsAdapter draws. pageIndex, maxPage and posts are shared by all these
 * paths, and pageIndex is moved back when a requested page fails. Page 0 replies are cached under
 * TAG and read back when the screen opens offline.
 */
package com.albetra.forum;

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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.ForumPostListEntity;
import com.albetra.entity.ForumStartHotpostEntity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MoreHotPostsActivity extends BaseActionBarActivity {
    /**
     * Used both as the tag on every request, so cancelAll(TAG) drops them together, and as the
     * cache key for the page 0 JSON.
     */
    private static final String TAG = "MoreHotPostsActivity";

    private PullToRefreshListView mPullRefreshListView;
    private PullToRefreshScrollView mPullRefreshScrollView;
    private RequestQueue mQueue;
    private List<ForumStartHotpostEntity> posts;
    private HotPostsAdapter adapter;
    private ListView listView;
    private ProgressDialog dialog;
    private LinearLayout onlineEmpty;
    private LinearLayout offlineEmpty;

    /**
     * Formatted time of the last reply that parsed successfully, shown in the pull label; while it
     * is null or empty the label is left unchanged.
     */
    private String lastUpdate = null;
    /**
     * Most recent pull task, kept so that a touch-scroll can cancel it; it is null after that
     * cancel.
     */
    private GetDataTask task;
    private View endView;
    private Handler handler;
    /**
     * Page last requested. GetDataTask sets it before httpPost, and it is moved back by one when
     * that page fails.
     */
    private int pageIndex = 0;
    /**
     * Page count taken from page 0's total. It is -1 until page 0 has been parsed, which lets
     * GetDataTask request any page.
     */
    private int maxPage = -1;
    private int total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_hot_posts);
        mQueue = FMutils.newRequestQueue(this);
        posts = new ArrayList<ForumStartHotpostEntity>();
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.more_hot_posts)));
        dialog = new ProgressDialog(this);
        // Order matters: the handler must exist before any request can answer, and initView must
        // find the views and set the adapter before initLayout parses data into them.
        initHandler();
        initView();
        initLayout();
    }

    @Override
    public void changeSkin() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen through exit(), and the call still falls through to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            exit();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initHandler(){
        // The handler is created on the main thread, so every message below is handled there, even
        // when it is sent from GetDataTask's background thread or from a request callback.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Message 1 means the request failed; onError has already moved pageIndex
                    // back. It closes the dialog and any refresh indicator, shows a toast, and
                    // shows the offline empty panel only if nothing is listed yet.
                    case 1:
                        if(dialog.isShowing())
                            dialog.dismiss();
                        if(mPullRefreshListView.isRefreshing())
                            mPullRefreshListView.onRefreshComplete();
                        if (mPullRefreshScrollView.isRefreshing())
                            mPullRefreshScrollView.onRefreshComplete();
                        // network state NETWORK_ON means online
                        if(FmTmApplication.getInstance().getNetworkState() != FmTmApplication.NETWORK_ON)
                            Toast.makeText(MoreHotPostsActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(MoreHotPostsActivity.this,getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        if(posts.isEmpty())
                            showEmptyLayout(false);
                        break;
                    case 2:
                        if(dialog.isShowing())
                            dialog.dismiss();
                        if(mPullRefreshListView.isRefreshing())
                            mPullRefreshListView.onRefreshComplete();
                        if (mPullRefreshScrollView.isRefreshing())
                            mPullRefreshScrollView.onRefreshComplete();
                        String jsonStr = (String) msg.obj;
                        // On success the time is recorded, and only a page 0 reply is cached
                        // because the offline path in initLayout parses the cache as page 0. On
                        // failure, page 0 shows the online empty panel, and a later page puts
                        // pageIndex back so that the next pull-up asks for it again.
                        if(parseJsonStr(jsonStr)){
                            lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
                            if (pageIndex == 0)
                                JsonCacheUtil.backupEntity(TAG, jsonStr);
                        }else{
                            if(pageIndex == 0)
                                showEmptyLayout(true);
                            if(pageIndex > 0)
                                pageIndex--;
                        }
                        break;
                    // Message 3 means GetDataTask found the requested page out of range; msg.obj
                    // is the pull code, 122 for a pull-down and 121 for a pull-up.
                    case 3:
                        int type = (Integer)msg.obj;
                        if(type == 122) {
                            Toast.makeText(MoreHotPostsActivity.this, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
                        } else if(type == 121) {
                            Toast.makeText(MoreHotPostsActivity.this, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
                            // Pull-up is switched off here; parseJsonStr switches it back on with
                            // Mode.BOTH after the next usable reply.
                            mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        if(mPullRefreshListView.isRefreshing())
                            mPullRefreshListView.onRefreshComplete();
                        if(mPullRefreshScrollView.isRefreshing())
                            mPullRefreshScrollView.onRefreshComplete();
                        // A footer count below 2 is taken to mean that endView is not attached
                        // yet, which keeps it from being added twice.
                        if(listView.getFooterViewsCount() < 2)
                            listView.addFooterView(endView, null, false);
                        break;
                    // Message 4 is sent when a touch-scroll abandons a refresh.
                    case 4:
                        mPullRefreshListView.onRefreshComplete();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private void initView(){
        mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
        endView = LayoutInflater.from(this).inflate(R.layout.view_end, null);
        endView.setClickable(false);
        listView = mPullRefreshListView.getRefreshableView();
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The end marker is removed first, since a reload may again have more pages.
                if(listView.getFooterViewsCount() > 1){
                    listView.removeFooterView(endView);
                }
                if (!TextUtils.isEmpty(lastUpdate)) {
                    mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                }
                task = new GetDataTask();
                // Page 0 with code 122; page 0 is always requested, so a pull-down always reloads.
                task.execute(0, 122);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                task = new GetDataTask();
                // Asks for the page after the last one loaded, with code 121; GetDataTask decides
                // whether that page is in range.
                task.execute(pageIndex+1, 121);
            }
        });
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Touching the list during a refresh abandons it: the indicator is closed through
                // message 4, every request tagged TAG is dropped and a page already asked for is put back.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    if (mPullRefreshListView.isRefreshing()) {
                        handler.sendEmptyMessage(4);
                        if (task != null) {
                            // A finished task has already set pageIndex to the requested page, so
                            // it is moved back; a task that has not finished has not changed it.
                            if (task.getStatus() == AsyncTask.Status.FINISHED && pageIndex > 0)
                                pageIndex--;
                            task.cancel(true);
                            task = null;
                        }
                    }
                    // This runs on every touch-scroll, not only while a refresh is in progress.
                    mQueue.cancelAll(TAG);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mPullRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.pull_refresh_scrollview);
        // The scroll view is shown only together with an empty panel, and pulling it reloads page
        // 0 just like a pull-down on the list.
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if(!TextUtils.isEmpty(lastUpdate)){
                    mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                }
                task = new GetDataTask();
                task.execute(0, 122);
            }
        });
        adapter = new HotPostsAdapter();
        mPullRefreshListView.setAdapter(adapter);
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MoreHotPostsActivity.this, ForumPostDetailActivity.class);
                // The click position counts one row ahead of the first post, so the post at
                // position - 1 is the one shown.
                intent.putExtra("postId", posts.get(position-1).getPostId());
                startActivity(intent);
            }
        });
        // Both empty panels start hidden; showEmptyLayout later shows exactly one of them.
        onlineEmpty = (LinearLayout)findViewById(R.id.llayout_online_empty);
        offlineEmpty = (LinearLayout)findViewById(R.id.llayout_offline_empty);
        onlineEmpty.setVisibility(View.GONE);
        offlineEmpty.setVisibility(View.GONE);
    }

    private void initLayout(){
        // Online, page 0 is fetched. Offline, the cached page 0 reply is parsed while pageIndex is
        // still 0, and a missing or unusable cache shows the offline empty panel.
        if(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON)
            httpPost();
        else {
            String json = JsonCacheUtil.getEntityJsonStr(TAG);
            if(!parseJsonStr(json)){
                showEmptyLayout(false);
            }
        }
    }

    /**
     * Parses a reply and merges it into posts, returning true only when at least one post was
     * added. An empty string, a null result, a non-zero resCode or missing content returns false
     * without touching the layout, which leaves the caller to choose the empty panel.
     */
    private boolean parseJsonStr(String jsonStr){
        boolean isSucc = false;
        if(!TextUtils.isEmpty(jsonStr)){
            BaseEntity<ForumPostListEntity> baseEntity =
                    JSON.parseObject(jsonStr, new TypeReference<BaseEntity<ForumPostListEntity>>(){});
            if(baseEntity != null && baseEntity.getResCode() == 0 && baseEntity.getResContent() != null) {
                ForumPostListEntity entity = baseEntity.getResContent();
                // Page 0 replaces the list and fixes the page count at 25 posts a page: a total of
                // 60 gives ceil(2.4) = 3 pages, numbered 0 to 2.
                if (pageIndex == 0) {
                    posts.clear();
                    total = entity.getTotal();
                    maxPage = (int)Math.ceil(total / 25.0);
                }
                // Both pull directions are enabled on each usable reply, then narrowed below if
                // this page is short.
                mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                List<ForumStartHotpostEntity> hotPosts = entity.getHotpost();
                if (hotPosts != null && hotPosts.size() > 0) {
                    isSucc = true;
                    posts.addAll(hotPosts);
                    showMainLayout();
                    // A page with fewer than 25 posts is treated as the last one, so pull-up is
                    // disabled and the end marker is shown. A full last page is caught by
                    // GetDataTask instead: a total of 50 gives maxPage 2, so a pull-up after page
                    // 1 asks for page 2 and gets message 3.
                    if(hotPosts.size()<25) {
                        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if(listView.getFooterViewsCount() < 2)
                            listView.addFooterView(endView, null, false);
                    }
                } else {
                    // An empty later page changes nothing here; the false return makes the handler
                    // move pageIndex back.
                    if (pageIndex == 0)
                        showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
                }
            }
        }
        return isSucc;
    }

    /**
     * Swaps the empty view for the list and redraws the list from posts.
     */
    private void showMainLayout(){
        mPullRefreshScrollView.setVisibility(View.GONE);
        mPullRefreshListView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * true shows the panel for an empty online reply; false shows the panel for offline or failed
     * loading.
     */
    private void showEmptyLayout(boolean isOnlineEmpty){
        mPullRefreshListView.setVisibility(View.GONE);
        mPullRefreshScrollView.setVisibility(View.VISIBLE);
        if(isOnlineEmpty){
            onlineEmpty.setVisibility(View.VISIBLE);
            offlineEmpty.setVisibility(View.GONE);
        }else {
            onlineEmpty.setVisibility(View.GONE);
            offlineEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void httpPost(){
        String fid = "forumHotPostList";
        // The request body carries only the current pageIndex, so pageIndex must be set before
        // this call.
        String content = "{\"pageIndex\":" + pageIndex + "}";
        // Any dismissal of the progress dialog, including the handler's own dismissal after a
        // reply, cancels every request tagged TAG.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mQueue.cancelAll(TAG);
            }
        });
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, fid, FmTmApplication.getInstance().getFMUtil())
                , content, new Listener<JSONObject>(){
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The blocking dialog appears only when neither pull indicator is already showing
                // progress.
                if(!dialog.isShowing() && mPullRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING &&
                        mPullRefreshListView.getState() != PullToRefreshBase.State.REFRESHING)
                    dialog.show();
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // Hands the reply to the main thread as a string in message 2.
                handler.obtainMessage(2, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                mQueue.cancelAll(TAG);
                if(pageIndex > 0)
                    pageIndex--;
                handler.sendEmptyMessage(1);
            }
        });
        // The tag lets the cancelAll(TAG) calls in the dismiss listener, in onError and in the
        // scroll listener reach this request.
        request.setTag(TAG);
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue created in onCreate before the activity is torn down.
        mQueue.stop();
        super.onDestroy();
    }

    private class HotPostsAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int position) {
            return posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its child views are stored in a
            // ViewHolder tag, while a reused row gets its holder back.
            if(convertView == null){
                convertView = View.inflate(MoreHotPostsActivity.this, R.layout.item_post_simple, null);
                holder = new ViewHolder();
                holder.boutique = (ImageView)convertView.findViewById(R.id.image_boutique);
                holder.hot = (ImageView)convertView.findViewById(R.id.image_hot);
                holder.title = (TextView)convertView.findViewById(R.id.text_post_title);
                holder.picture = (ImageView)convertView.findViewById(R.id.image_pic);
                holder.postBy = (TextView)convertView.findViewById(R.id.text_post_by);
                holder.postLevel = (ImageView)convertView.findViewById(R.id.image_post_level);
                holder.postFromOrTime = (TextView)convertView.findViewById(R.id.text_post_from_or_time);
                holder.postReply = (TextView)convertView.findViewById(R.id.text_post_reply);
                holder.line = convertView.findViewById(R.id.bottom_line);
                convertView.setTag(holder);
            }else
                holder = (ViewHolder)convertView.getTag();
            ForumStartHotpostEntity entity = posts.get(position);
            int type = entity.getPosttype();
            // bit 1: hot post, bit 2: boutique post
            if(1 == (type & 1)){
                holder.hot.setVisibility(View.VISIBLE);
            }else{
                holder.hot.setVisibility(View.GONE);
            }
            // For example, posttype 3 shows both icons and posttype 0 shows neither.
            if(2 == (type & 2)){
                holder.boutique.setVisibility(View.VISIBLE);
            }else
                holder.boutique.setVisibility(View.GONE);
            holder.title.setText(entity.getPostTitle());
            // Only a picExist of exactly 1 shows the picture icon; any other value hides it.
            if(1 == entity.getPicExist()){
                holder.picture.setVisibility(View.VISIBLE);
            }else
                holder.picture.setVisibility(View.GONE);
            holder.postBy.setText(entity.getPostBy());
            FmTmApplication.getInstance().setLevelImage(holder.postLevel, entity.getPostLv());
            String from = String.format(getResources().getString(R.string.from), entity.getPostTypeName());
            holder.postFromOrTime.setText(from);
            holder.postReply.setText("" + entity.getReplyNum());
            // The last row hides its bottom divider and every other row shows it; both cases are
            // set, because recycled rows carry the previous state.
            if(position == posts.size()-1){
                holder.line.setVisibility(View.GONE);
            }else
                holder.line.setVisibility(View.VISIBLE);
            return convertView;
        }
    }

    /**
     * Runs on a background thread only to choose the page. params are the page number and the pull
     * code, and the task returns nothing.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]>{

        @Override
        protected String[] doInBackground(Integer... params) {
            // maxPage -1 means no first page has been parsed yet, so any page may be requested.
            // After that, only page 0 and pages below maxPage are. For example, with maxPage 3 a
            // pull-up from page 2 asks for 3 and gets message 3 instead.
            if(params[0]==0 || (maxPage>0 && params[0]<maxPage) || maxPage==-1){
                // pageIndex is set before httpPost, which reads it for the request body, and the
                // error callback reads it too.
                pageIndex = params[0];
                httpPost();
            }else
                handler.obtainMessage(3, params[1]).sendToTarget();
            return null;
        }
    }

    /**
     * Holds a row's child views so that getView avoids repeated findViewById calls.
     */
    private static class ViewHolder{
        ImageView boutique, hot, picture, postLevel;
        TextView title, postBy, postFromOrTime, postReply;
        View line;
    }
}
