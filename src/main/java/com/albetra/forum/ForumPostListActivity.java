/*
 * Shows the posts of one forum theme, taken from the intent or from saved state, in three tabs
 * that the action-bar menu switches between. Each tab has its own pull-to-refresh scroll view,
 * list, end footer and empty layouts, and typefilter picks which tab is in use. A tab's first page
 * comes from initLayout, which either calls httpPost or parses the cached page 0; refreshes and
 * later pages go through GetDataTask, which checks the page against maxPages, stores it in
 * pageIndexs and calls httpPost. httpPost reports to the Handler as message 2 with the JSON or
 * message 1 on error, tagged with the tab; message 3 reports a refused page. The Handler fills
 * posts through parseJsonStr and showMainLayout, caches page 0 and rolls pageIndexs back when a
 * page fails or comes back empty.
 */
package com.albetra.forum;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.emojicon.EmojiconTextView;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.ForumStartHotthemeEntity;
import com.albetra.entity.PostListEntity;
import com.albetra.entity.PostListPostEntity;
import com.albetra.entity.PostListTopEntity;
import com.albetra.mine.account.LoginActivity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.CustomDialog;
import com.albetra.view.ListInScroll;
import com.albetra.view.MiddleMenuInActionBar;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements OnItemClickListener so all three lists share onItemClick, which maps a tapped row to
 * a post of the current tab.
 */
public class ForumPostListActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {
	
	private MiddleMenuInActionBar middleMenu;
	/**
	 * The theme shown. It is read before initView and httpPost and saved in onSaveInstanceState so
	 * it survives recreation; its theme id is part of every cache key and request tag.
	 */
	private ForumStartHotthemeEntity entity;
	/**
	 * Request queue for this activity, used for the post list and for theme icons, and stopped in
	 * onDestroy.
	 */
	private RequestQueue mQueue;
	private ImageLoader loader;
	
	private PullToRefreshScrollView mPullRefreshScrollView;
	private PullToRefreshScrollView mPullRefreshScrollView2;
	private PullToRefreshScrollView mPullRefreshScrollView3;
	private ScrollView mScrollView;
	private ScrollView mScrollView2;
	private ScrollView mScrollView3;
	/**
	 * Last GetDataTask started; cancelPageTask reads its status to decide whether a page index
	 * must be put back.
	 */
	private GetDataTask task;
	/**
	 * Progress dialog for loads not started by a pull; httpPost sets its dismiss listener to
	 * cancel the current request tag.
	 */
	private ProgressDialog dialog;
	
	private LinearLayout theme;
	private NetworkImageView themeIcon;
	private TextView themeName;
	private TextView themeNum;
	private TextView themeDescp;
	private LinearLayout theme2;
	private NetworkImageView themeIcon2;
	private TextView themeName2;
	private TextView themeNum2;
	private TextView themeDescp2;
	private LinearLayout theme3;
	private NetworkImageView themeIcon3;
	private TextView themeName3;
	private TextView themeNum3;
	private TextView themeDescp3;
	private LinearLayout topLayout;
	private LinearLayout topLayout2;
	private LinearLayout topLayout3;
	
	/**
	 * End-of-list footers, one per tab because a view can be the footer of only one list; they
	 * show when a tab has no more pages.
	 */
	private View endView;
	private View endView2;
	private View endView3;
	private RelativeLayout emptyLayout;
	private RelativeLayout emptyLayout2;
	private RelativeLayout emptyLayout3;
	private LinearLayout onlineEmpty;
	private LinearLayout onlineEmpty2;
	private LinearLayout onlineEmpty3;
	private LinearLayout offlineEmpty;
	private LinearLayout offlineEmpty2;
	private LinearLayout offlineEmpty3;
	private LinearLayout mainLayout;
	private LinearLayout mainLayout2;
	private LinearLayout mainLayout3;
	private ImageView postImage;
	
	private Handler handler;
	/**
	 * Index of the shown tab, 0 newest, 1 hot, 2 boutique, in the order initMiddleViewInActionBar
	 * gives the menu; it picks the entry in every per-tab array and list.
	 */
	private int typefilter = 0;
	/**
	 * Page last requested for each tab. GetDataTask sets it before sending, and failures or empty
	 * pages lower it again.
	 */
	private int[] pageIndexs = {0, 0, 0};
	/**
	 * Page count per tab, -1 while unknown so GetDataTask lets any page through; showMainLayout
	 * sets it from the total when page 0 arrives.
	 */
	private int[] maxPages = {-1, -1, -1};
	/**
	 * Lists by tab index, added in initView in the order of the menu labels.
	 */
	private ArrayList<ListInScroll> postList = new ArrayList<ListInScroll>();
	private ArrayList<PostAdapter> postAdapter = new ArrayList<PostAdapter>();
	/**
	 * Pinned posts, shared by all tabs and filled once, from the first page 0 that has any.
	 */
	private List<PostListTopEntity> topPosts = new ArrayList<PostListTopEntity>();
	/**
	 * Posts loaded so far for each tab, appended page by page and cleared when page 0 arrives
	 * again.
	 */
	private ArrayList<ArrayList<PostListPostEntity>> posts = new ArrayList<ArrayList<PostListPostEntity>>();
	/**
	 * Time of the last load that had data, shared by all tabs and shown as the last-updated label
	 * on pull-down.
	 */
	private String lastUpdate;

	/**
	 * The three adapters and post lists must exist before initView binds them to lists, and entity
	 * must be read before initView fills the theme headers; initLayout then loads tab 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_post_list);
		
		postAdapter.add(new PostAdapter());
        postAdapter.add(new PostAdapter());
        postAdapter.add(new PostAdapter());
		
		initMiddleViewInActionBar();
		
		// Theme icons load through this loader, which uses this activity's queue and the app-wide
		// bitmap cache.
		mQueue = FMutils.newRequestQueue(this);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
		posts.add(new ArrayList<PostListPostEntity>());
		posts.add(new ArrayList<PostListPostEntity>());
		posts.add(new ArrayList<PostListPostEntity>());
		// A saved state takes precedence over the intent, so the theme kept by onSaveInstanceState
		// is used after recreation.
		if (null != savedInstanceState) {
			entity = savedInstanceState.getParcelable("entity");
		} else {
			entity = getIntent().getParcelableExtra("entity");
		}
		dialog = new ProgressDialog(this);
		initHandler();
		initView();
		
		initLayout();
	}
	
	/**
	 * Reapplies the skin base color to the post-count text of all three theme headers, the same
	 * color initView sets on creation.
	 */
	@Override
	public void changeSkin() {
		middleMenu.setSkin();
		themeNum.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		themeNum2.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		themeNum3.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
	}
	
	/**
	 * Home goes through exitMakeSure like the back key, and the item is still passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			exitMakeSure();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The label order fixes which index each tab gets in typefilter.
	 */
	private void initMiddleViewInActionBar() {
		middleMenu = new MiddleMenuInActionBar(this);
		List<String> texts = new ArrayList<String>();
		texts.add(getString(R.string.newest));
		texts.add(getString(R.string.hot));
		texts.add(getString(R.string.boutique));
		middleMenu.setText(texts);
		middleMenu.setOnItemClick(new MiddleMenuInActionBar.ItemClickListener() {
			@Override
			public void onItemClick(int index) {
				// Set first, since initLayout, httpPost and the adapters all read typefilter.
				typefilter = index;
				if (posts.get(typefilter).size() == 0) {// 如果posts有数据则不再次请求而刷新界面
					initLayout();
				} else {
					// The loop and switch map indexes 0 to 2 onto the three scroll view fields,
					// showing the chosen tab and hiding the other two without a request.
					for (int i = 0; i < 3; i ++) {
						if (i == typefilter) {
							switch(i) {
							case 0:
								mPullRefreshScrollView.setVisibility(View.VISIBLE);
								break;
							case 1:
								mPullRefreshScrollView2.setVisibility(View.VISIBLE);
								break;
							case 2:
								mPullRefreshScrollView3.setVisibility(View.VISIBLE);
								break;
							}
						} else {
							switch(i) {
							case 0:
								mPullRefreshScrollView.setVisibility(View.GONE);
								break;
							case 1:
								mPullRefreshScrollView2.setVisibility(View.GONE);
								break;
							case 2:
								mPullRefreshScrollView3.setVisibility(View.GONE);
								break;
							}
						}
					}
				}
			}
		});
		setMiddleView(middleMenu);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("entity", entity);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The Handler is created on the main thread in onCreate, so messages sent from request
	 * callbacks or from GetDataTask's background thread are handled there, where views may be
	 * changed.
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message 3 is not checked against the tab; it is built without arg1, which stays
				// 0.
				if ((msg.what == 1 || msg.what == 2) && msg.arg1 != typefilter) {
					// A response for a tab that is no longer shown only ends that tab's
					// refresh, and its page index is put back so the page is asked for again.
					if (pageIndexs[msg.arg1] > 0) {
						pageIndexs[msg.arg1] --;
					}
					switch (msg.arg1) {
					case 0:
						mPullRefreshScrollView.onRefreshComplete();
						break;
					case 1:
						mPullRefreshScrollView2.onRefreshComplete();
						break;
					case 2:
						mPullRefreshScrollView3.onRefreshComplete();
						break;
					}
					return;
				}
				// Messages 1 and 2 reaching this switch are for the shown tab.
				switch (msg.what) {
				case 1:
					// Message 1, a failed request: the dialog and any pull in progress on any tab
					// are ended before the failure is reported.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (mPullRefreshScrollView.isRefreshing()) {
						mPullRefreshScrollView.onRefreshComplete();
					}
					if (mPullRefreshScrollView2.isRefreshing()) {
						mPullRefreshScrollView2.onRefreshComplete();
					}
					if (mPullRefreshScrollView3.isRefreshing()) {
						mPullRefreshScrollView3.onRefreshComplete();
					}
					// State NETWORK_ON is the same state initLayout treats as able to fetch, so only that
					// state gets the fetch-failure toast. A failed first page shows the offline
					// empty layout, and a failed later page is put back so it is asked for again.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						Toast.makeText(ForumPostListActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ForumPostListActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
					}
					// Example: a failed page 2 sets the index back to 1, so the next pull-up asks
					// for page 2 again.
					if (pageIndexs[typefilter] > 0) {
						pageIndexs[typefilter] --;
					} else {
						showEmptyLayout(false);
					}
					break;
				// Message 2, a reply for the shown tab with the raw JSON text in obj.
				case 2:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (mPullRefreshScrollView.isRefreshing()) {
						mPullRefreshScrollView.onRefreshComplete();
					}
					if (mPullRefreshScrollView2.isRefreshing()) {
						mPullRefreshScrollView2.onRefreshComplete();
					}
					if (mPullRefreshScrollView3.isRefreshing()) {
						mPullRefreshScrollView3.onRefreshComplete();
					}
					String jsonStr = (String) msg.obj;
					boolean isHaveData = parseJsonStr(jsonStr);
					if (isHaveData) {
						// lastUpdate only moves when the reply had data, so the label keeps the
						// time of the last success.
						lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
						// Only page 0 is written, under the key initLayout reads offline, so later
						// pages never replace the cached first page.
						if (pageIndexs[typefilter] == 0) {
							// 备份数据
							JsonCacheUtil.backupEntity("ForumPostListActivity" + typefilter + "_" + entity.getThemeId(), jsonStr);
						}
					} else {
						// A first page whose reply has no usable content shows the online empty
						// layout; an empty later page only rolls its index back and keeps the
						// posts already shown.
						if (pageIndexs[typefilter] == 0) {
							showEmptyLayout(true);
						}
						if (pageIndexs[typefilter] > 0) {
							pageIndexs[typefilter] --;
						}
					}
					break;
				// Message 3, sent when GetDataTask refuses a page; obj holds the type the pull
				// passed, 122 from pull-down and 121 from pull-up.
				case 3:
					int type = (Integer) msg.obj;
					if (type == 122) {
						Toast.makeText(ForumPostListActivity.this, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
					} else if (type == 121) {
						Toast.makeText(ForumPostListActivity.this, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
						// Past the last page, pull-up is turned off for the shown tab.
						switch (typefilter) {
						case 0:
							mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							break;
						case 1:
							mPullRefreshScrollView2.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							break;
						case 2:
							mPullRefreshScrollView3.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							break;
						}
					}
					if (mPullRefreshScrollView.isRefreshing()) {
						mPullRefreshScrollView.onRefreshComplete();
					}
					if (mPullRefreshScrollView2.isRefreshing()) {
						mPullRefreshScrollView2.onRefreshComplete();
					}
					if (mPullRefreshScrollView3.isRefreshing()) {
						mPullRefreshScrollView3.onRefreshComplete();
					}
					// The end footer is added only when the list has none, so repeated pull-ups
					// past the end do not stack footers; it is added as not selectable.
					if (postList.get(typefilter).getFooterViewsCount() < 1) {
						switch (typefilter) {
						case 0:
							postList.get(typefilter).addFooterView(endView, null, false);
							break;
						case 1:
							postList.get(typefilter).addFooterView(endView2, null, false);
							break;
						case 2:
							postList.get(typefilter).addFooterView(endView3, null, false);
							break;
						}
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Binds the per-tab views and their refresh and touch listeners, adds the theme and
	 * pinned-post headers to each list and wires the post button; it reads entity, so onCreate
	 * must set entity first.
	 */
	private void initView() {
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView2 = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview_2);
		mPullRefreshScrollView3 = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview_3);
		// Each tab gets its own inflated end view, since one view cannot be the footer of two
		// lists.
		endView = LayoutInflater.from(this).inflate(R.layout.view_end, null);
		endView2 = LayoutInflater.from(this).inflate(R.layout.view_end, null);
		endView3 = LayoutInflater.from(this).inflate(R.layout.view_end, null);
		// Pull-down asks for page 0 with type 122 and pull-up for the page after the current one
		// with type 121; the three listeners differ only in the view fields they use.
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The end footer is removed before a refresh, since the refreshed data may have
				// more pages; showMainLayout or message 3 adds it back when the end is reached.
				if (postList.get(typefilter).getFooterViewsCount() > 0) {
					postList.get(typefilter).removeFooterView(endView);
				}
				if (!TextUtils.isEmpty(lastUpdate)) {
					mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				task.execute(0, 122);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Example: with pageIndexs at 1 the task asks for page 2, and GetDataTask moves
				// the index to 2 only if that page passes its check.
				task = new GetDataTask();
				task.execute(pageIndexs[typefilter] + 1, 121);
			}
		});
		mPullRefreshScrollView2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if (postList.get(typefilter).getFooterViewsCount() > 0) {
					postList.get(typefilter).removeFooterView(endView2);
				}
				if (!TextUtils.isEmpty(lastUpdate)) {
					mPullRefreshScrollView2.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				task.execute(0, 122);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				task = new GetDataTask();
				task.execute(pageIndexs[typefilter] + 1, 121);
			}
		});
		mPullRefreshScrollView3.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if (postList.get(typefilter).getFooterViewsCount() > 0) {
					postList.get(typefilter).removeFooterView(endView3);
				}
				if (!TextUtils.isEmpty(lastUpdate)) {
					mPullRefreshScrollView3.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				task.execute(0, 122);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				task = new GetDataTask();
				task.execute(pageIndexs[typefilter] + 1, 121);
			}
		});
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		mScrollView2 = mPullRefreshScrollView2.getRefreshableView();
		mScrollView3 = mPullRefreshScrollView3.getRefreshableView();
		// Moving a finger while this tab is refreshing ends the refresh, cancels the page task and
		// cancels requests with the tab's tag; returning false leaves the touch to the scroll
		// view, so the list still scrolls.
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 处理上拉刷新时，用户再次滑动列表
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (mPullRefreshScrollView.isRefreshing()) {
						if (mPullRefreshScrollView.isRefreshing()) {
							mPullRefreshScrollView.onRefreshComplete();
							cancelPageTask();
						}
						// The tag is the same key httpPost sets on its request, so only requests
						// for this theme and tab are cancelled.
						mQueue.cancelAll("ForumPostListActivity" + typefilter + "_" + entity.getThemeId());
					}
				}
				return false;
			}
		});
		mScrollView2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 处理上拉刷新时，用户再次滑动列表
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (mPullRefreshScrollView2.isRefreshing()) {
						if (mPullRefreshScrollView2.isRefreshing()) {
							mPullRefreshScrollView2.onRefreshComplete();
							cancelPageTask();
						}
						mQueue.cancelAll("ForumPostListActivity" + typefilter + "_" + entity.getThemeId());
					}
				}
				return false;
			}
		});
		mScrollView3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 处理上拉刷新时，用户再次滑动列表
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (mPullRefreshScrollView3.isRefreshing()) {
						if (mPullRefreshScrollView3.isRefreshing()) {
							mPullRefreshScrollView3.onRefreshComplete();
							cancelPageTask();
						}
						mQueue.cancelAll("ForumPostListActivity" + typefilter + "_" + entity.getThemeId());
					}
				}
				return false;
			}
		});
		
		emptyLayout = (RelativeLayout) findViewById(R.id.rlayout_empty);
		emptyLayout2 = (RelativeLayout) findViewById(R.id.rlayout_empty_2);
		emptyLayout3 = (RelativeLayout) findViewById(R.id.rlayout_empty_3);
		onlineEmpty = (LinearLayout) findViewById(R.id.llayout_online_empty);
		onlineEmpty2 = (LinearLayout) findViewById(R.id.llayout_online_empty_2);
		onlineEmpty3 = (LinearLayout) findViewById(R.id.llayout_online_empty_3);
		offlineEmpty = (LinearLayout) findViewById(R.id.llayout_offline_empty);
		offlineEmpty2 = (LinearLayout) findViewById(R.id.llayout_offline_empty_2);
		offlineEmpty3 = (LinearLayout) findViewById(R.id.llayout_offline_empty_3);
		// All online and offline empty views start hidden; showEmptyLayout later shows one of them
		// for a tab.
		onlineEmpty.setVisibility(View.GONE);
		onlineEmpty2.setVisibility(View.GONE);
		onlineEmpty3.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);
		offlineEmpty2.setVisibility(View.GONE);
		offlineEmpty3.setVisibility(View.GONE);
		mainLayout = (LinearLayout) findViewById(R.id.llayout_post_list_main);
		mainLayout2 = (LinearLayout) findViewById(R.id.llayout_post_list_main_2);
		mainLayout3 = (LinearLayout) findViewById(R.id.llayout_post_list_main_3);
		postList.add(0, (ListInScroll) findViewById(R.id.list_post_newest));
		postList.add(1, (ListInScroll) findViewById(R.id.list_post_hot));
		postList.add(2, (ListInScroll) findViewById(R.id.list_post_boutique));
		// Each list gets its own copy of the theme header, inflated with the list as parent for
		// layout params but not attached; addHeaderView attaches it.
		theme = (LinearLayout) getLayoutInflater().inflate(R.layout.item_forum_theme, postList.get(0), false);
		themeIcon = (NetworkImageView) theme.findViewById(R.id.image_theme_icon);
		themeName = (TextView) theme.findViewById(R.id.text_theme_name);
		themeNum = (TextView) theme.findViewById(R.id.text_theme_num);
		themeNum.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		themeDescp = (TextView) theme.findViewById(R.id.text_theme_descp);
		View line = theme.findViewById(R.id.theme_line);
		if (!TextUtils.isEmpty(entity.getThemeIcon())) {
			themeIcon.setImageUrl(entity.getThemeIcon(), loader);
		}
		themeName.setText(entity.getThemeName());
		// The posts string is a format string filled with the theme's post count.
		String numText = String.format(getResources().getString(R.string.posts), entity.getThemeNum());
		themeNum.setText(numText);
		themeDescp.setText(entity.getThemeDescp());
		// The divider line in the theme header is hidden in every tab.
		line.setVisibility(View.GONE);
		postList.get(0).addHeaderView(theme);
		theme2 = (LinearLayout) getLayoutInflater().inflate(R.layout.item_forum_theme, postList.get(1), false);
		themeIcon2 = (NetworkImageView) theme2.findViewById(R.id.image_theme_icon);
		themeName2 = (TextView) theme2.findViewById(R.id.text_theme_name);
		themeNum2 = (TextView) theme2.findViewById(R.id.text_theme_num);
		themeNum2.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		themeDescp2 = (TextView) theme2.findViewById(R.id.text_theme_descp);
		View line2 = theme2.findViewById(R.id.theme_line);
		if (!TextUtils.isEmpty(entity.getThemeIcon())) {
			themeIcon2.setImageUrl(entity.getThemeIcon(), loader);
		}
		themeName2.setText(entity.getThemeName());
		numText = String.format(getResources().getString(R.string.posts), entity.getThemeNum());
		themeNum2.setText(numText);
		themeDescp2.setText(entity.getThemeDescp());
		line2.setVisibility(View.GONE);
		postList.get(1).addHeaderView(theme2);
		theme3 = (LinearLayout) getLayoutInflater().inflate(R.layout.item_forum_theme, postList.get(2), false);
		themeIcon3 = (NetworkImageView) theme3.findViewById(R.id.image_theme_icon);
		themeName3 = (TextView) theme3.findViewById(R.id.text_theme_name);
		themeNum3 = (TextView) theme3.findViewById(R.id.text_theme_num);
		themeNum3.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		themeDescp3 = (TextView) theme3.findViewById(R.id.text_theme_descp);
		View line3 = theme3.findViewById(R.id.theme_line);
		if (!TextUtils.isEmpty(entity.getThemeIcon())) {
			themeIcon3.setImageUrl(entity.getThemeIcon(), loader);
		}
		themeName3.setText(entity.getThemeName());
		numText = String.format(getResources().getString(R.string.posts), entity.getThemeNum());
		themeNum3.setText(numText);
		themeDescp3.setText(entity.getThemeDescp());
		line3.setVisibility(View.GONE);
		postList.get(2).addHeaderView(theme3);
		
		// Pinned-post containers come after the theme header, so each list has two header views,
		// which onItemClick subtracts.
		topLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_top, postList.get(0), false);
		postList.get(0).addHeaderView(topLayout);
		topLayout2 = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_top, postList.get(1), false);
		postList.get(1).addHeaderView(topLayout2);
		topLayout3 = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_top, postList.get(2), false);
		postList.get(2).addHeaderView(topLayout3);
		// A footer is added before setAdapter and removed right after; older Android versions only
		// accept footers added before setAdapter, so this lets the later addFooterView calls work.
		for (int i = 0; i < 3; i ++) {
			switch (i) {
			case 0:
				postList.get(i).addFooterView(endView);
				break;
			case 1:
				postList.get(i).addFooterView(endView2);
				break;
			case 2:
				postList.get(i).addFooterView(endView3);
				break;
			}
			// Each list gets its own adapter, but every adapter reads posts for the current
			// typefilter.
			postList.get(i).setAdapter(postAdapter.get(i));
			switch (i) {
			case 0:
				postList.get(i).removeFooterView(endView);
				break;
			case 1:
				postList.get(i).removeFooterView(endView2);
				break;
			case 2:
				postList.get(i).removeFooterView(endView3);
				break;
			}
			postList.get(i).setOnItemClickListener(this);
		}
		
		postImage = (ImageView) findViewById(R.id.image_post);
		// checkLogin 0 opens login with request 11 and 1 opens the editor with request 10; other
		// values do nothing.
		postImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				int loginState = FmTmApplication.getInstance().checkLogin();
				if (loginState == 0) {
					//如果未登录跳到登录界面
					startActivityForResult(new Intent(ForumPostListActivity.this, LoginActivity.class), 11);
					overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
				} else if (1 == loginState){
					Intent intent = new Intent(ForumPostListActivity.this, PublishPostActivity.class);
					intent.putExtra("themeAuth", entity.getThemeAuth());
					intent.putExtra("themeId", entity.getThemeId());
					startActivityForResult(intent, 10);
				}
				
			}
		});
	}
	
	/**
	 * Request 10 is the post editor, whose result codes 10, 11 and 12 mean posted, posted pending
	 * review and image upload failed; request 11 is login, and RESULT_OK from it opens the editor.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10) {
			switch (resultCode) {
			case 10:
				Toast.makeText(this, getString(R.string.post_succ), Toast.LENGTH_SHORT).show();
				//发表成功,重新刷新列表
				maxPages[typefilter] = -1;
				pageIndexs[typefilter] = 0;
				// With maxPages back at -1 and the index at 0, the reload starts from page 0 with
				// an unknown page count.
				task = new GetDataTask();
				// Only one parameter is passed; page 0 always passes GetDataTask's first test, so
				// params[1] is never read.
				task.execute(0);
				break;
			case 11:
				Toast.makeText(this, getString(R.string.post_succ_and_review), Toast.LENGTH_SHORT).show();
				break;
			case 12:
				// The editor puts the failure text in the msg extra.
				String errorMessage = data.getStringExtra("msg");
				Toast.makeText(this, getString(R.string.image_upload_fail) + errorMessage, Toast.LENGTH_SHORT).show();
				break;
			}
		} else if (requestCode == 11 && resultCode == RESULT_OK){
			//登录成功后跳到发帖页面
			Intent intent = new Intent(this, PublishPostActivity.class);
			intent.putExtra("themeAuth", entity.getThemeAuth());
			intent.putExtra("themeId", entity.getThemeId());
			startActivityForResult(intent, 10);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Loads the current tab's first page. In state NETWORK_ON it fetches from the network; any other
	 * state parses the cached page 0.
	 */
	private void initLayout() {
		if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
			httpPost();
		} else {
			String jsonStr = JsonCacheUtil.getEntityJsonStr("ForumPostListActivity" + typefilter + "_" + entity.getThemeId());//离线模式是默认取第一页的数据
			boolean isHaveData = parseJsonStr(jsonStr);
			if (!isHaveData) {//没有离线数据,显示空页面
				showEmptyLayout(false);
			}
		}
	}
	
	/**
	 * Returns false without parsing when the string is null or empty, and false when resCode is
	 * not 0 or the content is missing; in those cases the layout is left as it was. Otherwise
	 * showMainLayout runs before the result is decided.
	 */
	private boolean parseJsonStr(String jsonStr) {
		boolean isResult = false;
		if (!TextUtils.isEmpty(jsonStr)) {
			// The TypeReference keeps the generic type, so fastjson builds a BaseEntity whose
			// content is a PostListEntity.
			BaseEntity<PostListEntity> baseEntity = JSON.parseObject(jsonStr, 
					new TypeReference<BaseEntity<PostListEntity>>() {});
			if (null != baseEntity && baseEntity.getResCode() == 0 && baseEntity.getResContent() != null) {
				PostListEntity postListEntity = baseEntity.getResContent();
				showMainLayout(postListEntity);
				// A later page with no posts counts as no data, so its page index is rolled back.
				isResult = pageIndexs[typefilter] == 0 || (postListEntity.getPostlist() != null
						&& postListEntity.getPostlist().size() > 0);
			}
		}
		return isResult;
	}
	
	/**
	 * Shows the current tab's list, hides the other tabs and adds one page of posts. On page 0 it
	 * also resets the tab's posts and page count and, the first time, builds the pinned posts; it
	 * then sets the pull mode to both directions, or to pull-down only when the end is reached.
	 */
	private void showMainLayout(PostListEntity postListEntity) {
		switch (typefilter) {
		case 0:
			emptyLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			mPullRefreshScrollView.setVisibility(View.VISIBLE);
			mPullRefreshScrollView2.setVisibility(View.GONE);
			mPullRefreshScrollView3.setVisibility(View.GONE);
			break;
		case 1:
			emptyLayout2.setVisibility(View.GONE);
			mainLayout2.setVisibility(View.VISIBLE);
			mPullRefreshScrollView.setVisibility(View.GONE);
			mPullRefreshScrollView2.setVisibility(View.VISIBLE);
			mPullRefreshScrollView3.setVisibility(View.GONE);
			break;
		case 2:
			emptyLayout3.setVisibility(View.GONE);
			mainLayout3.setVisibility(View.VISIBLE);
			mPullRefreshScrollView.setVisibility(View.GONE);
			mPullRefreshScrollView2.setVisibility(View.GONE);
			mPullRefreshScrollView3.setVisibility(View.VISIBLE);
			break;
		}
		if (pageIndexs[typefilter] == 0) {
			// Page 0 replaces everything loaded before, so a pull-down refresh does not append
			// duplicates.
			posts.get(typefilter).clear();
			int total = postListEntity.getTotal();
			// With 25 posts per page, total 51 gives ceil(2.04) = 3 pages (0 to 2). Total 0 gives
			// 0, and GetDataTask then refuses every request but page 0 until the value is reset to -1.
			maxPages[typefilter] = (int) Math.ceil(total / 25.0);
			// Pinned posts are built only while topPosts is empty, so later page-0 loads of any
			// tab leave them as they are; the same rows go into all three containers.
			if (topPosts.size() == 0) {
				List<PostListTopEntity> tops = postListEntity.getToplist();
				if (tops != null && tops.size() > 0) {
					topLayout.setVisibility(View.VISIBLE);
					topLayout2.setVisibility(View.VISIBLE);
					topLayout3.setVisibility(View.VISIBLE);
					topPosts = tops;
					// Each container needs its own row views, so the same loop runs once per
					// container.
					for (int i = 0; i < topPosts.size(); i ++) {
						final PostListTopEntity topEntity = topPosts.get(i);
						View itemTop = View.inflate(this, R.layout.item_post_top, null);
						EmojiconTextView topTitle = (EmojiconTextView) itemTop.findViewById(R.id.text_top_title);
						View line = itemTop.findViewById(R.id.bottom_line);
						topTitle.setText(topEntity.getPostTitle());
						// The last pinned row hides its divider.
						if (i == topPosts.size() - 1) {
							line.setVisibility(View.GONE);
						}
						itemTop.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								int postId = topEntity.getPostId();
								Intent intent = new Intent(ForumPostListActivity.this, ForumPostDetailActivity.class);
								intent.putExtra("postId", postId);
								startActivity(intent);
							}
						});
						topLayout.addView(itemTop);
					}
					for (int i = 0; i < topPosts.size(); i ++) {
						final PostListTopEntity topEntity = topPosts.get(i);
						View itemTop = View.inflate(this, R.layout.item_post_top, null);
						EmojiconTextView topTitle = (EmojiconTextView) itemTop.findViewById(R.id.text_top_title);
						View line = itemTop.findViewById(R.id.bottom_line);
						topTitle.setText(topEntity.getPostTitle());
						if (i == topPosts.size() - 1) {
							line.setVisibility(View.GONE);
						}
						itemTop.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								int postId = topEntity.getPostId();
								Intent intent = new Intent(ForumPostListActivity.this, ForumPostDetailActivity.class);
								intent.putExtra("postId", postId);
								startActivity(intent);
							}
						});
						topLayout2.addView(itemTop);
					}
					for (int i = 0; i < topPosts.size(); i ++) {
						final PostListTopEntity topEntity = topPosts.get(i);
						View itemTop = View.inflate(this, R.layout.item_post_top, null);
						EmojiconTextView topTitle = (EmojiconTextView) itemTop.findViewById(R.id.text_top_title);
						View line = itemTop.findViewById(R.id.bottom_line);
						topTitle.setText(topEntity.getPostTitle());
						if (i == topPosts.size() - 1) {
							line.setVisibility(View.GONE);
						}
						itemTop.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								int postId = topEntity.getPostId();
								Intent intent = new Intent(ForumPostListActivity.this, ForumPostDetailActivity.class);
								intent.putExtra("postId", postId);
								startActivity(intent);
							}
						});
						topLayout3.addView(itemTop);
					}
				} else {
					// With no pinned posts the containers hide; this branch runs again on each
					// page 0 until pinned posts arrive.
					topLayout.setVisibility(View.GONE);
					topLayout2.setVisibility(View.GONE);
					topLayout3.setVisibility(View.GONE);
				}
			}
		}
		// Pull-up is enabled first and turned off below when this page shows the end.
		switch (typefilter) {
		case 0:
			mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
			break;
		case 1:
			mPullRefreshScrollView2.setMode(PullToRefreshBase.Mode.BOTH);
			break;
		case 2:
			mPullRefreshScrollView3.setMode(PullToRefreshBase.Mode.BOTH);
			break;
		}
		List<PostListPostEntity> postEntityList = postListEntity.getPostlist();
		if (postEntityList != null && postEntityList.size() > 0) {
			posts.get(typefilter).addAll(postEntityList);
			// Example: a page of 18 posts is short of 25, so it is taken as the last page and the
			// end footer shows; a full page of 25 keeps pull-up on.
			if (postEntityList.size() < 25) {//只保留下拉刷新
				switch (typefilter) {
				case 0:
					mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					if (postList.get(typefilter).getFooterViewsCount() < 1) {
						postList.get(typefilter).addFooterView(endView, null, false);
					}
					break;
				case 1:
					mPullRefreshScrollView2.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					if (postList.get(typefilter).getFooterViewsCount() < 1) {
						postList.get(typefilter).addFooterView(endView2, null, false);
					}
					break;
				case 2:
					mPullRefreshScrollView3.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					if (postList.get(typefilter).getFooterViewsCount() < 1) {
						postList.get(typefilter).addFooterView(endView3, null, false);
					}
					break;
				}
			}
		} else {
			if (pageIndexs[typefilter] == 0) {//如果是第一页且没有帖子,显示结束视图
				switch (typefilter) {
				case 0:
					mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					if (postList.get(typefilter).getFooterViewsCount() < 1) {
						postList.get(typefilter).addFooterView(endView, null, false);
					}
					break;
				case 1:
					mPullRefreshScrollView2.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					if (postList.get(typefilter).getFooterViewsCount() < 1) {
						postList.get(typefilter).addFooterView(endView2, null, false);
					}
					break;
				case 2:
					mPullRefreshScrollView3.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					if (postList.get(typefilter).getFooterViewsCount() < 1) {
						postList.get(typefilter).addFooterView(endView3, null, false);
					}
					break;
				}
			}
		}
		// Only the current tab's adapter is refreshed.
		postAdapter.get(typefilter).notifyDataSetChanged();
		
	}
	
	/**
	 * Hides the current tab's list and shows its empty layout, with the online variant when a
	 * page-0 reply held no usable content and the offline variant when a request failed or no
	 * cached page could be read.
	 */
	private void showEmptyLayout(boolean isOnline) {
		switch (typefilter) {
		case 0:
			mainLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			if (isOnline) {
				onlineEmpty.setVisibility(View.VISIBLE);
				offlineEmpty.setVisibility(View.GONE);
			} else {
				onlineEmpty.setVisibility(View.GONE);
				offlineEmpty.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			mainLayout2.setVisibility(View.GONE);
			emptyLayout2.setVisibility(View.VISIBLE);
			if (isOnline) {
				onlineEmpty2.setVisibility(View.VISIBLE);
				offlineEmpty2.setVisibility(View.GONE);
			} else {
				onlineEmpty2.setVisibility(View.GONE);
				offlineEmpty2.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			mainLayout3.setVisibility(View.GONE);
			emptyLayout3.setVisibility(View.VISIBLE);
			if (isOnline) {
				onlineEmpty3.setVisibility(View.VISIBLE);
				offlineEmpty3.setVisibility(View.GONE);
			} else {
				onlineEmpty3.setVisibility(View.GONE);
				offlineEmpty3.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	/**
	 * Sends the request for the current tab at its pageIndexs value. Tab and key are captured now,
	 * so a reply that comes after a tab switch still carries the tab it was for and the Handler
	 * can set it aside.
	 */
	private void httpPost() {
		final String key = "ForumPostListActivity" + typefilter + "_" + entity.getThemeId();
		final int tab = typefilter;
		String fid = "forumPostList";
		// Example: theme id 42, tab 1 and page 3 give {"themeId":42,"typefilter":1,"pageIndex":3}.
		String content = "{\"themeId\":" + entity.getThemeId() + ",\"typefilter\":" + typefilter + ",\"pageIndex\":" + pageIndexs[typefilter] + "}";
		// Dismissing the dialog, by the user or by the Handler after a reply, cancels requests
		// with this key.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mQueue.cancelAll(key);
			}
		});
		JsonObjectRequest request = new JsonObjectRequest(
				FMutils.PostUrlContent(this, fid, FmTmApplication.getInstance().getFMUtil()), 
				content, 
				new Listener<JSONObject>() {
					
					// The dialog shows only when the tab's pull view is not refreshing, since a
					// pull has its own indicator.
					@Override
					public void onPreExecute() {
						super.onPreExecute();
						switch (typefilter) {
						case 0:
							if (!dialog.isShowing() && mPullRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
								dialog.show();
							}
							break;
						case 1:
							if (!dialog.isShowing() && mPullRefreshScrollView2.getState() != PullToRefreshBase.State.REFRESHING) {
								dialog.show();
							}
							break;
						case 2:
							if (!dialog.isShowing() && mPullRefreshScrollView3.getState() != PullToRefreshBase.State.REFRESHING) {
								dialog.show();
							}
							break;
						}
					}
					
					@Override
					public void onSuccess(JSONObject obj) {
						// The reply reaches the Handler as text, with the tab captured at send
						// time in arg1.
						handler.obtainMessage(2, tab, 0, obj.toString()).sendToTarget();
					}
					
					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						// On error, requests with this key are cancelled and message 1 carries the
						// tab.
						mQueue.cancelAll(key);
						handler.obtainMessage(1, tab, 0).sendToTarget();
					}
				});
		// The tag equals the cache key, so the dismiss, touch and error handlers can cancel by it.
		request.setTag(key);
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(request);
	}

	/**
	 * Positions count the two header views, so position 2 is the first post and header taps give a
	 * negative index, which is ignored; the post comes from the current tab, the only visible
	 * list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		position -= ((ListView) parent).getHeaderViewsCount();
		if (position < 0) {
			return;
		}
		int postId = 0;
		switch (parent.getId()) {
		case R.id.list_post_newest:
		case R.id.list_post_hot:
		case R.id.list_post_boutique:
			postId = posts.get(typefilter).get(position).getPostId();
			break;
		}
		Intent intent = new Intent(this, ForumPostDetailActivity.class);
		intent.putExtra("postId", postId);
		startActivity(intent);
	}
	
	/**
	 * Stops the queue made in onCreate before the activity goes.
	 */
	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}
	
	/**
	 * Back is consumed here and routed through exitMakeSure instead of closing at once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitMakeSure();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * If the app holds a non-empty unfinished post, asks before leaving; confirming clears it and
	 * exits, cancel keeps both. With no such post it exits at once.
	 */
	private void exitMakeSure() {
		PostPublishInfo info = FmTmApplication.getInstance().getPostPublishInfo();
		if (info != null && !info.isEmpty()) {
			final CustomDialog dialog = new CustomDialog(this);
			dialog.setMessage(getString(R.string.post_not_complete));
			dialog.setRightButton(getString(R.string.ok), new CustomDialog.OnRightClickListener() {
				
				@Override
				public void onClickListener() {
					FmTmApplication.getInstance().setPostPublishInfo(null);
					exit();
				}
			});
			dialog.setLeftButton(getString(R.string.cancel), null);
			dialog.show();
		} else {
			exit();
		}
	}
	
	/**
	 * Holds a row's child views in the row's tag so getView looks them up once per inflated row.
	 */
	private static class ViewHolder {
		ImageView boutique;
		ImageView hot;
		EmojiconTextView title;
		ImageView picture;
		TextView postBy;
		ImageView postLevel;
		TextView rewardScore;
		ImageView rewardImage;
		TextView reward;
		TextView postFromOrTime;
		TextView postReply;
		View line;
	}
	
	/**
	 * All three instances read posts through the current typefilter, so each shows the current
	 * tab's posts when notified.
	 */
	private class PostAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return posts.get(typefilter).size();
		}

		@Override
		public Object getItem(int position) {
			return posts.get(typefilter).get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses its holder; every field is set again below, so nothing from a
			// previous post carries over.
			if (convertView == null) {
				convertView = View.inflate(ForumPostListActivity.this, R.layout.item_post_simple, null);
				holder = new ViewHolder();
				holder.boutique = (ImageView) convertView.findViewById(R.id.image_boutique);
				holder.hot = (ImageView) convertView.findViewById(R.id.image_hot);
				holder.title = (EmojiconTextView) convertView.findViewById(R.id.text_post_title);
				holder.picture = (ImageView) convertView.findViewById(R.id.image_pic);
				holder.postBy = (TextView) convertView.findViewById(R.id.text_post_by);
				holder.postLevel = (ImageView) convertView.findViewById(R.id.image_post_level);
				holder.rewardScore = (TextView) convertView.findViewById(R.id.text_reward_score);
				holder.rewardImage = (ImageView) convertView.findViewById(R.id.image_reward);
				holder.reward = (TextView) convertView.findViewById(R.id.text_reward);
				holder.postFromOrTime = (TextView) convertView.findViewById(R.id.text_post_from_or_time);
				holder.postReply = (TextView) convertView.findViewById(R.id.text_post_reply);
				holder.line = convertView.findViewById(R.id.bottom_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PostListPostEntity postListPostEntity = posts.get(typefilter).get(position);
			int posttype = postListPostEntity.getPosttype();
			// 第0位: 热帖, 第1位: 精华
			if (1 == (posttype & 1)) {
				holder.hot.setVisibility(View.VISIBLE);
			} else {
				holder.hot.setVisibility(View.GONE);
			}
			// Example: posttype 3 sets both bits and shows both marks; 2 shows only the boutique
			// mark.
			if (2 == (posttype & 2)) {
				holder.boutique.setVisibility(View.VISIBLE);
			} else {
				holder.boutique.setVisibility(View.GONE);
			}

			holder.title.setText(postListPostEntity.getPostTitle());
			if (1 == postListPostEntity.getPicExist()) {
				holder.picture.setVisibility(View.VISIBLE);
			} else {
				holder.picture.setVisibility(View.GONE);
			}
			String name = postListPostEntity.getPostBy();
			// Names over 10 characters are cut to their first 9 plus three dots, so a 12-character
			// name shows 9 characters and the dots.
			if (name.length() > 10) {
				name = name.substring(0, 9) + "...";
			}
			holder.postBy.setText(name);
			FmTmApplication.getInstance().setLevelImage(holder.postLevel, postListPostEntity.getPostLv());
			int rewardScore = postListPostEntity.getRewardScore();
			int reward = postListPostEntity.getReward();
			if (rewardScore > 0) {
				holder.rewardScore.setVisibility(View.VISIBLE);
				holder.rewardScore.setText(String.format(getResources().getString(R.string.rewardScore), rewardScore));
			} else {
				holder.rewardScore.setVisibility(View.GONE);
			}
			if (reward > 0) {
				holder.rewardImage.setVisibility(View.VISIBLE);
				holder.reward.setVisibility(View.VISIBLE);
				holder.reward.setText(String.format(getResources().getString(R.string.reward), reward));
			} else {
				holder.rewardImage.setVisibility(View.GONE);
				holder.reward.setVisibility(View.GONE);
			}
			String time = postListPostEntity.getPostTime();
			holder.postFromOrTime.setText(time);
			// A reply count of 0 shows no text rather than 0.
			if (postListPostEntity.getReplyNum() != 0) {
				holder.postReply.setText(postListPostEntity.getReplyNum() + "");
			} else {
				holder.postReply.setText(null);
			}
			// The last row hides its divider; this is checked on every bind because rows are
			// recycled.
			if (position == posts.get(typefilter).size() - 1) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	
	/**
	 * Cancels the page task of a pull abandoned by touch. A task that already ran has moved the
	 * tab's page index, so a later page is put back and asked for again.
	 */
	private void cancelPageTask() {
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.FINISHED
					&& pageIndexs[typefilter] > 0) {
				pageIndexs[typefilter] --;
			}
			// The task field is cleared, so a later call does nothing until a new task is started.
			task.cancel(true);
			task = null;
		}
	}

	/**
	 * Does the page check off the main thread, with params[0] the page and params[1] the type for
	 * message 3; it returns null, so nothing follows on completion.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

		/**
		 * A page passes when it is page 0, when the count is unknown (-1), or when it is positive and
		 * above the page.
		 * With maxPages 3, pages 0 to 2 pass and page 3 sends message 3 with params[1].
		 */
		@Override
		protected String[] doInBackground(Integer... params) {
			// params[0]: 页码, params[1]: 已到末页时提示的类型
			if (params[0] == 0 || (maxPages[typefilter] > 0 && params[0] < maxPages[typefilter])
					|| maxPages[typefilter] == -1) {
				// The index moves before the request is sent, so the Handler's failure paths lower
				// it by one when it is above 0.
				pageIndexs[typefilter] = params[0];
				httpPost();
			} else {
				handler.obtainMessage(3, params[1]).sendToTarget();
			}
			
			return null;
		}
		
	}
}
