/*
 * Shows two paged lists, the user's topics and the user's product comments, and a menu switches
 * between them; pages load over HTTP through one request queue. onCreate runs initData, initViews
 * and loadData in that order, and initData must build the handler first because both adapters
 * receive it. messageType picks the list, the API name and the page counter: 0 uses "myPostList"
 * with postPageIndex, and 1 uses "myComment" with commentPageIndex. Static helpers take the
 * activity as an argument so that separate listener and callback classes can drive paging and the
 * empty and error views.
 */
package com.albetra.feimaor.circle.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.cache.CacheManager;
import com.android.Mobi.fmutils.callback.ResponseCallback;
import com.android.Mobi.fmutils.request.HttpRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.circle.view.MessageMenus;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.RTPullListView;

import java.util.ArrayList;
import java.util.List;

public class FMMyMessageCommentActivity extends BaseCircleActivity implements View.OnClickListener {
	RTPullListView commentListView;
	RTPullListView postListView;
	private MessageMenus menus;//我的回复菜单控件
	LoadingDialog loadingDialog;//loading进度条
	LinearLayout emptyLayout;//空页面显示区域
	LinearLayout errorLayout;//错误页面显示区域
	private Button retryButton;//重试按钮
	private Button backButton;//返回按钮
	private TextView errorText;//错误页面上文本信息
	
	com.albetra.feimaor.circle.adapter.MyPostAdapter postAdapter;//我的帖子adapter
	com.albetra.feimaor.circle.adapter.MyCommentAdapter commentAdapter;//评论适配器

	/**
	 * Built in initData from the request queue and the application's cache config.
	 */
	private ResponseCallback cache;

	/**
	 * Static and reassigned on every initData call, so adapters get whatever instance it holds
	 * when initViews runs.
	 */
	public static Handler handler;//消息处理相应handler
	/**
	 * Set only by loadNextPage and cleared through clearCurrentRequest; the first request in
	 * loadData is never stored here.
	 */
	HttpRequest currentRequest = null;//当前分页请求

	RequestManager requestQueue;

	/**
	 * 0 selects topics and 1 selects comments; any other value leaves the API name and parameters
	 * null in both request builders.
	 */
	int messageType = 0;
	private int pageCount = 0;
	/**
	 * Page indexes start at 0; the empty and error views only take over while the active list's
	 * index is still 0 or below.
	 */
	int commentPageIndex = 0;//评论分页加载页码
	int postPageIndex = 0;//帖子分页加载页码
	int commentPageSize = 25;//每页加载评论数目
	int postPageSize = 25;//每页加载帖子数目
	int commentTotal = 0;//评论页显示的总评论数
	int postTotal = 0;//帖子页显示的总帖子数
	
	List commentList = new ArrayList();//评论列表信息
	List postList = new ArrayList();//帖子列表信息

	/**
	 * Static accessor used by the page callback to mark that no page request is pending.
	 */
	static void clearCurrentRequest(FMMyMessageCommentActivity activity) {
		activity.currentRequest = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_message_comment);
		
		//初始化页面数据
		initData();
		
		//初始化控件
		initViews();
		
		//加载数据
		loadData();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			//返回
			super.exit();
			break;
		}
	}

	/**
	 * 不显示loading框，按当前页码请求列表数据
	 */
	static void loadNextPage(FMMyMessageCommentActivity activity) {
		String requestParams = null;
		String apiName = null;

		// Same selection as in loadData, but read through the passed activity; the request is
		// built from the current page counter, which callers advance.
		if (1 == activity.messageType) {
			//商品评论
			apiName = "myComment";
			// For example, commentPageIndex 2 gives the body {"pageIndex":2}.
			requestParams = "{" + "\"pageIndex\":" + activity.commentPageIndex + "}";
		} else if (activity.messageType == 0) {
			//参与话题
			apiName = "myPostList";
			requestParams = "{" + "\"pageIndex\":" + activity.postPageIndex + "}";
		}

		HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(activity,
				apiName, FeimaorApplication.getInstance().getUrlParams()), requestParams,
				new MyMessagePageCallback(activity));
		// Recorded before queueing so other classes can tell that a page request is pending until
		// it is cleared.
		activity.currentRequest = request;
		request.prepare();
		activity.requestQueue.add(request);
	}

	/**
	 * 当前列表处于第一页时显示空页面
	 */
	static void showEmptyView(FMMyMessageCommentActivity activity) {
		// Each clause only fails when its list is the active one and past page 0. For example,
		// messageType 1 with commentPageIndex 0 passes both clauses and shows the empty page,
		// while messageType 0 with postPageIndex 3 fails the second clause and keeps the list
		// visible.
		if ((1 != activity.messageType || activity.commentPageIndex <= 0)
				&& (activity.messageType != 0 || activity.postPageIndex <= 0)) {
			activity.postListView.setVisibility(View.GONE);
			activity.commentListView.setVisibility(View.GONE);
			activity.emptyLayout.setVisibility(View.VISIBLE);
			activity.errorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 当前列表处于第一页时显示错误页面
	 */
	static void showErrorView(FMMyMessageCommentActivity activity) {
		// Same first-page test as showEmptyView, but this makes the error layout visible instead
		// of the empty layout.
		if ((1 != activity.messageType || activity.commentPageIndex <= 0)
				&& (activity.messageType != 0 || activity.postPageIndex <= 0)) {
			activity.postListView.setVisibility(View.GONE);
			activity.commentListView.setVisibility(View.GONE);
			activity.emptyLayout.setVisibility(View.GONE);
			activity.errorLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void exit() {
		super.exit();
	}

	@Override
	protected final void initViews() {
		
		emptyLayout = (LinearLayout)findViewById(R.id.empty);//空数据提示
		
		//返回按钮
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		errorLayout = (LinearLayout)findViewById(R.id.error);//加载失败
		
		retryButton  = (Button)errorLayout.findViewById(R.id.retry);//重试
		// Retry goes to a separate listener class rather than this activity's onClick, which only
		// handles the back button.
		retryButton.setOnClickListener(new MyMessageRetryListener(this));
		
		//显示加载失败
		errorText = (TextView)errorLayout.findViewById(R.id.circle_text_error_hint);
		// The error hint is set once here, whichever list is active.
		errorText.setText("评论列表因网络问题无法显示，请您设置网络后重新加载");
	
		
		/***********评论页面相关的控件*******************/
		commentListView = (RTPullListView) this.findViewById(R.id.comment_list);
		
		/***********帖子页面相关的控件*******************/
		postListView = (RTPullListView) this.findViewById(R.id.post_list);

		//显示/隐藏帖子与评论的列表
		if (messageType == 0) {
			//显示帖子列表
			postListView.setVisibility(View.VISIBLE);
			// Only the list for the initial messageType starts visible; the menu listener is left
			// to switch lists later.
			commentListView.setVisibility(View.GONE);
		} else {
			//显示评论列表
			postListView.setVisibility(View.GONE);
			commentListView.setVisibility(View.VISIBLE);
		}
		
		//***********评论页面 评论列表 相关的适配器*******************/
		commentAdapter = new com.albetra.feimaor.circle.adapter.MyCommentAdapter(this, handler);

		//***********帖子页面 帖子列表 相关的适配器*******************/
		postAdapter = new com.albetra.feimaor.circle.adapter.MyPostAdapter(this, handler);
		
		// Both adapters are attached up front, so switching lists only changes visibility, not
		// adapters.
		commentListView.setAdapter(commentAdapter);
		postListView.setAdapter(postAdapter);
		
		//评论列表的Item点击的监听
		commentListView.setOnItemClickListener(new MyCommentItemClickListener(this));
		//帖子列表的item点击的监听
		postListView.setOnItemClickListener(new MyPostItemClickListener(this));
		
		// Each list gets its own scroll, refresh and touch listeners, and each listener receives
		// this activity to call the static helpers.
		commentListView.setListener(new MyCommentListListener(this));
		postListView.setListener(new MyPostListListener(this));
		
		//刷新
		postListView.setonRefreshListener(new MyPostRefreshListener(this));
		
		postListView.setOnTouchListener(new MyPostTouchListener(this));
		
		//刷新
		commentListView.setonRefreshListener(new MyCommentRefreshListener(this));
		
		commentListView.setOnTouchListener(new MyCommentTouchListener(this));

		//切换菜单初始化
		menus = (MessageMenus) findViewById(R.id.menu_container);
		// Order matters: index 0 is topics and index 1 is comments, matching messageType, which is
		// passed as the selected index.
		List menuItems = new ArrayList();
		menuItems.add("参与话题");
		menuItems.add("商品评论");
		menus.setMenusText(menuItems, messageType);
		
		menus.setOnClickListener(new MyMessageMenuClickListener(this));
		
	}

	@Override
	protected final void initData() {
		// Created first because the cache manager and every later request use this queue.
		requestQueue = RequestUrlBuilder.newRequestQueue(this);
		// 初始化预存
		cache = new CacheManager(requestQueue,
				FeimaorApplication.getInstance().cacheConfig);
		// 列表适配器需要此handler，须在initViews()之前创建
		handler = new MyMessageHandler(this);
	}

	@Override
	protected final void loadData() {
		
		// A new dialog is created on each loadData call; its dismiss listener gets this activity.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setOnDismissListener(new MyMessageDismissListener(this));
		
		String requestParams = null;
		String apiName = null;

		if (1 == messageType) {
			//商品评论
			apiName = "myComment";
			// Uses the current page counter, which is 0 on the first load from onCreate.
			requestParams = "{" + "\"pageIndex\":" + commentPageIndex + "}";
		} else if (messageType == 0) {
			//参与话题
			apiName = "myPostList";
			requestParams = "{" + "\"pageIndex\":" + postPageIndex + "}";
		}
		
		HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(this,
				apiName, FeimaorApplication.getInstance().getUrlParams()), requestParams,
				new MyMessageLoadCallback(this));
		// Only this first request is tagged; page requests from loadNextPage carry no tag.
		request.setTag((Object) "fm_my_message_comment_activity");
		request.prepare();
		requestQueue.add(request);
	}
}
