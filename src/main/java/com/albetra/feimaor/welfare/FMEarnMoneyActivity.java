/*
 * Runs a reward-center screen. It paints a full-screen themed background and sets up several
 * offer-wall SDKs for the signed-in user. It then shows a reward summary, a scrolling banner
 * ticker and a task list, and sends a tapped task to check-in, app rating, a web page or an offer
 * wall. Task data comes either from a "tasklist" HTTP request handed to TaskListResponseListener
 * or from JSON kept in the saved instance state, and is drawn by showTaskList, or by
 * showNotLoggedInView when the data says login is needed. Reply and dialog listeners receive this
 * activity as a constructor argument. onResume restarts a one-second timer and, after a stop, a
 * refresh thread; onDestroy cancels requests, the timer and the SDK sessions opened in onCreate.
 */
package com.albetra.feimaor.welfare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.http.HttpRequest;
import com.android.Mobi.fmutils.cache.ApiRequest;
import com.zalmelix.dm.DMManager;
import com.evberel.AdLauncher;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.BannerList;
import com.albetra.feimaor.model.StartEntity;
import com.albetra.feimaor.model.TaskData;
import com.albetra.feimaor.model.TaskItem;
import com.albetra.feimaor.model.UserInfo;
import com.albetra.feimaor.compare.FMWebviewActivity;
import com.albetra.feimaor.function.FMLoginActivity;
import com.albetra.feimaor.util.TipsStateStore;
import com.albetra.feimaor.view.CustomStorkeView;
import com.albetra.feimaor.view.DialogButtonListener;
import com.albetra.feimaor.view.DialogClickListener;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.ScrollTextView;
import com.albetra.feimaor.view.TipsDialog;
import com.albetra.feimaor.view.ToastUtil;
import com.albetra.wppoints.AppConnect;
import com.albetra.ymcatmoney.AdManager;
import com.albetra.ymcatmoney.os.OffersManager;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领奖中心的主页面
 */
public class FMEarnMoneyActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Read once when the activity is constructed and used to turn unit sizes into pixels, e.g. the
     * 45-unit title bar becomes 90 px at density 2.
     */
    private float density = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;
    /**
     * Used only by showNotLoggedInView, where the space left over after the fixed-height elements
     * is split into margins.
     */
    private int screenHeight = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().heightPixels;

    /**
     * Comes from the "from" intent extra (-1 when absent) or from saved state; onDestroy compares
     * it with 0x14 to decide whether the main activity is refreshed.
     */
    private int fromSource;

    TaskData taskData;
    TaskAdapter adapter;
    private ListView taskList;
    private ScrollTextView rewardTicker;
    TextView rewardText;
    private TextView exchangeLink;
    private Bitmap  iconBitmap;
    /**
     * Stays empty when there is no start entity. An empty value means the offer SDKs were never
     * initialized, so openOffer refuses to open a wall and onDestroy skips closing the SDK
     * sessions.
     */
    private String userId = "";
    /**
     * Set in onStop unless the application is exiting, and consumed by the next onResume so the
     * refresh thread runs once per return to the foreground.
     */
    private boolean needRefresh = false;
    /**
     * Set by refreshRewardView when the account state qualifies; while false, tapping the reward
     * text opens the login screen instead of doing nothing.
     */
    private boolean hasReward = false;

    LoadingDialog loadingDialog;
    LoadingDialog checkInDialog;
    LoadingDialog checkPointDialog;

    /**
     * Recreated on every onResume after any previous timer is cancelled, so at most one timer is
     * scheduled at a time; onDestroy cancels the last one.
     */
    private Timer refreshTimer;
    /**
     * Written to the saved instance state and parsed back in onCreate so a recreated activity can
     * rebuild the task list without a network round trip.
     */
    String savedJson;

    private ApiRequest imageLoader;
    RequestManager requestManager;

    /**
     * Static, and replaced by a new MainHandler in each onCreate, so it points at the most
     * recently created instance of this activity.
     */
    public static Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_earn_money);

        // One manager per activity instance; onDestroy calls cancelAll on it, so every request
        // added here is tied to this screen's lifetime.
        requestManager = RequestUrlBuilder.newRequestManager(this);
        imageLoader = FeimaorApplication.getInstance().getImageCache();
        FeimaorApplication.getInstance().addActivity(this);

        RelativeLayout container = (RelativeLayout) this
                .findViewById(R.id.container);
        // The container is sized to the exact screen dimensions so it matches the size the
        // wallpaper bitmap is decoded at below.
        RelativeLayout.LayoutParams wallpaperParams = new RelativeLayout.LayoutParams(
                FeimaorApplication.getInstance().getScreenWidth(), FeimaorApplication.getInstance()
                .getScreenHeight());
        container.setLayoutParams(wallpaperParams);

        RelativeLayout title = (RelativeLayout) findViewById(R.id.title);
        Bitmap wallpaperBitmap = imageLoader.getBitmap(R.drawable.general_bg,
                FeimaorApplication.getInstance().getScreenWidth(), FeimaorApplication
                        .getInstance().getScreenHeight());
        if (wallpaperBitmap != null) {
            Drawable wallpaper = new BitmapDrawable(wallpaperBitmap);
            container.setBackgroundDrawable(wallpaper);
        }

        Bitmap titleBmp = imageLoader.getBitmap(R.drawable.account_header_bg,
                FeimaorApplication.getInstance().getScreenWidth(),
                (int) (45f * density));
        if (titleBmp != null) {
            Drawable titleDrawable = new BitmapDrawable(titleBmp);
            title.setBackgroundDrawable(titleDrawable);
        }

        // After recreation the start entity is copied from the bundle back into the application,
        // so the getStartEntity calls that follow, including the user-ID lookup, see the saved
        // user.
        if (savedInstanceState != null) {
            fromSource = savedInstanceState.getInt("from");

            StartEntity startEntity = (StartEntity) savedInstanceState.getSerializable("startEntity");
            FeimaorApplication.getInstance().setStartEntity(startEntity);
        } else {
            fromSource = getIntent().getIntExtra("from",-1);
        }

        if (null!=FeimaorApplication.getInstance().getStartEntity()) {
            userId = FeimaorApplication.getInstance().getStartEntity().getUserInfo().getUserId();
        }

        // The SDKs are only set up when a user ID is known, and onDestroy uses the same test to
        // close them. Channel "app1" selects the resource keys ending in _11; any other channel
        // uses the plain keys.
        if (!TextUtils.isEmpty(userId)) {
            if (FeimaorApplication.getInstance().getChannel().equals("app1")) {
                AdManager.getInstance(this).init(
                        getString(R.string.adwo_key_11),
                        getString(R.string.adwo_id_11), false);

                AppConnect.getInstance(getString(R.string.umeng_key_11),
                        "default", this);
                DMManager.init(this,
                        getString(R.string.waps_key_11), userId);
                AdLauncher.init(this, getString(R.string.beizi_id_11));
            } else {
                AdManager.getInstance(this).init(
                        getString(R.string.adwo_key), getString(R.string.adwo_id),
                        false);
                AppConnect.getInstance(getString(R.string.umeng_key),
                        "default", this);
                DMManager.init(this,
                        getString(R.string.waps_key), userId);
                AdLauncher
                        .init(this, getString(R.string.beizi_id));
            }
            OffersManager.getInstance(this).onAppLaunch();
            OffersManager.getInstance(this).setCustomUserId(userId);
            AdLauncher.setUserId(userId);
            // The native view and service classes are passed by name as strings, so renaming or
            // moving those classes means updating these literals too.
            AdLauncher.setNativeViewClass("com.albetra.feimaor.welfare.MyNativeView");
            AdLauncher.setServiceClass("com.albetra.feimaor.welfare.MyService");
        }

        // Assigned before any request is started in this method, so handler is already set when
        // loadBanners or loadTaskList queue their requests.
        handler = new MainHandler(this);

        Button checkInBtn = (Button) this.findViewById(R.id.checkin);
        Button refreshBtn = (Button) this.findViewById(R.id.refresh);
        taskList = (ListView) this.findViewById(R.id.tasks);
        rewardTicker = (ScrollTextView) this
                .findViewById(R.id.earnmoney_rewardticker);
        rewardText = (TextView) this.findViewById(R.id.earnmoney_rewardtext);
        exchangeLink = (TextView) this
                .findViewById(R.id.earnmoney_exchangelink);
        // The link text is underlined through HTML markup rather than a span.
        exchangeLink
                .setText(Html
                        .fromHtml("<u>"
                                + (getString(R.string.earnmoney_toexchange))
                                + "</u>"));

        checkInBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        rewardText.setOnClickListener(this);
        exchangeLink.setOnClickListener(this);

        // Fills the reward area from the cached account state before any task data exists; when
        // the user is logged in, showTaskList later overwrites the same text with the task-list
        // reward total.
        refreshRewardView();

        loadBanners();

        // Restore path: a saved JSON string is parsed back into TaskData. If the string is empty
        // or fails to parse, jsonObj stays null and the list is fetched again as on a fresh start.
        if (savedInstanceState != null) {
            savedJson = savedInstanceState.getString("jsonStr");

            JSONObject jsonObj = null;
            if (!TextUtils.isEmpty(savedJson)) {
                try {
                    jsonObj = new JSONObject(savedJson);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            if (jsonObj != null) {
                taskData = new TaskData(jsonObj);
                if (!taskData.needLogin()) {
                    showTaskList();
                } else {
                    showNotLoggedInView();
                }
            } else {
                loadTaskList();
            }
        } else {
            loadTaskList();
        }

    }

    /**
     * Hides the exchange link first and only shows it again when the account state qualifies.
     * Reward mode 211 shows the user's own reward total; any other mode shows a fixed amount
     * string. If there is no start entity, nothing past the first step changes in mode 211, and
     * only the fixed text is set in other modes.
     */
    @SuppressWarnings("deprecation")
    final void refreshRewardView() {
        exchangeLink.setVisibility(View.GONE);

        if(FeimaorApplication.getInstance().getRewardMode() == 211){
            if (null!=FeimaorApplication.getInstance().getStartEntity()) {
                UserInfo userInfo = FeimaorApplication.getInstance().getStartEntity().getUserInfo();
                int verifyState = userInfo.getVerifyState();
                // An account qualifies when its verify state is 2, 3 or 4, or is 0 with a
                // non-empty account; for example, state 0 with an empty account falls through to
                // the sign-up prompt.
                if ((verifyState == 0 && !TextUtils
                        .isEmpty(userInfo.getAccount()))
                        || 3 == verifyState
                        || 4 == verifyState
                        || 2 == verifyState) {

                    // Only the digits are enlarged and coloured. With 125 rewards, intLength is 3,
                    // so characters 0 to 2 of "125" plus the currency string get a 1.58x size and
                    // orange colour, while the currency text keeps the normal style.
                    int rewards = userInfo.getRewards();
                    int intLength = Integer.toString(rewards).length();
                    Spannable word = new SpannableString(rewards + getString(R.string.rmb));
                    word.setSpan(new RelativeSizeSpan(1.58f), 0, intLength, 0);
                    word.setSpan(new ForegroundColorSpan(Color.rgb(0xFF, 0x8A, 0x00)), 0, intLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    rewardText.setText(word);
                    hasReward = true;
                    exchangeLink.setVisibility(View.VISIBLE);
                } else {
                    // The underlined prompt is styled as a link and bottom-padded by 3 units, e.g.
                    // 6 px at density 2. Because hasReward stays false, onClick sends a tap here
                    // to the login screen.
                    rewardText.setText(Html
                            .fromHtml("<u>"
                                    + (getString(R.string.inputyourinfo))
                                    + "</u>"));
                    int padding = (int) (0x3 * density);
                    rewardText.setPadding(0, 0, 0, padding);
                    rewardText.setTextColor(getResources().getColor(
                            R.color.urlcolor));
                }

            }

        }else{
            // Set before the null check, so the fixed amount text appears even when there is no
            // start entity.
            rewardText.setText(getString(R.string.earnmoney_reward_amount)+ getString(R.string.rmb));
            if (null!=FeimaorApplication.getInstance().getStartEntity()) {
                UserInfo userInfo = FeimaorApplication.getInstance().getStartEntity().getUserInfo();
                int verifyState = userInfo.getVerifyState();
                if ((verifyState == 0 && !TextUtils
                        .isEmpty(userInfo.getAccount()))
                        || 3 == verifyState
                        || 4 == verifyState
                        || 2 == verifyState) {
                    hasReward = true;
                    exchangeLink.setVisibility(View.VISIBLE);
                } else {
                    rewardText.setText(Html
                            .fromHtml("<u>"
                                    + (getString(R.string.inputyourinfo))
                                    + "</u>"));
                    int padding = (int) (0x3 * density);
                    rewardText.setPadding(0, 0, 0, padding);
                    rewardText.setTextColor(getResources().getColor(
                            R.color.urlcolor));
                }

            }

        }

    }


    /**
     * Called on first start, when nothing usable was restored, and from the refresh button. The
     * request is tagged "tasklist", and its reply goes to TaskListResponseListener, which gets
     * this activity.
     */
    final void loadTaskList() {
        loadingDialog = new LoadingDialog(this);
        HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(this,
                "tasklist", FeimaorApplication.getInstance().getAppResources()), null,
                new TaskListResponseListener(this));
        request.setTag((Object) "tasklist");
        requestManager.add(request);
    }

    final void showTaskList() {
        TextView welcomeMsg = (TextView) findViewById(R.id.main_welcome_msg);

        // Channel "app2" replaces the layout's welcome text with a fixed string.
        if (FeimaorApplication.getInstance().getChannel().equals("app2")){
            welcomeMsg.setText("开心做任务，轻松赚喵银");
        }

        // When logged in, the reward total comes from the task-list data rather than the cached
        // UserInfo used by refreshRewardView. It is styled the same way: with 40 rewards, only
        // "40" is enlarged and coloured.
        if(FeimaorApplication.getInstance().isLoggedIn()){
            int rewards = taskData.getRewards();
            int intLength = Integer.toString(rewards).length();
            Spannable word = new SpannableString(rewards + getString(R.string.rmb));
            word.setSpan(new RelativeSizeSpan(1.58f), 0, intLength, 0);
            word.setSpan(new ForegroundColorSpan(Color.rgb(0xFF, 0x8A, 0x00)), 0, intLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            rewardText.setText(word);
        }else{
            rewardText.setText(Html
                    .fromHtml("<u>"
                            + (getString(R.string.inputyourinfo))
                            + "</u>"));
            int padding = (int) (0x3 * density);
            rewardText.setPadding(0, 0, 0, padding);
            rewardText.setTextColor(getResources().getColor(
                    R.color.urlcolor));
        }

        for (int i = 0; i < taskData.getTasks().size(); ++i) {
            taskData.getTasks().get(i).getType();
        }
        // A new adapter is built on every call, so refreshes replace the list contents rather than
        // merging them; this activity also becomes the item-click listener.
        adapter = new TaskAdapter(this, taskData.getTasks());
        taskList.setAdapter(adapter);
        taskList.setOnItemClickListener(this);
    }

    /**
     * Replaces the whole content view. The views found in onCreate, such as taskList, rewardText
     * and exchangeLink, belong to the old layout, and the background has to be applied again to
     * the new container.
     */
    final void showNotLoggedInView() {
        setContentView(R.layout.unregistered_main);

           //更换背景
        RelativeLayout container = (RelativeLayout) this
                .findViewById(R.id.container);
        RelativeLayout.LayoutParams wallpaperParams = new RelativeLayout.LayoutParams(
                FeimaorApplication.getInstance().getScreenWidth(), FeimaorApplication.getInstance()
                .getScreenHeight());
        container.setLayoutParams(wallpaperParams);

        Bitmap wallpaperBitmap = imageLoader.getBitmap(R.drawable.general_bg,
                FeimaorApplication.getInstance().getScreenWidth(), FeimaorApplication
                        .getInstance().getScreenHeight());
        if (wallpaperBitmap != null) {
            Drawable wallpaper = new BitmapDrawable(wallpaperBitmap);
            container.setBackgroundDrawable(wallpaper);
        }

        Button logonBtn = (Button) findViewById(R.id.logon_button);


        ImageView loFeiMaoLogo = (ImageView) findViewById(R.id.lo_feimao_logo);
        TextView logoText = (TextView) findViewById(R.id.lo_logon_text);
        // The new layout's button with id R.id.checkin goes through the same onClick case as
        // before, so tapping it finishes the activity.
        Button earnCircleLink = (Button) findViewById(R.id.checkin);




        earnCircleLink.setOnClickListener(this);
        earnCircleLink.setVisibility(View.VISIBLE);
        // The previous icon bitmap is recycled before a new one is loaded, so repeated calls don't
        // keep old bitmaps alive.
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            iconBitmap.recycle();
            iconBitmap = null;
        }
        iconBitmap = imageLoader.getBitmap(R.drawable.ic_launcher);
        loFeiMaoLogo.setImageBitmap(iconBitmap);

        logoText.setText(getString(R.string.not_logged_in_message));

        // Fixed heights total (47 + 170 + 46.66 + 10) × density px. At density 2 that is 547.32
        // px; on a 1280 px screen with a 50 px status bar, dimen = 1280 − 547.32 − 50 = 682.68.
        double buttonHeight = 46.66;
        double usedPx=47*density+170*density+buttonHeight*density+10*density;
        double remainPx=screenHeight-usedPx;
        int infoBarHeight = FeimaorApplication.getInstance().getStatusBarHeight(this);
        //剩余高度按 20 份分配给图标、文字和按钮之间的间距
        float dimen=(float) (remainPx-infoBarHeight);


        // The logo is a 170-unit square whose top margin takes 6/20 of dimen; in the example above
        // that is (int)(6 × 682.68 / 20) = 204 px.
        LinearLayout.LayoutParams leParams=new LinearLayout.LayoutParams((int)(170*density), (int)(170*density));
        leParams.setMargins(0, (int)(6*(dimen)/20),0, 0);
        loFeiMaoLogo.setLayoutParams(leParams);

        // The text's top padding and the button's top margin each take 3/20 of dimen, 102 px in
        // the example, so 12 of the 20 parts are used as spacing.
        logoText.setPadding((int)(20*density), (int)(3*(dimen)/20), (int)(20*density), 0);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                (int) (126.66 * density),
                (int) (46.66* density));
        buttonParams.setMargins(0, (int)(3*(dimen)/20), 0, 0);
        logonBtn.setLayoutParams(buttonParams);

        CustomStorkeView view = (CustomStorkeView) findViewById(R.id.lo_version_text);
        view.setText(getString(R.string.lo_version_text));

        logonBtn.setOnClickListener(this);
        ImageView redCircle = (ImageView) findViewById(R.id.red_circle_tips);
        redCircle.setVisibility(View.GONE);
        logonBtn.setVisibility(View.GONE);
    }

    /**
     * Banner texts are cached in the application. When none exist yet and no load is running, one
     * uncached "exchangebc" request is started and the application's loading flag is set first, so
     * other screens calling this don't queue a second request. When texts exist, they go straight
     * to the ticker.
     */
    final void loadBanners() {
        BannerList banners = FeimaorApplication.getInstance().getBannerList();
        if (banners == null) {
            if (!FeimaorApplication.getInstance().isBannerLoading()) {
                FeimaorApplication.getInstance().startBannerLoading();
                HttpRequest request = new HttpRequest(
                        RequestUrlBuilder.buildUrl(this, "exchangebc",
                                FeimaorApplication.getInstance().getAppResources()), null,
                        new BannerResponseListener(this));
                request.disableCache();
                requestManager.add(request);
            }
        } else {
            rewardTicker.setTextArray(banners.getTexts());
        }
    }

    /**
     * Static so listener classes can call it with the activity. The dialog can't be cancelled, so
     * the user has to press the button, whose CloseActivityListener ends this activity.
     */
    static void showControlMessage(FMEarnMoneyActivity activity, String message) {
        MessageDialog onLineDialog = new MessageDialog(
                activity);

        onLineDialog.setMessage(message);
        onLineDialog.setCancelable(false);
        onLineDialog.setButton(activity.getString(R.string.ok),
                new CloseActivityListener(activity));
        onLineDialog.show();
    }

    /**
     * Closes the activity through the application's tracked list, the same way as the back key and
     * the check-in button.
     */
    static void closeActivity(FMEarnMoneyActivity activity) {
        FeimaorApplication.getInstance().finishActivity(activity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This id finishes the activity through the application instead of calling finish
            // directly.
            case R.id.checkin:
                FeimaorApplication.getInstance().finishActivity(this);
                break;
            case R.id.refresh:
                loadTaskList();
                break;
            // Opens login only while hasReward is false, i.e. while the text shows the sign-up
            // prompt; a tap on a reward amount does nothing.
            case R.id.earnmoney_rewardtext:
                if (!hasReward) {
                    Intent intent = new Intent(this, FMLoginActivity.class);
                    intent.putExtra("from", 63);
                    startActivity(intent);
                }
                break;
            case 2131165516: {
                AnimationUtils.loadAnimation(this, 2130968589)
                        .setInterpolator(new LinearInterpolator());
                checkPointDialog = new LoadingDialog(this);
                // Request body is a JSON object with the user's fmUid, e.g. {"fmUid":123}; the
                // same string is used as the request tag and passed to the listener. The start
                // entity is not null-checked on this path.
                String message = "{\"fmUid\":"
                        + FeimaorApplication.getInstance().getStartEntity().getUserInfo()
                        .getFmUid() + "}";
                HttpRequest request = new HttpRequest(
                        RequestUrlBuilder.buildUrl(this, "checkpoint",
                                FeimaorApplication.getInstance().getAppResources()),
                        message, new CheckPointResponseListener(this, message));
                request.setTag((Object) message);
                request.disableCache();
                requestManager.add(request);
                break;
            }
            // Opens the exchange hall with the same "from" value that this screen passes to the
            // login activity.
            case R.id.earnmoney_exchangelink: {
                Intent intent = new Intent(this,FMExchangeTheHallActivity.class);
                intent.putExtra("from", 63);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Ignores taps when no task data has been loaded yet or the position is outside the
        // current list, which can shrink when openOffer removes items.
        if (taskData == null || position < 0
                || position >= taskData.getTasks().size()) {
            return;
        }
        TaskItem item = taskData.getTasks().get(position);
        int mustLogin = item.getMustLogin();
        int taskType = item.getType();
        int leftCount = item.getLeftCount();
        String taskName = item.getName();
        String taskId = item.getTaskId();
        // Tasks marked mustLogin 1 stop here for logged-out users and show a dialog with a login
        // button and a cancel button that has no listener.
        if (mustLogin == 1) {
            if (!FeimaorApplication.getInstance().isLoggedIn()) {
                MessageDialog needLoginDialog = new MessageDialog(this);
                needLoginDialog.setMessage(getString(R.string.need_login_message));
                needLoginDialog.setButton(getString(R.string.logon_text_1),
                        new ExitDialogListener(this));
                needLoginDialog.setButton(getString(R.string.cancel), (DialogButtonListener) null);
                needLoginDialog.show();
                return;
            }
        }
        // Decides whether the task can be started. Removable tasks need limitState other than 1
        // and a positive leftCount; other tasks need doneState other than 1 and leftCount exactly
        // 0. For example, a non-removable task with leftCount 3 is ignored with no feedback.
        boolean doingTask = false;
        if (item.isRemovable()) {
            if (item.getLimitState() != 1 && leftCount > 0) {
                doingTask = true;
            }
        } else {
            if (item.getDoneState() != 1 && leftCount == 0) {
                doingTask = true;
            }
        }
        if (doingTask) {
            // An already-done task only shows a congratulation message with one button, and no
            // request is sent.
            if (item.isAlreadyDone()) {
                MessageDialog msgDialog = new MessageDialog(this);
                msgDialog.setCancelable(false);
                msgDialog.setTitle(getString(R.string.dialog_title_congratulation));
                msgDialog.setMessage(getString(R.string.checkin_already));
                msgDialog.setButton(getString(R.string.ok), new TaskDialogListener2(
                        this));
                msgDialog.show();
            } else if (taskType == 100) {
                if (FeimaorApplication.getInstance().isLoggedIn()) {
                    if (FeimaorApplication.getInstance().getStartEntity() != null) {
                        checkInDialog = new LoadingDialog(this);
                        String message = "{\"fmUid\":"
                                + FeimaorApplication.getInstance().getStartEntity().getUserInfo()
                                .getFmUid() + ",\"taskid\":" + taskId
                                + "}";
                        HttpRequest request = new HttpRequest(
                                RequestUrlBuilder.buildUrl(this,
                                        "checkin",
                                        FeimaorApplication.getInstance().getAppResources()),
                                message, new CheckInResponseListener(this));
                        request.disableCache();
                        requestManager.add(request);
                    }
                } else {
                    MessageDialog msgDialog = new MessageDialog(this);
                    msgDialog.setTitle(getString(R.string.checkin_need_login));
                    msgDialog.setMessage(taskName);
                    msgDialog.setButton(getString(R.string.cancel),
                            new CheckInDialogListener(this));
                    msgDialog.show();
                }
            } else if (taskType == 101) {
                // Type 101 moves the "appComment" flag from 0 to 1 before the store opens. When
                // the user returns, onResume sees 1, sets it to 2 and shows the rating reward
                // message, so the message appears only once.
                SharedPreferences preferences = getSharedPreferences(
                        "settings", MODE_PRIVATE);
                int flag = preferences.getInt("appComment", 0);
                if (flag == 0) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("appComment", 1);
                    editor.commit();
                }
                // The rating report is sent before the store is opened; its body carries only the
                // task id, e.g. {"taskid":5}.
                if (FeimaorApplication.getInstance().getStartEntity() != null) {
                    String ratingUrl = "{\"taskid\":" + taskId + "}";
                    HttpRequest request = new HttpRequest(
                            RequestUrlBuilder.buildUrl(this,
                                    "rating",
                                    FeimaorApplication.getInstance().getAppResources()),
                            ratingUrl, new RatingResponseListener(this));
                    request.disableCache();
                    requestManager.add(request);
                }
                // Opens this app's own store page; ActivityNotFoundException means no app handles
                // market: links, and a message is shown instead.
                try {
                    Uri uri = Uri.parse("market://details?id="
                            + getPackageName());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            uri);
                    marketIntent = marketIntent
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    MessageDialog msgDialog = new MessageDialog(this);
                    msgDialog.setMessage(getString(R.string.no_market_msg));
                    msgDialog.setButton(getString(R.string.ok), (DialogClickListener) null);
                    msgDialog.show();
                }
            } else if (taskType == 102) {
                String url = item.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    // Open mode 1 uses the in-app WebView: through a tips dialog when the task has
                    // a name and tips are still shown, or directly otherwise. Other modes target the stock browser
                    // by class name and show a message if it is absent.
                    if (item.getOpenMode() == 1) {
                        if (!TextUtils.isEmpty(taskName)) {
                            // The key includes the task type, e.g. "showTipsDialogState102", so
                            // dismissing the tips for one task type doesn't hide them for others.
                            String showTipsDialogStr = "showTipsDialogState" + item.getType();
                            if (TipsStateStore.getInstance().shouldShow(showTipsDialogStr)) {
                                TipsDialog urlTipsDialog = new TipsDialog(this, 0, showTipsDialogStr);
                                urlTipsDialog.setTitle(getString(R.string.dialog_title_congratulation));
                                urlTipsDialog.setMessage(taskName);
                                urlTipsDialog.setTipText(getString(R.string.tips_dialog_title));
                                urlTipsDialog.setButton(getString(R.string.tips_dialog_btn_name), new TipsDialogListener(this, url));
                                urlTipsDialog.show();
                            } else {
                                Intent intent = new Intent(this, FMWebviewActivity.class);
                                intent.putExtra("url", url);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(this, FMWebviewActivity.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(url));
                            intent.setAction("android.intent.action.VIEW");
                            intent.setClassName("com.android.browser",
                                    "com.android.browser.BrowserActivity");
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            MessageDialog msgDialog = new MessageDialog(this);
                            msgDialog.setMessage(getString(R.string.no_browser_msg));
                            msgDialog.setButton(getString(R.string.ok), (DialogClickListener) null);
                            msgDialog.show();
                        }
                    }
                }
            } else if (!TextUtils.isEmpty(taskName)) {
                // All other named task types show a tips dialog once per type, keyed the same way;
                // its button listener gets the type and item. Once the tips are turned off, or the
                // task has no name, the offer opens directly.
                String title = item.getName();
                String showTipsDialogStr = "showTipsDialogState" + item.getType();
                if (TipsStateStore.getInstance().shouldShow(showTipsDialogStr)) {
                    TipsDialog otherTipsDialog = new TipsDialog(this, 0, showTipsDialogStr);
                    otherTipsDialog.setTitle(getString(R.string.dialog_title_congratulation));
                    otherTipsDialog.setMessage(title);
                    otherTipsDialog.setTipText(getString(R.string.tips_dialog_title));
                    otherTipsDialog.setButton(getString(R.string.tips_dialog_btn_name), new RatingDialogListener(this, taskType, item));
                    otherTipsDialog.show();

                } else {
                    openOffer(taskType, item);
                }
            } else {
                openOffer(taskType, item);
            }
        }
    }

    /**
     * Refuses with a toast when userId is empty, because the SDKs are only initialized in onCreate
     * when a user ID exists.
     */
    final void openOffer(int taskType, TaskItem item) {
        if (TextUtils.isEmpty(userId)) {
            ToastUtil.makeText(this, getString(R.string.unprepared_task),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isRemovable = item.isRemovable();
        String id = userId;
        // Removable tasks send a combined id: offer id "A7" and user "42" give "A7;42". Only type
        // 9 uses id.
        if (isRemovable) {
            id = item.getOfferId() + ";" + userId;
        }
        // Types 1, 3, 8 and 9 open different offer walls; type 50 shows a task-offline message;
        // any other type opens nothing but still takes part in the removal below.
        switch (taskType) {
            case 1:
                DMManager.getInstance(FMEarnMoneyActivity.this).showOfferWall(FMEarnMoneyActivity.this);
                break;
            case 3:
                OffersManager.getInstance(FMEarnMoneyActivity.this)
                        .showOffersWall();
                break;
            case 8:
                AdLauncher.showOffers(FMEarnMoneyActivity.this);
                break;
            case 9:
                AppConnect.getInstance(this).showOffers(this, id);
                break;
            case 50:
                MessageDialog msgDialog = new MessageDialog(this);
                msgDialog.setDetail(getString(R.string.task_offline_msg));
                msgDialog.setButton(getString(R.string.ok), (DialogClickListener) null);
                msgDialog.show();
                break;
            default:
                break;
        }
        // After a removable task is opened, the first entry with the same offer id is taken out of
        // the list and the adapter is told, so the task can't be started twice from this list.
        if (isRemovable) {
            String oid = item.getOfferId();
            if (!TextUtils.isEmpty(oid)) {
                for (int index = 0; index < taskData.getTasks().size(); ++index) {
                    if (oid.equals(taskData.getTasks().get(index).getOfferId())) {
                        taskData.getTasks().remove(index);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Static like showControlMessage so listener classes can call it. The dialog can't be
     * cancelled, and its single button goes to NetworkErrorListener.
     */
    final static void showNetworkError(FMEarnMoneyActivity activity) {
        MessageDialog g1 = new MessageDialog(
                activity);
        g1.setCancelable(false);
        g1.setMessage(activity.getString(R.string.network_error));
        g1.setButton(activity.getString(2131231437),
                new NetworkErrorListener(activity));
        g1.show();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through the application's finishActivity rather than the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FeimaorApplication.getInstance().finishActivity(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onResume runs the rating-reward check, the pending refresh, the timer restart and the
     * recount of removable tasks on every return to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences(
                "settings", MODE_PRIVATE);
        int flag = preferences.getInt("appComment", 0);
        if (flag == 1) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("appComment", 2);
            editor.commit();
            MessageDialog msgDialog = new MessageDialog(this);
            msgDialog.setMessage(getString(R.string.rating_reward_msg));
            msgDialog.setButton(getString(R.string.ok), (DialogClickListener) null);
            msgDialog.show();
        }
        if (needRefresh) {
            needRefresh = false;
            RefreshThread refreshThread = new RefreshThread(this);
            refreshThread.start();
        }
        // The old timer is cancelled before a new one starts, because onResume can run many times;
        // the task then first runs after 1 s and repeats every 1 s.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        refreshTimer = new Timer();
        RefreshTimerTask refreshTask = new RefreshTimerTask(this);
        refreshTimer.schedule(refreshTask, 1000, 1000);

        // Each removable task's leftCount is capped at the seconds left until its end time, and
        // floored at 0. With an end 90 s away and leftCount 300 it becomes 90; with an end time
        // already passed it becomes 0, so the task no longer qualifies in onItemClick.
        if (taskData != null && taskData.getTasks().size() > 0) {
            for (int i = 0; i < taskData.getTasks().size(); i++) {
                if (taskData.getTasks().get(i).isRemovable()) {
                    String endTime = taskData.getTasks().get(i).getEndTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    int time = (int) (dateFormat.parse(endTime,
                            new ParsePosition(0)).getTime() / 1000 - System
                            .currentTimeMillis() / 1000);

                    int total = taskData.getTasks().get(i).getLeftCount();
                    if (time < 0) {
                        time = 0;
                    }
                    taskData.getTasks().get(i).setLeftCount(Math.min(time, total));

                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No refresh is marked while the whole application is exiting, since the screen won't come
        // back.
        if (!FeimaorApplication.getInstance().isAppExiting()) {
            needRefresh = true;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Only screens opened with "from" equal to 0x14 trigger a refresh of the main activity on
        // the way out.
        if (fromSource == 0x14) {
            FeimaorApplication.getInstance().getMainActivity().refresh();
        }
        // Pending requests queued through this activity's manager are cancelled.
        requestManager.cancelAll();
        // The SDK sessions are closed under the same non-empty userId condition that opened them
        // in onCreate.
        if (!TextUtils.isEmpty(userId)) {
            AppConnect.getInstance(this).close();
            OffersManager.getInstance(this).onAppExit();
        }
        // The adapter is released and dropped so it isn't used after the activity is gone.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Saves the launch source, the current start entity and the task JSON so onCreate can restore
     * the user and the list without a new request.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("from", fromSource);
        outState.putSerializable("startEntity", FeimaorApplication.getInstance().getStartEntity());
        outState.putString("jsonStr", savedJson);

    }

}
