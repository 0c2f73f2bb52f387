/*
 * Shows the forum start screen from a JSON payload parsed into ForumStartEntity, which fills a
 * banner, a list of hot posts and a list of recommended themes. The payload is taken from the
 * first source that parses: the launching intent, then the application's in-memory store, then
 * either the network (when online) or a disk backup. Network responses arrive on the main thread
 * through the handler, which parses them and saves the JSON to both memory and disk.
 * Pull-to-refresh and the offline refresh link start GetDataTask, and touching the scroll view
 * aborts a refresh that is still running. When a child screen reports changed themes,
 * onActivityResult redraws the themes and saves the payload again.
 */
package com.albetra.forum;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.BaseActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.emojicon.EmojiconTextView;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.ForumStartBannerEntity;
import com.albetra.entity.ForumStartEntity;
import com.albetra.entity.ForumStartHotpostEntity;
import com.albetra.entity.ForumStartHotthemeEntity;
import com.albetra.mine.exchange.ExchangeStoreActivity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ImageBanner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Some screens are started through getParent(), so this activity expects to be hosted inside a
 * parent activity.
 */
public class ForumActivity extends BaseActivity implements OnClickListener {

	private RelativeLayout titleLayout;
	private TextView titleText;
	private TextView exchangeText ;
	
	private RelativeLayout progLayout;
	private LinearLayout emptyLayout;
	private LinearLayout mainLayout;

	private ImageBanner imageBanner;
	private TextView morePosts;
	private TextView offlineTip;
	private TextView offlineRefresh;
	private LinearLayout todayHot;
	private LinearLayout recommendForum;
	private TextView lookMoreForum;

	private RequestQueue mQueue;
	private ImageLoader loader;
	private Handler handler;
	/**
	 * Holds the wrapper from the last successful parse; onActivityResult reuses it to serialize
	 * the updated payload.
	 */
	private BaseEntity<ForumStartEntity> baseEntity;
	/**
	 * Holds the content now on screen; parseJsonStr compares against it to skip redrawing
	 * identical data.
	 */
	private ForumStartEntity entity = null;

	private PullToRefreshScrollView mPullRefreshScrollView;	
	/**
	 * Keeps the latest task so a touch during refresh can cancel it.
	 */
	private GetDataTask task;
	/**
	 * Stays null until the first successful network response, so the pull header shows no
	 * last-update label before then.
	 */
	private String lastUpdate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum);

		// Each activity instance gets its own queue, and onDestroy stops it.
		mQueue = FMutils.newRequestQueue(ForumActivity.this);
		loader = new SelfImageoader(mQueue,FmTmApplication.getInstance().getBitmapImageCache());

		FmTmApplication.getInstance().setForumActivity(ForumActivity.this);
		// The handler must exist before initLayout, because initLayout may call httpPost, whose
		// callbacks post to it; initView must also run before initLayout, because a successful
		// parse renders into the views it looks up.
		initHandler();
		initView();
		initLayout();
	}

	/**
	 * Re-applies the current skin colour to three views only; theme post counts take the new
	 * colour only when initRecommendThemes runs again.
	 */
	@Override
	public void changeSkin(){
		offlineRefresh.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		lookMoreForum.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		titleLayout.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
	}

	private void initView() {
		titleLayout = (RelativeLayout) findViewById(R.id.rlayout_title);
		titleText = (TextView) findViewById(R.id.text_title);
		exchangeText = (TextView) findViewById(R.id.text_score_exchange);
		
		//积分兑换
		exchangeText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Started with request code 1 through the parent activity.
				getParent().startActivityForResult(new Intent(ForumActivity.this,ExchangeStoreActivity.class), 1);
			}
		});
		
		TypedValue typedValue = new TypedValue();  
		// Falls back to 200 px when the theme does not resolve actionBarSize; otherwise the
		// dimension is converted to pixels, e.g. 56dp at density 2.0 gives 112 px.
		int actionBarHeight = 200;  
		if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true))  
		{  
		    actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data,getResources().getDisplayMetrics());  
		}  
		RelativeLayout.LayoutParams titlelp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight);
		titlelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleText.setLayoutParams(titlelp);
		
		RelativeLayout.LayoutParams txtlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight);
		txtlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		txtlp.setMargins(0, 0, getResources().getDimensionPixelOffset(R.dimen.small_margin), 0);
		exchangeText.setLayoutParams(txtlp);
		
		// Only the "app1" build gets the skin colour here, but changeSkin sets the colour
		// regardless of build.
		if(FmTmApplication.getInstance().getBuildVersion().equals("app1")){
			titleLayout.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		}else{
			titleLayout.setBackgroundResource(R.drawable.background_section);
		}

		progLayout = (RelativeLayout) findViewById(R.id.rlayout_prog);

		emptyLayout = (LinearLayout) findViewById(R.id.llayout_circle_empty);
		emptyLayout.setVisibility(View.GONE);
		offlineTip = (TextView) findViewById(R.id.text_offline_tip);
		offlineRefresh = (TextView) findViewById(R.id.text_offline_refresh);
		offlineRefresh.setOnClickListener(this);
		offlineRefresh.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));

		mainLayout = (LinearLayout) findViewById(R.id.llayout_main);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

						// The label is added only once lastUpdate has been set by a successful
						// network load.
						if (!TextUtils.isEmpty(lastUpdate)) {
							mPullRefreshScrollView
									.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getString(R.string.last_update)
													+ lastUpdate);
						}
						// A new task is needed for each refresh because an AsyncTask instance can
						// be executed only once.
						task = new GetDataTask();
						task.execute();
					}
				});
		
		imageBanner = (ImageBanner) findViewById(R.id.forum_banner); 

		ScrollView mScrollView = mPullRefreshScrollView.getRefreshableView();
		mScrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					//下滑自动停止轮播
					imageBanner.stopAutoRoll();
					// Touching while a refresh runs aborts it: the header is hidden, the task is
					// cancelled and queued requests tagged "ForumActivity" are cancelled, since
					// cancelling the task alone does not reach a request that is already queued.
					if (mPullRefreshScrollView.isRefreshing()) {
						mPullRefreshScrollView.onRefreshComplete();
						if (task != null) {
							task.cancel(true);
						}
						mQueue.cancelAll("ForumActivity");
					}
					break;
				case MotionEvent.ACTION_UP:
					//开始自动轮播
					imageBanner.startAutoRoll();
					break;
				default:
				}
				// Returning false leaves the event unconsumed, so the scroll view still scrolls
				// normally.
				return false;
			}

		});

		morePosts = (TextView) findViewById(R.id.text_more_posts);
		todayHot = (LinearLayout) findViewById(R.id.llayout_today_hot);

		recommendForum = (LinearLayout) findViewById(R.id.llayout_recommend_forum);
		lookMoreForum = (TextView) findViewById(R.id.text_look_more_forum);
		lookMoreForum.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));

		morePosts.setOnClickListener(this);
		lookMoreForum.setOnClickListener(this);
	}

	/**
	 * With a valid intent payload, that payload is copied into the application store. In the
	 * network case the progress layout stays visible until the handler receives message 2 or 4.
	 */
	private void initLayout() {
		
		String jsonStr = getIntent().getStringExtra("ForumActivity");
		if(parseJsonStr(jsonStr)){
			FmTmApplication.getInstance().setJsonStr("ForumActivity",jsonStr);
		}else{
			jsonStr = FmTmApplication.getInstance().getJsonStr("ForumActivity");
			if(!parseJsonStr(jsonStr)){
				
				// NETWORK_ON is treated as online; in any other state the disk backup is tried before
				// giving up.
				if(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON){
					httpPost();
				}else{
					jsonStr = JsonCacheUtil.getEntityJsonStr("ForumActivity");
					if(!parseJsonStr(jsonStr)){
						showEmptyLayout();
					}
				}
			}
		}	
	}
	
	/**
	 * Returns true for any non-empty string that parses to resCode 0 with non-null content, even
	 * when that content equals what is already shown (then nothing is redrawn). Null or empty
	 * strings, non-zero codes and missing content return false, e.g. resCode 1 gives false and
	 * leaves the screen untouched.
	 */
	private boolean parseJsonStr(String jsonStr){
		boolean result = false;
		if(!TextUtils.isEmpty(jsonStr)){
			
			baseEntity = JSON.parseObject(jsonStr,new TypeReference<BaseEntity<ForumStartEntity>>() {
				});
			if(baseEntity!=null&&baseEntity.getResCode()==0&&baseEntity.getResContent()!= null){
				if(entity==null||(!entity.equals(baseEntity.getResContent()))){
					entity = baseEntity.getResContent();
					// Themes are kept in the application because initRecommendThemes reads them
					// from there, which lets other screens change the list.
					FmTmApplication.getInstance().setThemesList(entity.getHottheme());
					showMainLayout(entity);
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * The offline tip stays fully visible for 2000 ms, then fades over 500 ms; setFillAfter keeps
	 * it transparent afterwards.
	 */
	private void showEmptyLayout() {
		progLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		offlineTip.setVisibility(View.VISIBLE);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f,0.0f);
		fadeOut.setDuration(500);
		fadeOut.setFillAfter(true);
		fadeOut.setStartOffset(2000);
		offlineTip.setAnimation(fadeOut);
		mainLayout.setVisibility(View.GONE);
	}

	private void showMainLayout(ForumStartEntity entity) {
		progLayout.setVisibility(View.GONE);
		offlineTip.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);

		List<String> imagePaths = new ArrayList<String>();
		final List<ForumStartBannerEntity> bannerList = entity.getForumBanner();
		if (bannerList != null && bannerList.size() > 0) {
			for (int i = 0; i < bannerList.size(); i++) {
				imagePaths.add(bannerList.get(i).getBannerPic());
			}
			// The banner height keeps the first image's aspect ratio across the screen width; e.g.
			// a 750x300 image on a 1080 px screen gives 300*1080/750 = 432 px. Multiplying before
			// the integer division avoids losing precision.
			int size[] = FmTmApplication.getInstance().getImageSize(bannerList.get(0).getBannerPic());
			int bannerHeight = size[1] * FmTmApplication.getInstance().getScreenWidth() / size[0];
			LinearLayout.LayoutParams headerlp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight);
			imageBanner.setLayoutParams(headerlp);
			imageBanner.setImages(imagePaths);
			imageBanner.setOnClick(new ImageBanner.ClickListener() {
				
				@Override
				public void onClick(int position) {
					// Positions index the list captured at render time. A non-zero postId opens
					// the post and takes priority over webUrl; if neither is set, the tap does
					// nothing.
					ForumStartBannerEntity bannerEntity = bannerList.get(position);
					int postId = bannerEntity.getPostId();
					if(postId != 0){
						Intent intent = new Intent(ForumActivity.this,ForumPostDetailActivity.class);
						intent.putExtra("postId", postId);
						startActivity(intent);
					}else if(!TextUtils.isEmpty(bannerEntity.getWebUrl())){
						Intent intent = new Intent(ForumActivity.this,WebViewActivity.class);
						intent.putExtra("from", "ImageBanner");
						intent.putExtra("url", bannerEntity.getWebUrl());
						intent.putExtra("shareIcon", bannerEntity.getShareIcon());
						intent.putExtra("shareContent", bannerEntity.getShareContent());
						startActivity(intent);
					}
				}
			});
		}

		// Clearing first keeps repeated renders from stacking duplicate rows.
		todayHot.removeAllViews();
		final List<ForumStartHotpostEntity> hotpostList = entity.getHotpost();
		if (hotpostList != null && hotpostList.size() > 0) {

			for (int i = 0; i < hotpostList.size(); i++) {
				View view = View.inflate(this, R.layout.item_post_simple, null);
				ImageView boutique = (ImageView) view
						.findViewById(R.id.image_boutique);
				ImageView hot = (ImageView) view.findViewById(R.id.image_hot);
				EmojiconTextView title = (EmojiconTextView) view.findViewById(R.id.text_post_title);
				ImageView picture = (ImageView) view.findViewById(R.id.image_pic);
				TextView postBy = (TextView) view.findViewById(R.id.text_post_by);
				ImageView postLevel = (ImageView) view
						.findViewById(R.id.image_post_level);
				TextView postFromOrTime = (TextView) view
						.findViewById(R.id.text_post_from_or_time);
				TextView postReply = (TextView) view
						.findViewById(R.id.text_post_reply);
				View line = view.findViewById(R.id.bottom_line);

				final ForumStartHotpostEntity hotpostEntity = hotpostList.get(i);

				// For example, posttype 3 has both low bits set and shows both icons, while 0
				// shows neither.
				int posttype = hotpostEntity.getPosttype();
				// 第1位：热帖
				if (1 == (posttype & 1)) {
					hot.setVisibility(View.VISIBLE);
				}
				// 第2位：精品
				if (2 == (posttype & 2)) {
					boutique.setVisibility(View.VISIBLE);
				}
				title.setText(hotpostEntity.getPostTitle());
				// Only the exact value 1 reveals the picture icon.
				if (1 == hotpostEntity.getPicExist()) {
					picture.setVisibility(View.VISIBLE);
				}
				postBy.setText(hotpostEntity.getPostBy());
				FmTmApplication.getInstance().setLevelImage(postLevel,hotpostEntity.getPostLv());

				String from = String.format(
						getResources().getString(R.string.from), hotpostEntity.getPostTypeName());
				postFromOrTime.setText(from);
				// Concatenating with "" passes a String, so setText does not treat the number as a
				// resource id.
				postReply.setText("" + hotpostEntity.getReplyNum());
				// 隐藏最后一项线
				if (i == hotpostList.size() - 1) {
					line.setVisibility(View.GONE);
				}

				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ForumActivity.this,
								ForumPostDetailActivity.class);
						intent.putExtra("postId", hotpostEntity.getPostId());
						startActivity(intent);
					}
				});

				todayHot.addView(view);
			}
		}

		initRecommendThemes();
	}
	
	private void initRecommendThemes(){
		
		// Reads the application's list rather than entity, so the list reflects theme changes made
		// by other screens. Only theme types 1 and 2 get a row, and all other types are skipped.
		recommendForum.removeAllViews();
		final List<ForumStartHotthemeEntity> hotthemeList = FmTmApplication.getInstance().getThemesList();
		if (hotthemeList != null && hotthemeList.size() > 0) {

			for (int i = 0; i < hotthemeList.size(); i++) {
				
				final ForumStartHotthemeEntity hotthemeEntity = hotthemeList.get(i);
				int themeType = hotthemeEntity.getThemeType();
				if(1 == themeType || 2 == themeType){
					View view = View.inflate(this, R.layout.item_forum_theme, null);
					NetworkImageView themeIcon = (NetworkImageView) view.findViewById(R.id.image_theme_icon);
					TextView themeName = (TextView) view.findViewById(R.id.text_theme_name);
					TextView themeNum = (TextView) view.findViewById(R.id.text_theme_num);
					themeNum.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
					TextView themeDescp = (TextView) view.findViewById(R.id.text_theme_descp);	
		
					// With no icon URL the layout's default image stays in place.
					if(!TextUtils.isEmpty(hotthemeEntity.getThemeIcon())){
						themeIcon.setImageUrl(hotthemeEntity.getThemeIcon(), loader);
					}
					themeName.setText(hotthemeEntity.getThemeName());
					String numText = String.format(getResources().getString(R.string.posts), hotthemeEntity.getThemeNum());
					themeNum.setText(numText);
					themeDescp.setText(hotthemeEntity.getThemeDescp());
		
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ForumActivity.this,ForumPostListActivity.class);
							// The entity must implement Parcelable, or this cast throws
							// ClassCastException when the row is tapped.
							intent.putExtra("entity", (Parcelable) hotthemeEntity);
							startActivity(intent);
						}
					});
					recommendForum.addView(view);
				}
			}
		}
	}

	private void initHandler() {

		// Created on the main thread in onCreate, so messages are handled on the UI thread.
		// Message 2 carries a successful response string, message 3 redraws themes and message 4
		// reports a failed request.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					if ((mPullRefreshScrollView).isRefreshing()) {
						(mPullRefreshScrollView).onRefreshComplete();
					}
					String jsonStr = (String)msg.obj;
					// Only a valid response updates lastUpdate and both caches. An invalid one
					// switches to the empty layout even if older content was showing.
					if(parseJsonStr(jsonStr)){
						lastUpdate = DateFormat.getDateTimeInstance().format(
								new Date());
						FmTmApplication.getInstance().setJsonStr("ForumActivity",jsonStr);
						JsonCacheUtil.backupEntity("ForumActivity",jsonStr);				
					}else{
						showEmptyLayout();
					}

					break;
				case 3:
					initRecommendThemes();
					break;
				case 4:
					if ((mPullRefreshScrollView).isRefreshing()) {
						(mPullRefreshScrollView).onRefreshComplete();
					}
					// The toast text depends on the network state, but either way the empty layout
					// replaces the content.
					if(FmTmApplication.getInstance().getNetworkState()==FmTmApplication.NETWORK_ON){
						//获取数据失败
						Toast.makeText(ForumActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
					}else{
						//断网时，下滑刷新提示
						Toast.makeText(ForumActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
					}
					
					showEmptyLayout();
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};

	}

	/**
	 * The background work only enqueues the request and returns null. Results arrive through the
	 * handler, not through onPostExecute.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			httpPost();
			return null;
		}

	}
	
	private void httpPost(){
		
		// Every request goes through the queue created in onCreate.
		
		String fid = "forumStart";
		// The request URL is built from the "forumStart" identifier and sent with a null body.
		JsonObjectRequest req = new JsonObjectRequest(FMutils.PostUrlContent(ForumActivity.this, fid,FmTmApplication.getInstance().getFMUtil()),null,
				new Listener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject obj) {						
						// Only the string form is passed, so parsing and UI updates happen in the
						// handler on the main thread.
						handler.obtainMessage(2, obj.toString()).sendToTarget();
					}
					
					@Override
	                public void onError(FMutilsError error) {
	                    super.onError(error);

	                    // Drops every other request tagged "ForumActivity" before reporting the
	                    // failure through message 4.
	                    mQueue.cancelAll("ForumActivity");
	                    handler.sendEmptyMessage(4);
	                }
				});

		// This tag must match the one given to cancelAll elsewhere, or those cancellations would
		// miss this request.
		req.setTag("ForumActivity");
		// Sets the request's cache expiry to 2000 units of TimeUnit.DAYS.
		req.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(req);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_more_posts:
			// 更多热帖
			startActivity(new Intent(ForumActivity.this,
					MoreHotPostsActivity.class));
			break;
		case R.id.text_look_more_forum:
			// 论坛分类（主题频道）
			getParent().startActivityForResult(new Intent(ForumActivity.this,
					MoreThemesActivity.class), 0);
			break;
		case R.id.text_offline_refresh:
			// The library's setRefreshing() only shows the header; the refresh itself is started here.
			mPullRefreshScrollView.setRefreshing();
			task = new GetDataTask();
			task.execute();
			break;
		default:
			break;
		}
	}
	
	@Override  
	protected void onPause() {  
	    super.onPause();  
	    //轮播
	    imageBanner.stopAutoRoll();
	}  
	
	@Override
	public void setTopView() {
		// Hands the title bar to BaseActivity as its top view.
		topView = titleLayout;
	}  

	@Override  
    protected void onResume() {
		super.onResume();
		//开始自动轮播
        imageBanner.startAutoRoll();
        
	}  

	@Override
	protected void onDestroy() {
		
		// Stops the queue created in onCreate.
		mQueue.stop();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// With no result data, nothing is redrawn or saved.
		if(data != null){
			boolean hasChanged = data.getBooleanExtra("hasChanged", false);
			if(hasChanged){
				// The theme redraw is posted, so it runs after this method returns. Meanwhile the
				// application's theme list is written into entity and serialized to memory and
				// disk, so later loads show the changed themes. entity and baseEntity must already
				// hold a parsed payload at this point.
				handler.sendEmptyMessage(3);
				entity.setHottheme(FmTmApplication.getInstance().getThemesList());
				baseEntity.setResContent(entity);
				String jsonStr = JSON.toJSONString(baseEntity);
				FmTmApplication.getInstance().setJsonStr("ForumActivity",jsonStr);
				JsonCacheUtil.backupEntity("ForumActivity",jsonStr);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
