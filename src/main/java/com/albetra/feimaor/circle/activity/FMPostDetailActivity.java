/*
 * Shows one topic's detail and its paged reply list, lets the user like it or reply to it, and
 * reports changed counts back to the caller on exit. onCreate restores the post id from saved
 * state or the intent, registers a login broadcast receiver, and runs initData before initViews.
 * It then takes the detail JSON from saved state or the in-memory application cache; failing that,
 * it reads the local cache in display mode 213 or requests the server otherwise. bindPostDetail
 * parses "resContent" into postEntity and appends replies to commentList for the adapter. pageType
 * picks the API: "forumPostDetail" with a page index or "postGood". exit cancels requests, returns
 * result 10 with changed counts, and unregisters the receiver.
 */
package com.albetra.feimaor.circle.activity;

import a_vcard.android.text.TextUtils;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.request.HttpRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.StartEntity;
import com.albetra.feimaor.model.UserInfo;
import com.albetra.feimaor.circle.util.CircleCacheLoader;
import com.albetra.feimaor.circle.util.CircleJsonParser;
import com.albetra.feimaor.circle.util.DensityUtils;
import com.albetra.feimaor.circle.util.LoginHelper;
import com.albetra.feimaor.circle.entity.DetailPostEntity;
import com.albetra.feimaor.circle.view.HigherHeadPullListView;
import com.albetra.feimaor.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMPostDetailActivity extends BaseCircleActivity implements View.OnClickListener {

    /**
     * pageType values: detailType requests the topic and a reply page, and likeType sends a like.
     */
    private final int detailType = 1;//话题详情
    private final int likeType = 2;//点赞

    String apiName = null;//请求接口名
    int postId;//话题ID号

    String requestParams = null;//请求参数
    /**
     * Page index of the next detail request; 0 is the first page and also the only page that
     * refreshes totals.
     */
    int pageIndex = 0;//评论列表显示页码
    int totalReplies = 0;//一个话题下总评论数
    int pageSize = 25;//话题评论列表一页的评论条数
    /**
     * Last page that returned a non-empty reply list; onActivityResult resumes from here after a
     * reply.
     */
    int lastPageIndex = 0;//话题回复列表显示的最后一页

    /**
     * cacheKey is "FMPostDetailActivity_" plus the post id; jsonCache holds the last bound JSON as
     * text so onSaveInstanceState can store it.
     */
    String cacheKey, jsonCache;//话题详情缓存
    RequestManager requestQueue;//请求队列
    /**
     * These three flags decide whether exit returns a result and which counts it puts in the
     * bundle.
     */
    private boolean hasReplied = false;//1.话题被回复过后设置为true
    boolean hasShared = false;//2.话题被分享过后设置为true
    boolean hasLiked = false;//3.话题被赞过后设置为true

    public static Handler handler;//话题详情处理器


    LoadingDialog loadingDialog;//加载进度条
    LinearLayout contentLayout;
    LinearLayout errorLayout;//出现错误以后页面显示的层
    private Button retryButton;//重试按钮,用于重试重新加载帖子详情
    private Button topButton;//返回按钮
    RelativeLayout actionBar;//回复按钮
    LinearLayout bottomLayout;//底部布局
    HigherHeadPullListView commentListView;//评论列表
    LinearLayout footerView;//评论列表的footer
    /**
     * Registered in onCreate; both exit and onDestroy unregister it and set it to null, so it is
     * unregistered at most once.
     */
    private PostDetailLoginReceiver loginReceiver;//登录成功广播接收器

    com.albetra.feimaor.circle.adapter.PostDetailAdapter commentAdapter;//帖子详情adapter

    DetailPostEntity postEntity;//帖子详情实体
    List commentList;
    private List latestReplies;

    /**
     * Both are set by the reply button when it sends the user to log in: pending becomes true and
     * required becomes false.
     */
    boolean loginPending = false;//点击回复按钮，记录操作状态
    boolean loginRequired = false;//点击回复按钮，记录操作状态
    boolean footerAdded = false;
    /**
     * Blocks repeated reply taps until onActivityResult clears it.
     */
    boolean replyInProgress = false;//是否处于回复进行状态

    int pageType;// 用来请求不同action的标识
    com.albetra.feimaor.circle.entity.UserEntity userEntity = null;//个人信息

    static void resetLastPageIndex(FMPostDetailActivity activity) {
        activity.lastPageIndex = 0;
    }

    static void markShared(FMPostDetailActivity activity) {
        activity.hasShared = true;
    }

    static void markLiked(FMPostDetailActivity activity) {
        activity.hasLiked = true;
    }

    static void markFooterAdded(FMPostDetailActivity activity) {
        activity.footerAdded = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JSONObject jsonObject = null;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postdetail_bar);

        if (savedInstanceState != null) {
            // On re-creation the id and the start entity come from the bundle written by
            // onSaveInstanceState, and the start entity is put back into the application.
            postId = savedInstanceState.getInt("postId");
            StartEntity se = (StartEntity) savedInstanceState.getSerializable("startEntity");
            FeimaorApplication.getInstance().setStartEntity(se);
            hasShared = true;// 页面重建时按已分享处理
        } else {
            postId = getIntent().getIntExtra("postId", 0);
        }

        loginReceiver = new PostDetailLoginReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetra.circle.has_login");
        // Registered before any loading so a login broadcast during the first request is received.
        registerReceiver(loginReceiver, filter);

        // Every fresh screen starts as a detail request for page 0.
        pageType = detailType;
        pageIndex = 0;

        // 缓存key
        cacheKey = "FMPostDetailActivity_" + postId;

        // initData must run first: initViews builds nothing that needs it, but bindPostDetail
        // below appends to commentList, which initData creates.
        initData();
        initViews();

        if (savedInstanceState != null) {
            jsonCache = savedInstanceState.getString("jsonStr");
            if (jsonCache != null) {
                try {
                    jsonObject = new JSONObject(jsonCache);
                    JSONObject json = jsonObject.optJSONObject("resContent");
                    JSONObject postdetail = json.optJSONObject("postdetail");
                    // The restored JSON gets its share count raised by one, for example 5 becomes
                    // 6, before it is cached and bound.
                    postdetail.put("shareNum", postdetail.optInt("shareNum") + 1);//分享数+1

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (jsonObject != null) {
                // Stored in both the memory cache and the local cache so later screens for this
                // post see the raised share count.
                FeimaorApplication.getInstance().putJsonCache(cacheKey, jsonObject);
                CircleCacheLoader.save(cacheKey, jsonObject);
            }
        } else {
            // 从内存预存中读取
            jsonObject = FeimaorApplication.getInstance().getJsonCache(cacheKey);
        }

        if (jsonObject == null) {
            // 213模式下只读取本地缓存
            if (FeimaorApplication.getInstance().getDisplayMode() == 213) {
                // In mode 213 no request is sent; a missing local copy goes straight to the error
                // view.
                jsonObject = CircleCacheLoader.load(cacheKey);
                if (jsonObject != null) {
                    jsonCache = jsonObject.toString();
                    FeimaorApplication.getInstance().putJsonCache(cacheKey, jsonObject);

                    bindPostDetail(jsonObject);

                } else {
                    // 错误页面
                    this.showErrorView();
                }
            } else {// 否则从服务器获取
                // Not in mode 213, so the detail is fetched with a loading dialog and isLoadMore
                // false.
                loadPostDetail(false);
            }
        } else {
            jsonCache = jsonObject.toString();

            bindPostDetail(jsonObject);
        }
    }

    /**
     * 不显示loading框，重新请求第一页帖子详情
     */
    static void reloadPostDetail(FMPostDetailActivity activity) {
        // Overwrites the shared apiName and requestParams fields and always asks for page 0,
        // whatever pageIndex holds; the reload callback shows no loading dialog.
        activity.apiName = "forumPostDetail";
        // For example, postId 42 gives {"postId":42,"pageIndex":0}.
        activity.requestParams = "{" + "\"postId\":" + activity.postId + ",\"pageIndex\":0}";

        HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(activity,
                activity.apiName, FeimaorApplication.getInstance().getUrlParams()), activity.requestParams,
                new PostDetailReloadCallback(activity));
        request.setTag((Object) "fm_post_detail_activity");
        request.prepare();
        activity.requestQueue.add(request);
    }

    @Override
    protected final void loadData() {
        loadPostDetail(false);
    }

    /**
     * 请求帖子详情或点赞
     *
     * @param isLoadMore 是否为加载更多
     */
    private void loadPostDetail(boolean isLoadMore) {
        // A fresh dialog is created on every call; dismissing it is handled by a separate
        // listener.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setOnDismissListener(new PostDetailDismissListener(this));

        // If pageType matches neither constant, the fields keep the values from the previous
        // request.
        if (detailType == pageType) {
            apiName = "forumPostDetail";
            requestParams = "{" + "\"postId\":" + postId + ",\"pageIndex\":" + pageIndex + "}";
        } else if (likeType == pageType) {
            apiName = "postGood";
            requestParams = "{" + "\"postId\":" + postId + "}";
        }

        HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(this,
                apiName, FeimaorApplication.getInstance().getUrlParams()), requestParams,
                new PostDetailLoadCallback(this, isLoadMore));
        request.setTag((Object) "fm_post_detail_activity");
        request.prepare();
        requestQueue.add(request);
    }

    static void applyPostDetail(FMPostDetailActivity activity, JSONObject json) {
        activity.bindPostDetail(json);
    }

    private void bindPostDetail(JSONObject json) {
        // A footer added by another class through markFooterAdded is removed before new data is
        // shown.
        if (footerAdded) {
            // 删除评论列表的footer
            commentListView.removeFooterView(footerView);
            footerAdded = false;
        }

        // Hides the placeholder and error layouts and shows the reply bar and bottom layout.
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        actionBar.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);

        boolean hasComment = false;
        boolean hasPostEntity = false;

        JSONObject resCon = json.optJSONObject("resContent");

        // 评论及分页信息
        if (pageIndex == 0) {
            totalReplies = resCon.optInt("totalreply");
            int pageNum = resCon.optInt("pageNum");
            if (pageNum > 0) {
                pageSize = pageNum;// 从接口更新
            }
        }

        JSONArray commentArray = resCon.optJSONArray("replylist");//获取评论列表
        List comments;
        // Only a non-empty page is appended and recorded in lastPageIndex and latestReplies; an
        // empty or missing list leaves all three unchanged.
        if (commentArray != null && (comments = CircleJsonParser.parseReplyList(commentArray)).size() > 0) {
            hasComment = true;
            latestReplies = comments;
            lastPageIndex = pageIndex;
            commentList.addAll(latestReplies);
        }

        JSONObject postJson = resCon.optJSONObject("postdetail");
        if (postJson != null) {
            postEntity = CircleJsonParser.parsePostDetail(postJson);
            hasPostEntity = true;
        }

        // The adapter gets the whole accumulated commentList, or null for any part this response
        // lacked.
        commentAdapter.setData(hasPostEntity ? postEntity : null, hasComment ? commentList : null);

        // 更新时间标签
        commentListView.setUpdateTime(new Date().toLocaleString());
    }

    static void showPostDetail(FMPostDetailActivity activity, JSONObject json) {
        activity.bindPostDetail(json);
    }

    @Override
    protected final void initViews() {
        topButton = (Button) this.findViewById(R.id.btn_back);//返回按钮

        actionBar = (RelativeLayout) this.findViewById(R.id.action_bar);//回复按钮
        actionBar.setOnClickListener(this);

        // This layout is shown by showContentLayout and hidden whenever detail data is bound.
        contentLayout = (LinearLayout) this.findViewById(R.id.empty);
        errorLayout = (LinearLayout) this.findViewById(R.id.error);//错误时内容

        retryButton = (Button) errorLayout.findViewById(R.id.retry);//点击可刷新帖子详情
        retryButton.setOnClickListener(this);

        bottomLayout = (LinearLayout) this.findViewById(R.id.botton_layout);//底部布局


        commentListView = (HigherHeadPullListView) this.findViewById(R.id.list_comment);
        commentAdapter = new com.albetra.feimaor.circle.adapter.PostDetailAdapter(this);
        commentListView.setAdapter(commentAdapter);

        // 评论列表的item点击事件
        commentListView.setOnItemClickListener(new PostDetailItemClickListener(this));

        commentListView.setonRefreshListener(new PostDetailRefreshListener(this));

        commentListView.setListener(new PostDetailListListener(this));

        topButton.setOnClickListener(this);//返回
    }

    static void markReplyInProgress(FMPostDetailActivity activity) {
        activity.replyInProgress = true;
    }

    @Override
    protected final void initData() {
        commentList = new ArrayList();

        // 取得请求队列
        requestQueue = RequestUrlBuilder.newRequestQueue(this);

        // Static, so the newest instance's handler replaces any earlier one; LoginHelper receives
        // it when the exit dialog is shown.
        handler = new PostDetailHandler(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through the same check as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkLoginBeforeReply();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void checkLoginBeforeReply() {
        // 未登录直接退出，否则通过handler弹出对话框
        if (TextUtils.isEmpty(FeimaorApplication.getInstance().getLoginId())
                && FeimaorApplication.getInstance().getLoginUser() == null) {
            exit();
        } else {
            LoginHelper.showDialog(FMPostDetailActivity.this,
                    handler, 2);//通过Handler弹出Dialog
        }
    }

    @Override
    protected final void exit() {
        // 取消所有请求
        requestQueue.cancelAll();

        // 当分享、评论或点赞后，需要返回话题列表页，更新话题的回复数等
        if (hasReplied || hasShared || hasLiked) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("postId", postId);

            // 回复数改变
            if (hasReplied) {
                // Each count is read from postEntity at exit time, so local updates such as the
                // reply increment in onActivityResult are what the caller receives.
                bundle.putInt("replyNum", postEntity.getReplyNum());//在话题主页更新 评论数
            }
            // 分享数改变
            if (hasShared) {
                bundle.putInt("shareNum", postEntity.getShareNum());//在话题主页更新 分享数
            }
            // 点赞数改变
            if (hasLiked) {
                bundle.putInt("goodNum", postEntity.getGoodNum());//在话题主页更新 点赞数
            }
            intent.putExtras(bundle);

            // Result code 10 is only set when at least one flag is true; otherwise no result is
            // set here.
            setResult(10, intent);
        }

        // Set to null after unregistering so onDestroy skips a second unregister.
        this.unregisterReceiver(loginReceiver);
        loginReceiver = null;

        super.exit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back://返回

                checkLoginBeforeReply();
                break;
            case R.id.retry://重新加载帖子详情内容
                // Retry does nothing in mode 213, where the screen only reads the local cache.
                if (FeimaorApplication.getInstance().getDisplayMode() != 213) {
                    loadPostDetail(false);
                }

                break;
            case R.id.action_bar://评论回复
                // The reply page opens only if no reply is in progress, a start entity exists, and
                // its user info has a non-empty token. A missing user info or an empty token opens
                // login and sets loginPending instead, and any other failure returns without
                // action.
                if (!replyInProgress) {
                    StartEntity se = FeimaorApplication.getInstance().getStartEntity();
                    if (se != null) {
                        UserInfo ui = se.getUserInfo();
                        if (ui != null) {
                            if (TextUtils.isEmpty(ui.getToken())) {
                                // 重新登录
                                LoginHelper.startLogin(this);//跳转登录界面
                                loginPending = true;
                                loginRequired = false;

                                return;
                            }
                        } else {
                            LoginHelper.startLogin(this);
                            loginPending = true;
                            loginRequired = false;
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                // Set before the reply page opens so a second tap is ignored until
                // onActivityResult resets it.
                replyInProgress = true;

                // 跳到回复页
                DensityUtils.startReply(this,
                        postEntity.getCommentNum(), postId,
                        postEntity.getFavoriteNum(), 0, 0,
                        postEntity.content);

                break;
            default:
                ;
        }
    }

    // 回复页在涉及到回复或分享后，调用这个方法
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on every result, including cancelled ones, so the reply bar works again.
        replyInProgress = false;

        // Only request code 0 with a non-zero result is handled.
        if (requestCode != 0 || resultCode == 0) {
            return;
        } else {
            int msg = resultCode;

            // Results 3 and 4 only show a toast; result 3 prefers the "msg" extra and falls back
            // to a string resource when it is empty.
            if (3 == msg) {
                // 获取错误消息
                String result = data.getStringExtra("msg");
                Toast.makeText(this, TextUtils.isEmpty(result) ? getString(2131230835) : result, Toast.LENGTH_SHORT).show();

            } else if (4 == msg) {
                Toast.makeText(this, getString(2131230837), Toast.LENGTH_SHORT).show();

            } else {
                if (1 == msg) {
                    Toast.makeText(this, getString(2131230836), Toast.LENGTH_SHORT).show();

                } else if (2 == msg) {
                    Toast.makeText(this, getString(2131230838), Toast.LENGTH_SHORT).show();
                }

			/*
             * 此处更新评论数等，在返回话题主页时进行回复数等调整,由exit()执行
			 */
                int newReply = postEntity.getReplyNum() + 1;
                postEntity.setReplyNum(newReply);
                commentAdapter.setData(postEntity, null);

                if (!hasReplied) {
                    hasReplied = true;
                }

                pageType = detailType;
                // Results 1 and 2 also get a toast. The reply page is reloaded only if it is the
                // last one: with 60 replies and pageSize 25, ceil(2.4) - 1 = 2, so a lastPageIndex
                // of 2 drops that page's replies and requests page 2 again. With 0 replies, page 0
                // is reloaded.
                pageIndex = lastPageIndex;
                // 最后一页或没有评论
                if (pageIndex == (int) Math.ceil(totalReplies / (double) pageSize) - 1
                        || totalReplies == 0) {
                    if (latestReplies != null) {
                        commentList.removeAll(latestReplies);
                    }
                    loadPostDetail(true);
                }
            }
        }
    }

    static void showContentLayout(FMPostDetailActivity activity) {
        // Acts only when pageIndex is 0 or 1, so a later page leaves the list and bars as they
        // are.
        if (activity.pageIndex <= 1) {
            activity.contentLayout.setVisibility(View.VISIBLE);
            activity.errorLayout.setVisibility(View.GONE);

            activity.actionBar.setVisibility(View.GONE);
            activity.bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 调整UI
     */
    final void showErrorView() {
        // Same page limit as showContentLayout; onCreate also calls this when mode 213 finds no
        // local cache.
        if (pageIndex <= 1) {
            contentLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);

            actionBar.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("postId", postId);
        // jsonCache may be null if nothing was bound yet; onCreate then falls back to the cache
        // and server path.
        outState.putString("jsonStr", jsonCache);
        outState.putSerializable("startEntity", FeimaorApplication.getInstance()
                .getStartEntity());// 用户当前状态，防止cancel垃圾回收
    }

    @Override
    protected void onDestroy() {
        // Skipped when exit already unregistered the receiver.
        if (loginReceiver != null) {
            this.unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
        super.onDestroy();
    }
}
