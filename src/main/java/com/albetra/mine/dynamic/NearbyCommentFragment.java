/*
 * Shows a paged list of nearby product comments with their nested replies, and lets the user post
 * a reply to a comment or to another reply. Pages come from the "commentLatest" request and
 * replies go out as "commentReply", both through one FMutils request queue. Every network callback
 * and the background task report back by posting a numbered message to a main-thread Handler,
 * which alone updates the views: 1 and 2 for a failed or successful page fetch, 3 when no further
 * page may be loaded, 4 to end a refresh, 5 and 6 for reply success or failure. The adapter, the
 * Handler and the paging logic share pageIndex, maxPage and the comments list, while row click
 * handlers set replyToEntity and replyOfReplyEntity before replyPost reads them. onViewCreated
 * must run initHandler before initView and initLayout, because the listeners and the first load
 * post to the handler.
 */
package com.albetra.mine.dynamic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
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
import com.albetra.emojicon.EmojiconEditText;
import com.albetra.emojicon.EmojiconGridFragment;
import com.albetra.emojicon.EmojiconTextView;
import com.albetra.emojicon.EmojiconsFragment;
import com.albetra.emojicon.emoji.Emojicon;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.CommentReplyReturnEntity;
import com.albetra.entity.NearbyCommentEntity;
import com.albetra.entity.NearbyCommentListEntity;
import com.albetra.entity.NearbyCommentReplyEntity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ImeRelativeLayout;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NearbyCommentFragment extends Fragment implements View.OnClickListener, EmojiconGridFragment.OnEmojiconBackspaceClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener {

    /**
     * Cache key under which the first page's raw JSON is stored and read back; also the tag passed
     * to cancelAll when the user starts a touch scroll.
     */
    private final String KEY = "NearbyCommentFragment";

    private View view;
    private PullToRefreshListView pullToRefreshListView;
    private PullToRefreshScrollView pullToRefreshScrollView;
    private GetDataTask task;
    private ListView listView;
    private Handler handler;
    private CommentAdapter adapter;
    private NearbyScanDynamicActivity activity;
    /**
     * Zero-based index of the page last requested. It is set before each fetch and stepped back by
     * one when a later page fails, so the next pull-up asks for the same page again.
     */
    private int pageIndex = 0;
    /**
     * Number of pages the server reports, computed on each page-0 parse as ceil(total / 25); -1
     * means no first page has been parsed yet, which lets any page index load.
     */
    private int maxPage = -1;
    /**
     * Backing list for the adapter. It is cleared when page 0 is parsed and appended to for later
     * pages, and reply results are added into its entries in place.
     */
    private List<NearbyCommentEntity> comments = new ArrayList<>();
    private LinearLayout offlineEmpty;
    private LinearLayout onlineEmpty;
    /**
     * Formatted date and time of the last successful parse, shown as the "last update" label on
     * the next pull-down.
     */
    private String lastUpdate;
    private RequestQueue mQueue;
    private ProgressDialog dialog;
    /**
     * Screen density from the application, passed to setcornerImageUrl when avatars are bound.
     */
    private float density;
    private ImageLoader loader;
    //回复
    private TextView send;
    /**
     * Reply input; both send paths (the send button and the editor action) read its trimmed text,
     * and reply() clears it each time the bar opens.
     */
    private EmojiconEditText replyEt;
    //回复评论
    private NearbyCommentEntity replyToEntity = null;
    //回复的回复
    private NearbyCommentReplyEntity replyOfReplyEntity = null;
    //回复的用户ID
    private int replyFmUid;
    private ImeRelativeLayout rootLayout;
    //底部回复布局
    private RelativeLayout bottomReplyLayout;
    private InputMethodManager imm;
    /**
     * Footer that marks the end of the list. It is added only while the list has fewer than two
     * footers, so repeated end-of-list events do not stack copies of it.
     */
    private View endView;
    //表情符号
    private ImageView emojiKey;

    /**
     * Keeps the inflated root in the view field so initView can look up its children after
     * onViewCreated runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_with_bottom_reply, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast means this fragment can only be hosted by NearbyScanDynamicActivity; every
        // later use of activity relies on it.
        activity = (NearbyScanDynamicActivity) getActivity();
        adapter = new CommentAdapter();
        mQueue = FMutils.newRequestQueue(activity);
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
        density = FmTmApplication.getInstance().getDensity();
        // With adjust-resize the soft keyboard shrinks the root layout, which is what makes the
        // resize listener below fire when the keyboard opens or closes.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        rootLayout = (ImeRelativeLayout) view;
        rootLayout.setListener(new ImeRelativeLayout.LayoutListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // A height that grows means the keyboard has closed, so the reply bar is hidden
                // with it and does not stay floating over the list.
                if (h > oldh) {
                    bottomReplyLayout.setVisibility(View.GONE);
                }
            }
        });
        // One dialog is reused for all page loads; httpPost shows it and attaches a dismiss
        // listener that cancels the pending page request.
        dialog = new ProgressDialog(activity);
        // The handler must exist before initView registers listeners that post to it and before
        // initLayout may start a fetch.
        initHandler();
        initView();
        initLayout();
    }

    /**
     * Creates the handler on the main thread that calls this method, so every message case may
     * touch views even when it was sent from a request callback or the background task.
     */
    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Page fetch failed. The toast wording depends on whether the app reports
                    // NETWORK_ON. For a later page the index is rolled back, so a pull-up that
                    // failed for page 2 leaves pageIndex at 1. A failed page 0 shows the offline
                    // empty layout instead.
                    case 1://modify view

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (pullToRefreshListView.isRefreshing())
                            pullToRefreshListView.onRefreshComplete();

                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }

                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            if (activity != null)
                                Toast.makeText(activity, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            if (activity != null)
                                Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        }

                        if (pageIndex > 0) {
                            pageIndex--;
                        } else {
                            showEmptyLayout(false);
                        }

                        break;

                    // Page fetch succeeded; msg.obj holds the response as a string, and
                    // parseJsonStr merges it into comments and switches the visible layout.
                    case 2:

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (pullToRefreshListView.isRefreshing())
                            pullToRefreshListView.onRefreshComplete();

                        if (pullToRefreshScrollView.isRefreshing()) {
                            pullToRefreshScrollView.onRefreshComplete();
                        }

                        String jsonStr = (String) msg.obj;

                        if (parseJsonStr(jsonStr)) {

                            // Recorded only when parsing succeeded, so a failed fetch leaves the
                            // previous "last update" label in place.
                            lastUpdate = DateFormat.getDateTimeInstance().format(new Date());

                            // Only the first page is written to the cache, under KEY. initLayout
                            // reads it back when the network state is not NETWORK_ON.
                            if (pageIndex == 0)
                                JsonCacheUtil.backupEntity(KEY, jsonStr);
                        } else {
                            // resCode other than 0, missing content, or an empty string on the
                            // first page means there is nothing to show, so the online empty
                            // layout is used.
                            if (pageIndex == 0) {
                                showEmptyLayout(true);
                            }

                            if (pageIndex > 0) {
                                pageIndex--;
                            }
                        }

                        break;

                    // No further page may be loaded. msg.obj is the type the caller passed to
                    // GetDataTask: 122 comes from a pull-down and 121 from a pull-up. For 121 the
                    // list drops to pull-from-start only, so pull-up stays off until a pull-down
                    // resets the mode through showMainLayout.
                    case 3://modify view
                        int type = (Integer) msg.obj;

                        if (type == 122) {
                            if (activity != null)
                                Toast.makeText(activity, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
                        }

                        if (type == 121) {
                            if (activity != null)
                                Toast.makeText(activity, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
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

                    // Sent by the scroll listener when the user touches the list mid-refresh; it
                    // only ends the refresh indicator.
                    case 4:
                        pullToRefreshListView.onRefreshComplete();
                        break;
                    // Reply posted. A local reply entity is built from the fields the server
                    // returns, plus replyFmUid as captured by replyPost, so the new reply appears
                    // without reloading the page. resCode 4 shows the server's errmsg instead.
                    case 5:
                        String json = (String) msg.obj;

                        if (!TextUtils.isEmpty(json)) {
                            BaseEntity<CommentReplyReturnEntity> baseEntity = JSON.parseObject(
                                    json,
                                    new TypeReference<BaseEntity<CommentReplyReturnEntity>>() {
                                    }
                            );
                            if (baseEntity != null && baseEntity.getResCode() == 0
                                    && baseEntity.getResContent() != null) {

                                CommentReplyReturnEntity replyReturnEntity = baseEntity.getResContent();

                                NearbyCommentReplyEntity replyEntity = new NearbyCommentReplyEntity();
                                replyEntity.setReplyToFmUid(replyFmUid);
                                replyEntity.setReplyTo(replyReturnEntity.getReplyTo());
                                replyEntity.setCommentId(replyReturnEntity.getCommentId());
                                replyEntity.setDetail(replyReturnEntity.getDetail());
                                replyEntity.setFmUid(replyReturnEntity.getFmUid());
                                replyEntity.setPostBy(replyReturnEntity.getPostBy());

                                // Matching is by comment id against replyToEntity, which replyPost
                                // read, and the reply is appended to every comment in the list
                                // with that id.
                                for (NearbyCommentEntity commentEntity : comments) {
                                    if (commentEntity.getCommid() == replyToEntity.getCommid()) {

                                        // A comment with no replies yet has a null list, so a new
                                        // list is created holding just this reply.
                                        if (commentEntity.getReplylist() == null) {
                                            List<NearbyCommentReplyEntity> replyList = new ArrayList<>();
                                            replyList.add(replyEntity);
                                            commentEntity.setReplylist(replyList);
                                        } else {
                                            commentEntity.getReplylist().add(replyEntity);
                                        }
                                    }
                                }

                                adapter.notifyDataSetChanged();
                            } else if (baseEntity.getResCode() == 4) {
                                Toast.makeText(getActivity(), baseEntity.getErrmsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    // Reply failed; as in case 1, the toast text depends on the reported network
                    // state.
                    case 6:
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            if (activity != null)
                                Toast.makeText(activity, getString(R.string.reply_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            if (activity != null)
                                Toast.makeText(activity, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            }

        };

    }

    /**
     * Looks up the two pull-to-refresh containers: the list shows comments, and the scroll view
     * hosts the empty layouts so the user can still pull to reload when there is nothing to list.
     */
    private void initView() {

        pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        listView = pullToRefreshListView.getRefreshableView();
        // Inflated with no parent; it is only attached as a list footer when the end of the data
        // is reached.
        endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);

        // Set a listener to be invoked when the list should be refreshed.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The pull on the empty scroll view always reloads page 0 with type 122, and first
                // shows when the last load succeeded.
                if (!TextUtils.isEmpty(lastUpdate))
                    pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                task = new GetDataTask();
                task.execute(0, 122);
            }
        });

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down starts over from page 0, so the end footer is taken off first; it
                // comes back if the reloaded data is again short.
                if (listView.getFooterViewsCount() > 1)
                    listView.removeFooterView(endView);
                if (!TextUtils.isEmpty(lastUpdate))
                    pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                task = new GetDataTask();
                task.execute(0, 122);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the page after the current one; GetDataTask decides against maxPage
                // whether to fetch it or post message 3 instead.
                task = new GetDataTask();
                task.execute(pageIndex + 1, 121);
            }
        });

        pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                // A touch scroll during a refresh ends the indicator through message 4 and cancels
                // the pending GetDataTask; queued requests under the tag KEY are cancelled on
                // every touch scroll.
                if (state == SCROLL_STATE_TOUCH_SCROLL) {
                    if (pullToRefreshListView.isRefreshing()) {
                        handler.sendEmptyMessage(4);

                        if (task != null)
                            // 取消异步任务
                            task.cancel(true);
                    }
                    mQueue.cancelAll(KEY);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        pullToRefreshListView.setAdapter(adapter);

        // The reply bar stays hidden until reply() opens it. It is hidden again on send, on the
        // Done or Enter action, and when the keyboard closes.
        bottomReplyLayout = (RelativeLayout) view.findViewById(R.id.rlayout_bottom_reply);
        bottomReplyLayout.setVisibility(View.GONE);
        emojiKey = (ImageView) view.findViewById(R.id.image_emoji_key);
        emojiKey.setVisibility(View.GONE);
        send = (TextView) view.findViewById(R.id.text_send);
        // The send label takes the current skin's base color, which is parsed as a color string by
        // Color.parseColor.
        send.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        send.setOnClickListener(this);
        replyEt = (EmojiconEditText) view.findViewById(R.id.et_reply);

        replyEt.setHint(getString(R.string.text_length_limit_2_200));
        replyEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done from the soft keyboard or a hardware Enter both count as send. Returning
                // true consumes the event so the editor does not insert a newline.
                if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    bottomReplyLayout.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    replyPost(replyEt.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        // Both empty layouts start hidden; showEmptyLayout later reveals the online one (server
        // answered with no data) or the offline one (no data could be obtained).
        onlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_online_empty);
        offlineEmpty = (LinearLayout) view.findViewById(R.id.llayout_offline_empty);

        onlineEmpty.setVisibility(View.GONE);
        TextView message = (TextView) onlineEmpty.findViewById(R.id.detail);
        message.setText(R.string.comments_empty_detail);
        offlineEmpty.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Same steps as the editor action, except the keyboard is hidden only when something holds
        // focus.
        switch (view.getId()) {
            case R.id.text_send:
                bottomReplyLayout.setVisibility(View.GONE);
                if (activity.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }

                replyPost(replyEt.getText().toString().trim());

                break;

            default:
                break;
        }
    }
    //回复评论或回复的回复
    private void replyPost(String text) {
        // The body always carries the top-level comment id. replyCommentId and replyFmUid default
        // to that comment and its author, and are replaced when a reply is the target. Replying to
        // comment 10 by user 7 sends 10 and 7; replying to a reply with commentId 15 by user 9
        // sends commentId 10, replyCommentId 15 and replyFmUid 9. replyToEntity is set by a row
        // click before reply() opens the bar.
        int replyCommentId = replyToEntity.getCommid();
        replyFmUid = replyToEntity.getFmUid();

        if (replyOfReplyEntity != null) {
            replyCommentId = replyOfReplyEntity.getCommentId();
            replyFmUid = replyOfReplyEntity.getFmUid();
        }

        // The body is built by string concatenation. Only the message goes through
        // JSON.toJSONString, which quotes and escapes it; goodsId is quoted by hand and the ids
        // are written as bare numbers.
        String content = "{\"goodsId\":\"" + replyToEntity.getGoodsid() + "\",\"commentId\":" + replyToEntity.getCommid()
                + ",\"replyCommentId\":" + replyCommentId + ",\"replyFmUid\":" + replyFmUid + ",\"message\":" + JSON.toJSONString(text) + "}";
        Log.e("OMG", "content:" + content);
        // Success hands the response string to message 5, which adds the reply locally. An error
        // cancels every request tagged "commentReply" and posts message 6.
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "commentReply",
                FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject obj) {
                Log.e("OMG", "success:" + obj.toString());
                handler.obtainMessage(5, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                mQueue.cancelAll("commentReply");
                handler.sendEmptyMessage(6);
            }
        });

        request.setTag("commentReply");
        request.setForceUpdate(true);
        mQueue.add(request);
    }

    /**
     * Runs through the handler, so the bar opens after the current click has been handled. It
     * clears the old text, focuses the input, shows the bar and forces the keyboard open for
     * whatever view now has focus.
     */
    private void reply() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                replyEt.setText("");
                replyEt.requestFocus();
                bottomReplyLayout.setVisibility(View.VISIBLE);
                if (activity.getCurrentFocus() != null) {
                    imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
                }
            }
        });
    }

    /**
     * params[0] is the page index to load and params[1] the caller's type code (121 pull-up, 122
     * pull-down), which is only used when the page is refused. The task only enqueues the request
     * and returns null, so all results arrive through the handler.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {
        @Override
        protected String[] doInBackground(Integer... params) {
            // maxPage stays -1 until a first page has been parsed, so any page may load then;
            // afterwards only page 0 and indices below maxPage load. With maxPage 3, a pull-up asking for
            // page 3 skips the request and sends message 3 with the caller's type instead.
            if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
                // pageIndex is assigned before httpPost because the request body is built from it,
                // and the handler's success and failure cases read it to decide on caching, empty
                // layouts and rollback.
                pageIndex = params[0];
                httpPost();
            } else handler.obtainMessage(3, params[1]).sendToTarget();
            return null;
        }
    }

    /**
     * If comments already holds data, for example when the view is recreated while the fragment
     * instance survives, the list is shown again without a new fetch.
     */
    private void initLayout() {
        if (comments == null || comments.size() == 0) {
            // State NETWORK_ON takes the network path; any other state falls back to the cached first
            // page, and shows the offline empty layout if there is none.
            if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                httpPost();
            } else {
                String json = JsonCacheUtil.getEntityJsonStr(KEY);
                if (!parseJsonStr(json))
                    showEmptyLayout(false);
            }
        } else showMainLayout();
    }

    /**
     * Returns true only for a non-empty string whose resCode is 0 and whose resContent is present;
     * the merge and layout switch happen inside, in showMainLayout. A page-0 reply with resCode 0
     * and an empty comment list still returns true, so it is cached, and showMainLayout shows the
     * empty layout itself.
     */
    private boolean parseJsonStr(String json) {
        boolean hasContent = false;
        if (!TextUtils.isEmpty(json)) {
            BaseEntity<NearbyCommentListEntity> baseEntity = JSON.parseObject(
                    json,
                    new TypeReference<BaseEntity<NearbyCommentListEntity>>() {
                    }
            );
            if (baseEntity != null && baseEntity.getResCode() == 0
                    && baseEntity.getResContent() != null) {
                NearbyCommentListEntity commentListEntity = baseEntity.getResContent();
                showMainLayout(commentListEntity);
                hasContent = true;
            }
        }
        return hasContent;
    }

    /**
     * Hides the list and shows the scroll view with one of the two empty layouts, so
     * pull-to-refresh still works while nothing is listed.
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

    /**
     * Page 0 replaces the whole list and recomputes maxPage: a total of 60 gives ceil(60 / 25.0) =
     * 3, so pages 0, 1 and 2 may load. A total of 0 gives 0, after which only page 0 passes the
     * check in GetDataTask.
     */
    private void showMainLayout(NearbyCommentListEntity commentListEntity) {

        if (pageIndex == 0) {
            comments.clear();
            int total = commentListEntity.getTotal();
            maxPage = (int) Math.ceil(total / (double) 25);
        }

        // Both pull directions are re-enabled on every parse; a page shorter than 25 below turns
        // pull-up off again.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        List<NearbyCommentEntity> commentEntities = commentListEntity.getCommentList();
        if (commentEntities != null && commentEntities.size() > 0) {
            comments.addAll(commentEntities);
            showMainLayout();
            // Fewer than 25 entries in a page is taken as the last page, so pull-up is disabled
            // and the end footer is shown even when maxPage would still allow more.
            if (commentEntities.size() < 25) {
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if (listView.getFooterViewsCount() < 2) {
                    listView.addFooterView(endView, null, false);
                }
            }
        } else if (pageIndex == 0) {
            if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON)
                showEmptyLayout(true);
            else showEmptyLayout(false);
        }
    }

    /**
     * Also treats a whole list under 25 entries as finished, then swaps the scroll view out for
     * the list and refreshes the adapter.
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
     * The body holds only pageIndex, so it must already be set. The dismiss listener is attached
     * again on each call, so dismissing the progress dialog, by the user or by the handler after a
     * result, cancels requests tagged "commentLatest".
     */
    private void httpPost() {
        String content = "{\"pageIndex\":" + pageIndex + "}";
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mQueue.cancelAll("commentLatest");
            }
        });

        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "commentLatest",
                FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The blocking dialog is shown only when neither pull view is refreshing, so pull
                // gestures rely on their own indicator and only the first load and programmatic
                // loads show the dialog.
                if (!dialog.isShowing() && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING &&
                        pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // The handler receives the JSON as a string, which is also what message 2 caches
                // for page 0.
                handler.obtainMessage(2, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                // All "commentLatest" requests are cancelled before message 1 reports the failure.
                mQueue.cancelAll("commentLatest");
                handler.sendEmptyMessage(1);
            }
        });
        request.setTag("commentLatest");
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
    }

    /**
     * Emoji grid callbacks edit replyEt directly: backspace removes text before the cursor and a
     * click inserts the emoji.
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(replyEt);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(replyEt, emojicon);
    }


    /**
     * Stops the request queue created in onViewCreated when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mQueue.stop();
    }

    /**
     * Rows are bound straight from comments by position; getItem and getItemId are not used by
     * this fragment.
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
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            final ViewHolder holder;

            // Row views are recycled, and the holder keeps the child lookups so a reused row only
            // rebinds data.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(activity, R.layout.item_nearby_comment, null);
                holder.postByPic = (NetworkImageView) convertView.findViewById(R.id.image_post_by_pic);
                holder.postBy = (TextView) convertView.findViewById(R.id.text_post_by);
                holder.from = (TextView) convertView.findViewById(R.id.text_from);
                holder.time = (TextView) convertView.findViewById(R.id.text_time);
                holder.grade = (RatingBar) convertView.findViewById(R.id.rb_grade);
                holder.detail = (EmojiconTextView) convertView.findViewById(R.id.text_detail);
                holder.goodPic = (NetworkImageView) convertView.findViewById(R.id.image_good_pic);
                holder.goodName = (TextView) convertView.findViewById(R.id.text_good_name);
                holder.reply = (TextView) convertView.findViewById(R.id.text_reply);
                holder.replyLayout = (LinearLayout) convertView.findViewById(R.id.llayout_reply);
                holder.replyListLayout = (LinearLayout) convertView.findViewById(R.id.llayout_reply_list);
                holder.replyMoreOrLess = (TextView) convertView.findViewById(R.id.text_reply_more_or_less);
                holder.goodLayout = (LinearLayout) convertView.findViewById(R.id.rlayout_good);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final NearbyCommentEntity entity = comments.get(position);
            // The default image is reset first because a recycled row may still carry the guest or
            // placeholder image from its last binding.
            holder.postByPic.setDefaultImageResId(0);

            // An fmUid of 0 marks a guest author: no avatar URL is loaded, and the guest head
            // image and guest label are used.
            if (entity.getFmUid() == 0) {
                holder.postByPic.setcornerImageUrl(null, loader, density);
                holder.postByPic.setDefaultImageResId(R.drawable.tourists_head);
                holder.postBy.setText(getString(R.string.guest));
            } else {
                if (!TextUtils.isEmpty(entity.getPicurl())) {
                    holder.postByPic.setDefaultImageResId(0);
                    holder.postByPic.setmyTag(R.id.image_post_by_pic);
                    holder.postByPic.setcornerImageUrl(entity.getPicurl(), loader, density);
                } else {
                    holder.postByPic.setcornerImageUrl(null, loader, density);
                    holder.postByPic.setDefaultImageResId(R.mipmap.default_user_head);
                }
                holder.postBy.setText(entity.getPostBy());
            }

            holder.from.setText(String.format(getString(R.string.from), entity.getFrom()));
            holder.time.setText(entity.getDate());
            holder.grade.setRating(entity.getGrade());
            holder.detail.setText(entity.getDetail());

            // Without a goods image URL the load-fail image is shown; otherwise the loading image
            // shows until the URL loads.
            if (TextUtils.isEmpty(entity.getGoodsPic())) {
                holder.goodPic.setImageUrl(null, loader);
                holder.goodPic.setDefaultImageResId(0);
                holder.goodPic.setDefaultImageResId(R.mipmap.load_fail);
            } else {
                holder.goodPic.setDefaultImageResId(0);
                holder.goodPic.setDefaultImageResId(R.mipmap.image_loading);
                holder.goodPic.setImageUrl(entity.getGoodsPic(), loader);
            }

            holder.goodName.setText(entity.getGoodsname());
            holder.reply.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
            // Replying to the comment itself clears replyOfReplyEntity, so replyPost targets the
            // comment and its author.
            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    replyOfReplyEntity = null;
                    replyToEntity = entity;
                    reply();
                }
            });
            // Tapping the goods area opens the price comparison screen for this comment's goodsId.
            holder.goodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, FMComparePriceActivity.class);
                    intent.putExtra("goodsId", entity.getGoodsid());
                    startActivity(intent);
                }
            });

            // The reply list is rebuilt on every bind because a recycled row may still hold
            // another comment's replies.
            holder.replyListLayout.removeAllViews();
            final List<NearbyCommentReplyEntity> replyEntities = entity.getReplylist();

            if (replyEntities != null && replyEntities.size() > 0) {

                holder.replyLayout.setVisibility(View.VISIBLE);
                // At most three replies show at first: with five replies, three are added and the
                // "more" toggle appears; with three or fewer, the toggle is hidden.
                final int fixedCount = Math.min(replyEntities.size(), 3);
                if (replyEntities.size() > fixedCount) {
                    holder.replyMoreOrLess.setVisibility(View.VISIBLE);
                    holder.replyMoreOrLess.setText(getString(R.string.reply_more));
                } else {
                    holder.replyMoreOrLess.setVisibility(View.GONE);
                }
                for (int j = 0; j < fixedCount; j++) {
                    holder.replyListLayout.addView(getTextView(replyEntities.get(j), entity));
                }

                holder.replyMoreOrLess.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The toggle decides by the number of reply views shown: with five
                                // replies, three children equal fixedCount and the list expands to
                                // five; the next click finds five, not three, and collapses to
                                // three. With exactly fixedCount replies the toggle stays hidden,
                                // so this case never comes up.
                                int count = holder.replyListLayout.getChildCount();

                                if (fixedCount == count) {
                                    holder.replyListLayout.removeAllViews();

                                    for (int j = 0; j < replyEntities.size(); j++) {
                                        holder.replyListLayout.addView(getTextView(replyEntities.get(j), entity));
                                    }
                                    holder.replyMoreOrLess.setText(getString(R.string.reply_less));
                                } else {
                                    holder.replyListLayout.removeAllViews();

                                    for (int j = 0; j < fixedCount; j++) {
                                        holder.replyListLayout.addView(getTextView(replyEntities.get(j), entity));
                                    }
                                    holder.replyMoreOrLess.setText(getString(R.string.reply_more));
                                }
                            }
                        });
                    }
                });
            } else {
                holder.replyLayout.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Builds one reply line from the nearby_comment_reply format, using the guest label when
     * either user id is 0. The first occurrence of the reply string is colored with the skin base
     * color, and tapping the line sets both the reply and its parent comment as the reply target.
     */
    private TextView getTextView(final NearbyCommentReplyEntity replyOfEntity, final NearbyCommentEntity entity) {
        TextView replyView = new TextView(activity);
        String replyTo, postBy;
        if (replyOfEntity.getReplyToFmUid() == 0) {
            replyTo = getString(R.string.guest);
        } else {
            replyTo = replyOfEntity.getReplyTo();
        }

        if (replyOfEntity.getFmUid() == 0) {
            postBy = getString(R.string.guest);
        } else {
            postBy = replyOfEntity.getPostBy();
        }

        String text = String.format(getString(R.string.nearby_comment_reply), postBy, replyTo, replyOfEntity.getDetail());
        String reply = getString(R.string.reply);
        int start = text.indexOf(reply);
        int end = start + reply.length();
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        style.setSpan(new ForegroundColorSpan(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        replyView.setText(style);
        replyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replyOfReplyEntity = replyOfEntity;
                replyToEntity = entity;
                reply();
            }
        });

        return replyView;
    }

    /**
     * Holds the child views of one comment row so getView can skip findViewById when a row is
     * reused.
     */
    private static class ViewHolder {
        NetworkImageView postByPic;
        TextView postBy, from, time, goodName, reply, replyMoreOrLess;
        RatingBar grade;
        EmojiconTextView detail;
        NetworkImageView goodPic;
        LinearLayout goodLayout, replyLayout, replyListLayout;
    }
}
