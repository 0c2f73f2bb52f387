/*
 * Drives the welfare screen, which shows the user's profile header, a scrolling banner, a short
 * list of exchange items and entry points to several offer walls. onCreate restores or reads the
 * launch source and sort order, binds the header buttons and, when a user id exists, initialises
 * the offer-wall SDK classes that the click handler and onDestroy later rely on. The static
 * helpers take the activity as a parameter and rebuild parts of the screen: showExchangeList or
 * showLoadFailed swap the whole content view, refreshViews refills the header, and showBanner
 * fills or requests banner text. Application-wide state held by FeimaorApplication (start entity,
 * login flag, banner cache) is read throughout, so it must be set before these helpers run.
 */
package com.albetra.feimaor.welfare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.cache.ApiRequest;
import com.android.Mobi.fmutils.request.HttpRequest;
import com.android.Mobi.fmutils.request.ImageRequest;
import com.zalmelix.dm.DMManager;
import com.evberel.AdLauncher;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.compare.FMWebviewActivity;
import com.albetra.feimaor.entity.BannerList;
import com.albetra.feimaor.entity.ExchangeInfo;
import com.albetra.feimaor.entity.ExchangeListData;
import com.albetra.feimaor.entity.StartEntity;
import com.albetra.feimaor.entity.UserInfo;
import com.albetra.feimaor.function.FMExchangeHistoryActivity;
import com.albetra.feimaor.function.FMLoginActivity;
import com.albetra.feimaor.setting.FMModificationDatumActivity;
import com.albetra.feimaor.view.CatSilverDialog;
import com.albetra.feimaor.view.CustomStorkeView;
import com.albetra.feimaor.view.DialogClickListener;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.ScrollTextView;
import com.albetra.feimaor.view.ToastUtil;
import com.albetra.wppoints.AppConnect;
import com.albetra.ymcatmoney.AdManager;
import com.albetra.ymcatmoney.os.OffersManager;

import java.util.ArrayList;
import java.util.List;

public class FMWelfareAreaActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Launch source from the "from" extra, or -1 when absent; 7 means a sort value was also
	 * passed, 20 makes onDestroy refresh the main tab, and -1 adds a bottom spacer under the
	 * exchange list.
	 */
	int fromSource;
	
	/**
	 * Sort order sent as the "sort" field of the exchange-list request; only read from the intent
	 * or saved state when fromSource is 7, otherwise it stays 0.
	 */
	private int sortType;
	
	/**
	 * Set when the avatar opens the profile-editing screen, so that the next onResume re-runs
	 * refreshViews once and then clears it.
	 */
	private boolean returnedFromDatum = false;
	
	Button refreshButton;
	
	Button userInfoWebButton;
	
	/**
	 * Bitmap shown on the load-failed screen; showLoadFailed recycles the previous one before
	 * loading a new one, so only one copy is held at a time.
	 */
	Bitmap backgroundBitmap;
	
	Button pointsButton;
	
	LoadingDialog progressDialog;
	
	RequestManager mRequestQueue;
	
	ApiRequest imageLoader;
	
	Bitmap iconBitmap;
	
	ImageView avatarView;
	
	int screenWidth = FeimaorApplication.getInstance().getDeviceInfo().getDisplayMetrics().widthPixels;
	
	int screenHeight = FeimaorApplication.getInstance().getDeviceInfo().getDisplayMetrics().heightPixels;
	
	ListView listView;
	
	ExchangeAdapter adapter;
	
	String savedJson;
	
	/**
	 * These flags guard adding header and footer views to the list; showExchangeList resets them
	 * each time because every call re-inflates a new ListView.
	 */
	boolean headerAdded = false;
	boolean footerAdded = false;
	
	/**
	 * True only when the user passes the login-type check in refreshViews; when false, tapping the
	 * points button sends the user to the login screen instead.
	 */
	private boolean canExchange = false;
	
	private Button historyButton;
	
	/**
	 * Extra top height subtracted in the load-failed spacing calculation; it stays 0 in this
	 * class.
	 */
	int topOffset = 0;
	
	float density = FeimaorApplication.getInstance().getDeviceInfo().getDisplayMetrics().density;
	
	/**
	 * Must be non-null before showExchangeList, openExchangeHall or a tap on the earn item, since
	 * all three read it without a check.
	 */
	ExchangeListData exchangeData;
	
	/**
	 * Empty unless a start entity with a user id exists at creation; an empty id means the
	 * offer-wall SDKs were never initialised, so the earn actions and onDestroy skip them.
	 */
	private String userId = "";
	
	private Context context;
	
	/**
	 * Set in onStop when the whole app has gone to the background, so the next onResume starts one
	 * ReloadThread and clears it.
	 */
	private boolean pendingReload = false;
	
	/**
	 * Static and replaced on every onCreate, so it always points at the handler of the most
	 * recently created instance of this screen.
	 */
	public static Handler handler;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welfare_area_layout);
        mRequestQueue = RequestUrlBuilder.newRequestManager(this);
        imageLoader = FeimaorApplication.getInstance().getImageLoader();
        FeimaorApplication.getInstance().addActivity(this);
        LinearLayout layout = (LinearLayout)findViewById(R.id.maind_main_background);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FeimaorApplication.getInstance().getScreenWidth(), FeimaorApplication.getInstance().getScreenHeight());
        layout.setLayoutParams(params);
        Bitmap bitmap = imageLoader.loadBitmap(R.drawable.ref_item_background, screenWidth, FeimaorApplication.getInstance().getScreenHeight());
        if (bitmap != null) {
        	BitmapDrawable bd = new BitmapDrawable(bitmap);
        	layout.setBackgroundDrawable(bd);
        }
        handler = new WelfareHandler(this, savedInstanceState);
        Intent intent = getIntent();
        // Saved state takes priority over the intent, and the saved start entity is pushed back
        // into the application before any code below reads getStartEntity, including the userId
        // lookup further down.
        if (savedInstanceState != null) {
        	StartEntity startEntity = (StartEntity) savedInstanceState.getSerializable("startEntity");
        	FeimaorApplication.getInstance().setStartEntity(startEntity);
        	fromSource = savedInstanceState.getInt("from");
        } else {
        	// A missing "from" extra yields -1, which later selects the bottom spacer in the
        	// exchange list footer.
        	fromSource = intent.getIntExtra("from", -1);
        }
        Button back = (Button)findViewById(R.id.back);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        userInfoWebButton = (Button)findViewById(R.id.welfare_user_info_web);
        userInfoWebButton.setOnClickListener(this);
        refreshButton = (Button)findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(this);
        // Hidden by default; refreshViews shows it only for users who pass the login-type check.
        refreshButton.setVisibility(View.GONE);
        if (fromSource != -1) {
        	switch (fromSource) {
			case 7:
				if (savedInstanceState != null) {
					sortType = savedInstanceState.getInt("sort");
				} else {
					sortType = intent.getIntExtra("sort", 0);
				}
				break;

			default:
				break;
			}
        }
        FeimaorApplication.getInstance().addActivity(this);
        avatarView = (ImageView)findViewById(R.id.welfare_user_avatar);
        avatarView.setOnClickListener(this);
        pointsButton = (Button)findViewById(R.id.welfare_user_points);
        historyButton = (Button)findViewById(R.id.welfare_user_exchange_history);
        // The launch work runs on the UI thread at least 100 ms later, after onCreate has returned
        // and the views above are bound.
        avatarView.postDelayed(new LaunchRunnable(this), 100);
        context = this;
        if (FeimaorApplication.getInstance().getStartEntity() != null) {
        	userId = FeimaorApplication.getInstance().getStartEntity().getUserInfo().getUserId();
        }
        // SDK initialisation needs a user id, so every later SDK call in this class is guarded by
        // the same non-empty check.
        if (!TextUtils.isEmpty(userId)) {
        	// The application channel picks between two sets of app ids from string resources:
        	// "app1" uses the set ending in 1, and any other channel uses the set ending in 0.
        	if (FeimaorApplication.getInstance().getAppChannel().equals("app1")) {
        		AdManager.getInstance(this).init(getString(R.string.ym_appid1), getString(R.string.ym_appsecret1), false);
        		AppConnect.getInstance(getString(R.string.wqt_appid1), "default", this);
        		DMManager.init(this, getString(R.string.dm_app_id1), userId);
        		AdLauncher.init(this, getString(R.string.lk_app_id1));
        	} else {
        		AdManager.getInstance(this).init(getString(R.string.ym_appid0), getString(R.string.ym_appsecret0), false);
        		AppConnect.getInstance(getString(R.string.wqt_appid0), "default", this);
        		DMManager.init(this, getString(R.string.dm_app_id0), userId);
        		AdLauncher.init(this, getString(R.string.lk_app_id0));
        	}
        	OffersManager.getInstance(this).onAppLaunch();
            OffersManager.getInstance(this).setCustomUserId(userId);
            AdLauncher.setUserId(userId);
            // The SDK is given these classes by fully qualified name, so renaming or moving them
            // requires changing these strings too.
            AdLauncher.setNativeViewClass("com.albetra.feimaor.welfare.MyNativeView");
            AdLauncher.setServiceClass("com.albetra.feimaor.welfare.MyService");
        } 
    }
    
    /**
     * Posts the exchange-list request; its body is only the sort order, for example sortType 3
     * gives {"sort":3}. The same string tags the request and is handed to the listener. Tapping
     * the reload button on the load-failed screen calls this again.
     */
    final void loadExchangeList() {
    	progressDialog = new LoadingDialog(this);
    	String json = "{\"sort\":" + sortType + "}";
        HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(this, "exchangelist", FeimaorApplication.getInstance().getDeviceInfo()), json, new ExchangeListListener(this, json));
        request.setTag(json);
        request.prepare();
        mRequestQueue.add(request);
    }
    
    // Shows the cat silver gift dialog once per install to users who are not logged in
    static void showCatSilverGift(FMWelfareAreaActivity activity) {
    	if (FeimaorApplication.getInstance().getStartEntity() != null) {
    		int catSilver = FeimaorApplication.getInstance().getStartEntity().getUserInfo().getCatSilver();
    		if (catSilver > 0) {
    			SharedPreferences preferences = activity.getSharedPreferences("settings", 0);
    			if (!preferences.getBoolean("sendCatSilver", false)) {
    				SharedPreferences.Editor editor = preferences.edit();
    				editor.putBoolean("sendCatSilver", true);
    				editor.commit();
    				if (!FeimaorApplication.getInstance().isLoggedIn()) {
    					new CatSilverDialog(activity, catSilver).show();
    				}
    			}
    		}
    	}
    }
    
    /**
     * Rebinds the header views, which is needed after showExchangeList or showLoadFailed replaced
     * the content view, and fills in avatar, name, statement and points from the current start
     * entity. canExchange is reset to false first and set to true only by the login-type check
     * below, so a logged-out user loses exchange access as soon as this runs.
     */
    final void refreshViews() {
    	historyButton = (Button)findViewById(R.id.welfare_user_exchange_history);
    	avatarView = (ImageView)findViewById(R.id.welfare_user_avatar);
    	avatarView.setOnClickListener(this);
    	pointsButton = (Button)findViewById(R.id.welfare_user_points);
    	refreshButton = (Button)findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(this);
        refreshButton.setVisibility(View.GONE);
        String avatarUrl = null;
        if (FeimaorApplication.getInstance().getStartEntity() != null) {
        	avatarUrl = FeimaorApplication.getInstance().getStartEntity().getUserInfo().getAvatarUrl();
        }
        // Without an avatar URL a bundled icon is chosen: user_info_center when loginType is 0
        // with a non-empty account, or loginType is 2, 3 or 4; otherwise default_avatar. With a
        // URL the image is fetched asynchronously and handed to CategoryIconListener.
        if (TextUtils.isEmpty(avatarUrl)) {
            if (FeimaorApplication.getInstance().getStartEntity() != null) {
            	UserInfo userInfo = FeimaorApplication.getInstance().getStartEntity().getUserInfo();
            	int source = userInfo.getLoginType();
            	if ((source == 0 && !TextUtils.isEmpty(userInfo.getAccount())) 
            			|| 3 == source || 4 == source || 2 == source) {
            		iconBitmap = imageLoader.loadBitmap(R.drawable.user_info_center);
            	} else {
            		iconBitmap = imageLoader.loadBitmap(R.drawable.default_avatar);
            	}
            } else {
            	iconBitmap = imageLoader.loadBitmap(R.drawable.default_avatar);
            }
            avatarView.setImageBitmap(iconBitmap);
        } else {
        	ImageRequest iconRequest = new ImageRequest(avatarUrl, new CategoryIconListener(this), 0, 0, null);
        	mRequestQueue.add(iconRequest);
        }
        canExchange = false;
        historyButton.setOnClickListener(this);
        historyButton.setText(Html.fromHtml("<u>" + getString(R.string.exchange_history) + "</u>"));
        TextView statementText = (TextView)findViewById(R.id.welfare_statement);
        String statement = getString(R.string.welfare_statement1) + getString(R.string.welfare_statement2);
        pointsButton.setVisibility(View.VISIBLE);
        pointsButton.setPadding(0, 0, 0, 0);
        pointsButton.setTextColor(Color.rgb(102, 102, 102));
        pointsButton.setOnClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		historyButton.setLayoutParams(params);
		historyButton.setVisibility(View.GONE);
		TextView name = (TextView)findViewById(R.id.welfare_user_name);
		String temp = getString(R.string.welfare_visitor);
		if (FeimaorApplication.getInstance().getStartEntity() != null) {
			if (!TextUtils.isEmpty(FeimaorApplication.getInstance().getStartEntity().getUserInfo().getNickname())) {
				temp = FeimaorApplication.getInstance().getStartEntity().getUserInfo().getNickname();
			}
		}
		name.setText(temp);
		// Larger text only at widths of 1080 or more, or at exactly 540; every other width keeps
		// the layout's sizes.
		if (FeimaorApplication.getInstance().getScreenWidth() >= 1080 || FeimaorApplication.getInstance().getScreenWidth() == 540) {
			statementText.setTextSize(15f);
			pointsButton.setTextSize(15f);
			name.setTextSize(15f);
		}
    	// When the user source is 211, users passing the login-type check see their account and
    	// real points. Other users see a visitor number and an underlined link-style points
    	// button. Any other user source shows a default points text, which is replaced by the same
    	// link style for users failing the check.
    	if (FeimaorApplication.getInstance().getUserSource() == 211) {
        	if (FeimaorApplication.getInstance().getStartEntity() != null) {
        		UserInfo userInfo = FeimaorApplication.getInstance().getStartEntity().getUserInfo();
        		int source = userInfo.getLoginType();
        		if ((source == 0 && !TextUtils.isEmpty(userInfo.getAccount())) 
         				|| 3 == source || 4 == source || 2 == source) {
        			statement = userInfo.getAccount();
        			int count = userInfo.getPoints();
        			// Only the digits of the points count are styled. For example, 1250 points
        			// gives length 4, so the first four characters are enlarged 1.58 times and
        			// coloured orange, and the statement suffix keeps the button's normal style.
        			int length = Integer.toString(count).length();
        			Spannable text = new SpannableString(count + getString(R.string.points_statement));
        			text.setSpan(new RelativeSizeSpan(1.58f), 0, length, 0);
        			text.setSpan(new ForegroundColorSpan(Color.rgb(255, 138, 0)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        			pointsButton.setText(text);
        			canExchange = true;
        			historyButton.setVisibility(View.VISIBLE);
        			historyButton.setText(Html.fromHtml("<u>" + getString(R.string.exchange_history) + "</u>"));
                	refreshButton.setVisibility(View.VISIBLE);
        		} else {
        			// Visitor number: two digits from the udid around the user id
        			String userNo;
                    String udid = FeimaorApplication.getInstance().getDeviceInfo().getOriginalUdid();
                    // With no udid, fixed digits surround the user id instead of digits taken from
                    // the udid.
                    if (TextUtils.isEmpty(udid)) {
                    	userNo = "87" + String.valueOf(userInfo.getUserId()) + "36";
                    } else {
                    	// Expects the udid to start with at least four hex characters. For
                    	// example, a udid starting "a3f0" gives x = 0xa3 = 163 and y = 0xf0 = 240,
                    	// reduced mod 100 to 63 and 40, producing "63" + userId + "40"; single
                    	// digits are zero-padded to two.
                    	int x = Integer.parseInt(udid.substring(0, 2), 16);
                        int y = Integer.parseInt(udid.substring(2, 4), 16);
                        x = x % 100;
                        y = y % 100;
                        String xs = x < 10 ? "0" + x : String.valueOf(x);
                        String ys = y < 10 ? "0" + y : String.valueOf(y);
                        userNo = xs + String.valueOf(userInfo.getUserId()) + ys;
                    }
                    statement = getString(R.string.welfare_statement1) + userNo;
        			pointsButton.setText(Html.fromHtml("<u>" + getString(R.string.welfare_visiting_time) + "</u>"));
        			// The extra bottom padding of 3 dp applies only to the underlined link style;
        			// refreshViews resets the padding to 0 above before each fill.
        			pointsButton.setPadding(0, 0, 0, (int)(3 * density));
        			pointsButton.setTextColor(getResources().getColor(R.color.blue));
        		}
        	}
        } else {
        	pointsButton.setText(getString(R.string.welfare_default_points) + getString(R.string.points_statement));
        	if (FeimaorApplication.getInstance().getStartEntity() != null) {
        		UserInfo userInfo = FeimaorApplication.getInstance().getStartEntity().getUserInfo();
        		int source = userInfo.getLoginType();
        		if ((source == 0 && !TextUtils.isEmpty(userInfo.getAccount())) 
         				|| 3 == source || 4 == source || 2 == source) {
        			canExchange = true;
        			historyButton.setVisibility(View.VISIBLE);
        			historyButton.setText(Html.fromHtml("<u>" + getString(R.string.exchange_history) + "</u>"));
                	refreshButton.setVisibility(View.VISIBLE);
        		} else {
        			pointsButton.setText(Html.fromHtml("<u>" + getString(R.string.welfare_visiting_time) + "</u>"));
        			pointsButton.setPadding(0, 0, 0, (int)(3 * density));
        			pointsButton.setTextColor(getResources().getColor(R.color.blue));
        		}
        	}
        }
        statementText.setText(statement);
    }
    
    // Shows the cached scrolling banner texts, or requests them once if not loaded yet
    static void showBanner(FMWelfareAreaActivity activity) {
    	// The banner list and its loading flag live in the application, so they survive this
    	// activity. The flag stops a second request while one is in flight, even from another
    	// instance of this screen.
    	BannerList bannerList = FeimaorApplication.getInstance().getBannerList();
    	if (bannerList == null) {
    		if (!FeimaorApplication.getInstance().isBannerLoading()) {
    			FeimaorApplication.getInstance().startBannerLoading();
    			HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(activity,
    					"exchangebc", FeimaorApplication.getInstance().getDeviceInfo()), null, new BannerListener(activity));
    			request.prepare();
    			activity.mRequestQueue.add(request);
    		}
    	} else {
    		((TextView)activity.findViewById(R.id.welfare_notice_text)).setVisibility(View.GONE);
    		ScrollTextView scrollText = (ScrollTextView)activity.findViewById(R.id.welfare_scroll_text);
    		scrollText.setTextArray(bannerList.getTexts());
    		scrollText.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Re-inflates the welfare layout, which discards every view bound earlier, so the back, web
     * and refresh buttons are bound again here. The avatar, points and history views are only
     * rebound by refreshViews. Needs exchangeData to be set, and reads its new-item count, item
     * list and, through the earn button, the start entity.
     */
    static void showExchangeList(FMWelfareAreaActivity activity) {
    	activity.setContentView(R.layout.welfare_area_layout);
    	LinearLayout layout = (LinearLayout)activity.findViewById(R.id.maind_main_background);
    	layout.setLayoutParams(new RelativeLayout.LayoutParams(FeimaorApplication.getInstance().getScreenWidth(), FeimaorApplication.getInstance().getScreenHeight()));
    	Bitmap bitmap = activity.imageLoader.loadBitmap(R.drawable.ref_item_background, activity.screenWidth, FeimaorApplication.getInstance().getScreenHeight());
    	if (bitmap != null) {
    		layout.setBackgroundDrawable(new BitmapDrawable(bitmap));
    	}
    	Button back = (Button)activity.findViewById(R.id.back);
    	back.setOnClickListener(activity);
    	back.setVisibility(View.VISIBLE);
    	activity.userInfoWebButton = (Button)activity.findViewById(R.id.welfare_user_info_web);
    	activity.userInfoWebButton.setOnClickListener(activity);
    	activity.refreshButton = (Button)activity.findViewById(R.id.refresh_btn);
    	activity.refreshButton.setOnClickListener(activity);
    	activity.refreshButton.setVisibility(View.GONE);
    	RelativeLayout earnLayout = (RelativeLayout)activity.findViewById(R.id.exchange_item_earn);
    	Button earnButton = (Button)activity.findViewById(R.id.get_money_earn);
    	earnButton.setOnClickListener(activity);
    	earnLayout.setOnClickListener(activity);
    	int newCount = activity.exchangeData.getNewCount();
    	TextView countView = (TextView)activity.findViewById(R.id.welfare_earn_count);
    	if (newCount > 0) {
    		countView.setText(String.valueOf(newCount));
    		countView.setVisibility(View.VISIBLE);
    		int width = RelativeLayout.LayoutParams.WRAP_CONTENT;
    		int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    		// The badge is sized for the count. On screens 720 px or wider it is 33.33 dp square,
    		// widened to 50 dp above 99; for example, density 2 and count 120 gives 100 × 66 px.
    		// Narrower screens keep wrap_content unless the count exceeds 99, when it becomes 34 ×
    		// 18.66 dp.
    		if (activity.screenWidth >= 720) {
    			width = (int)(activity.density * 33.33);
    			height = (int)(activity.density * 33.33);
    			if (newCount > 99) {
    				width = (int)(50f * activity.density);
    				height = (int)(activity.density * 33.33);
    			}
    		} else if (newCount > 99) {
    			width = (int)(34f * activity.density);
    			height = (int)(18.66 * activity.density);
    		}
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
    		params.addRule(RelativeLayout.LEFT_OF, R.id.welfare_earn_title);
    		params.addRule(RelativeLayout.CENTER_VERTICAL);
    		params.setMargins((int)(3f * activity.density), 0, 0, 0);
    		countView.setLayoutParams(params);
    	} else {
    		countView.setVisibility(View.GONE);
    	}
    	earnButton.setText(Html.fromHtml("<u>" + activity.getString(R.string.get_money_earn) + "</u>"));
    	earnButton.setVisibility(View.GONE);
    	// The earn-money link is shown only when the start entity carries a non-empty earn URL; it
    	// starts hidden on every rebuild.
    	if (FeimaorApplication.getInstance().getStartEntity() != null && !TextUtils.isEmpty(FeimaorApplication.getInstance().getStartEntity().getUserInfo().getEarnUrl())) {
    		earnButton.setVisibility(View.VISIBLE);
    	}
    	// At most the first 8 items are shown here
    	List<ExchangeInfo> list = new ArrayList<>();
    	// A list of 12 items, for example, contributes items 0 to 7; the "more" footer button
    	// leads to the full list through its own listener.
    	if (activity.exchangeData.getItems().size() > 8) {
    		for (int i = 0; i < 8; i++) {
    			list.add((ExchangeInfo)activity.exchangeData.getItems().get(i));
    		}
    	} else {
    		list.addAll(activity.exchangeData.getItems());
    	}
    	activity.listView = (ListView)activity.findViewById(R.id.welfare_list);
    	activity.adapter = new ExchangeAdapter(activity, list);
    	// The layout was just re-inflated, so the new list view needs its own header and footer.
    	activity.headerAdded = false;
    	activity.footerAdded = false;
    	if (!activity.headerAdded) {
    		activity.headerAdded = true;
    		LinearLayout header = new LinearLayout(activity);
    		header.setOrientation(LinearLayout.VERTICAL);
    		TextView spacer = new TextView(activity);
    		spacer.setBackgroundColor(Color.TRANSPARENT);
    		// The header is only a 3 dp transparent gap above the first item.
    		header.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(3f * activity.density)));
    		activity.listView.addHeaderView(header);
    	}
    	if (!activity.footerAdded) {
    		activity.footerAdded = true;
    		LinearLayout footer = new LinearLayout(activity);
    		footer.setOrientation(LinearLayout.VERTICAL);
    		Button moreButton = new Button(activity);
    		moreButton.setText(activity.getString(R.string.more_exchange));
    		moreButton.setTextSize(15f);
    		moreButton.setTextColor(Color.rgb(38, 111, 158));
    		moreButton.setBackgroundResource(R.drawable.more_button_background);
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(45.33 * activity.density));
    		params.setMargins((int)(10f * activity.density), 0, (int)(10f * activity.density), 0);
    		moreButton.setOnClickListener(new MoreExchangeClickListener(activity));
    		footer.addView(moreButton, params);
    		if (activity.fromSource == -1) {
    			// Bottom spacer height depends on the screen width
    			int spacerHeight = activity.screenWidth >= 240 && activity.screenWidth < 320 ? 48
    					: activity.screenWidth >= 320 && activity.screenWidth < 480 ? 59
    					: activity.screenWidth >= 480 && activity.screenWidth < 720 ? 90
    					: activity.screenWidth >= 720 && activity.screenWidth < 1080 ? 132
    					: activity.screenWidth >= 1080 ? 219 : 0;
    			TextView spacer = new TextView(activity);
    			spacer.setBackgroundColor(Color.TRANSPARENT);
    			footer.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spacerHeight));
    		}
    		activity.listView.addFooterView(footer);
    	}
    	// The adapter is set after addHeaderView and addFooterView, so the list shows both the
    	// header and the footer.
    	activity.listView.setAdapter(activity.adapter);
    }
    
    /**
     * Replaces the whole content view with the load-failed layout, whose reload button has the id
     * R.id.listview_footer and so routes through onClick into loadExchangeList.
     */
    static void showLoadFailed(FMWelfareAreaActivity activity) {
    	activity.setContentView(R.layout.load_failed_layout);
    	RelativeLayout layout = (RelativeLayout)activity.findViewById(R.id.maind_main_background);
    	layout.setLayoutParams(new RelativeLayout.LayoutParams(activity.screenWidth, activity.screenHeight));
    	Bitmap bitmap = activity.imageLoader.loadBitmap(R.drawable.ref_item_background, activity.screenWidth, FeimaorApplication.getInstance().getScreenHeight());
    	if (bitmap != null) {
    		layout.setBackgroundDrawable(new BitmapDrawable(bitmap));
    	}
    	Button reloadButton = (Button)activity.findViewById(R.id.listview_footer);
    	ImageView failedImage = (ImageView)activity.findViewById(R.id.load_failed_image);
    	TextView failedText = (TextView)activity.findViewById(R.id.load_failed_text);
    	if (activity.backgroundBitmap != null && !activity.backgroundBitmap.isRecycled()) {
    		activity.backgroundBitmap.recycle();
    		activity.backgroundBitmap = null;
    	}
    	activity.backgroundBitmap = activity.imageLoader.loadBitmap(R.drawable.load_failed);
    	failedImage.setImageBitmap(activity.backgroundBitmap);
    	failedText.setText(activity.getString(R.string.load_failed_tip));
    	// Free height left for the spacing between image, text and button
    	double freeHeight = activity.screenHeight - 47f * activity.density - activity.topOffset - activity.density * 170f
    			- activity.density * 46.66 - 10f * activity.density;
    	float space = (float)(freeHeight - FeimaorApplication.getInstance().getStatusBarHeight(activity));
    	LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int)(activity.density * 170f),
    			(int)(activity.density * 170f));
    	imageParams.setMargins(0, (int)(space / 20f * 6f), 0, 0);
    	failedImage.setLayoutParams(imageParams);
    	failedText.setPadding((int)(activity.density * 20f), (int)(space / 20f * 3f), (int)(activity.density * 20f), 0);
    	LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int)(126.66 * activity.density),
    			(int)(activity.density * 46.66));
    	buttonParams.setMargins(0, (int)(space / 20f * 3f), 0, 0);
    	reloadButton.setLayoutParams(buttonParams);
    	((CustomStorkeView)activity.findViewById(R.id.reload_text)).setText(activity.getString(R.string.reload));
    	reloadButton.setOnClickListener(activity);
    	((ImageView)activity.findViewById(R.id.load_failed_title_icon)).setVisibility(View.GONE);
    }
    
    /**
     * Sends a checkpoint request with the user's fmUid only when the user is logged in and a start
     * entity exists; otherwise it does nothing. It runs on every onResume and on each tap of the
     * refresh button.
     */
    private void requestCheckpoint() {
    	if (FeimaorApplication.getInstance().isLoggedIn() && FeimaorApplication.getInstance().getStartEntity() != null) {
        	String json = "{\"fmUid\":" + FeimaorApplication.getInstance().getStartEntity().getUserInfo().getFmUid() + "}";
        	HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(this, 
        			"checkpoint", FeimaorApplication.getInstance().getDeviceInfo()), 
        			json, new CheckpointListener(this));
        	request.prepare();
        	mRequestQueue.add(request);
        }
    }
    
    static void openExchangeHall(FMWelfareAreaActivity activity) {
    	Intent intent = new Intent(activity, FMExchangeTheHallActivity.class);
    	intent.putExtra("from", 66);
    	// Passing exchangeData as an extra requires ExchangeListData to be Serializable or
    	// Parcelable; the hall receives the whole list rather than the first eight shown here.
    	intent.putExtra("data", activity.exchangeData);
    	activity.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().exitActivity(this);
			break;
		case R.id.welfare_user_info_web:
			if (FeimaorApplication.getInstance().getStartEntity() != null) {
				String url = FeimaorApplication.getInstance().getStartEntity().getUserInfo().getEarnUrl();
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent(this, FMWebviewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("from", 42);
					startActivity(intent);
				}
			}
			break;
		case R.id.welfare_user_exchange_history:
			startActivity(new Intent(this, FMExchangeHistoryActivity.class));
			break;
		case R.id.welfare_user_avatar:
			// Logged-in users open profile editing and flag returnedFromDatum so the header is
			// rebuilt on return; others are sent to login.
			if (FeimaorApplication.getInstance().isLoggedIn()) {
				returnedFromDatum = true;
				Intent intent = new Intent(this, FMModificationDatumActivity.class);
				intent.putExtra("from", 66);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, FMLoginActivity.class);
				intent.putExtra("from", 66);
				startActivity(intent);
			}
			break;
		case R.id.welfare_user_points:
			// When the user can exchange, tapping the points button does nothing.
			if (!canExchange) {
				Intent intent = new Intent(this, FMLoginActivity.class);
				intent.putExtra("from", 66);
				startActivity(intent);
			}
			break;
		case R.id.refresh_btn:
			// The spin animation only gives visual feedback; the refreshed data arrives through
			// CheckpointListener.
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.welfare_refresh_animation);
        	animation.setInterpolator(new LinearInterpolator());
        	refreshButton.startAnimation(animation);
        	requestCheckpoint();
			break;
		case R.id.listview_footer:
			loadExchangeList();
			break;
		case R.id.exchange_item_earn:
			// The offer-wall type from the exchange data selects the action. Types 1, 3, 8 and 9
			// open walls from the SDK classes set up in onCreate, 50 shows a tips dialog, and the
			// listed types 51, 10, 2, 4, 5 and 7 do nothing. Any other type, for example 6, opens
			// FMEarnMoneyActivity. Without a user id only a toast is shown, because the SDKs were
			// not initialised.
			int source = exchangeData.getOfferWallType();
			if (!TextUtils.isEmpty(userId)) {
				switch (source) {
				case 1:
					DMManager.getInstance(this).showOfferWall(this);
					break;
				case 3:
					OffersManager.getInstance(this).showOffersWall();
					break;
				case 8:
					AdLauncher.showOffers(this);
					break;
				case 9:
					AppConnect.getInstance(this).showOffers(this, userId);
					break;
				case 50:
					MessageDialog dialog = new MessageDialog(this);
					dialog.setContentText(getString(R.string.welfare_lockscreen_tips));
					dialog.setPositiveButton(getString(R.string.well), (DialogClickListener) null);
					dialog.show();
					break;
				case 51:
					break;
				case 10:
					break;
				case 2:
					break;
				case 4:
					break;
				case 5:
					break;
				case 7:
					break;
				default:
					Intent intent = new Intent(this, FMEarnMoneyActivity.class);
					startActivity(intent);
					break;
				}
			} else {
				ToastUtil.makeText(this, getString(R.string.welfare_earn_tip), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.get_money_earn:
			if (!TextUtils.isEmpty(userId)) {
				Intent intent = new Intent(this, FMEarnMoneyActivity.class);
				startActivity(intent);
			} else {
				ToastUtil.makeText(this, getString(R.string.welfare_earn_tip), Toast.LENGTH_SHORT).show();
			}
			break;
		}
    }
    
    static void showNoticeDialog(FMWelfareAreaActivity activity) {
    	MessageDialog dialog = new MessageDialog(activity);
    	dialog.setCancelable(false);
    	dialog.setMessage(activity.getString(R.string.welfare_notice_message));
    	dialog.setPositiveButton(activity.getString(R.string.welfare_notice_confirm), new NoticeConfirmListener(activity));
    	dialog.show();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key is consumed and goes through the application's exitActivity, the same path
    	// as the on-screen back button, instead of the default finish.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		FeimaorApplication.getInstance().exitActivity(this);
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The header is rebuilt only after returning from profile editing; other returns keep the
    	// existing header views.
    	if (returnedFromDatum) {
			returnedFromDatum = false;
			refreshViews();
		}
    	requestCheckpoint();
    	if (pendingReload) {
    		pendingReload = false;
    		new ReloadThread(this).start();
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Only a stop caused by the whole app leaving the foreground schedules a reload; moving to
    	// another screen of the app does not.
    	if (!FeimaorApplication.getInstance().isAppForeground()) {
    		pendingReload = true;
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The main tab is refreshed only when this screen was opened with source 20.
    	if (fromSource == 20) {
    		FeimaorApplication.getInstance().getMainTab().refresh();
    	}
    	// SDK shutdown mirrors the initialisation in onCreate, which only happened with a
    	// non-empty user id.
    	if (!TextUtils.isEmpty(userId)) {
        	AppConnect.getInstance(this).close();
            OffersManager.getInstance(this).onAppExit();
    	}
    	FeimaorApplication.getInstance().releaseMemory();
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here match those read back in onCreate: "from" always, "sort" only for
		// source 7, and the start entity so it can be restored into the application after process
		// death.
		outState.putInt("from", fromSource);
		if (fromSource != -1) {
			switch (fromSource) {
			case 7:
				outState.putInt("sort", sortType);
				break;
			default:
				break;
			}
		}
		outState.putSerializable("startEntity", FeimaorApplication.getInstance().getStartEntity());
		outState.putString("jsonStr", savedJson);
	}

}
