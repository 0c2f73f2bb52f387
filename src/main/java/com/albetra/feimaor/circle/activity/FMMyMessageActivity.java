/*
 * Shows two paged lists of reply messages: forum post replies when messageType is 0, product
 * comment replies when it is 1. Each list has its own page index, total and page size of 25.
 * initData reads the reply counts from the intent to choose the starting type, then builds the
 * request manager, a cache callback and the static handler. initViews wires both lists and the
 * menu, and loadData requests the current type's page. refresh restarts the current type from page
 * 0 and records the request in currentRequest, which clearCurrentRequest resets. showEmpty and
 * showError change the layout only while the current type has no page past 0.
 */
package com.albetra.feimaor.circle.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.cache.CacheManager;
import com.android.Mobi.fmutils.http.HttpRequest;
import com.android.Mobi.fmutils.callback.ResponseCallback;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.circle.adapter.CommentReplyAdapter;
import com.albetra.feimaor.circle.adapter.ForumReplyAdapter;
import com.albetra.feimaor.circle.view.MessageMenus;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.RTPullListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 消息列表界面
 * 
 */
public class FMMyMessageActivity extends BaseCircleActivity{
	
	private TextView errorText;
	private ResponseCallback cacheCallback;
	
	/**
	 * 返回按钮
	 */
	private Button backButton;
	
	/**
	 * 商品评论按钮
	 */
	private Button commentButton;
	
	private MessageMenus messageMenus;
	
	/**
	 * 帖子回复和评论
	 */
	private int forumReply, commentReply;
	
	RequestManager requestManager;
	
	/**
	 * Static, so each new instance overwrites it in initData, and it points at the most recently
	 * created activity.
	 */
	public static Handler handler;
	
	ForumReplyAdapter forumAdapter;
	CommentReplyAdapter commentAdapter;
	RTPullListView forumListView;
	RTPullListView commentListView;
	
	/**
	 * 加载框
	 */
	LoadingDialog loadingDialog;
	
	LinearLayout emptyLayout;
	LinearLayout errorLayout;
	private Button retryButton;
	
	/**
	 * 帖子，评论和消息类型，即点击哪一个列表消息
	 */
	int messageType = 0;
	
	/**
	 * 当前帖子的页数
	 */
	int forumPageIndex = 0;
	
	/**
	 * 当前评论的页数
	 */
	int commentPageIndex = 0;

	/**
	 * 帖子消息总数
	 */
	int forumTotal = 0;
	
	/**
	 * 评论消息总数
	 */
	int commentTotal = 0;
	
	/**
	 * 帖子每页请求的条数
	 */
	int forumPageSize = 25;
	
	/**
	 * 评论每页请求的条数
	 */
	int commentPageSize = 25;
	
	List forumItems = new ArrayList();
	List commentItems = new ArrayList();
	
	HttpRequest currentRequest = null;

	/**
	 * Resets the request that refresh recorded.
	 */
	static void clearCurrentRequest(FMMyMessageActivity activity) {
		activity.currentRequest = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_message);
		initData();
		initViews();
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			// Back calls the base exit directly, without any logout step.
			super.exit();
			break;
		case R.id.commentMsgBtn:
			// The comment button opens a separate activity; this screen stays below it.
			Intent intent = new Intent(this, FMMyMessageCommentActivity.class);
			this.startActivity(intent);
			break;
		}
	}

	/**
	 * 从第一页重新请求当前类型的消息
	 */
	static void refresh(FMMyMessageActivity activity) {
		String requestKey = null;
		String content = null;
		
		// A messageType other than 0 or 1 leaves requestKey and content null when the URL and
		// request are built.
		if (activity.messageType == 0) {
			requestKey = "replyForumList";
			content = "{\"pageIndex\":0}";
		} else if (1 == activity.messageType) {
			requestKey = "replyCommentList";
			content = "{\"pageIndex\":0}";
		}
		HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(activity, requestKey, FeimaorApplication.getInstance().getBaseUrl()), content, new RefreshRequestListener(activity));
		activity.currentRequest = request;
		request.send();
		activity.requestManager.add(request);
	}

	/**
	 * 当前类型还没有加载过数据时显示空列表
	 */
	static void showEmpty(FMMyMessageActivity activity) {
		// For type 1 this applies only while commentPageIndex is 0 or less, and for type 0 only
		// while forumPageIndex is 0 or less. For example, type 0 at forumPageIndex 2 keeps its
		// list visible.
		if ((1 != activity.messageType || activity.commentPageIndex <= 0) && (activity.messageType != 0 || activity.forumPageIndex <= 0)) {
			activity.forumListView.setVisibility(View.GONE);
			activity.commentListView.setVisibility(View.GONE);
			activity.errorLayout.setVisibility(View.GONE);
			activity.emptyLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 当前类型还没有加载过数据时显示网络错误
	 */
	static void showError(FMMyMessageActivity activity) {
		// The same page-index test as showEmpty, so a failed later page keeps the loaded list
		// instead of replacing it with the error layout.
		if ((1 != activity.messageType || activity.commentPageIndex <= 0) && (activity.messageType != 0 || activity.forumPageIndex <= 0)) {
			activity.forumListView.setVisibility(View.GONE);
			activity.commentListView.setVisibility(View.GONE);
			activity.emptyLayout.setVisibility(View.GONE);
			activity.errorLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final void loadData() {
		// A new dialog is built on each load, with a dismiss listener bound to this activity.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setOnDismissListener(new MessageDismissListener(this));
		
		String requestKey = null;
		String content = null;
		
		if (messageType == 0) {
			requestKey = "replyForumList";
			// Asks for the current page of this type; for example, forumPageIndex 3 sends
			// {"pageIndex":3}.
			content = "{\"pageIndex\":" + forumPageIndex + "}";
		} else if (1 == messageType){
			requestKey = "replyCommentList";
			content = "{\"pageIndex\":" + commentPageIndex + "}";
		}
		HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(this, requestKey, FeimaorApplication.getInstance().getBaseUrl()), content, new MessageRequestListener(this));
		request.setTag("fm_my_message_activity");
		request.send();
		requestManager.add(request);
	}

	@Override
	protected final void initViews() {
		emptyLayout = (LinearLayout) findViewById(R.id.include_empty);
		backButton = (Button) findViewById(R.id.back_btn);
		commentButton = (Button) findViewById(R.id.commentMsgBtn);
		backButton.setOnClickListener(this);
		commentButton.setOnClickListener(this);
		
		errorLayout = (LinearLayout) findViewById(R.id.include_error);
		retryButton = (Button) errorLayout.findViewById(R.id.retry);
		retryButton.setOnClickListener(new RetryClickListener(this));
		errorText = (TextView) errorLayout.findViewById(R.id.text_error);
		errorText.setText("消息列表因网络问题无法显示，请您设置网络后重新加载");
		
		forumListView = (RTPullListView) findViewById(R.id.forum_listview);
		commentListView = (RTPullListView) findViewById(R.id.comment_reply_listview);
		
		// Only the list matching the starting type is visible at first.
		if (this.messageType == 0) {
			forumListView.setVisibility(View.VISIBLE);
			commentListView.setVisibility(View.GONE);
		} else {
			forumListView.setVisibility(View.GONE);
			commentListView.setVisibility(View.VISIBLE);
		}
		
		commentAdapter = new CommentReplyAdapter(this);
		forumAdapter = new ForumReplyAdapter(this);
		commentListView.setAdapter(commentAdapter);
		forumListView.setAdapter(forumAdapter);
		forumListView.setOnItemClickListener(new ForumItemClickListener(this));
		commentListView.setOnItemClickListener(new CommentItemClickListener(this));
		commentListView.setListener(new CommentScrollListener(this));
		forumListView.setListener(new ForumScrollListener(this));
		forumListView.setonRefreshListener(new ForumRefreshListener(this));
		forumListView.setOnTouchListener(new ForumTouchListener(this));
		commentListView.setonRefreshListener(new CommentRefreshListener(this));
		commentListView.setOnTouchListener(new CommentTouchListener(this));
		
		messageMenus = (MessageMenus) findViewById(R.id.message_menus);
		List texts = new ArrayList();
		texts.add("帖子回复");
		texts.add("商品回复");
		messageMenus.setMenusText(texts, messageType);
		messageMenus.setOnClickListener(new MenuClickListener(this));
		// The badge is shown only when both counts are positive.
		if (forumReply > 0 && commentReply > 0) {
			messageMenus.showBadge();
		}
	}

	@Override
	protected final void initData() {
		forumReply = getIntent().getIntExtra("forumReply", 0);
		commentReply = getIntent().getIntExtra("commentReply", 0);
		// Starts on product replies only when there are no forum replies but some comment replies.
		if (forumReply == 0 && commentReply > 0) {
			messageType = 1;
		}
		requestManager = RequestUrlBuilder.newRequestManager(this);
		cacheCallback = new CacheManager(requestManager, FeimaorApplication.getInstance().cache);
		// Replaces the static handler so it now refers to this instance.
		handler = new ReplyHandler(this);
	}
	
	@Override
	public final void exit() {
		super.exit();
	}
}
