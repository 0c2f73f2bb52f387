/*
 * Shows a list of comments from the "commentLatestNew" request, preferring a JSON object the
 * application already caches under cacheKey. onCreate first tries that in-memory copy. When
 * getNetworkState returns 213 it falls back to the CircleCacheLoader copy, and otherwise it
 * requests the network. Whichever copy arrives goes through handleResponse. The content, empty and
 * error layouts are switched so one of them shows at a time. isRefreshing, set through the static
 * setRefreshing helper, decides whether a finished or failed load only resets the list header or
 * changes the layouts.
 */
package com.albetra.feimaor.circle.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.http.HttpRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.circle.util.CircleCacheLoader;
import com.albetra.feimaor.circle.util.CircleJsonParser;
import com.albetra.feimaor.circle.util.LoginHelper;
import com.albetra.feimaor.circle.adapter.CommentListAdapter;
import com.albetra.feimaor.circle.entity.CommentEntity;
import com.albetra.feimaor.circle.entity.ReplyEntity;
import com.albetra.feimaor.circle.view.HigherHeadPullListView;
import com.albetra.feimaor.view.LoadingDialog;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 评论列表界面
 * 
 */

public class FMCommentListActivity extends BaseCircleActivity {

	RequestManager requestManager;

	private CommentListAdapter adapter;
	HigherHeadPullListView listView;
	List comments;

	LoadingDialog loadingDialog;
	LinearLayout contentLayout;
	LinearLayout emptyLayout;
	LinearLayout errorLayout;
	private Button retryButton;
	private TextView errorText;
	private Button backButton;

	boolean isRefreshing = false;
	/**
	 * The same key names the application's in-memory JSON cache entry and the CircleCacheLoader
	 * entry, so a copy loaded from the loader can be stored back under it.
	 */
	String cacheKey = "allCommentList";

	static void setRefreshing(FMCommentListActivity activity) {
		activity.isRefreshing = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fm_comment_list);
		// initData and initViews must run before any branch below, since loadData needs
		// requestManager and handleResponse needs listView and adapter.
		initData();
		initViews();
		JSONObject response = FeimaorApplication.getInstance().getCachedJson(cacheKey);
		if (response == null) {
			// The stored copy is read only when the state is 213; every other state goes straight
			// to a network request.
			if (FeimaorApplication.getInstance().getNetworkState() == 213) {
				response = CircleCacheLoader.load(cacheKey);
				if (response != null) {
					listView.setUpdateTime((new Date()).toLocaleString());
					// Storing the loaded copy in the application cache means a later onCreate
					// takes the first branch and skips the loader.
					FeimaorApplication.getInstance().putCachedJson(cacheKey, response);
					handleResponse(response);
				} else {
					showError();
				}
			} else {
				loadData();
			}
		} else {
			listView.setUpdateTime((new Date()).toLocaleString());
			handleResponse(response);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			exit();
			break;
		case R.id.retry:
			// When the state is 213, retry does nothing and the error layout stays visible.
			if (FeimaorApplication.getInstance().getNetworkState() != 213) {
				loadData();
			}
			break;
		}
	}

	@Override
	protected final void loadData() {
		// Each call builds a fresh LoadingDialog whose dismiss listener is bound to this activity.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setOnDismissListener(new CommentDismissListener(this));
		String requestKey = "commentLatestNew";
		HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(this, requestKey, FeimaorApplication.getInstance().getBaseUrl()), null,
				new CommentRequestListener(this));
		request.setTag("fm_comment_list_activity");
		request.send();
		// The request is registered with requestManager, which exitWithoutLogin stops before
		// leaving.
		requestManager.add(request);
	}
	
	/**
	 * Reads resContent.commentList and replaces comments with the parsed list. If resContent is
	 * missing, the old list and layouts stay as they were.
	 */
	final void handleResponse(JSONObject response){
		JSONObject content = response.optJSONObject("resContent");
		if (content != null) {
			if (comments != null) {
				comments.clear();
			}
			@SuppressWarnings("unused")
			int total = content.optInt("totalComments");
			JSONArray  array = content.optJSONArray("commentList");
			comments = CircleJsonParser.parseComments(array);
			// An empty parsed list leaves the layout visibility unchanged; switching to the empty
			// layout is done separately through showEmpty.
			if (comments.size() > 0) {
				contentLayout.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				adapter.setData(comments);
			}
		}
		// The refresh bookkeeping runs whether or not resContent was present, so a pull refresh
		// always ends here with a toast and a reset header.
		if (isRefreshing) {
			Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
			listView.resetHeader();
			isRefreshing = false;
		}
	}

	final void showError() {
		// During a pull refresh only the header is reset, so comments already on screen stay
		// visible instead of being replaced by the error layout.
		if (isRefreshing) {
			listView.resetHeader();
			isRefreshing = false;
		} else {
			contentLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}
	}

	static void showEmpty(FMCommentListActivity activity) {
		if (activity.isRefreshing) {
			activity.listView.resetHeader();
			activity.isRefreshing = false;
		} else {
			activity.contentLayout.setVisibility(View.GONE);
			activity.emptyLayout.setVisibility(View.VISIBLE);
			activity.errorLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected final void initViews() {
		findViewById(R.id.include_back);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		emptyLayout = (LinearLayout) findViewById(R.id.include_empty);
		errorLayout = (LinearLayout) findViewById(R.id.include_error);
		retryButton = (Button) errorLayout.findViewById(R.id.retry);
		retryButton.setOnClickListener(this);
		errorText = (TextView) errorLayout.findViewById(R.id.text_error);
		errorText.setText("评论列表因网络问题无法显示，请您设置网络后重新加载");

		backButton = (Button) findViewById(R.id.back_btn);
		listView = (HigherHeadPullListView) findViewById(R.id.comment_listview);
		adapter = new CommentListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new CommentListItemClickListener(this));
		listView.setonRefreshListener(new CommentListRefreshListener(this));
		backButton.setOnClickListener(this);
	}

	@Override
	protected final void initData() {
		requestManager = RequestUrlBuilder.newRequestManager(this);
	}

	@Override
	protected final void exit() {
		// With a non-empty token, leaving goes through LoginHelper.requestLogout with handler and
		// code 4 instead of exiting directly.
		if (!TextUtils.isEmpty(FeimaorApplication.getInstance().getToken())) {
			LoginHelper.requestLogout(this, handler, 4);
		} else {
			exitWithoutLogin();
		}
	}
	
	final void exitWithoutLogin(){
		requestManager.stop();
		super.exit();
	}

	/**
	 * 在回复界面返回后把当前回复添加到对应评论里显示
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with result code 1 is handled. The first comment whose id equals
		// replyCommentId gets a new ReplyEntity built from the extras, is expanded, and the
		// adapter is rebound. If no id matches, nothing changes.
		if (1 == requestCode && 1 == resultCode) {
			Bundle bundle = data.getExtras();
			int currentId = bundle.getInt("replyCommentId");
			for (Iterator iterator = comments.iterator(); iterator.hasNext();) {
				CommentEntity c = (CommentEntity) iterator.next();
				if (c.getCommentId() == currentId) {
					List replies = c.getReplies();
					ReplyEntity reply = new ReplyEntity();
					reply.setPostBy(bundle.getString("postBy"));
					reply.setFmUid(bundle.getInt("fmUid"));
					reply.setReplyTo(bundle.getString("replyTo"));
					reply.setDetail(bundle.getString("detail"));
					reply.setCommentId(bundle.getInt("commentId"));
					replies.add(reply);
					c.setReplies(replies);
					c.setExpanded(true);
					adapter.setData(comments);
					break;
				}
			}
		}
	}
	
	/**
	 * Created during construction, so the handler already exists before onCreate runs.
	 */
	public Handler handler = new CommentHandler(this);

}
