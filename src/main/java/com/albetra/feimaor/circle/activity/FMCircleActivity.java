/*
 * Main circle screen: a pull-to-refresh scroll view holds a list of rated goods comments, an
 * auto-advancing hot-post banner with page dots, and a grid of followed themes, all filled from
 * one JSON response. The JSON comes from the intent's jsonStr extra, then the application's
 * in-memory cache, then either a disk cache or a "forumStart" request, depending on
 * getNetworkType. showData switches between the loading, error and data layouts and rebuilds every
 * section. The hot-post count it stores drives the dots and the banner timer, which onResume
 * starts and onPause stops.
 */
package com.albetra.feimaor.circle.activity;

import a_vcard.android.text.TextUtils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.cache.CacheManager;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.loader.ResponseCallback;
import com.android.Mobi.fmutils.request.HttpRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.circle.adapter.HotPostPagerAdapter;
import com.albetra.feimaor.circle.adapter.ThemeAdapter;
import com.albetra.feimaor.circle.entity.FeimaorCommentEntity;
import com.albetra.feimaor.circle.entity.ThemeEntity;
import com.albetra.feimaor.circle.util.CircleCacheLoader;
import com.albetra.feimaor.circle.util.CircleJsonParser;
import com.albetra.feimaor.circle.util.DensityUtils;
import com.albetra.feimaor.circle.util.LoginHelper;
import com.albetra.feimaor.circle.view.BorderScrollView;
import com.albetra.feimaor.circle.view.InterpolatedScroller;
import com.albetra.feimaor.circle.view.MyGridView;
import com.albetra.feimaor.circle.view.PullRefreshHeader;
import com.albetra.feimaor.model.StartEntity;
import com.albetra.feimaor.parity.FMComparePriceActivity;
import com.albetra.feimaor.view.CustomTextView;
import com.albetra.feimaor.view.LoadingDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMCircleActivity extends BaseCircleActivity implements
		ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {

	PullRefreshHeader refreshHeader;
	RelativeLayout dataLayout;
	LinearLayout loadingLayout;
	LinearLayout errorLayout;
	private TextView moreCommentsText;
	private TextView errorText;
	private Button retryButton;
	private Button messageButton;
	private MyGridView themeGrid;
	private LinearLayout expandLayout;
	private LinearLayout dotsLayout;
	ThemeAdapter themeAdapter;
	private HotPostPagerAdapter hotPostAdapter;
	ViewPager bannerPager;

	private LinearLayout commentContainer;
	private BorderScrollView scrollView;
	ImageView topIcon;
	float touchStartY;

	private DisplayMetrics displayMetrics;
	private int screenWidth;
	private int screenHeight;

	private LoginReceiver loginReceiver;
	/**
	 * Codes sent to the static handler when the expand button toggles the theme grid open or
	 * closed.
	 */
	private final int msgExpand = 4;
	private final int msgCollapse = 5;
	private final int msgReserved6 = 6;
	private final int msgReserved7 = 7;
	private final int msgReserved8 = 8;
	/**
	 * Static, so each new instance's initData replaces it and the latest instance owns it.
	 */
	public static Handler handler;
	private int pageCount;
	private ScheduledExecutorService autoScrollExecutor = null;
	int currentPage = 0;
	private int lastPage = 0;
	/**
	 * Delay and period in milliseconds for the banner timer: the first advance comes 4.5 s after
	 * start, then one every 4.5 s.
	 */
	private final int autoScrollInterval = 4500;
	private int itemSize;
	float density;
	private ResponseCallback imageLoader;
	private InterpolatedScroller fixedScroller;
	/**
	 * True while autoScrollExecutor is running; stops startAutoScroll from scheduling a second
	 * timer.
	 */
	private boolean autoScrolling;
	LoadingDialog loadingDialog;
	View loadingView;

	public static String TAG = "FMCircleActivity";
	RequestManager requestQueue;

	boolean needsRefresh = true;
	/**
	 * Set when the message button starts a login instead of opening messages.
	 */
	boolean pendingLogin;
	boolean expanded = false;
	int forumReplyId;
	int commentReplyId;
	/**
	 * When true, the next showData completes the pull-to-refresh header and then clears it.
	 */
	boolean pendingRefresh;

	/**
	 * Metrics are read through the application because the activity has no resources of its own
	 * before it is attached; screenWidth later feeds the itemSize table in initData.
	 */
	public FMCircleActivity() {
		displayMetrics = FeimaorApplication.getInstance().getAppResources()
				.getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		itemSize = 0;
		autoScrolling = false;
		density = FeimaorApplication.getInstance().getAppResources()
				.getDisplayMetrics().density;
		pendingLogin = false;
		touchStartY = -1;
		pendingRefresh = false;
		fixedScroller = null;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fm_circle_layout);

		// Listens for the "com.albetra.circle.has_login" broadcast for the whole life of the
		// activity; onDestroy unregisters it.
		loginReceiver = new LoginReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.albetra.circle.has_login");
		registerReceiver(loginReceiver, filter);

		// initData must come first: it creates refreshHeader and requestQueue, which initViews
		// writes into and loadData uses.
		initData();
		initViews();

		JSONObject response = null;
		// A JSON string in the intent wins and replaces the in-memory cache entry under TAG;
		// otherwise the cached object is reused. A string that fails to parse leaves response
		// null, so control falls through to the branches below.
		String jsonStr = getIntent().getStringExtra("jsonStr");
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				response = new JSONObject(jsonStr);
				FeimaorApplication.getInstance().putJsonCache(TAG, response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			response = FeimaorApplication.getInstance().getJsonCache(TAG);
		}
		if (null == response) {
			// When the network type is 213 no request is made: the saved disk copy is re-cached
			// and shown, or the error layout appears if there is none. Any other type fetches
			// fresh data.
			if (FeimaorApplication.getInstance().getNetworkType() == 213) {
				JSONObject json = CircleCacheLoader.loadCache(TAG);
				if (json != null) {
					FeimaorApplication.getInstance().putJsonCache(TAG, json);
					showData(json);
				} else {
					showError();
				}
			} else {
				loadData();
			}
		} else {
			showData(response);
		}

	}

	@Override
	protected final void initViews() {
		// START -- Refresh Header
		LinearLayout header = (LinearLayout) findViewById(R.id.header_container);
		refreshHeader.headerView = header;
		refreshHeader.arrowImage = (ImageView) header.findViewById(R.id.head_arrow);
		refreshHeader.progressBar = (ProgressBar) header.findViewById(R.id.head_progress);
		refreshHeader.tipsText = (TextView) header.findViewById(R.id.head_tips);
		refreshHeader.lastUpdateText = (TextView) header.findViewById(R.id.head_last_update);
		// 测量头部高度，并将头部隐藏在顶部
		ViewGroup.LayoutParams headerParams = header.getLayoutParams();
		if (headerParams == null) {
			headerParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		header.measure(ViewGroup.getChildMeasureSpec(0, 0, headerParams.width),
				headerParams.height > 0 ? View.MeasureSpec.makeMeasureSpec(
						headerParams.height, View.MeasureSpec.EXACTLY)
						: View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED));
		refreshHeader.headerWidth = header.getMeasuredWidth();
		refreshHeader.headerHeight = header.getMeasuredHeight();
		header.setPadding(0, refreshHeader.headerHeight * -1, 0, 0);
		// The arrow flips about its centre, from 0 to -180 degrees in 250 ms and back in 200 ms;
		// fillAfter keeps it in its final pose between the two animations.
		refreshHeader.rotateAnimation = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		refreshHeader.rotateAnimation.setDuration(250);
		refreshHeader.rotateAnimation.setFillAfter(true);
		refreshHeader.rotateAnimation.setInterpolator(new LinearInterpolator());
		refreshHeader.reverseAnimation = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		refreshHeader.reverseAnimation.setDuration(200);
		refreshHeader.reverseAnimation.setFillAfter(true);
		refreshHeader.reverseAnimation.setInterpolator(new LinearInterpolator());
		// END -- Refresh Header

		topIcon = (ImageView) findViewById(R.id.top_icon);
		expandLayout = (LinearLayout) findViewById(R.id.expand_button);
		dataLayout = (RelativeLayout) findViewById(R.id.data_layout);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		errorLayout = (LinearLayout) findViewById(R.id.error_layout);
		retryButton = (Button) errorLayout.findViewById(R.id.retry_button);
		retryButton.setOnClickListener(this);
		errorText = (TextView) errorLayout.findViewById(R.id.error_text);
		errorText.setText("肥猫圈的内容因网络问题无法显示，请您设置网络后重新加载");

		dotsLayout = (LinearLayout) findViewById(R.id.dots_layout);
		moreCommentsText = (TextView) findViewById(R.id.more_comments);
		themeGrid = (MyGridView) findViewById(R.id.my_grid);
		bannerPager = (ViewPager) findViewById(R.id.pic_pager);
		commentContainer = (LinearLayout) findViewById(R.id.comment_container);
		loadingView = findViewById(R.id.loading_view);
		messageButton = (Button) findViewById(R.id.message_button);
		scrollView = (BorderScrollView) findViewById(R.id.scrollview);
		// Stays hidden until showData has content to display.
		scrollView.setVisibility(View.INVISIBLE);
		scrollView.setOnBorderListener(new BorderListener(this));
		themeAdapter = new ThemeAdapter(this);
		hotPostAdapter = new HotPostPagerAdapter(this);
		themeGrid.setAdapter(themeAdapter);
		bannerPager.setAdapter(hotPostAdapter);

		themeGrid.setOnItemClickListener(this);
		bannerPager.setOnPageChangeListener(this);
		moreCommentsText.setOnClickListener(this);
		expandLayout.setOnClickListener(this);
		messageButton.setOnClickListener(this);
	}

	@Override
	protected final void initData() {
		refreshHeader = new PullRefreshHeader(new RefreshListener(this));
		requestQueue = RequestUrlBuilder.newRequestQueue(this);
		imageLoader = new CacheManager(requestQueue, FeimaorApplication.getInstance().imageCache);
		handler = new RefreshHandler(this);

		// Size table by pixel width, e.g. a 720 px wide screen falls in 720 to 1079 and gets 132.
		// Widths under 240 match no branch and leave itemSize at 0.
		if (screenWidth >= 240 && screenWidth < 320) {
			itemSize = 48;
		} else if (screenWidth >= 320 && screenWidth < 480) {
			itemSize = 59;
		} else if (screenWidth >= 480 && screenWidth < 720) {
			itemSize = 90;
		} else if (screenWidth >= 720 && screenWidth < 1080) {
			itemSize = 132;
		} else if (screenWidth >= 1080) {
			itemSize = 219;
		}
	}

	@Override
	protected final void loadData() {
		// A new dialog is created on each call, with a DismissListener bound to this activity.
		loadingDialog = new LoadingDialog(FMCircleActivity.this);
		loadingDialog
				.setOnDismissListener(new DismissListener(FMCircleActivity.this));
		// The "forumStart" URL is requested with no body, and ThemeLoadCallback, bound to this
		// activity, receives the reply.
		HttpRequest jsonRequest = new HttpRequest(
				RequestUrlBuilder.buildUrl(this,
						"forumStart", FeimaorApplication.getInstance().getAppResources()), null,
				new ThemeLoadCallback(this));
		// The request is tagged and prepared before it is queued.
		jsonRequest.setTag((Object) "fm_circle_activity");
		jsonRequest.prepare();
		requestQueue.add(jsonRequest);
	}

	// 显示加载中
	final void showLoading() {
		// Only one of the three layouts is visible at a time; showError and showData set the same
		// three views in their own way.
		dataLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
	}

	final void showError() {
		loadingLayout.setVisibility(View.GONE);
		dataLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
	}

	@SuppressLint("InflateParams")
	final void showData(JSONObject response) {
		dataLayout.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);

		// Without resContent every section keeps its old content and only the update time below
		// changes.
		JSONObject resContent = response.optJSONObject("resContent");
		if (null != resContent) {
			JSONArray commentList = resContent.optJSONArray("feimaorComment");
			List<FeimaorCommentEntity> comments = CircleJsonParser
					.parseComments(commentList);
			// Old items are removed first, so each call rebuilds the list instead of appending to
			// it.
			commentContainer.removeAllViews();
			FeimaorCommentEntity comment = null;
			View item = null;
			NetworkImageView headIcon;
			TextView nick;
			TextView commentTime;
			RatingBar ratingBar;
			TextView commentSource;
			CustomTextView commentContent;
			NetworkImageView goodsIcon;
			TextView goodsName;
			RelativeLayout comparePriceLayout;

			for (int i = 0; i < comments.size(); i++) {
				comment = comments.get(i);
				item = View.inflate(this, R.layout.circle_comment_item, null);
				headIcon = (NetworkImageView) item
						.findViewById(R.id.image_view);
				nick = (TextView) item.findViewById(R.id.nick_name);
				commentTime = (TextView) item.findViewById(R.id.comment_time);
				ratingBar = (RatingBar) item.findViewById(R.id.score_bar);
				commentSource = (TextView) item.findViewById(R.id.comment_from);
				commentContent = (CustomTextView) item
						.findViewById(R.id.comment_content);
				goodsIcon = (NetworkImageView) item.findViewById(R.id.goods_icon);
				goodsName = (TextView) item.findViewById(R.id.goods_name);
				comparePriceLayout = (RelativeLayout) item
						.findViewById(R.id.compare_price);
				// A non-empty head URL loads a rounded image with no default drawable. Otherwise
				// the URL is cleared with null, and user type 1 gets the app icon while every
				// other type gets the account icon.
				if (!TextUtils.isEmpty(comment.getHeadUrl()))
				{
					headIcon.setDefaultImageResId(0);
					headIcon.setmyTag(R.id.image_view);
					headIcon.setcornerImageUrl(comment.getHeadUrl(), imageLoader, density);
				}
				else if (1 == comment.getUserType())
				{
					headIcon.setcornerImageUrl(null, imageLoader, density);
					headIcon.setDefaultImageResId(R.drawable.ic_launcher);
				} else {
					headIcon.setcornerImageUrl(null, imageLoader, density);
					headIcon.setDefaultImageResId(R.drawable.ic_account_circle);
				}

				// User type 1 shows the guest label instead of a nickname.
				if (1 == comment.getUserType()) {
					nick.setText("游客");
				} else {
					nick.setText(comment.getNickName());
				}
				commentTime.setText(comment.getCommentTime());
				ratingBar.setRating(comment.getScore());
				commentSource.setText("来自" + comment.getSource());
				goodsIcon.setImageUrl(comment.getGoodsImageUrl(), imageLoader);
				goodsName.setText(comment.getGoodsName());
				// The goods id is kept in the view tag, and onClick reads it back as a String for
				// the compare-price screen.
				comparePriceLayout.setTag(comment.getGoodsId());
				comparePriceLayout.setOnClickListener(this);
				item.setOnClickListener(new CommentClickListener(this));

				String contentStr = comment.getContent().trim();
				TextPaint paint = commentContent.getPaint();
				float len = paint.measureText(contentStr);
				DisplayMetrics dMetrics = FeimaorApplication.getInstance()
						.getAppResources().getDisplayMetrics();
				// Text wider than three times the line width is truncated, where the line width is
				// the screen width less 121 dp; e.g. 720 px at density 2 gives (720 - 242) * 3 =
				// 1434 px.
				if (len > (dMetrics.widthPixels - 121 * density) * 3) {
					String showStr = contentStr;
					// Uses the longest prefix before the first j where prefix + "...>>" measures
					// over the limit. If none is found the full text is kept.
					for (int j = 0; j < contentStr.length(); j++) {
						String s1 = new StringBuilder(String.valueOf(contentStr
								.substring(0, j))).append("...>>").toString(); // 从0截取到j位置
						float len1 = paint.measureText(s1);
						if (len1 > (dMetrics.widthPixels - 121 * density) * 3) {
							s1 = new StringBuilder(String.valueOf(contentStr
									.substring(0, Math.max(0, j - 1)))).append("...>>")
									.toString();
							showStr = s1;
							break;
						}
					}
					commentContent.setContent(showStr);
					commentContent.setVisibility(View.VISIBLE);
					// Truncated text stays clickable, and ExpandTextListener gets the full trimmed
					// text and the same 121 offset; short text is made not clickable.
					commentContent.setOnClickListener(new ExpandTextListener(this, true,
							contentStr, 121));
				} else {
					commentContent.setContent(contentStr);
					commentContent.setClickable(false);
				}

				// A 1 dp divider goes before every item except the first, so n comments get n - 1
				// dividers.
				if (i > 0) {
					View splitLine = new View(this);
					splitLine.setBackgroundColor(getResources().getColor(
							R.color.line));
					splitLine.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this,
									1.0F)));
					commentContainer.addView(splitLine);
				}

				commentContainer.addView(item);
			}

			JSONArray commentArray = resContent.optJSONArray("hotpost");
			List hotPosts = CircleJsonParser
					.parseHotPosts(commentArray);
			// pageCount must be set before updateDots, which draws one dot per hot post and may
			// start the banner timer.
			pageCount = hotPosts.size();
			updateDots();
			bannerPager.removeAllViews();
			hotPostAdapter.setItems(hotPosts);

			JSONArray themeArray = resContent.optJSONArray("hottheme");
			ArrayList<ThemeEntity> themes = CircleJsonParser
					.parseThemes(themeArray);
			// Themes are stored on the application, and updateThemeList reads them back from
			// there; onActivityResult later rebuilds the grid the same way.
			FeimaorApplication.getInstance().setThemes(themes); // 保存热门主题列表
			updateThemeList();
		}

		// The update time is stamped on every call, even when resContent was missing.
		refreshHeader.lastUpdateTime = new Date().toLocaleString();
		if (pendingRefresh) {
			refreshHeader.onRefreshComplete();
			pendingRefresh = false;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.retry_button:
			// 重试按钮
			if (FeimaorApplication.getInstance().getNetworkType() != 213) {
				loadData();
			}
			break;
		case R.id.more_comments:
			// 查看更多评论
			startActivity(new Intent(this, FMCommentListActivity.class));
			break;
		case R.id.expand_button:
			// 展开圈圈
			if (!expanded) {
				expanded = true;
				handler.obtainMessage(msgExpand).sendToTarget();
			} else {
				expanded = false;
				handler.obtainMessage(msgCollapse).sendToTarget();
			}
			break;
		case R.id.compare_price:
			Intent intent = new Intent(this, FMComparePriceActivity.class);
			intent.putExtra("goodsId", (String) v.getTag());
			startActivity(intent);
			break;
		case R.id.message_button:
			// Messages open only for a start entity that has user info with a non-empty user name,
			// and both reply ids are passed along. If any of these is missing, pendingLogin is
			// set, the login flow starts and the method returns.
			StartEntity startEntity = FeimaorApplication.getInstance().getStartEntity();
			if (null != startEntity) {
				if (null != startEntity.getUserInfo()) {
					String userName = startEntity.getUserInfo().getUserName();
					if (TextUtils.isEmpty(userName)) {
						pendingLogin = true;
						LoginHelper.startLogin(this);
						return;
					}
				} else {
					pendingLogin = true;
					LoginHelper.startLogin(this);
					return;
				}
			} else {
				pendingLogin = true;
				LoginHelper.startLogin(this);
				return;
			}
			Intent intent2 = new Intent(this,
					FMMyMessageActivity.class);
			intent2.putExtra("forumReply", this.forumReplyId);
			intent2.putExtra("commentReply", this.commentReplyId);
			startActivity(intent2);
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.my_grid:
			// With getThemeCount 6, position 6 is ignored, position 5 opens the theme list, and
			// positions 0 to 4 open that theme's posts.
			int gridItemsCount = themeAdapter.getThemeCount();
			if (position == gridItemsCount) {
				// 当前位置为Grid最后一项
				return; // 点击无反应
			}
			if (position == gridItemsCount - 1) {
				// 打开主题列表
				startActivityForResult(new Intent(FMCircleActivity.this,
						FMThemeListActivity.class), 0);
			} else {
				Intent forumPostIntent = new Intent(this,
						FMForumPostListActivity.class);
				forumPostIntent.putExtra("themeId",
						((ThemeEntity) themeAdapter.getItem(position))
								.getId());
				startActivity(forumPostIntent);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startAutoScroll();
		// The task-number query is sent only when the application asks for it, with body
		// {"forumStart":1}, and FloatTaskCallback receives the reply.
		if (FeimaorApplication.getInstance().shouldQueryTaskNum()) {
			HttpRequest jsonRequest = new HttpRequest(
					RequestUrlBuilder.buildUrl(this, "floattasknum",
							FeimaorApplication.getInstance().getAppResources()),
					"{\"forumStart\":1}", new FloatTaskCallback(this));
			jsonRequest.prepare();
			requestQueue.add(jsonRequest);
		}
	}

	final void startAutoScroll() {
		// Nothing starts with zero or one hot post, or while the timer is already running.
		if ((pageCount > 1 && !autoScrolling)) {
			try {
				// ViewPager's private mScroller field is replaced once by an InterpolatedScroller
				// with an accelerating curve, and later calls only reapply its duration. Any
				// reflection failure is ignored, so paging still works with the stock scroller.
				if (fixedScroller != null) {
					fixedScroller.applyDuration();
				} else {
					Field field = ViewPager.class.getDeclaredField("mScroller");
					field.setAccessible(true);
					fixedScroller = new InterpolatedScroller(bannerPager
							.getContext(), new AccelerateInterpolator());
					fixedScroller.applyDuration();
					field.set(bannerPager, fixedScroller);
				}
			} catch (Exception e) {
			}
			// A new single-thread executor is made on each start because a shut-down executor
			// accepts no tasks; AutoScrollTask runs on that thread, not the UI thread.
			autoScrollExecutor = Executors.newSingleThreadScheduledExecutor();
			autoScrolling = true;
			autoScrollExecutor.scheduleAtFixedRate(new AutoScrollTask(this),
					autoScrollInterval, autoScrollInterval,
					TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * After shutdown no further periodic runs happen; clearing the field and the flag lets
	 * startAutoScroll build a new timer.
	 */
	final void stopAutoScroll() {
		if (autoScrollExecutor != null) {
			if (autoScrolling) {
				autoScrolling = false;
				autoScrollExecutor.shutdown();
				autoScrollExecutor = null;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer stops whenever the screen leaves the foreground, and onResume restarts it.
		stopAutoScroll();
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver registration from onCreate and stops the request queue created in
		// initData.
		unregisterReceiver(loginReceiver);
		loginReceiver = null;
		requestQueue.stop();
		FeimaorApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	// 主题编辑后，刷新主题列表
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data.getBooleanExtra("hasChanged", false)) {
			updateThemeList();
		}
	}

	// 更新Banner圈圈
	private void updateDots() {
		dotsLayout.removeAllViews();
		ImageView imageView = null;
		for (int i = 0; i < pageCount; i++) {
			imageView = new ImageView(this);
			// currentPage % pageCount maps a page index to a dot, e.g. page 4 with 3 dots lights
			// dot 1; with pageCount 0 the loop body never runs.
			if (i == currentPage % pageCount) {
				imageView.setBackgroundResource(R.drawable.dot_select);
			} else {
				imageView.setBackgroundResource(R.drawable.dot_unselect);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) (8 * density), (int) (8 * density));
			params.setMargins((int) (2 * density), 0, (int) (2 * density), 0);
			imageView.setLayoutParams(params);
			dotsLayout.addView(imageView, i);
		}
		// Starts the timer once the dot count is known; the call does nothing if the timer is
		// already running or there are fewer than two pages.
		startAutoScroll();
	}

	private void updateThemeList() {
		List<ThemeEntity> followThemes = new ArrayList<ThemeEntity>();
		List<ThemeEntity> themes = FeimaorApplication.getInstance()
				.getThemes();
		for (int i = 0; i < themes.size(); i++) {
			// Only themes whose getPostCount is 1 or 2 are kept for the grid.
			if (1 == themes.get(i).getPostCount()
					|| 2 == themes.get(i).getPostCount()) {
				followThemes.add(themes.get(i));
			}
		}
		// More than five kept themes shows the expand button, e.g. 6 shows it and 5 hides it.
		if (followThemes.size() > 5) {
			expandLayout.setVisibility(View.VISIBLE);
		} else {
			expandLayout.setVisibility(View.GONE);
		}
		themeAdapter.setThemes(followThemes);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int i) {
		// Only the newly selected dot and the previous one are repainted; lastPage remembers which
		// dot to clear next time.
		currentPage = i;
		dotsLayout.getChildAt(currentPage % pageCount)
				.setBackgroundResource(R.drawable.dot_select);
		dotsLayout.getChildAt(lastPage % pageCount).setBackgroundResource(
				R.drawable.dot_unselect);
		lastPage = currentPage;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the refresh header before normal dispatch; its result is not used,
		// so child views still receive the event.
		refreshHeader.handleTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to the main activity instead of BaseCircleActivity's exit, so this screen
			// is not finished here.
			FeimaorApplication.getInstance().getMainActivity().handleBackKey();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
