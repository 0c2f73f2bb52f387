/*
 * Runs the app's home screen. It sizes and wires the header, the shortcut row, the banner, the DM,
 * search, topic and seckill blocks, and a paged recommendation list, then fills them from the
 * StartEntity held by FmTmApplication. Network replies and background tasks hand their results to
 * the static handler as numbered messages or runnables, and the handler cases rebuild the layout,
 * show errors or append pages. A scroll listener and a touch listener share scanSize, isTopRight
 * and two animation flags: they shrink the scan button as topFunc scrolls up, snap it to full or
 * minimum size, and fly it to the top-right corner. Pull-down reloads the start data and page 0.
 * Pull-up asks for pageIndex + 1 until maxPage is reached, when the exchange image appears and
 * pulling is limited to refresh.
 */
package com.albetra.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import com.android.Mobi.fmutils.request.ByteJsonRequest;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.ObservableScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshObservableScrollView;
import com.handmark.pulltorefresh.library.ScrollViewListener;
import com.albetra.BaseActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.code.FMCreateTwoDimensionCodeActivity;
import com.albetra.compare.FMCaptureActivity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.HomeRecommendEntity;
import com.albetra.entity.HomeRecommendListEntity;
import com.albetra.entity.StartBannerEntity;
import com.albetra.entity.StartDMEntity;
import com.albetra.entity.StartEntity;
import com.albetra.entity.StartSearchHotEntity;
import com.albetra.entity.StartSecKillEntity;
import com.albetra.entity.StartTopicEntity;
import com.albetra.entity.StartUpdateInfoEntity;
import com.albetra.forum.ForumPostDetailActivity;
import com.albetra.mine.exchange.ExchangeStoreActivity;
import com.albetra.plan.FMShoppingPlanActivity;
import com.albetra.promotion.PromotionActivity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.FMStatisticsManager;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.CustomDialog;
import com.albetra.view.CustomUpgradeDialog;
import com.albetra.view.ImageBanner;
import com.albetra.welfare.WelfareActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * @function 首页
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so every HomeActivity instance shares one reference, and initHandler replaces it.
     * Everything posted from scroll, animation, request and task callbacks runs on the main
     * thread, because onCreate builds the handler there.
     */
    public static Handler handler;
    private ScrollView scroll;
    private RequestQueue mQueue;
    private PullToRefreshObservableScrollView mPullRefreshScrollView;
    private PullToRefreshBase.OnRefreshListener2<ObservableScrollView> refreshListener;
    private GetDataTask task;
    private GetStartDataTask startTask;
    /**
     * Formatted date-time of the last start-data load, set in handler case 1. While it is still
     * null, pull-down leaves the header's last-updated label unchanged.
     */
    private String lastUpdate;
    private ImageView scan, scanWhite, scanbg, scanInScroll, scanbgInScroll;

    private LinearLayout top, topFunc, createCode, shoppingPlan, marketPromotion, exchangeStore;
    private TextView city;
    private ImageView search;

    //屏幕宽高，状态栏高度，导航栏高度，density的作用是计算与dp的比例
    private int screenHeight, screenWidth, statusHeight, barHeight = 0;
    /**
     * Pixels per dp. It turns 50 dp into marginRight and about 45 dp into minScanSize.
     */
    private float density;

    //topFunc在屏幕上的坐标
    private int[] location = new int[2];
    private int[] location2 = new int[2];

    //模拟的状态栏和导航栏
    private RelativeLayout simulationBarLayout, scanLayout;
    private TextView offlineRefresh;
    private TextView offlineTip;
    /**
     * Recomputed inside handler case 1 each time it is used; it only matters while deciding
     * whether to show the upgrade dialog.
     */
    private boolean showUpdate;
    /**
     * Becomes true once the upgrade dialog has been shown. After that, case 1 skips the whole
     * version check for the life of this activity.
     */
    private boolean firstEnter = false;

    //动画时间
    private final int ANIMATION_TIME = 100;

    //扫描二维码动画相关
    private void initScanView() {
        // Must run after onCreate has set maxScanSize and screenWidth, because the scan area
        // height and the in-scroll button size come from them.
        scanLayout = (RelativeLayout) findViewById(R.id.llayout_home_scan);
        // The "app1" build uses the skin's base color and other builds use the home_background
        // color resource; changeSkin later applies the skin color whatever the build.
        scanLayout.setBackgroundColor(FmTmApplication.getInstance().getBuildVersion().equals("app1") ? Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor) : ContextCompat.getColor(this, R.color.home_background));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxScanSize);
        scanLayout.setLayoutParams(lp);

        scanbgInScroll = (ImageView) findViewById(R.id.image_scan_bg_in_scroll);
        scanInScroll = (ImageView) findViewById(R.id.image_scan_in_scroll);
        scanInScroll.setOnClickListener(this);
        scanbgInScroll.setOnClickListener(this);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(maxScanSize, maxScanSize);
        // Left margin that centres a maxScanSize square horizontally. For example, screenWidth
        // 1080 and maxScanSize 356 give 540 - 178 = 362.
        margin = (int) (screenWidth / 2d - maxScanSize / 2d);
        lp2.setMargins(margin, 0, 0, 0);
        scanbgInScroll.setLayoutParams(lp2);
        scanInScroll.setLayoutParams(lp2);

        scan = (ImageView) findViewById(R.id.image_home_scan);
        scanbg = (ImageView) findViewById(R.id.image_home_scan_bg);
        scanWhite = (ImageView) findViewById(R.id.image_home_scan_white);
        scan.setOnClickListener(this);
        scanWhite.setOnClickListener(this);
        scanbg.setOnClickListener(this);
        // One LayoutParams object is shared by scan, scanWhite and scanbg, so changing its size or
        // margins moves all three together.
        scanLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starting at full size makes setScan show the in-scroll buttons and hide the floating
        // ones.
        setBiggestScan();
    }

    /**
     * Distance in pixels (50 dp) from the right edge of the screen to the centre of the scan
     * button in its top-right position. Both the fly-out and the fly-back translations use it.
     */
    private float marginRight;
    /**
     * Top margin of the floating scan button while it follows scrolling: the action bar height,
     * plus the status bar height on API 19 and above.
     */
    private int marginTop;
    private RelativeLayout.LayoutParams scanLp;
    //扫描二维码相关，top高度，最大大小，最小大小，当前大小，向右偏移量
    private int topHeight, maxScanSize, minScanSize, scanSize, margin;
    //顶部功能区上下边距
    private int  topFuncMargin;

    //根据不同的大小设置扫描按钮
    private void setBiggestScan() {
        // Used for the initial state and for snapping down on touch release. Because scanSize then
        // equals maxScanSize, setScan switches to the in-scroll buttons.
        scanSize = maxScanSize;
        setScan();
    }

    /**
     * At minimum size the floating buttons stay shown at their smallest, with scan and scanbg at
     * alpha 0.
     */
    private void setSmallestScan() {
        scanSize = minScanSize;
        setScan();
    }

    /**
     * Applies scanSize to the floating buttons on a later main-loop pass. The runnable reads
     * scanSize when it runs, not when it is posted, so several quick posts all apply the latest
     * value.
     */
    @SuppressWarnings("deprecation")
    private void setScan() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                //根据大小比例设置透明度
                int alpha = (scanSize - minScanSize) * 255 / (maxScanSize - minScanSize);
                scan.setAlpha(alpha);
                scanbg.setAlpha(alpha);

                // Keeps the shrinking button centred horizontally; its top margin stays at
                // marginTop, just below the bars.
                margin = (int) (screenWidth / 2d - scanSize / 2d);
                //更新扫描按钮的宽高
                scanLp.width = scanSize;
                scanLp.height = scanSize;
                scanLp.setMargins(margin, marginTop, 0, 0);
                scan.setLayoutParams(scanLp);
                scanWhite.setLayoutParams(scanLp);
                scanbg.setLayoutParams(scanLp);

                //最大时显示滚动区域内的扫描按钮，否则显示悬浮的扫描按钮
                if (scanSize == maxScanSize) {
                    scan.setVisibility(View.GONE);
                    scanWhite.setVisibility(View.GONE);
                    scanbg.setVisibility(View.GONE);
                    scanInScroll.setVisibility(View.VISIBLE);
                    scanbgInScroll.setVisibility(View.VISIBLE);
                } else {
                    // Visibility is switched only when the floating button is hidden, so repeated
                    // scroll updates at in-between sizes do not reset it each time.
                    if (scan.getVisibility() != View.VISIBLE) {
                        scan.setVisibility(View.VISIBLE);
                        scanWhite.setVisibility(View.VISIBLE);
                        scanbg.setVisibility(View.VISIBLE);
                        scanInScroll.setVisibility(View.INVISIBLE);
                        scanbgInScroll.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    //扫描按钮是否已在右上角
    private boolean isTopRight = false;

    //根据扫描按钮大小设置刷新模式
    private void setRefreshMode() {
        // Full size allows pulling both ways. Minimum size allows pull-up only while the exchange
        // image is hidden, because showExchange marks the end of the list. Any size in between
        // disables both pulls while the header is collapsing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (scanSize == maxScanSize) {
                    mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);//完全展开时可下拉刷新和上拉加载
                } else if (scanSize == minScanSize) {
                    if (exchange.getVisibility() == View.VISIBLE) {
                        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//看见专场图片的时候只能是置顶刷新
                    } else {
                        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                } else {
                    mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);//关闭上拉下拉
                }
            }
        });
    }

    //是否正在移向右上角
    private boolean isMoveToRight = false;
    private ImageBanner imageBanner;

    //推荐列表分页
    private int pageIndex = 0;
    /**
     * Number of recommendation pages, ceil(total / 25), set when page 0 is shown. It is -1 until
     * then, which GetDataTask treats as no limit.
     */
    private int maxPage = -1;
    /**
     * Every recommendation shown so far across pages; it is cleared whenever page 0 is shown
     * again.
     */
    private List<HomeRecommendEntity> recommendEntities = new ArrayList<>();
    private LinearLayout aboutGoodsLayout;
    private ImageLoader loader;
    private RelativeLayout dmLayout, searchLayout, seckillLayout, topicLayout, progLayout;
    private NetworkImageView dmPic, topicPic, seckillPic, seckillIcon, searchPic, exchange;
    private TextView dmTitle, dmDefault, topicTitle, topicDescrp, seckillTitle, seckillDescrp, searchTitle, searchDescrp, aboveExchangeText;
    private LinearLayout recommendLayout, recommendListLayout;
    private String searchTitleText, topicTitleText, secKillTitleText;
    /**
     * The "settings" file holds the last seen update version and the isUpdate flag; the offline
     * branch of initLayout also reads curCity from it.
     */
    private SharedPreferences settingPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Registers this instance with the application; onDestroy clears the registration.
        FmTmApplication.getInstance().setHomeActivity(this);
        settingPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        screenHeight = FmTmApplication.getInstance().getScreenHeight();
        screenWidth = FmTmApplication.getInstance().getScreenWidth();
        density = FmTmApplication.getInstance().getDensity();
        statusHeight = FmTmApplication.getInstance().getStatusHeight(this);
        marginRight = density * 50;

        //获取系统的actionBar高度
        TypedValue typedValue = new TypedValue();
        // If the attribute does not resolve, barHeight stays 0 and the simulated bar collapses,
        // leaving marginTop as only the status bar height.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            barHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        marginTop = barHeight;
        if (Build.VERSION.SDK_INT >= 19) {
            marginTop += statusHeight;
        }
        //受布局影响
        topHeight = (int) ((screenHeight - statusHeight - barHeight - getResources().getDimensionPixelOffset(R.dimen.bottom_view_bg_height)) * 0.35);
        // The top area is 35% of the height left after the status bar, action bar and bottom bar,
        // and the scan button's full size is two thirds of that. For example, 1920 - 72 - 168 -
        // 150 = 1530, times 0.35 gives 535, so maxScanSize = 356.
        maxScanSize = topHeight * 2 / 3;
        // Computed in float, so dividing and multiplying by maxScanSize cancel apart from rounding
        // and leave about 45 dp; at density 3 that is 135 px.
        minScanSize = (int) (density * 45 / maxScanSize * maxScanSize);

        // The queue and image loader must exist before initView and initLayout run, because every
        // NetworkImageView here loads through loader.
        mQueue = FMutils.newRequestQueue(this);
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
        // initHandler comes before initView because initView calls initScanView, which calls
        // setBiggestScan, which posts to handler.
        initHandler();
        initView();
        //如果不是首次进入首页
        if (!FmTmApplication.getInstance().isFirstEnterHome()) {
            //获取jsoncache
            if (FmTmApplication.getInstance().getStartEntity() == null) {
                //获取jsonobject
                JSONObject obj = JsonCacheUtil.getEntityJson("FmTmActivityGroup");
                // The cached start reply is parsed only when the application holds no StartEntity,
                // and the parsed entity is flagged fromCache. On the first entry this whole block
                // is skipped, and the scroll view stays hidden by initView until a handler message
                // calls initLayout.
                if (obj != null) {
                    BaseEntity<StartEntity> baseEntity = JSON.parseObject(obj.toString(), new TypeReference<BaseEntity<StartEntity>>() {
                    });
                    StartEntity startEntity = baseEntity.getResContent();
                    startEntity.setFromCache(true);
                    FmTmApplication.getInstance().setStartEntity(startEntity);
                }
            }
            //初始化布局
            initLayout();
        }
        FMStatisticsManager.getInstance().readStatistics();
    }

    @Override
    public void changeSkin() {
        // Re-applies the skin's base color to the header, the top function row, the scan area and
        // the offline refresh text, whatever the build variant.
        setTopView();
        topFunc.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        top.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        scanLayout.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        offlineRefresh.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
    }

    @Override
    public void setTopView() {
        topView = top;
    }

    //初始化布局属性
    @SuppressWarnings("deprecation")
    private void initView() {
        // setTouchListener near the end needs scroll, which is only taken from
        // mPullRefreshScrollView further down, so the order of steps here matters.
        initScanView();//初始化点击扫描二维码

        //设置模拟的状态栏和导航栏
        simulationBarLayout = (RelativeLayout) findViewById(R.id.rlayout_simulation_bar);
        // The simulated bar takes the action bar height measured in onCreate.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight);
        simulationBarLayout.setLayoutParams(layoutParams);

        offlineTip = (TextView) findViewById(R.id.text_offline_tip);
        offlineRefresh = (TextView) findViewById(R.id.text_offline_refresh);
        offlineRefresh.setOnClickListener(this);
        offlineRefresh.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        top = (LinearLayout) findViewById(R.id.llayout_home_top);

        //根据不同的包进行区分背景颜色
        if (FmTmApplication.getInstance().getBuildVersion().equals("app1")) {
            top.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        } else {
            top.setBackgroundResource(R.drawable.background_section);
        }
        topFunc = (LinearLayout) findViewById(R.id.llayout_top_func);
        //根据不同的包进行区分背景颜色
        topFunc.setBackgroundColor(FmTmApplication.getInstance().getBuildVersion().equals("app1") ? Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor)
                : ContextCompat.getColor(this, R.color.home_background));
        // Padding and icon sizes are fixed fractions of a third of topHeight. With topHeight 535:
        // 535 / 3 = 178, then 178 * 10 / 63 = 28 px of padding, and icons are 178 * 27 / 63 = 76
        // px square.
        topFuncMargin = topHeight / 3 * 10 / 63;
        topFunc.setPadding(0, topFuncMargin, 0, topFuncMargin);
        city = (TextView) findViewById(R.id.text_home_city);
        city.setOnClickListener(this);
        search = (ImageView) findViewById(R.id.image_home_search);
        search.setOnClickListener(this);
        createCode = (LinearLayout) findViewById(R.id.llayout_home_create_code);
        createCode.setOnClickListener(this);
        shoppingPlan = (LinearLayout) findViewById(R.id.llayout_home_shopping_plan);
        shoppingPlan.setOnClickListener(this);
        marketPromotion = (LinearLayout) findViewById(R.id.llayout_home_market_promotion);
        marketPromotion.setOnClickListener(this);
        exchangeStore = (LinearLayout) findViewById(R.id.llayout_home_exchange_store);
        exchangeStore.setOnClickListener(this);

        LinearLayout.LayoutParams iconSize = new LinearLayout.LayoutParams(topHeight / 3 * 27 / 63, topHeight / 3 * 27 / 63);
        iconSize.setMargins(0, 0, 0, topFuncMargin / 2);
        ImageView createCodeImage = (ImageView) findViewById(R.id.image_home_create_code);
        ImageView shoppingPlanImage = (ImageView) findViewById(R.id.image_home_shopping_plan);
        ImageView marketPromotionImage = (ImageView) findViewById(R.id.image_home_market_promotion);
        ImageView exchangeStoreImage = (ImageView) findViewById(R.id.image_home_exchange_store);
        createCodeImage.setLayoutParams(iconSize);
        shoppingPlanImage.setLayoutParams(iconSize);
        marketPromotionImage.setLayoutParams(iconSize);
        exchangeStoreImage.setLayoutParams(iconSize);

        aboutGoodsLayout = (LinearLayout) findViewById(R.id.llayout_about_goods);
        // Keeps a 1080:516 ratio against screen width, so a 1080 px screen gives exactly 516 px.
        int aboutGoodsHeight = screenWidth * 516 / 1080;
        LinearLayout.LayoutParams aboutGoodsLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, aboutGoodsHeight);
        aboutGoodsLayoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.big_margin), 0, 0);
        aboutGoodsLayout.setLayoutParams(aboutGoodsLayoutParams);

        //初始化DM模块
        dmLayout = (RelativeLayout) findViewById(R.id.rlayout_dm);
        dmDefault = (TextView) findViewById(R.id.text_dm_default);
        dmTitle = (TextView) findViewById(R.id.text_dm_title);
        dmPic = (NetworkImageView) findViewById(R.id.image_dm_pic);
        dmLayout.setOnClickListener(this);

        //初始化专场模块
        exchange = (NetworkImageView) findViewById(R.id.image_exchange);
        aboveExchangeText = (TextView) findViewById(R.id.text_above_exchange);
        // The exchange image and its caption stay hidden until showExchange runs at the end of the
        // recommendation list.
        exchange.setVisibility(View.GONE);
        aboveExchangeText.setVisibility(View.GONE);

        //初始化搜索模块
        searchLayout = (RelativeLayout) findViewById(R.id.rlayout_search);
        searchTitle = (TextView) findViewById(R.id.text_search_title);
        searchDescrp = (TextView) findViewById(R.id.text_search_descrp);
        searchPic = (NetworkImageView) findViewById(R.id.image_search_pic);
        searchLayout.setOnClickListener(this);

        //首页banner
        imageBanner = (ImageBanner) findViewById(R.id.image_banner);
        mPullRefreshScrollView = (PullToRefreshObservableScrollView) findViewById(R.id.pull_refresh_scrollview);
        //监听滚动，根据位置调整扫描按钮
        mPullRefreshScrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldx, int oldy) {
                //计算滚动速度
                long time = System.currentTimeMillis();
                // Speed is in pixels per millisecond for the latest scroll step. The first event
                // only records the time, because lastScrollTime is still 0. The touch listener
                // reads speed on release.
                if (time > lastScrollTime && lastScrollTime > 0) {
                    speed = (float) Math.abs(y - oldy) / (time - lastScrollTime);
                }
                lastScrollTime = time;

                //getLocationOnScreen方法表示，获取view在屏幕中的位置，location数组是x,y.
                topFunc.getLocationOnScreen(location);
                int topFuncY = location[1];//获取y方向位置

                //distance:纵向距离
                int distance = topFuncY - statusHeight - barHeight;
                // distance is how far the top function row sits below the action bar; for example,
                // topFunc at y 400 with status 72 and bar 168 gives 160. Inside the min–max range
                // the button takes exactly that size and shrinks in step with the scroll. Below
                // minScanSize, a forward scroll sends it to the corner once.
                if (distance >= minScanSize && distance <= maxScanSize) {
                    if (!isTopRight || y >= oldy) {//不在右上角或没有往回滚动
                        scanSize = distance;
                        setScan();
                    } else {
                        backToCenterHorizontal();
                    }
                } else if (distance > maxScanSize && scanSize < maxScanSize) {
                    if (!isTopRight || y >= oldy) {
                        // A fast scroll can jump past the range, so this branch clamps to full
                        // size. The scanSize check skips it when the button is already full.
                        scanSize = maxScanSize;
                        setScan();
                    } else {
                        backToCenterHorizontal();
                    }
                } else if (distance < minScanSize && !isTopRight && y > oldy) {
                    //移到右上角
                    moveToRightTop();
                }

                // Runs on every scroll step so the allowed pull directions follow the size just
                // chosen.
                setRefreshMode();
            }
        });
        // The inner ObservableScrollView; the touch listener and the snapping scrollBy calls act
        // on it.
        scroll = mPullRefreshScrollView.getRefreshableView();
        //下拉刷新与上拉加载
        mPullRefreshScrollView.setOnRefreshListener(refreshListener = new PullToRefreshBase.OnRefreshListener2<ObservableScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ObservableScrollView> refreshView) {//下拉刷新
                // The queue is started again before new requests are added to it.
                mQueue.start();
                mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
                //显示上次更新的时间
                if (!TextUtils.isEmpty(lastUpdate)) {
                    mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                }
                // A pull-down reloads both the start data and page 0. Each task only queues its
                // request, and results arrive through handler messages.
                startTask = new GetStartDataTask();
                startTask.execute();
                task = new GetDataTask();
                task.execute(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ObservableScrollView> refreshView) {//上拉加载更多
                // Load-more uses the queue and image loader created in onCreate.
                task = new GetDataTask();
                // GetDataTask sets pageIndex only when the requested page is allowed, so a
                // rejected pull-up leaves pageIndex unchanged.
                task.execute(pageIndex + 1);
            }
        });

        //初始化专题模块
        topicLayout = (RelativeLayout) findViewById(R.id.rlayout_topic);
        topicLayout.setOnClickListener(this);
        topicTitle = (TextView) findViewById(R.id.text_topic_title);
        topicDescrp = (TextView) findViewById(R.id.text_topic_descrp);
        topicPic = (NetworkImageView) findViewById(R.id.image_topic_pic);

        //初始化秒杀模块
        seckillLayout = (RelativeLayout) findViewById(R.id.rlayout_seckill);
        seckillLayout.setOnClickListener(this);
        seckillTitle = (TextView) findViewById(R.id.text_seckill_title);
        seckillDescrp = (TextView) findViewById(R.id.text_seckill_descrp);
        seckillPic = (NetworkImageView) findViewById(R.id.image_seckill_pic);
        seckillIcon = (NetworkImageView) findViewById(R.id.image_seckill_icon);
        recommendListLayout = (LinearLayout) findViewById(R.id.llayout_recommend_list);
        recommendLayout = (LinearLayout) findViewById(R.id.llayout_recommend);
        progLayout = (RelativeLayout) findViewById(R.id.rlayout_prog);

        setTouchListener();
        // Hidden until initLayout runs; until then isProgLayoutVisible reports the progress layout
        // as visible.
        mPullRefreshScrollView.setVisibility(View.GONE);
    }

    //滚动速度与上次滚动时间
    private float speed;
    /**
     * Stays 0 until the first scroll event, which makes onScrollChanged skip the speed calculation
     * once.
     */
    private long lastScrollTime;

    //触摸监听，抬起时将扫描按钮吸附到最大或最小
    private void setTouchListener() {
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                //正在刷新时拦截触摸
                if (mPullRefreshScrollView.isRefreshing()) {
                    // Consuming every event while refreshing stops scrolling and header snapping
                    // until the refresh completes.
                    return true;
                }
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_MOVE://移动
                        // The banner pauses while a finger is down or moving and resumes on
                        // release.
                        imageBanner.stopAutoRoll();
                        break;
                    case MotionEvent.ACTION_DOWN://按下
                        imageBanner.stopAutoRoll();
                        break;
                    case MotionEvent.ACTION_UP://抬起
                        imageBanner.startAutoRoll();
                        // Snapping happens only after a slow drag, under 1 px/ms, with three
                        // fifths of maxScanSize as the threshold. For example, with max 356 the
                        // threshold is 213. A button at 180 is pushed up by 180 - 135 = 45 px and
                        // sent to the corner, while one at 300 scrolls back by 56 px to full size.
                        if (speed < 1) {
                            if (scanSize > minScanSize && scanSize < maxScanSize * 3 / 5) {
                                //向上移动
                                scroll.scrollBy(0, scanSize - minScanSize);
                                setSmallestScan();
                                moveToRightTop();
                            } else if (scanSize >= maxScanSize * 3 / 5) {
                                //向下移动
                                scroll.scrollBy(0, scanSize - maxScanSize);
                                setBiggestScan();
                            }
                        }

                        break;
                }
                // Returning false lets the scroll view handle every event normally after the
                // snapping above.
                return false;
            }
        });
    }

    //扫描按钮移动到右上角的动画
    private void moveToRightTop() {
        // isMoveToRight stops a second fly-out from starting while one is running. The end
        // callback clears it and sets isTopRight.
        if (!isMoveToRight) {
            isMoveToRight = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //toXDelta偏移量
                    TranslateAnimation moveAnimation = new TranslateAnimation(0, screenWidth / 2 - marginRight, 0, (float) -(barHeight / 2d + minScanSize / 2d));
                    moveAnimation.setDuration(ANIMATION_TIME);
                    // fillAfter holds the moved image in place until onAnimationEnd applies the
                    // same position as real layout.
                    moveAnimation.setFillAfter(true);
                    scan.startAnimation(moveAnimation);
                    scanWhite.startAnimation(moveAnimation);
                    scanbg.startAnimation(moveAnimation);
                    moveAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //动画结束后将按钮实际布局到右上角
                            handler.post(new Runnable() {
                                @SuppressWarnings("deprecation")
                                @Override
                                public void run() {
                                    // The animation is cleared and the corner position is applied
                                    // as real margins, because a view animation alone does not
                                    // move the view's touch area.
                                    isTopRight = true;
                                    isMoveToRight = false;
                                    scan.clearAnimation();
                                    scanWhite.clearAnimation();
                                    scanbg.clearAnimation();
                                    // In the corner, scan and scanbg are fully transparent,
                                    // leaving scanWhite as the visible icon.
                                    scan.setAlpha(0);
                                    scanbg.setAlpha(0);
                                    // Left margin that puts the button's centre marginRight from
                                    // the right edge: 1080 - 150 - 67.5 = 862 for a 135 px button.
                                    margin = (int) (screenWidth - marginRight - minScanSize / 2d);
                                    //按钮的顶部边距
                                    int scanTop = (int) (barHeight / 2d - minScanSize / 2d);
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        scanTop += statusHeight;
                                    }
                                    scanSize = minScanSize;
                                    scanLp.width = scanSize;
                                    scanLp.height = scanSize;
                                    scanLp.setMargins(margin, scanTop, 0, 0);
                                    scan.setLayoutParams(scanLp);
                                    scanWhite.setLayoutParams(scanLp);
                                    scanbg.setLayoutParams(scanLp);

                                    scan.setVisibility(View.VISIBLE);
                                    scanWhite.setVisibility(View.VISIBLE);
                                    scanbg.setVisibility(View.VISIBLE);
                                    scanInScroll.setVisibility(View.INVISIBLE);
                                    scanbgInScroll.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Reverses moveToRightTop by translating the corner button back by the same offsets. isBack
     * blocks overlapping runs and is cleared when the animation ends.
     */
    private void backToCenterHorizontal() {
        if (!isBack) {
            isBack = true;
            TranslateAnimation backAnimation = new TranslateAnimation(0, -(screenWidth / 2 - marginRight), 0, (float) (barHeight / 2d + minScanSize / 2d));
            backAnimation.setDuration(ANIMATION_TIME);
            backAnimation.setFillAfter(true);
            scan.startAnimation(backAnimation);
            scanWhite.startAnimation(backAnimation);
            scanbg.startAnimation(backAnimation);
            backAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    isTopRight = false;
                    isBack = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scan.clearAnimation();
                            scanWhite.clearAnimation();
                            scanbg.clearAnimation();
                        }
                    });
                    // After the return trip the size is recomputed from topFunc's current
                    // position. At or below minScanSize the button stays minimum, inside the range
                    // it follows distance, and above it the button goes full size and the refresh
                    // modes are updated.
                    topFunc.getLocationOnScreen(location);
                    int topFuncY = location[1];
                    int distance = topFuncY - statusHeight - barHeight;
                    if (distance <= minScanSize) {
                        setSmallestScan();
                    } else if (distance < maxScanSize) {
                        scanSize = distance;
                        setScan();
                    } else {
                        scanSize = maxScanSize;
                        setScan();
                        setRefreshMode();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }

    private boolean isBack = false;

    @Override
    public void update(Observable observable, Object object) {
        super.update(observable, object);
    }

    /**
     * Stays true until initLayout first runs and hides the progress layout.
     */
    public boolean isProgLayoutVisible() {
        return progLayout.getVisibility() == View.VISIBLE;
    }

    //根据启动数据初始化界面
    private void initLayout() {
        // Called from onCreate and from handler cases 1 and 2. It always reveals the scroll view,
        // then takes the online branch when a StartEntity is held and the offline branch when none
        // is.
        mPullRefreshScrollView.setVisibility(View.VISIBLE);
        progLayout.setVisibility(View.GONE);
        final StartEntity startEntity = FmTmApplication.getInstance().getStartEntity();
        if (null != startEntity) {
            offlineTip.setVisibility(View.GONE);
            imageBanner.setVisibility(View.VISIBLE);
            recommendLayout.setVisibility(View.VISIBLE);
            offlineRefresh.setVisibility(View.GONE);
            //设置城市
            String curCity = FmTmApplication.getInstance().getStartEntity().getUserInfo().getCity();
            city.setText(curCity);
            //DM模块
            StartDMEntity dmEntity = startEntity.getDm();
            if (dmEntity != null) {
                // The current city also fills the DM default title through the home_dm_title
                // format string.
                dmDefault.setText(String.format(getString(R.string.home_dm_title), curCity));
                dmTitle.setText(dmEntity.getDmTitle());
                dmPic.setDefaultImageResId(R.mipmap.img6);
                dmPic.setImageUrl(dmEntity.getDmPic(), loader);
            }
            //专场图片
            if (!TextUtils.isEmpty(startEntity.getTopicBanner())) {
                exchange.setVisibility(View.VISIBLE);
                //获取图片宽高
                int[] size = FmTmApplication.getInstance().getImageSize(startEntity.getTopicBanner());
                int margin = getResources().getDimensionPixelOffset(R.dimen.small_margin);
                int bannerWidth = FmTmApplication.getInstance().getScreenWidth() - margin * 2;
                // The height keeps the picture's ratio at the inset width: size[1] * bannerWidth /
                // size[0]. For example, 1000 by 250 at width 1050 gives 262. The image is hidden
                // again here, and showExchange reveals it later at this size.
                int bannerHeight = size[1] * bannerWidth / size[0];
                LinearLayout.LayoutParams exchangeLayoutParams = new LinearLayout.LayoutParams(bannerWidth, bannerHeight);
                exchangeLayoutParams.setMargins(margin, margin, margin, 0);
                exchange.setLayoutParams(exchangeLayoutParams);
                exchange.setImageUrl(startEntity.getTopicBanner(), loader);
                exchange.setVisibility(View.GONE);
            }
            //搜索区域
            StartSearchHotEntity searchHotEntity = startEntity.getSearchHot();
            if (searchHotEntity != null) {
                searchTitleText = searchHotEntity.getSearchTitle();
                searchTitle.setText(searchTitleText);
                searchDescrp.setText(searchHotEntity.getSearchDescp());
                searchPic.setDefaultImageResId(R.mipmap.img5);
                searchPic.setImageUrl(searchHotEntity.getSearchPic(), loader);
            }
            //banner
            final List<String> imagePaths = new ArrayList<>();
            final List<StartBannerEntity> bannerList = startEntity.getBanner();
            // The banner height comes from the first picture only and is applied to the whole
            // banner. For example, a 720 by 300 picture on a 1080 px screen gives 300 * 1080 / 720
            // = 450.
            if (bannerList != null && bannerList.size() > 0) {
                for (int i = 0; i < bannerList.size(); i++) {
                    imagePaths.add(bannerList.get(i).getBannerPic());
                }
                int[] size = FmTmApplication.getInstance().getImageSize(bannerList.get(0).getBannerPic());
                int bannerHeight = size[1] * FmTmApplication.getInstance().getScreenWidth() / size[0];
                LinearLayout.LayoutParams bannerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
                bannerLayoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.big_margin), 0, 0);
                imageBanner.setLayoutParams(bannerLayoutParams);
                final List<Integer> defaultImageIds = new ArrayList<>();
                imageBanner.setImages(imagePaths, defaultImageIds);
                imageBanner.setOnClick(new ImageBanner.ClickListener() {
                    @Override
                    public void onClick(int position) {
                        StartBannerEntity bannerEntity = bannerList.get(position);
                        // bannerType picks the target: 0 is a web page with share data, 1 the
                        // welfare page through the activity group, 2 a forum post by postId, and 3
                        // topic goods. Any other value does nothing.
                        switch (bannerEntity.getBannerType()) {
                            case 0:
                                Intent webIntent = new Intent(HomeActivity.this, WebViewActivity.class);
                                webIntent.putExtra("from", "ImageBanner");
                                webIntent.putExtra("url", bannerEntity.getWebUrl());
                                webIntent.putExtra("shareIcon", bannerEntity.getShareIcon());
                                webIntent.putExtra("shareContent", bannerEntity.getShareContent());
                                startActivity(webIntent);
                                break;
                            case 1:
                                FmTmApplication.getInstance().getActivityGroup().setState(4);
                                FmTmApplication.getInstance().getActivityGroup().startActivity(HomeActivity.this, WelfareActivity.class);
                                break;
                            case 2:
                                int postId = bannerEntity.getPostId();
                                Intent intent = new Intent(HomeActivity.this, ForumPostDetailActivity.class);
                                intent.putExtra("postId", postId);
                                startActivity(intent);
                                break;
                            case 3:
                                intent = new Intent(HomeActivity.this, TopicGoodsActivity.class);
                                // topicTitleText is read at click time, so it carries the title
                                // set by the topic block further down.
                                intent.putExtra("topicTitleText", topicTitleText);
                                startActivity(intent);
                                break;
                        }
                    }
                });
            }
            //专题模块
            StartTopicEntity topicEntity = startEntity.getTopic();
            if (topicEntity != null) {
                topicTitleText = topicEntity.getTopicTitle();
                topicTitle.setText(topicTitleText);
                topicDescrp.setText(topicEntity.getTopicDescp());
                topicPic.setDefaultImageResId(R.mipmap.img4);
                topicPic.setImageUrl(topicEntity.getTopicPic(), loader);
            }
            //秒杀模块
            StartSecKillEntity secKillEntity = startEntity.getSecKill();
            if (secKillEntity != null) {
                secKillTitleText = secKillEntity.getSecKillTitle();
                seckillTitle.setText(secKillTitleText);
                seckillDescrp.setText(secKillEntity.getSecKillDescp());
                seckillPic.setDefaultImageResId(R.mipmap.img3);
                seckillPic.setImageUrl(secKillEntity.getSecKillPic(), loader);
                seckillIcon.setImageUrl(secKillEntity.getSecKillIcon(), loader);
                // The icon is a fifth of a 207/515 share of screen width, pinned to the top-right.
                // For example, 1080 * 207 / 515 = 434, and 434 / 5 = 86 px.
                int size = FmTmApplication.getInstance().getScreenWidth() * 207 / 515 / 5;
                RelativeLayout.LayoutParams secLp = new RelativeLayout.LayoutParams(size, size);
                secLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                secLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                seckillIcon.setLayoutParams(secLp);
            }

            // The recommendation list comes from the first source that parses: the intent extra,
            // then the in-memory app string, then a network request when the network state is NETWORK_ON,
            // otherwise the disk cache, and finally the empty state.
            String json = getIntent().getStringExtra("HomeActivityRecommendList");
            //获取首页推荐jsonstring缓存
            if (parseJsonStr(json)) {
                // A valid list from the intent is copied into the application's string store, so
                // later rebuilds can take it from the second source.
                FmTmApplication.getInstance().setJsonStr("HomeActivityRecommendList", json);
            } else {
                json = FmTmApplication.getInstance().getJsonStr("HomeActivityRecommendList");
                if (!parseJsonStr(json)) {
                    if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                        // httpPost replies later through handler case 5, or case 4 on error, so
                        // the list appears after this method returns.
                        httpPost();
                    } else {
                        json = JsonCacheUtil.getEntityJsonStr("HomeActivityRecommendList");
                        if (!parseJsonStr(json)) {
                            showEmptyRecommendList();
                        }
                    }
                }
            }
            mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            // Offline branch: the banner and recommendations are hidden. The city comes from saved
            // preferences with the Beijing string as fallback, and the DM block shows only its
            // default image and title.
            imageBanner.setVisibility(View.GONE);
            offlineTip.setVisibility(View.VISIBLE);
            recommendLayout.setVisibility(View.GONE);
            offlineRefresh.setVisibility(View.VISIBLE);

            SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
            String curCity = preferences.getString("curCity", getString(R.string.beijing));
            city.setText(curCity);
            dmDefault.setText(String.format(getString(R.string.home_dm_title), curCity));
            dmPic.setDefaultImageResId(R.mipmap.img6);
            dmPic.setImageUrl(null, loader);

            // The tip stays for 2 s, then fades over 500 ms and stays invisible because of
            // fillAfter.
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500);
            fadeOut.setFillAfter(true);
            fadeOut.setStartOffset(2000);
            offlineTip.setAnimation(fadeOut);
        }
    }

    //解析推荐展示jsonstring
    private boolean parseJsonStr(String json) {
        // Returns true only when the string is non-empty and parses to resCode 0 with content, and
        // by then showRecommendList has already drawn it. Null or empty input returns false
        // without parsing.
        boolean hasContent = false;
        if (!TextUtils.isEmpty(json)) {
            BaseEntity<HomeRecommendListEntity> baseEntity = JSON.parseObject(json, new TypeReference<BaseEntity<HomeRecommendListEntity>>() {
            });
            if (null != baseEntity && baseEntity.getResCode() == 0 && null != baseEntity.getResContent()) {
                HomeRecommendListEntity homeRecommendListEntity = baseEntity.getResContent();
                showRecommendList(homeRecommendListEntity);
                hasContent = true;
            }
        }
        return hasContent;
    }

    //数据展示
    @SuppressWarnings("deprecation")
    private void showRecommendList(HomeRecommendListEntity homeRecommendListEntity) {
        recommendLayout.setVisibility(View.VISIBLE);
        // Page 0 replaces everything and sets maxPage = ceil(total / 25.0). For example, total 60
        // gives 3 pages and total 0 gives 0.
        if (pageIndex == 0) {
            recommendEntities.clear();
            recommendListLayout.removeAllViews();
            int total = homeRecommendListEntity.getTotal();
            maxPage = (int) Math.ceil(total / 25.0);
        }
        List<HomeRecommendEntity> homeRecommendEntities = homeRecommendListEntity.getRecommendList();
        if (homeRecommendEntities != null && homeRecommendEntities.size() > 0) {
            recommendEntities.addAll(homeRecommendEntities);
            for (int i = 0; i < homeRecommendEntities.size(); i++) {
                final HomeRecommendEntity entity = homeRecommendEntities.get(i);
                View view = LayoutInflater.from(this).inflate(R.layout.item_recommend, null);
                NetworkImageView goodPic = (NetworkImageView) view.findViewById(R.id.image_good_pic);
                ImageView isTmall = (ImageView) view.findViewById(R.id.image_isTmall);
                TextView goodName = (TextView) view.findViewById(R.id.text_good_name);
                TextView recommendMsg = (TextView) view.findViewById(R.id.text_recommend_msg);
                TextView deal = (TextView) view.findViewById(R.id.text_deal);
                TextView price = (TextView) view.findViewById(R.id.text_good_price);
                TextView feefree = (TextView) view.findViewById(R.id.text_feefree);
                TextView buy = (TextView) view.findViewById(R.id.text_buy);
                View bottomLine = view.findViewById(R.id.bottom_line);
                View topLine = view.findViewById(R.id.top_line);

                // An item with no picture shows the load_fail image; otherwise image_loading stays
                // as the placeholder until the URL loads.
                if (TextUtils.isEmpty(entity.getRecGoodsPic())) {
                    goodPic.setImageUrl(null, loader);
                    goodPic.setDefaultImageResId(0);
                    goodPic.setDefaultImageResId(R.mipmap.load_fail);
                } else {
                    goodPic.setDefaultImageResId(0);
                    goodPic.setDefaultImageResId(R.mipmap.image_loading);
                    goodPic.setImageUrl(entity.getRecGoodsPic(), loader);
                }

                // isTmall 0 shows the Taobao icon, 1 the Tmall icon, and any other value hides the
                // icon.
                int type = entity.getIsTmall();
                switch (type) {
                    case 0:
                        isTmall.setVisibility(View.VISIBLE);
                        isTmall.setBackgroundResource(R.mipmap.icon_taobao);
                        break;
                    case 1:
                        isTmall.setVisibility(View.VISIBLE);
                        isTmall.setBackgroundResource(R.mipmap.icon_tmall);
                        break;
                    default:
                        isTmall.setVisibility(View.GONE);
                        break;
                }
                goodName.setText(entity.getRecGoodsName());
                recommendMsg.setText(entity.getRecMsg());
                // The deal count is followed by the has_buy text.
                deal.setText(entity.getDeal() + getString(R.string.has_buy));
                price.setText(entity.getRecPrice());

                // The free-shipping text is set only when feeFree is 1; otherwise the item
                // layout's own text stays.
                if (1 == entity.getFeeFree()) {
                    feefree.setText(getString(R.string.fee_free));
                }
                if (!TextUtils.isEmpty(entity.getBuyIcon())) {
                }
                // The button reads "去" followed by buyIcon, or "看看" when buyIcon is empty.
                buy.setText("去" + (TextUtils.isEmpty(entity.getBuyIcon()) ? "看看" : entity.getBuyIcon()));
                buy.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
                        intent.putExtra("url", entity.getRecGoodsUrl());
                        startActivity(intent);
                    }
                });

                // The bottom divider is hidden on the last item of each page, and the top divider
                // shows on the first item of each later page, so one line separates consecutive
                // pages.
                if (i == homeRecommendEntities.size() - 1) {
                    bottomLine.setVisibility(View.INVISIBLE);
                } else {
                    bottomLine.setVisibility(View.VISIBLE);
                }

                if (i == 0 && pageIndex > 0) {
                    topLine.setVisibility(View.VISIBLE);
                } else {
                    topLine.setVisibility(View.INVISIBLE);
                }
                recommendListLayout.addView(view);
            }
            // A short page (under 25 items) or the last counted page ends the list. For example,
            // with maxPage 3 a full page at index 2 triggers showExchange. An empty page does the
            // same through the else branch.
            if (homeRecommendEntities.size() < 25) {
                showExchange();
            } else if (pageIndex == maxPage - 1) {
                showExchange();
            }
        } else {
            showExchange();
        }
    }

    //显示专场模块
    private void showExchange() {
        // Limits pulling to refresh only and reveals the exchange image, which opens the topic
        // goods page with the current topic title.
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        exchange.setVisibility(View.VISIBLE);
        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent topicIntent = new Intent(HomeActivity.this, TopicGoodsActivity.class);
                topicIntent.putExtra("topicTitleText", topicTitleText);
                startActivity(topicIntent);
            }
        });
        aboveExchangeText.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole recommendation block but still shows the exchange image.
     */
    private void showEmptyRecommendList() {
        recommendLayout.setVisibility(View.GONE);
        showExchange();
    }

    //请求推荐列表，结果交给handler处理
    private void httpPost() {
        // Posts {"pageIndex":n} using the current pageIndex, which GetDataTask sets just before
        // calling this. The reply goes to handler case 5 as a string and failures go to case 4.
        String fid = "fmrRecommend";
        String content = "{\"pageIndex\":" + pageIndex + "}";
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, fid, FmTmApplication.getInstance().getFMUtil()),
                content, new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                // Passed as a string so case 5 can parse it with fastjson and store it unchanged
                // in both caches.
                handler.obtainMessage(5, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                // A failed later page steps the index back so the next pull-up asks for it again.
                if (pageIndex > 0) {
                    pageIndex -= 1;
                }
                handler.sendEmptyMessage(4);
            }
        });
        // Tagged with the same key that the in-memory and disk caches use for the recommendation
        // list.
        request.setTag("HomeActivityRecommendList");
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        // noStartEntity is true exactly when no StartEntity is held; it does not read the entity's
        // fromCache flag.
        StartEntity startEntity = FmTmApplication.getInstance().getStartEntity();
        boolean noStartEntity;
        if (null == startEntity) {
            noStartEntity = true;
        } else {
            noStartEntity = false;
        }
        switch (v.getId()) {
            //DM模块和商场促销
            case R.id.rlayout_dm:
            case R.id.llayout_home_market_promotion:
                if (noStartEntity) {
                    Toast.makeText(HomeActivity.this, getString(R.string.home_tip), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(HomeActivity.this, PromotionActivity.class));
                }
                break;
            //点击离线刷新
            case R.id.text_offline_refresh:
                // The library's setRefreshing() only shows the header; the refresh itself is started here.
                mPullRefreshScrollView.setRefreshing();
                refreshListener.onPullDownToRefresh(mPullRefreshScrollView);
                break;
            //扫码模块
            case R.id.image_scan_bg_in_scroll:
            case R.id.image_scan_in_scroll:
            case R.id.image_home_scan_bg:
            case R.id.image_home_scan_white:
            case R.id.image_home_scan:
                // All five scan views, in-scroll or floating, open the capture screen.
                startActivity(new Intent(HomeActivity.this, FMCaptureActivity.class));
                break;
            //生成二维码
            case R.id.llayout_home_create_code:
                startActivity(new Intent(HomeActivity.this, FMCreateTwoDimensionCodeActivity.class));
                break;
            //购物计划
            case R.id.llayout_home_shopping_plan:
                startActivity(new Intent(HomeActivity.this, FMShoppingPlanActivity.class));
                break;
            case R.id.llayout_home_exchange_store:
                if (noStartEntity) {//不能为null
                    Toast.makeText(HomeActivity.this, getString(R.string.home_tip), Toast.LENGTH_SHORT).show();
                } else {
                    // Launched through the parent activity, so the result is delivered to the host
                    // activity rather than to this one.
                    getParent().startActivityForResult(new Intent(HomeActivity.this, ExchangeStoreActivity.class), 0);
                }
                break;
            //热门商品搜索模块
            case R.id.rlayout_search:
                // The offline refresh link acts as the offline flag: only initLayout's offline
                // branch makes it visible, and the online branch hides it.
                if (offlineRefresh.getVisibility() != View.VISIBLE) {//非离线状态时才可进入
                    Intent searchHotIntent = new Intent(HomeActivity.this, SearchHotGoodsActivity.class);
                    searchHotIntent.putExtra("searchTitleText", searchTitleText);
                    startActivity(searchHotIntent);
                }
                break;
            //专题界面
            case R.id.rlayout_topic:
                if (offlineRefresh.getVisibility() != View.VISIBLE) {
                    Intent topicIntent = new Intent(HomeActivity.this, TopicGoodsActivity.class);
                    topicIntent.putExtra("topicTitleText", topicTitleText);
                    startActivity(topicIntent);
                }
                break;
            //秒杀界面
            case R.id.rlayout_seckill:
                if (offlineRefresh.getVisibility() != View.VISIBLE) {
                    Intent secKillIntent = new Intent(HomeActivity.this, SecKillActivity.class);
                    secKillIntent.putExtra("secKillTitleText", secKillTitleText);
                    startActivity(secKillIntent);
                }
                break;
            //切换城市模块
            case R.id.text_home_city:
                if (noStartEntity) {
                    Toast.makeText(HomeActivity.this, getString(R.string.home_tip), Toast.LENGTH_SHORT).show();
                } else {
                    // Changing city needs the network; offline, a dialog explains the limit
                    // instead.
                    if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_OFF) {
                        dialog(getString(R.string.offline_city_limit));
                    } else {
                        Intent intent = new Intent(HomeActivity.this, ChangeCityActivity.class);
                        intent.putExtra("curCity", city.getText().toString().trim());
                        startActivity(intent);
                    }
                }
                break;
            //搜索
            case R.id.image_home_search:
                if (noStartEntity) {
                    Toast.makeText(HomeActivity.this, getString(R.string.home_tip), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(HomeActivity.this, SearchActivity.class));
                }
                break;
        }
    }

    //弹出对话框
    private void dialog(String msg) {
        // Skips the dialog when the activity is finishing, since a dialog needs a live window to
        // attach to.
        if (!isFinishing()) {
            CustomDialog dialog = new CustomDialog(this);
            dialog.setMessage(msg);
            dialog.setLeftButton(getString(R.string.ok), null);
            dialog.show();
        }
    }

    private void initHandler() {
        // Message codes: 1 start data loaded, 2 end refresh and rebuild (loading cached start data
        // if none is held), 3 city changed, 4 request failed, 5 recommendation page JSON, 6 no
        // more pages, 7 comment dialog.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    //设置下拉刷新后的最后更新时间
                    case 1:
                        // The refresh time is recorded before rebuilding, so the next pull-down
                        // shows it.
                        lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
                        if (FmTmApplication.getInstance().getStartEntity() != null) {
                            initLayout();
                            StartUpdateInfoEntity updateInfoEntity = FmTmApplication.getInstance().getStartEntity().getUpdateInfo();
                            //updateType==0,更新内容无
                            if (updateInfoEntity.getUpdateType() == 0) {
                                showUpdate = false;
                            }
                            // showUpdate starts true. If the server version equals the stored one
                            // and isUpdate is saved as true, it turns false; otherwise the new
                            // version is saved with isUpdate false. Type 1 then shows the dialog
                            // only when showUpdate holds, type 2 always shows it, and type 0 never
                            // does. For example, with the same version and isUpdate true, type 1
                            // shows nothing and type 2 still shows the dialog.
                            if (!firstEnter) {
                                int updateType = updateInfoEntity.getUpdateType();
                                String localVersion = settingPreferences.getString("version", "");
                                showUpdate = true;
                                String version = updateInfoEntity.getVersionNum();
                                //如果不相等，重新设置新的更新
                                if (!TextUtils.isEmpty(version) && version.equals(localVersion)) {
                                    boolean isUpdate = settingPreferences.getBoolean("isUpdate", false);
                                    //如果是用户已经进行过更新操作了
                                    if (isUpdate) {
                                        showUpdate = false;
                                    }
                                } else {
                                    SharedPreferences.Editor editor = settingPreferences.edit();
                                    editor.putString("version", version);
                                    editor.putBoolean("isUpdate", false);
                                    editor.commit();
                                }
                                //自动更新或者强行更新
                                if ((showUpdate && updateType == 1) || updateType == 2) {
                                    firstEnter = true;
                                    new CustomUpgradeDialog(HomeActivity.this).setData(FmTmApplication.getInstance().getStartEntity().getUpdateInfo()).show();
                                }
                            }
                        }
                        break;
                    case 2:
                        if (mPullRefreshScrollView.isRefreshing()) {
                            mPullRefreshScrollView.onRefreshComplete();
                        }
                        // With no start data held, the backed-up start reply is loaded from disk
                        // and flagged fromCache before rebuilding. If nothing is cached,
                        // initLayout shows the offline state.
                        if (FmTmApplication.getInstance().getStartEntity() == null) {
                            String jsonStr = JsonCacheUtil.getEntityJsonStr("FmTmActivityGroup");
                            if (!TextUtils.isEmpty(jsonStr)) {
                                BaseEntity<StartEntity> baseEntity = JSON.parseObject(jsonStr, new TypeReference<BaseEntity<StartEntity>>() {
                                });
                                //将缓存的Startstring转换为Startentity
                                StartEntity startEntity = baseEntity.getResContent();
                                startEntity.setFromCache(true);
                                FmTmApplication.getInstance().setStartEntity(startEntity);
                            }
                        }
                        initLayout();
                        break;
                    //选择城市
                    case 3:
                        // Requires a held StartEntity with user info and DM data; it only
                        // refreshes the city text and the DM titles.
                        String curCity = FmTmApplication.getInstance().getStartEntity().getUserInfo().getCity();
                        city.setText(curCity);
                        dmDefault.setText(String.format(getString(R.string.home_dm_title), curCity));
                        dmTitle.setText(FmTmApplication.getInstance().getStartEntity().getDm().getDmTitle());
                        break;
                    case 4:
                        if (mPullRefreshScrollView.isRefreshing()) {
                            mPullRefreshScrollView.onRefreshComplete();
                        }
                        // The toast text depends on the network state at the moment the message is
                        // handled.
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            Toast.makeText(HomeActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(HomeActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    //传入的是网络的json字符串
                    case 5:
                        if (mPullRefreshScrollView.isRefreshing()) {
                            mPullRefreshScrollView.onRefreshComplete();
                        }
                        String recommendJson = (String) msg.obj;//判断展示推荐列表
                        if (parseJsonStr(recommendJson)) {
                            // Only page 0 is cached, in memory and on disk, so initLayout's
                            // fallbacks restore just the first page.
                            if (pageIndex == 0) {
                                FmTmApplication.getInstance().setJsonStr("HomeActivityRecommendList", recommendJson);
                                JsonCacheUtil.backupEntity("HomeActivityRecommendList", recommendJson);
                            }
                        } else {
                            // An unreadable page 0 empties the list. An unreadable later page
                            // rolls pageIndex back, so the next pull-up requests the same page
                            // again.
                            if (pageIndex == 0) {
                                showEmptyRecommendList();
                            }
                            if (pageIndex > 0) {
                                pageIndex -= 1;
                            }
                        }
                        break;
                    case 6:
                        if (mPullRefreshScrollView.isRefreshing()) {
                            mPullRefreshScrollView.onRefreshComplete();
                        }
                        showExchange();
                        Toast.makeText(HomeActivity.this, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
                        break;
                    case 7:
                        //软件评论弹窗
                        FmTmApplication.getInstance().softwareCommentDialog(HomeActivity.this);
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The banner stops rolling while the activity is paused and restarts in onResume.
        imageBanner.stopAutoRoll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageBanner.startAutoRoll();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue and unregisters from the application, so it no longer hands out this
        // destroyed activity.
        mQueue.stop();
        FmTmApplication.getInstance().setHomeActivity(null);
        super.onDestroy();
    }

    //首页start获取数据
    public void startHttpPost() {
        // Body fields are the application's chid, the device model, and the screen as
        // width*height, e.g. "1080*1920".
        String content = "{\"chid\":\"" + FmTmApplication.getInstance().getChid() + "\",\"model\":\"" + Build.MODEL + "\",\"screen\":\"" + FmTmApplication
                .getInstance().getScreenWidth() + "*" + FmTmApplication.getInstance().getScreenHeight() + "\"}";
        ByteJsonRequest request = new ByteJsonRequest(this, "start", content, FmTmApplication.getInstance().getFMUtil(), 100, new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                // Ending the refresh header is posted to handler so it runs on the main thread,
                // whatever thread this listener runs on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPullRefreshScrollView.isRefreshing()) {
                            mPullRefreshScrollView.onRefreshComplete();
                        }
                    }
                });
                BaseEntity<StartEntity> baseEntity = JSON.parseObject(obj.toString(), new TypeReference<BaseEntity<StartEntity>>() {
                });
                int code = baseEntity.getResCode();
                // Only resCode 0 is acted on. The raw reply is backed up under
                // "FmTmActivityGroup", which onCreate and handler case 2 read back; the entity is
                // stored as fresh; and case 1 rebuilds the page. Other codes only end the refresh.
                if (code == 0) { //获取成功
                    JsonCacheUtil.backupEntity("FmTmActivityGroup", obj.toString()); //缓存返回数据
                    final StartEntity startEntity = baseEntity.getResContent();
                    startEntity.setFromCache(false);
                    FmTmApplication.getInstance().setStartEntity(startEntity); //设置返回数据
                    handler.obtainMessage(1).sendToTarget();
                    //在子线程中保存cityID
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences sharedPreferences = getSharedPreferences("city", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("cityID", startEntity.getUserInfo().getCityId());
                            editor.commit();
                        }
                    }).start();
                }
            }

            @Override
            public void onError(FMutilsError error) {
                // Cancels any other queued request tagged "start" before reporting the failure
                // through case 4.
                mQueue.cancelAll("start");
                super.onError(error);
                handler.sendEmptyMessage(4);
            }
        });
        request.setTag("start");
        request.setForceUpdate(true);
        mQueue.add(request);
    }

    /**
     * 下拉刷新获取最新数据
     */
    private class GetStartDataTask extends AsyncTask<Integer, Void, String[]> {

        /**
         * Only queues the start request; the reply comes back through its listener, so the task
         * returns nothing and does no work after it.
         */
        @Override
        protected String[] doInBackground(Integer... params) {
            startHttpPost();
            return null;
        }
    }

    /**
     * 加载指定页的推荐列表数据
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {
        @Override
        protected String[] doInBackground(Integer... params) {
            // maxPage -1 means no first page has been parsed yet, so any index is allowed. Once
            // maxPage is known, only indexes below it are requested; page 0 is always requested.
            if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
                // pageIndex is changed here on the background thread just before httpPost reads it
                // for the request body.
                pageIndex = params[0];
                httpPost();
            } else {
                // When a page is rejected while pageIndex is already past the first page, case 6
                // reports the end. When still on page 0 (e.g. maxPage 1 and a pull-up for page 1),
                // only the refresh header is closed.
                if (pageIndex != 0) {
                    //到达底部
                    handler.sendEmptyMessage(6);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPullRefreshScrollView.isRefreshing()) {
                                mPullRefreshScrollView.onRefreshComplete();
                            }
                        }
                    });
                }
            }
            return null;
        }
    }

}
