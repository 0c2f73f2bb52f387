/*
 * Shows the rewards screen: a header with the user's name, points and a check-in badge, a list of
 * tasks from the "tasklist" request, and a scrolling list of names from the "exchangebc" request.
 * initLayout uses the intent JSON or sends a request. Network callbacks post numbered messages to
 * the handler, which parses them through parseJsonStr, caches good JSON in the application and
 * JsonCacheUtil, and rebuilds the views in showMainLayout. Login-gated actions start LoginActivity
 * or SignActivity with request codes 0–4, and onActivityResult reloads through update(cmd). The
 * fields entity, pointNumber, scoreNumber and startEntity are shared by all of these paths.
 */
package com.albetra.welfare;

import aa.oo.pp.os.OffersManager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dow.android.DOW;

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
import com.bb.dd.BeiduoPlatform;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.BaseActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.ExchangeBcEntity;
import com.albetra.entity.ForumStartHotthemeEntity;
import com.albetra.entity.StartEntity;
import com.albetra.entity.WelfareTaskEntity;
import com.albetra.entity.WelfareTaskListEntity;
import com.albetra.forum.ForumPostListActivity;
import com.albetra.mine.account.LoginActivity;
import com.albetra.mine.exchange.ExchangeStoreActivity;
import com.albetra.mine.point.MyPointActivity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.CustomDialog;
import com.albetra.view.CustomTaskDialog;
import com.albetra.view.ScrollLayout;
import com.mobiqfeim.DevInit;
import com.yql.dr.sdk.DRSdk;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareActivity extends BaseActivity implements android.view.View.OnClickListener {
	private TextView title;
	private RelativeLayout titleLayout;
	private RelativeLayout progLayout;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private RelativeLayout userInfo;
	private TextView name;
	private ImageView offlineSign;
	private ImageView sign;
	private TextView offlineTip;
	private RelativeLayout onLineLayout;
	private TextView login;
	private LinearLayout taskLayout;
	private RelativeLayout signLayout;
	private LinearLayout earnRaiders;
	private LinearLayout pointLog;
	private LinearLayout exchangeStore;
	private ImageView earnRaidersImage;
	private ImageView pointLogImage;
	private ImageView exchangeStoreImage;
	private ScrollLayout scrollText;
	/**
	 * Latest pull-to-refresh task; each refresh creates a new one, because an AsyncTask instance
	 * can be executed only once.
	 */
	private GetDataTask task;
	private StartEntity startEntity;
	private TextView point;
	private TextView offlineRefresh;
	private TextView pointUnit;
	/**
	 * Read only for the last-updated label on pull-to-refresh, and only when it is non-empty.
	 */
	private String lastUpdate = null;
	/**
	 * Content of the last task list that parsed successfully; it is replaced only when newly
	 * parsed content is not equal to it.
	 */
	private WelfareTaskListEntity entity;
	private BaseEntity<WelfareTaskListEntity> baseEntity;
	private RequestQueue mQueue;
	private ImageLoader loader;
	/**
	 * Points and score shown in the header, taken from entity in showMainLayout and overwritten by
	 * check-in and rating results.
	 */
	private int pointNumber;
	
	private SharedPreferences sharedPreferences;
	/**
	 * Filled by initSdk from the start entity; while it is empty, choice refuses to open any offer
	 * wall.
	 */
	private String jiaid;
	/**
	 * Height of the check-in badge in pixels, e.g. 30 × density 2.0 = 60; showSign derives the
	 * badge width and text size from it.
	 */
	private int signHeight;
	private TextView scoreTv;
	private TextView pointTv;
	private int scoreNumber;
	/**
	 * Task the user tapped while logged out, kept so that request code 2 can run it after a
	 * successful login.
	 */
	private WelfareTaskEntity taskEntity;
	
	/**
	 * Built once from the entity fields on the first tap and reused afterwards, so later task-list
	 * changes do not update it.
	 */
	private ForumStartHotthemeEntity themeEntity = null;
	
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welfare);
		// A restored start entity is pushed back into the application so that other code reading
		// it there sees the same object.
		if (savedInstanceState != null) {
			startEntity = (StartEntity) savedInstanceState.getSerializable("startEntity");
			FmTmApplication.getInstance().setStartEntity(startEntity);
		} else {
			startEntity = FmTmApplication.getInstance().getStartEntity();
		}
		signHeight = (int) (30 * FmTmApplication.getInstance().getDensity());
		mQueue = FMutils.newRequestQueue(this);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
		sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
		
		// Order matters: the handler and views must exist before initLayout, which may parse JSON
		// and touch views or send a request right away.
		initSdk();
		initHandler();
		initView();
		initLayout();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("startEntity", FmTmApplication.getInstance().getStartEntity());
	}
	
	@Override
	public void changeSkin() {
		setTopView();
		userInfo.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().welfareUserInfoBg));
		offlineRefresh.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		titleLayout.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
	}
	
	private void initSdk() {
		if (FmTmApplication.getInstance().getStartEntity() != null) {
			jiaid = FmTmApplication.getInstance().getStartEntity().getUserInfo().getJiaid();
		}
		// With no id, none of the SDKs is initialized or given a user id, and the offer walls
		// opened by choice stay unavailable.
		if (!TextUtils.isEmpty(jiaid)) {
			if (FmTmApplication.getInstance().getBuildVersion().equals("app1")) {
				DRSdk.initialize(this, true, jiaid);
			} else {
				DRSdk.initialize(this, true, jiaid);
			}
			OffersManager.getInstance(this).setCustomUserId(jiaid);
			DOW.getInstance(this).setUserId(jiaid);
			DevInit.setCurrentUserID(this, jiaid);
			BeiduoPlatform.setUserId(jiaid);
		}
	}
	
	private void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Message codes: 1 request failed, 2 task list arrived, 3 name list arrived, 4
				// task list arrived after a login started from the check-in badge, 5 refresh after
				// a rating.
				switch (msg.what) {
				case 1:
					if (mPullRefreshScrollView.isRefreshing()) {
						mPullRefreshScrollView.onRefreshComplete();
					}
					// Clears both loading indicators, the pull header and the full-screen
					// progress, before the toast is shown.
					progLayout.setVisibility(View.GONE);
					// Network state NETWORK_ON shows the fetch-failed toast; every other state shows the
					// offline-mode toast.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						Toast.makeText(WelfareActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(WelfareActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
					}
					break;
				case 2: {
					if (mPullRefreshScrollView.isRefreshing()) {
						mPullRefreshScrollView.onRefreshComplete();
					}
					// Good JSON is cached in the application and backed up; JSON that is missing
					// or invalid switches to the offline layout.
					String jsonStr = (String) msg.obj;
					if(parseJsonStr(jsonStr)){
						FmTmApplication.getInstance().setJsonStr("WelfareActivity", jsonStr);
						JsonCacheUtil.backupEntity("WelfareActivity", jsonStr);
					}else{
						showEmptyLayout();
					}
					break;
				}
				case 3: {
					String json = (String)msg.obj;
					// The raw JSON is cached under "exchangebc" only when resCode is 0 and content
					// exists, and an empty or null name list leaves the scrolling text unchanged.
					BaseEntity<ExchangeBcEntity> baseBcEntity = JSON.parseObject(json, new TypeReference<BaseEntity<ExchangeBcEntity>>(){});
					
					if (null != baseBcEntity && baseBcEntity.getResCode() == 0 && null != baseBcEntity.getResContent()) {
						FmTmApplication.getInstance().setJsonStr("exchangebc", json);
						ExchangeBcEntity bcEntity = baseBcEntity.getResContent();
						List<String> names = bcEntity.getNamelist();
						if (names != null && names.size() > 0) {
							scrollText.setTextArray(names);
						}
					}
					break;
				}
				case 4:{
					if (mPullRefreshScrollView.isRefreshing()) {
						mPullRefreshScrollView.onRefreshComplete();
					}
					String jsonStr = (String) msg.obj;
					// Unlike case 2, a failed parse does not show the offline layout; on success
					// SignActivity opens only if today's check-in is not done yet.
					if(parseJsonStr(jsonStr)){
						FmTmApplication.getInstance().setJsonStr("WelfareActivity", jsonStr);
						JsonCacheUtil.backupEntity("WelfareActivity", jsonStr);
						if (entity.getCheckinToday() != 1) {
							Intent intent = new Intent(WelfareActivity.this, SignActivity.class);
							intent.putExtra("score", scoreNumber);
							intent.putExtra("checkinCnt", entity.getCheckinCnt());
							intent.putExtra("checkinScore", entity.getCheckinScore());
							intent.putExtra("checkinPoints", entity.getCheckinPoints());
							startActivityForResult(intent, 4);
						}
					}
					break;
				}
				case 5:
					// Sent after a rating so that the header and task list are reloaded on the
					// handler thread.
					update();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
			
		};
	}
	
	private void initView() {
		title = (TextView) findViewById(R.id.text_title);
		TypedValue typedValue = new TypedValue();
		// 200 px is a fallback used when the theme does not define the action bar size attribute.
		int actionBarHeight = 200;
		if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, this.getResources().getDisplayMetrics());
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, actionBarHeight);
		title.setLayoutParams(lp);
		titleLayout = (RelativeLayout) findViewById(R.id.rlayout_title);
		// Only the "app1" build takes the skin color for the title bar; every other build uses a
		// fixed drawable.
		if (FmTmApplication.getInstance().getBuildVersion().equals("app1")) {
			titleLayout.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		} else {
			titleLayout.setBackgroundResource(R.drawable.background_section);
		}
		progLayout = (RelativeLayout) findViewById(R.id.rlayout_prog);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);

		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Only sets the label; the list itself is reloaded by GetDataTask.
				if (!TextUtils.isEmpty(lastUpdate)) {
					mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
				}
				task = new GetDataTask();
				task.execute();
			}
		});
		offlineTip = (TextView) findViewById(R.id.text_offline_tip);
		onLineLayout = (RelativeLayout) findViewById(R.id.rlayout_online);
		offlineSign = (ImageView) findViewById(R.id.image_offline_sign);
		offlineRefresh = (TextView) findViewById(R.id.text_offline_refresh);
		offlineRefresh.setOnClickListener(this);
		offlineRefresh.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		userInfo = (RelativeLayout) findViewById(R.id.rlayout_welfare_user_info);
		userInfo.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().welfareUserInfoBg));
		name = (TextView) findViewById(R.id.text_welfare_name);
		point = (TextView) findViewById(R.id.text_welfare_point);
		pointUnit = (TextView) findViewById(R.id.text_welfare_point_unit);
		login = (TextView) findViewById(R.id.text_welfare_login_now);
		login.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		login.setOnClickListener(this);
		signLayout = (RelativeLayout) findViewById(R.id.rlayout_sign);
		signLayout.setOnClickListener(this);
		sign = (ImageView) findViewById(R.id.image_sign);
		scoreTv = (TextView) findViewById(R.id.text_score);
		pointTv = (TextView) findViewById(R.id.text_point);
		scrollText = (ScrollLayout) findViewById(R.id.layout_scroll_text);
		earnRaiders = (LinearLayout) findViewById(R.id.llayout_welfare_earn_raiders);
		earnRaiders.setOnClickListener(this);
		pointLog = (LinearLayout) findViewById(R.id.llayout_welfare_point_log);
		pointLog.setOnClickListener(this);
		exchangeStore = (LinearLayout) findViewById(R.id.llayout_welfare_exchange_store);
		exchangeStore.setOnClickListener(this);
		earnRaidersImage = (ImageView) findViewById(R.id.image_earn_raiders);
		pointLogImage = (ImageView) findViewById(R.id.image_point_log);
		exchangeStoreImage = (ImageView) findViewById(R.id.image_exchange_store);
		taskLayout = (LinearLayout) findViewById(R.id.llayout_task);
	}
	
	/**
	 * The task list JSON passed in the intent is used first. A request is made only when it is
	 * missing or invalid and the network state is NETWORK_ON; otherwise the offline layout is shown.
	 */
	public void initLayout() {
		// The header is filled first, so it shows login state even when the task list then falls
		// back to the offline layout.
		initUserInfo();
		String json = getIntent().getStringExtra("WelfareActivity");
		if(parseJsonStr(json)){
			FmTmApplication.getInstance().setJsonStr("WelfareActivity", json);
		}else if(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON){
			httpPost();
		}else{
			showEmptyLayout();
		}
	}
	
	/**
	 * Returns true for non-empty JSON that fastjson parses into a result with resCode 0 and
	 * non-null content. A null or empty string, another code or missing content gives false.
	 * showMainLayout runs only when the content differs from the current entity, so reloading
	 * identical data returns true without rebuilding the views.
	 */
	private boolean parseJsonStr(String json){
		boolean hasContent = false;
		if (!TextUtils.isEmpty(json)) {
			baseEntity = JSON.parseObject(json, new TypeReference<BaseEntity<WelfareTaskListEntity>>(){});
			if (null != baseEntity && baseEntity.getResCode() == 0 && null != baseEntity.getResContent()) {
				if(entity == null || !entity.equals(baseEntity.getResContent())){
					entity = baseEntity.getResContent();
					showMainLayout();
				}
				hasContent = true;
			}
		}
		return hasContent;
	}
	
	private void initUserInfo() {
		// checkLogin 0 shows the login link and the id line; 1 shows points and nickname from
		// startEntity. Any other value leaves the header as it is.
		if (FmTmApplication.getInstance().checkLogin() == 0) {
			login.setVisibility(View.VISIBLE);
			point.setVisibility(View.INVISIBLE);
			pointUnit.setVisibility(View.INVISIBLE);
			name.setText(getId());
		} else if (1 == FmTmApplication.getInstance().checkLogin()) {
			login.setVisibility(View.INVISIBLE);
			point.setVisibility(View.VISIBLE);
			pointUnit.setVisibility(View.VISIBLE);
			pointNumber = startEntity.getUserInfo().getPoints();
			scoreNumber = startEntity.getUserInfo().getScore();
			point.setText(pointNumber + "");
			name.setText(startEntity.getUserInfo().getNickname());
		}
	}
	
	/**
	 * Returns the formatted id line. Example: with udid "1fa3…", 0x1f = 31 and 0xa3 = 163, 163 %
	 * 100 = 63, giving "31" + jiaid + "63". With udid "05c8…", 5 is padded to "05".
	 */
	private String getId() {
		String idText = getString(R.string.offline_flush_tip);
		if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON && startEntity != null && startEntity.getUserInfo() != null) {
			String jiaid = startEntity.getUserInfo().getJiaid();
			String udid = FmTmApplication.getInstance().getFMUtil().getOriginalUdid();
			// Runs only when the network state is NETWORK_ON and startEntity has user info; otherwise the
			// offline tip text is formatted instead. The udid must start with four hex digits, or
			// substring/parseInt throws.
			if (!TextUtils.isEmpty(jiaid)) {
				if (!TextUtils.isEmpty(udid)) {
					// wrap the id with two-digit numbers taken from the first two hex bytes of the udid
					int start = Integer.parseInt(udid.substring(0, 2), 16);
					int end = Integer.parseInt(udid.substring(2, 4), 16);
					// % 100 keeps each wrapper at two digits once it is padded.
					start = start % 100;
					end = end % 100;
					if (start < 10) {
						idText = "0" + start;
					} else {
						idText = "" + start;
					}
					idText += jiaid;
					if (end < 10) {
						idText += "0" + end;
					} else {
						idText += end;
					}
				} else {
					idText = "87" + jiaid + "36";
				}
			}
		}
		return String.format(getString(R.string.id), idText);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_offline_refresh:
			// The library's setRefreshing() only shows the header; the refresh itself is started here.
			mPullRefreshScrollView.setRefreshing();
			task = new GetDataTask();
			task.execute();
			break;
		case R.id.rlayout_sign:
			// Logged-out users log in first with request code 3, whose result calls update(4) so
			// the sign screen opens after the task list reloads.
			if (FmTmApplication.getInstance().checkLogin() == 0) {
				startActivityForResult(new Intent(this, LoginActivity.class), 3);
				// The transition is set on the parent activity, so this activity is expected to
				// run inside one.
				getParent().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
			} else if (1 == FmTmApplication.getInstance().checkLogin()) {
				Intent intent = new Intent(this, SignActivity.class);
				intent.putExtra("score", scoreNumber);
				// Reads check-in data from entity, which is set only once a task list has parsed.
				intent.putExtra("checkinCnt", entity.getCheckinCnt());
				intent.putExtra("checkinScore", entity.getCheckinScore());
				intent.putExtra("checkinPoints", entity.getCheckinPoints());
				intent.putExtra("checkinToday", entity.getCheckinToday());
				startActivityForResult(intent, 4);
			}
			break;
		case R.id.text_welfare_login_now:
			startActivityForResult(new Intent(this, LoginActivity.class), 0);
			getParent().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
			break;
		case R.id.llayout_welfare_earn_raiders:
			if (entity != null) {
				// themeEntity is filled from the task list's theme fields the first time only.
				if (themeEntity == null) {
					themeEntity = new ForumStartHotthemeEntity();
					themeEntity.setThemeAuth(entity.getThemeAuth());
					themeEntity.setThemeDescp(entity.getThemeDescp());
					themeEntity.setThemeIcon(entity.getThemeIcon());
					themeEntity.setThemeId(entity.getThemeId());
					themeEntity.setThemeName(entity.getThemeName());
					themeEntity.setThemeNum(entity.getThemeNum());
				}
				Intent intent = new Intent(this, ForumPostListActivity.class);
				intent.putExtra("entity", (Parcelable) themeEntity);
				startActivity(intent);
			}
			break;
		case R.id.llayout_welfare_point_log:
			if (FmTmApplication.getInstance().checkLogin() == 0) {
				// Request code 1 opens MyPointActivity after a successful login.
				startActivityForResult(new Intent(this, LoginActivity.class), 1);
				getParent().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
			} else if (1 == FmTmApplication.getInstance().checkLogin()) {
				startActivity(new Intent(this, MyPointActivity.class));
			}
			break;
		case R.id.llayout_welfare_exchange_store:
			startActivity(new Intent(this, ExchangeStoreActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled login or sign screen changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				update();
				break;
			case 1:
				update();
				startActivity(new Intent(this, MyPointActivity.class));
				break;
			case 2:
				// Runs the task stored before the login when the task was tapped.
				update();
				doTask(taskEntity);
				break;
			case 3:
				update(4);
				break;
			case 4:
				update();
				// Falls back to the start entity's values when the sign screen returns no "point"
				// or "score" extra.
				pointNumber = data.getIntExtra("point", startEntity.getUserInfo().getPoints());
				scoreNumber = data.getIntExtra("score", startEntity.getUserInfo().getScore());
				point.setText("" + pointNumber);
				entity.setPoints(pointNumber);
				startEntity.getUserInfo().setPoints(pointNumber);
				startEntity.getUserInfo().setScore(scoreNumber);
				// Marks today as checked in locally, so showMainLayout shows the done badge even
				// before the reload sent by update() returns.
				entity.setCheckinToday(1);
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Refreshes the header on the handler's thread and reloads the task list; cmd 4 routes the
	 * reply to message 4 (open the sign screen), any other value to message 2.
	 */
	private void update(int cmd) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				initUserInfo();
			}
		});
		httpPost(cmd);
	}
	
	private void update() {
		update(0);
	}
	
	/**
	 * Offline layout: the tip fades out over 500 ms after a 2 s delay, and fillAfter keeps it
	 * hidden afterwards. Login and check-in taps are disabled, and the task rows are removed.
	 */
	private void showEmptyLayout() {
		progLayout.setVisibility(View.GONE);
		offlineTip.setVisibility(View.VISIBLE);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(500);
		fadeOut.setFillAfter(true);
		fadeOut.setStartOffset(2000);
		offlineTip.setAnimation(fadeOut);
		onLineLayout.setVisibility(View.INVISIBLE);
		offlineSign.setVisibility(View.VISIBLE);
		login.setClickable(false);
		signLayout.setClickable(false);
		taskLayout.setVisibility(View.GONE);
		offlineRefresh.setVisibility(View.VISIBLE);
		taskLayout.removeAllViews();
	}
	
	private void showMainLayout() {
		progLayout.setVisibility(View.GONE);
		offlineTip.setVisibility(View.GONE);
		onLineLayout.setVisibility(View.VISIBLE);
		offlineSign.setVisibility(View.GONE);
		// Re-enables the taps that showEmptyLayout disabled.
		login.setClickable(true);
		signLayout.setClickable(true);
		taskLayout.setVisibility(View.VISIBLE);
		offlineRefresh.setVisibility(View.GONE);
		pointNumber = entity.getPoints();
		scoreNumber = entity.getScore();
		point.setText(pointNumber + "");
		// Badge choice: 1 means already checked in; 2 (score plus points) when the next check-in
		// count is a multiple of 10, e.g. checkinCnt 9 gives (9 + 1) % 10 == 0; 0 otherwise, e.g.
		// checkinCnt 4, or when logged out.
		if (1 == entity.getCheckinToday()) {
			showSign(1);
		} else {
			if (FmTmApplication.getInstance().checkLogin() == 0) {
				showSign(0);
			} else if (1 == FmTmApplication.getInstance().checkLogin()) {
				if ((entity.getCheckinCnt() + 1) % 10 == 0) {
					showSign(2);
				} else {
					showSign(0);
				}
			}
		}
		List<WelfareTaskEntity> taskEntities = entity.getTasklist();
		// Old rows are removed first so that a changed list does not append duplicate rows.
		taskLayout.removeAllViews();
		if (taskEntities != null) {
            final int[] defaultIcons = new int[]{R.drawable.ic_platform_1,R.drawable.ic_platform_2,
                        R.drawable.ic_platform_3,R.drawable.ic_platform_4,R.drawable.ic_platform_5,
                        R.drawable.ic_platform_6,R.drawable.ic_platform_7,};
            // iconIndex advances only for tasks without an icon, so if the first and third tasks
            // lack icons they get platform icons 1 and 2.
            int iconIndex = 0, iconsLength = defaultIcons.length;
			// The loop variable hides the entity field, so inside the click listener entity is the
			// tapped task.
			for (final WelfareTaskEntity entity : taskEntities) {
				View taskView = View.inflate(this, R.layout.item_welfare_task, null);
				NetworkImageView taskIcon = (NetworkImageView) taskView.findViewById(R.id.image_task_icon);
				NetworkImageView hotIcon = (NetworkImageView) taskView.findViewById(R.id.image_hot_icon);
				TextView taskTitle = (TextView) taskView.findViewById(R.id.text_task_title);
				TextView taskDetail = (TextView) taskView.findViewById(R.id.text_task_detail);
                
				if (!TextUtils.isEmpty(entity.getTaskicon())) {
					// Clears the default image so a remote icon does not show a platform icon
					// while it loads.
					taskIcon.setDefaultImageResId(0);
					taskIcon.setmyTag(R.id.image_task_icon);
					taskIcon.setcornerImageUrl(entity.getTaskicon(), loader, FmTmApplication.getInstance().getDensity());
				} else {
                    // Passing a null URL clears any remote icon so the default resource set next
                    // is shown.
                    taskIcon.setcornerImageUrl(null, loader, FmTmApplication.getInstance().getDensity());
					// tasks without an icon cycle through the built-in platform icons
					taskIcon.setDefaultImageResId(defaultIcons[(iconIndex++) % iconsLength]);
                }
				if (!TextUtils.isEmpty(entity.getHoticon())) {
					hotIcon.setVisibility(View.VISIBLE);
					hotIcon.setImageUrl(entity.getHoticon(), loader);
				} else {
					hotIcon.setVisibility(View.GONE);
				}
				taskTitle.setText(entity.getTitle());
				taskDetail.setText(entity.getDetail());
				taskView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Only tasks flagged with login == 1 need a logged-in user; the task is
						// remembered and run from request code 2 after login.
						if (FmTmApplication.getInstance().checkLogin() == 0 && 1 == entity.getLogin()) {
							taskEntity = entity;
							startActivityForResult(new Intent(WelfareActivity.this, LoginActivity.class), 2);
							getParent().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
						} else {
							doTask(entity);
						}
					}
				});
				taskLayout.addView(taskView);
			}
		}
		
		// The name list is requested once per application run; later rebuilds replay the cached
		// JSON through message 3. The flag is set only on success, so a failed request is retried
		// on the next rebuild.
		if (!FmTmApplication.getInstance().isHasGetBc()) {		
			bcHttpPost();
		} else {
			String json = FmTmApplication.getInstance().getJsonStr("exchangebc");
			handler.obtainMessage(3, json).sendToTarget();
		}
		
	}
	
	private void doTask(final WelfareTaskEntity entity) {
		// Type 100 does nothing, 101 sends a rating, 102 opens a download URL, and every other
		// type goes to an offer wall, behind an explanation dialog when the task has one.
		final int typeid = entity.getTypeid();
		String explain = entity.getExplain();
		switch (typeid) {
		case 100:
			break;
		case 101:
			rating(entity.getTaskid());
			break;
		case 102:
			final String url = entity.getDownloadurl();
			if (!TextUtils.isEmpty(url)) {
				// downloadwebview == 1 opens the URL in the in-app WebViewActivity with share
				// data; any other value hands the URL to the system browser.
				if (entity.getDownloadwebview() == 1) {
					if (!TextUtils.isEmpty(explain)) {
						String key = "showTipsDialogState" + typeid;
						// The dialog is shown while the preference for this type id is true, which
						// is its default when the key is absent.
						boolean tipsState = sharedPreferences.getBoolean(key, true);
						if (tipsState) {
							new CustomTaskDialog(WelfareActivity.this).setImage(entity.getTaskicon(), loader).setTitle(entity.getTitle()).setExplain(explain).setRightButtonClickListener(new CustomTaskDialog.RightButtonClickListener() {

								@Override
								public void buttonClick() {
									Intent intent = new Intent(WelfareActivity.this, WebViewActivity.class);
									intent.putExtra("url", url);
									intent.putExtra("from", "WelfareActivity");
									intent.putExtra("shareIcon", entity.getShareIcon());
									intent.putExtra("shareContent", entity.getShareContent());
									startActivity(intent);
								}
							}).show();
						}
					} else {
						Intent intent = new Intent(this, WebViewActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("from", "WelfareActivity");
						intent.putExtra("shareIcon", entity.getShareIcon());
						intent.putExtra("shareContent", entity.getShareContent());
						startActivity(intent);
					}
				} else {
					try {
						Intent intent = new Intent();
						Uri uri = Uri.parse(url);
						intent.setData(uri);
						intent.setAction("android.intent.action.VIEW");
						// Targets the stock browser by explicit class name; if that activity is
						// missing, ActivityNotFoundException leads to a dialog asking the user to
						// install a browser.
						intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						CustomDialog dialog = new CustomDialog(this);
						dialog.setMessage(getString(R.string.install_browser));
						dialog.setLeftButton(getString(R.string.ok), null);
						dialog.show();
					}
				}
			}
			break;
		default:
			if (!TextUtils.isEmpty(explain)) {
				function(typeid, entity.getTitle(), explain, entity.getTaskicon());
			} else {
				choice(typeid);
			}
			break;
		}
	}
	
	private void rating(int taskid) {
		// Request body is built by hand, e.g. taskid 7 gives {"taskid":7}.
		String content = "{\"taskid\":" + taskid + "}";

		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, "rating", FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					int points = obj.getInt("points");
					int score = obj.getInt("score");
					// Values are only raised, never lowered, so a reply older than the current
					// counts cannot reduce them.
					if(points > pointNumber){
						pointNumber = points;
						startEntity.getUserInfo().setPoints(points);
					}
					if(score > scoreNumber){
						scoreNumber = score;
						startEntity.getUserInfo().setScore(score);
					}
					handler.sendEmptyMessage(5);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				// Cancels any other pending rating requests, then reports the failure through
				// message 1.
				mQueue.cancelAll("rating");
				handler.sendEmptyMessage(1);
			}
			
		});
		request.setTag("rating");
		request.setForceUpdate(true);
		mQueue.add(request);
	}
	
	private void function(final int typeid, String title, final String explain, String icon) {
		// Same per-type preference gate as the download dialog; when it is off, the offer wall
		// opens directly.
		String key = "showTipsDialogState" + typeid;
		boolean tipsState = sharedPreferences.getBoolean(key, true);
		if (tipsState) {
			new CustomTaskDialog(WelfareActivity.this).setImage(icon, loader).setTitle(title).setExplain(explain).setRightButtonClickListener(new CustomTaskDialog.RightButtonClickListener() {

				@Override
				public void buttonClick() {
					choice(typeid);
				}
			}).show();
		} else {
			choice(typeid);
		}
	}
	
	/**
	 * Maps a task type id to an offer wall: 1, 3, 6, 8 and 15 open one of the SDK walls, and other
	 * ids are ignored.
	 */
	private void choice(int cmd) {
		if (TextUtils.isEmpty(jiaid)) {
			Toast.makeText(this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
		} else {
			String userId = jiaid;
			switch (cmd) {
			case 1:
				DOW.getInstance(this).show(this);
				break;
			case 3:
				OffersManager.getInstance(this).showOffersWall();
				break;
			case 6:
				DRSdk.showOfferWall(this, 1);
				break;
			case 8:
				DevInit.showOffers(this);
				break;
			case 15:
				BeiduoPlatform.showOfferWall(this);
				break;
			default:
				break;
			}
		}
	}
	
	private void showSign(int cmd){
		int sourceId = -1;
		int width = 0;
        // Text size in sp, e.g. signHeight 60 at density 2.0 gives 60 / 2 × 8 / 24 = 10.
        int textSize = (int) (signHeight / FmTmApplication.getInstance().getDensity() * 8.0f / 24);
		switch (cmd) {
		case 0: {
			sourceId = R.mipmap.welfare_sign_score;
			// Badge width follows the image's aspect ratio: 60 × 210 / 96 = 131 px, or 60 × 270 /
			// 96 = 168 px for the wider badge in case 2.
			width = signHeight * 210 / 96;
            scoreTv.setText("+" + entity.getCheckinScore());
            scoreTv.setTextSize(textSize);
            scoreTv.setTextColor(Color.WHITE);
			scoreTv.setVisibility(View.VISIBLE);
			pointTv.setVisibility(View.GONE);
			RelativeLayout.LayoutParams scoreParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			scoreParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Offsets the score text to sit on the badge image: width / 8 from the left and
			// signHeight / 6 from the bottom.
			scoreParams.setMargins(width / 8, 0, 0, signHeight / 6);
			scoreTv.setLayoutParams(scoreParams);
			break;
		}
		case 1:
			sourceId = R.mipmap.sign;
			width = signHeight * 210 / 96;
			scoreTv.setVisibility(View.GONE);
			pointTv.setVisibility(View.GONE);
			break;
		case 2: {
			sourceId = R.mipmap.welfare_sign_score_point;
			width = signHeight * 270 / 96;
			scoreTv.setVisibility(View.VISIBLE);
			pointTv.setVisibility(View.VISIBLE);
            scoreTv.setTextColor(Color.WHITE);
            pointTv.setTextColor(Color.WHITE);
            scoreTv.setText("+" + entity.getCheckinScore());
            scoreTv.setTextSize(textSize);
            pointTv.setText(entity.getCheckinPoints() + "");
			pointTv.setTextSize(textSize);
			RelativeLayout.LayoutParams scoreParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			scoreParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			scoreParams.setMargins(width / 8, 0, 0, signHeight / 6);
			scoreTv.setLayoutParams(scoreParams);
			RelativeLayout.LayoutParams pointParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pointParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Points text sits 17/40 of the badge width from the left, slightly higher than the
			// score text.
			pointParams.setMargins(width * 17 / 40, 0, 0, signHeight / 5);
			pointTv.setLayoutParams(pointParams);
			break;
		}
		}
		// Only 0, 1 and 2 are passed in; any other value would leave sourceId at -1 and the width
		// at 0.
		sign.setImageResource(sourceId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, signHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The badge is pinned to the right edge and bottom-aligned with the points text.
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.text_welfare_point);
		signLayout.setLayoutParams(lp);
	}
	
	private void httpPost() {
		httpPost(0);
	}
	
	private void httpPost(final int cmd) {
		String fid = "tasklist";
		
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, fid, FmTmApplication.getInstance().getFMUtil()), null, new Listener<JSONObject>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				
				if (!mPullRefreshScrollView.isRefreshing()) {
					progLayout.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onSuccess(JSONObject obj) {
				// cmd 4 comes from update(4) after a login started at the check-in badge.
				if (cmd == 4) {
					handler.obtainMessage(4, obj.toString()).sendToTarget();
				} else {
					handler.obtainMessage(2, obj.toString()).sendToTarget();
				}
			}
			
			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				// Cancels queued task-list requests with this tag before reporting failure through
				// message 1.
				mQueue.cancelAll("WelfareActivity");
				handler.sendEmptyMessage(1);
			}
			
		});
		request.setTag("WelfareActivity");
		request.setForceUpdate(true);
		mQueue.add(request);
	}
	
	private void bcHttpPost() {
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, "exchangebc", FmTmApplication.getInstance().getFMUtil()), null, new Listener<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				FmTmApplication.getInstance().setHasGetBc(true);
				handler.obtainMessage(3, obj.toString()).sendToTarget();
			}
			
			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				mQueue.cancelAll("exchangebc");
				// A failed name-list request also sends message 1, which shows the failure toast
				// and hides progress.
				handler.sendEmptyMessage(1);
			}
			
		});
		request.setTag("exchangebc");
		request.setForceUpdate(true);
		mQueue.add(request);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the request queue created in onCreate.
		mQueue.stop();
	}

	@Override
	public void setTopView() {
		// Assigns the title layout as the inherited topView field.
		topView = titleLayout;
	}
	
	/**
	 * Used by pull-to-refresh and the offline refresh link; doInBackground only enqueues the
	 * task-list request, whose reply comes back through the handler, and the String[] result is
	 * always null.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String[] doInBackground(Void... params) {
			httpPost();
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
		}
	}
}
