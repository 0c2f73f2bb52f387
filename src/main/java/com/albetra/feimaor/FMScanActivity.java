/*
 * Drives the home scan screen: it sizes and places the search bar, notice line, calendar tile,
 * action area and poster badge from the screen metrics, then fills them from the application's
 * cached home data or from saved settings, depending on the network state. onCreate sets the
 * background, works out the free height in calendarOffset and sizes the animated image. onResume
 * then calls layoutViews, which reruns the whole layout and content pass, and starts the refresh
 * and event timers that onPause cancels. Taps in onClick open other screens, popups or dialogs, or
 * start the calendar, city and download requests. A broadcast receiver is registered in onStart
 * and unregistered in onStop.
 */
package com.albetra.feimaor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.common.http.HttpTask;
import com.albetra.feimaor.code.FMCreateTwoDimensionCodeActivity;
import com.albetra.feimaor.compare.FMCaptureActivity;
import com.albetra.feimaor.compare.FMWebviewActivity;
import com.albetra.feimaor.model.CalendarInfo;
import com.albetra.feimaor.my.FMBarcodeHistoryActivity;
import com.albetra.feimaor.sale.FMDMCollectActivity;
import com.albetra.feimaor.sale.FMLocalDMActivity;
import com.albetra.feimaor.say.FMSayActivity;
import com.albetra.feimaor.search.FMSearchActivity;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.CommonUtil;
import com.albetra.feimaor.view.CalendarBubbleDialog;
import com.albetra.feimaor.view.CustomStorkeView;
import com.albetra.feimaor.view.DialogClickListener;
import com.albetra.feimaor.view.DialogClickListener2;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.ToastUtil;
import com.albetra.feimaor.view.TrapezoidImageButton;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描主界面
 * 
 */
public class FMScanActivity extends Activity implements View.OnClickListener {

    /**
     * Field initializers run once per instance, so density and the screen size below stay fixed at
     * the values read when the activity is constructed.
     */
    private DisplayMetrics metrics = FeimaorApplication.getInstance().getUtil()
	    .getDisplayMetrics();

    float density = metrics.density;

    int screenWidth = metrics.widthPixels;

    int screenHeight = metrics.heightPixels;

    Bitmap background;

    ProgressBar downloadProgress;

    TextView kbytesText;

    TextView rateText;

    private Button settingButton;

    PopupWindow popupWindow;

    Button searchButton;

    ImageView searchIcon;

    private RelativeLayout searchLayout;

    private TextView notificationText;

    private LinearLayout calendarLayout;

    /**
     * Vertical pixels left after the fixed-height bands and the bottom margin are taken from the
     * screen height; layoutViews divides it to space the notice line and the calendar tile.
     */
    private int calendarOffset;

    private TextView weekText;

    ImageView offlineIcon;

    TextView detailText;

    Timer eventTimer;

    HttpTask eventTask;

    private Timer refreshTimer;

    boolean cityLimited = false;

    boolean notified = false;

    TextView posterNumText;

    TextView dmText;

    AlertDialog downloadDialog;

    private CalendarBubbleDialog noticeDialog;

    ImageView scanIcon;

    CustomStorkeView cityView;

    String apkName;

    HttpTask calendarTask;

    LoadingDialog eventDialog;

    LoadingDialog loadingDialog;

    HttpTask downloadTask;

    HttpTask modifyCityTask;

    static boolean sInitialized = false;

    int clickCount = 0;

    private BroadcastReceiver receiver;

    /**
     * Public and static so code outside this instance can post to it; each onCreate replaces it
     * with a handler bound to the newest instance.
     */
    public static Handler handler;

    ImageView gifView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.fm_scan);
	RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
	// Forces the root layout to the full screen size from the metrics rather than the size given
	// in the XML.
	main
		.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,
			screenHeight));
	BitmapLoader loader = FeimaorApplication.getInstance().getBitmapLoader();

	int bgWidth = FeimaorApplication.getInstance().getScreenWidth();

	FeimaorApplication.getInstance().getScreenHeight();

	// Loaded through the shared loader at the screen width; onDestroy releases the same resource
	// id so the loader can free it.
	Bitmap b = loader.loadBitmap(R.drawable.home_bg, bgWidth);
	main.setBackgroundDrawable(new BitmapDrawable(b));
	int marginBottom = 0;
	// Bottom margin in raw pixels, stepped by screen width: widths below 240 keep 0, 240–319 get
	// 48, 320–479 get 59, 480–719 get 90, and 720 or wider get 132.
	if (screenWidth >= 240 && screenWidth < 320) {
	    marginBottom = 48;
	} else if (screenWidth >= 320 && screenWidth < 480) {
	    marginBottom = 59;
	} else if (screenWidth >= 480 && screenWidth < 720) {
	    marginBottom = 90;
	} else if (screenWidth >= 720) {
	    marginBottom = 132;
	}
	scanIcon = (ImageView) findViewById(R.id.scanIcon);
	notificationText = (TextView) findViewById(R.id.notification);
	// Subtracts 57 + 33.3 + 40 + 222.33 = 352.63 dp and the bottom margin from the height; for an
	// 854-pixel-high, 480-wide screen at density 1.5 that is 854 - 528.945 - 90, truncated to 235.
	calendarOffset = (int) (screenHeight - 57 * density - 33.3 * density
		- 40 * density - 222.33 * density - marginBottom);
	gifView = (ImageView) findViewById(R.id.gif);
	gifView.setOnClickListener(this);

	// The image is resized only when home data exists and has a non-empty size string; otherwise
	// it keeps its XML size.
	if (FeimaorApplication.getInstance().getHomeData() != null) {
	    String size = FeimaorApplication.getInstance().getHomeData().getGifSize();
	    if (!TextUtils.isEmpty(size)) {
		int[] sizes = CommonUtil.parseSize(size);
		int sizeWidth = sizes[0];
		int sizeHeight = sizes[1];
		// The application-level flag replaces the parsed size with 90 by 150.
		if (FeimaorApplication.getInstance().useDefaultGifSize()) {
		    sizeHeight = 150;
		    sizeWidth = 90;
		}
		// Scales from a 640-pixel-wide reference: at width 480 the ratio is 0.75, so the 90 by 150
		// default becomes 67 by 112 after truncation.
		float widthRatio = (float) screenWidth / 640;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			(int) (sizeWidth * widthRatio),
			(int) (sizeHeight * widthRatio));
		gifView.setLayoutParams(params);
	    }
	}
	handler = new ScanHandler(this);
    }

    /**
     * 初始化界面
     */
    final void layoutViews() {
	// Runs on every onResume. The search tap's animation ends with fill-after, so clearing it here
	// returns the bar to its laid-out position.
	searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
	searchLayout.clearAnimation();
	LayoutParams searchParams = new RelativeLayout.LayoutParams(
		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	searchParams.addRule(RelativeLayout.BELOW, R.id.topLayout);
	searchParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

	int top = 15;

	// Gap above the search bar: 2 dp for heights up to 320, 5 dp up to 480, otherwise 15 dp.
	if (screenHeight <= 320) {
	    top = 2;
	} else if (screenHeight <= 480) {
	    top = 5;
	} else {
	    top = 15;
	}

	searchParams.setMargins(0, (int) (top * density), 0, 0);
	searchLayout.setLayoutParams(searchParams);

	calendarLayout = (LinearLayout) findViewById(R.id.calendarLayout);
	int width = (int) (133.33 * density);
	int height = (int) (40 * density);
	int margin;
	// The notice line and the calendar tile share one margin. Heights up to 320 use 2 dp; exactly
	// 800 uses 5 raw pixels with no density scaling; 1080 and above use a ninth of calendarOffset
	// and a larger tile; all other heights use a seventh, e.g. 235 / 7 = 33 pixels for the
	// 854-high example.
	if (screenHeight <= 320) {
	    margin = (int) (2 * density);
	} else if (screenHeight == 800) {
	    margin = 5;
	} else if (screenHeight >= 1080) {
	    margin = calendarOffset / 9;
	    width = (int) (153.33 * density);
	    height = (int) (45.33 * density);
	} else {
	    margin = calendarOffset / 7;
	}
	RelativeLayout.LayoutParams calendarParams = new RelativeLayout.LayoutParams(
		width, height);
	calendarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	calendarParams.addRule(RelativeLayout.BELOW, R.id.notification);
	calendarParams.setMargins(0, margin, 0, 0);
	notificationText = (TextView) findViewById(R.id.notification);
	RelativeLayout.LayoutParams notificationParams = new RelativeLayout.LayoutParams(
		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	notificationParams.addRule(RelativeLayout.BELOW, R.id.searchLayout);
	notificationParams.setMargins(0, margin, 0, 0);

	notificationText.setLayoutParams(notificationParams);
	notificationText.setVisibility(View.VISIBLE);
	// updateNotification may hide the calendar tile on short screens, and a later updateCalendar
	// or showOfflineState may undo that, so the order of these calls decides the final visibility.
	updateNotification();

	calendarLayout.setLayoutParams(calendarParams);

	weekText = (TextView) findViewById(R.id.week);
	offlineIcon = (ImageView) findViewById(R.id.offlineIcon);
	detailText = (TextView) findViewById(R.id.detail);
	RelativeLayout action = (RelativeLayout) findViewById(R.id.action);
	int actionLayoutHeight = 0;
	int actionLayoutWidth = 0;
	float actionLayoutMargin = 0;
	// The action block is larger on screens 720 pixels or wider; at density 1.5 the smaller size
	// gives 333 pixels high and 319 wide.
	if (screenWidth >= 720) {
	    actionLayoutHeight = (int) (255.33 * density);
	    actionLayoutWidth = (int) (245.33 * density);
	} else {
	    actionLayoutHeight = (int) (222.33 * density);
	    actionLayoutWidth = (int) (213.33 * density);
	}

	RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(
		LayoutParams.FILL_PARENT, actionLayoutHeight);
	actionParams.addRule(RelativeLayout.BELOW, R.id.calendarLayout);

	// Top margin of the action block: none for heights up to 480 or exactly 800, 4 dp for 720 and
	// above, and 7 dp for the heights in between.
	if (screenHeight <= 480) {
	    actionLayoutMargin = 0 * density;
	    actionParams.setMargins(0, (int) actionLayoutMargin, 0, 0);
	} else if (screenHeight == 800) {
	    actionLayoutMargin = 0 * density;
	    actionParams.setMargins(0, (int) actionLayoutMargin, 0, 0);
	} else {
	    if (screenHeight >= 720) {
		actionLayoutMargin = 4 * density;
		actionParams.setMargins(0, (int) actionLayoutMargin, 0, 0);
	    } else {
		actionLayoutMargin = 7 * density;
		actionParams.setMargins(0, (int) actionLayoutMargin, 0, 0);
	    }
	}

	RelativeLayout actionLayout = (RelativeLayout) findViewById(R.id.actionLayout);
	// Uses the width for both sides, so the inner action area is square and sits bottom-centre in
	// the action block.
	RelativeLayout.LayoutParams actionLayoutParams = new RelativeLayout.LayoutParams(
		actionLayoutWidth, actionLayoutWidth);
	actionLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	actionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	actionLayout.setLayoutParams(actionLayoutParams);

	posterNumText = (TextView) findViewById(R.id.posterNum);
	int posterWidth = 0;
	int baseMargin = 0;
	if (screenWidth >= 720) {
	    posterWidth = (int) (33.33 * density);
	    baseMargin = (int) (24 * density);
	} else {
	    posterWidth = (int) (24 * density);
	    baseMargin = (int) (16 * density);
	}
	RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
		posterWidth, posterWidth);
	params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	// Puts the badge near the right edge of the centred action area: half the screen plus half the
	// action width minus a base margin, e.g. 240 + 159 - 24 = 375 pixels at width 480 and density
	// 1.5.
	params1.setMargins(screenWidth / 2 + actionLayoutWidth / 2
		- baseMargin, 0, 0, 0);
	posterNumText.setLayoutParams(params1);
	action.setLayoutParams(actionParams);

	RelativeLayout qrLayout = (RelativeLayout) findViewById(R.id.qr);
	RelativeLayout historyLayout = (RelativeLayout) findViewById(R.id.history);
	RelativeLayout dmLayout = (RelativeLayout) findViewById(R.id.dm);
	RelativeLayout sayLayout = (RelativeLayout) findViewById(R.id.say);
	TrapezoidImageButton scanButton = (TrapezoidImageButton) findViewById(R.id.scan);
	LinearLayout cityLayout = (LinearLayout) findViewById(R.id.city);
	RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.topLayout);
	settingButton = (Button) findViewById(R.id.setting);
	searchButton = (Button) findViewById(R.id.search);
	searchIcon = (ImageView) findViewById(R.id.searchIcon);

	// Resets the search icon, text colour and animations, undoing any state left over from the
	// search tap.
	searchIcon.setBackgroundResource(R.drawable.search_btn_hui);
	searchButton.setTextColor(Color.rgb(102, 102, 102));
	searchButton.clearAnimation();
	searchIcon.clearAnimation();
	qrLayout.setOnClickListener(this);
	historyLayout.setOnClickListener(this);
	dmLayout.setOnClickListener(this);
	sayLayout.setOnClickListener(this);
	scanButton.setOnClickListener(this);
	settingButton.setOnClickListener(this);
	cityLayout.setOnClickListener(this);
	searchButton.setOnClickListener(this);
	topLayout.setOnClickListener(this);
	calendarLayout.setOnClickListener(this);
	dmText = (TextView) findViewById(R.id.dm_text);
	cityView = (CustomStorkeView) findViewById(R.id.cityName);
	dmText.setText(getString(R.string.FMScanActivity_nativePoster));

	// Network state 213 skips home data entirely. The city comes from the saved "curCity" setting
	// or the default city string, the badge is hidden, and the calendar tile takes the offline
	// look.
	if (FeimaorApplication.getInstance().getNetworkState() == 213) {
	    SharedPreferences preferences = getSharedPreferences("settings",
		    Context.MODE_PRIVATE);

	    String defaultCity = getString(R.string.beijing);
	    String cityName = preferences.getString("curCity", defaultCity);
	    cityView.setText(cityName);
	    posterNumText.setVisibility(View.GONE);
	    showOfflineState();
	} else {
	    // With loaded home data, a positive collected count wins: the badge shows that count under
	    // the my-poster label. Otherwise the badge shows the unchecked count, hidden when zero,
	    // under the new-poster label.
	    if (FeimaorApplication.getInstance().isDataLoaded()) {
		if (FeimaorApplication.getInstance().getHomeData() != null) {
		    String city = FeimaorApplication.getInstance().getHomeData().getCity()
			    .getName();
		    ((CalendarInfo) FeimaorApplication.getInstance().getHomeData()
			    .getCalendarList().get(0)).getDate();

		    int uncheckNum = FeimaorApplication.getInstance().getHomeData()
			    .getNewPosterCount();

		    int collectedNum = FeimaorApplication.getInstance()
			    .getHomeData().getCollectedCount();
		    cityView.setText(city);
		    if (collectedNum > 0) {
			posterNumText.setVisibility(View.VISIBLE);
			posterNumText.setText(String.valueOf(collectedNum));
			dmText
				.setText(getString(R.string.FMScanActivity_myPoster));
		    } else {
			if (uncheckNum == 0) {
			    posterNumText.setVisibility(View.GONE);
			} else {
			    posterNumText.setVisibility(View.VISIBLE);
			    posterNumText.setText(String.valueOf(uncheckNum));
			}
			dmText
				.setText(getString(R.string.FMScanActivity_newPoster));
		    }
		    // Reads the first calendar entry, so the home data's calendar list must hold at least
		    // one entry here.
		    updateCalendar();
		}
	    } else {
		// While home data has not loaded, the city falls back to the saved setting, as in the
		// state 213 branch.
		SharedPreferences preferences = getSharedPreferences("settings",
			Context.MODE_PRIVATE);

		String defaultCity = getString(R.string.beijing);
		String cityName = preferences.getString("curCity", defaultCity);
		cityView.setText(cityName);

	    }

	    // Runs after updateCalendar, so in state 212 the offline look replaces the calendar
	    // content just filled in.
	    if (FeimaorApplication.getInstance().getNetworkState() == 212) {
		showOfflineState();
	    }
	}

    }

    /**
     * 更新状态说明栏
     */
    final void updateNotification() {
	// With no home data the notice view keeps whatever it already showed.
	if (FeimaorApplication.getInstance().getHomeData() != null) {
	    String content = FeimaorApplication.getInstance().getHomeData().getNotice();
	    // An empty notice hides the line. On screens up to 320 high it is removed from the layout;
	    // elsewhere it stays INVISIBLE, so the calendar tile placed below it keeps its position.
	    if (TextUtils.isEmpty(content)) {
		if (screenHeight <= 320) {
		    notificationText.setVisibility(View.GONE);
		} else {
		    notificationText.setVisibility(View.INVISIBLE);
		}
		return;
	    } else {
		// Short screens show either the notice or the calendar tile, not both.
		if (screenHeight <= 320) {
		    calendarLayout.setVisibility(View.GONE);
		}
	    }

	    // The ">>" suffix and the click listener are added only when a notice URL exists; onClick
	    // checks the URL again before opening it.
	    if (TextUtils.isEmpty(FeimaorApplication.getInstance().getHomeData().getNoticeUrl())) {
		notificationText.setText(content);
	    } else {
		notificationText.setText(content + ">>");
		notificationText.setOnClickListener(this);
	    }
	}

    }

    /**
     * 显示日历气泡
     */
    final void showNoticeDialog() {
	if (FeimaorApplication.getInstance().getHomeData() != null) {
	    // Uses the calendar message cached on the application and the date of the first calendar
	    // entry.
	    String feimao = FeimaorApplication.getInstance().getCalendarMessage();
	    String date = ((CalendarInfo) FeimaorApplication.getInstance().getHomeData()
		    .getCalendarList().get(0)).getDate();
	    // A new bubble is built only when none exists or the last one is no longer showing, so
	    // repeated taps do not stack bubbles.
	    if (noticeDialog == null || !noticeDialog.isShowing()) {
		noticeDialog = new CalendarBubbleDialog(this);
		noticeDialog.setDate(date);
		noticeDialog.setMessage(feimao);
		noticeDialog.setButtonText(getString(R.string.ok));
		noticeDialog.show();
	    }

	}
    }

    /**
     * 上报定位到的省份和城市
     */
    final void modifyCity() {
	// Province and city are each cut to their first two characters; values shorter than that, or
	// empty, pass unchanged.
	String province = FeimaorApplication.getInstance().getLocatedProvince();
	if (!TextUtils.isEmpty(province) && province.length() >= 2) {
	    province = province.substring(0, 2);
	}
	String city = FeimaorApplication.getInstance().getLocatedCity();
	if (!TextUtils.isEmpty(city) && city.length() >= 2) {
	    city = city.substring(0, 2);
	}
	// The request is sent only when both cut values are non-empty, and the same JSON string with
	// "pname" and "cname" is passed as both payload arguments.
	if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city)) {
	    JSONObject object = new JSONObject();
	    try {
		object.put("pname", province);
		object.put("cname", city);
	    } catch (JSONException e) {
	    }
	    modifyCityTask = new ModifyCityTask(this, this, FeimaorApplication
		    .getInstance().getHttpConfig(), FeimaorApplication.getInstance()
		    .getUtil());
	    modifyCityTask.request("modifyCity", object.toString(),
		    object.toString(), false);
	}
    }

    /**
     * True only for counts above zero, so zero and negative counts both give false.
     */
    static boolean hasCount(int count) {
	return count > 0;
    }

    /**
     * 加载活动列表
     */
    final void loadEventList() {
	// The loading dialog is shown before the request starts. The request asks for page index 0,
	// passed as both payload arguments.
	eventDialog = new LoadingDialog(this);
	eventDialog.show();
	eventDialog.setOnDismissListener(new EventListDismissListener(this));
	eventTask = new EventListTask(this, this, FeimaorApplication
		.getInstance().getHttpConfig(), FeimaorApplication.getInstance()
		.getUtil());
	eventTask.request("eventList", "{\"pageIndex\":0}", "{\"pageIndex\":0}",
		false);
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.qr:
	    Intent i = new Intent(this, FMCreateTwoDimensionCodeActivity.class);
	    startActivity(i);
	    break;
	case R.id.history:
	    startActivity(new Intent(this, FMBarcodeHistoryActivity.class));
	    break;
	case R.id.setting:
	    // Builds the my/settings menu as a focusable popup. The empty bitmap background, together
	    // with outside-touchable, lets a tap outside dismiss it.
	    LinearLayout myAndSetting = (LinearLayout) getLayoutInflater()
		    .inflate(R.layout.my_and_setting, null, false);

	    LinearLayout my = (LinearLayout) myAndSetting
		    .findViewById(R.id.my);
	    LinearLayout setting = (LinearLayout) myAndSetting
		    .findViewById(R.id.setting);
	    my.setOnClickListener(new MyEntryClickListener(this));
	    setting.setOnClickListener(new SettingEntryClickListener(this));
	    popupWindow = new PopupWindow(myAndSetting, LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT, true);
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());
	    // Placed from the top-left of the root view: at width 480 and density 1.5, x = 480 - 220.5
	    // → 259 and y = 105 pixels.
	    int x = (int) (screenWidth - 147 * density);
	    int y = (int) (70 * density);
	    popupWindow.showAtLocation(findViewById(R.id.main),
		    Gravity.TOP | Gravity.LEFT, x, y);
	    popupWindow.setOutsideTouchable(true);
	    popupWindow.setTouchInterceptor(new PopupTouchInterceptor(this));
	    break;
	case R.id.search:
	    // Request code 0. The fade transition is applied through the parent activity, so this
	    // screen is expected to run inside one.
	    startActivityForResult(new Intent(this, FMSearchActivity.class), 0);
	    getParent().overridePendingTransition(R.anim.fade, R.anim.hold);

	    Interpolator interpolator = AnimationUtils.loadInterpolator(this,
		    android.R.anim.decelerate_interpolator);
	    AnimationSet as = new AnimationSet(true);
	    as.setInterpolator(interpolator);

	    // Treats the bar as 243 dp wide and centred, and moves its left edge to 59 dp from the
	    // screen edge. At width 480 and density 1.5, dx = 88.5 - 57.75 → 30 and dy = 9 - 90 → -81
	    // pixels; heights up to 320 lift by 41 dp instead of 54 dp.
	    int dx = (int) (59 * density - (screenWidth - 243 * density) / 2);

	    int dy = (int) (6 * density - 60 * density);

	    if (screenHeight <= 320) {
		dy = (int) (6 * density - 47 * density);
	    }
	    float to = 243 * density;

	    float so = (float) (screenWidth - 111.3 * density);

	    TranslateAnimation ta = new TranslateAnimation(0, dx, 0, dy);
	    ta.setDuration(500);
	    ta.setFillAfter(false);
	    as.addAnimation(ta);

	    // Scales only horizontally, pivoting on the left edge, from 243 dp to the screen width
	    // minus 111.3 dp; at width 480 and density 1.5 that is 313.05 / 364.5 ≈ 0.86.
	    ScaleAnimation sa = new ScaleAnimation(1, so / to, 1, 1,
		    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
		    0);
	    sa.setDuration(500);
	    sa.setFillAfter(false);
	    as.addAnimation(sa);
	    as.setDuration(500);
	    // Fill-after holds the bar in its end pose until layoutViews clears it.
	    as.setFillAfter(true);
	    as.setAnimationListener(new SearchAnimationListener(this));
	    searchLayout.startAnimation(as);

	    break;
	case R.id.topLayout:
	case R.id.city:
	    // The top bar and the city label both lead here. State 213 only shows a message; state 212
	    // shows a dialog with an exit button and an OK button; any other state opens the city
	    // picker.
	    if (FeimaorApplication.getInstance().getNetworkState() == 213) {
		showMessage(getString(R.string.offline_city_limit));
		return;
	    }

	    if (FeimaorApplication.getInstance().getNetworkState() == 212) {
		MessageDialog messageDialog = new MessageDialog(this);
		messageDialog.setMessage(getString(R.string.gprsNoNetwork));
		messageDialog.setButton(getString(R.string.exit_gprs),
			new CityExitGprsListener(this));
		messageDialog.setButton(getString(R.string.ok),
			(DialogClickListener2) null);
		messageDialog.show();
		return;
	    }
	    showCityPopup();
	    break;
	case R.id.scan: {
	    Intent intent = new Intent(this,
		    com.albetra.feimaor.compare.FMCaptureActivity.class);
	    // Sets the scan action string on the intent that opens the capture screen.
	    intent.setAction("com.google.zxing.client.android.SCAN");
	    startActivity(intent);
	    break;
	}
	case R.id.notification:
	    if (FeimaorApplication.getInstance().getHomeData() != null) {
		String notificationUrl = FeimaorApplication.getInstance().getHomeData()
			.getNoticeUrl();
		if (!TextUtils.isEmpty(notificationUrl)) {
		    Intent intent = new Intent(this, FMWebviewActivity.class);
		    intent.putExtra("url", notificationUrl);
		    startActivity(intent);
		}
	    }

	    break;
	case R.id.calendarLayout:
	    // Acts only in network state 211 with home data. Without a cached calendar message it
	    // shows a loading dialog and requests the calendar; with one it shows the bubble at once.
	    if (FeimaorApplication.getInstance().getNetworkState() == 211) {
		if (FeimaorApplication.getInstance().getHomeData() != null) {
		    if (TextUtils.isEmpty(FeimaorApplication.getInstance().getCalendarMessage())) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			loadingDialog
				.setOnDismissListener(new CalendarDismissListener(this));
			calendarTask = new CalendarTask(this, this, FeimaorApplication
				.getInstance().getUtil());
			calendarTask.request("calendar", null, null, false);
		    } else {
			showNoticeDialog();
		    }
		}
	    }
	    break;
	case R.id.dm://显示我的海报
	    // State 213 always opens the local poster screen. Otherwise home data decides, and the
	    // collect screen gets a boolean that is true when the collected count is positive.
	    if (FeimaorApplication.getInstance().getNetworkState() == 213) {
		startActivity(new Intent(this, FMLocalDMActivity.class));
	    } else {
		if (FeimaorApplication.getInstance().getHomeData() != null) {
		    boolean showMyDM = FeimaorApplication.getInstance().getHomeData().getCollectedCount() > 0;
		    Intent intent = new Intent(this, FMDMCollectActivity.class);
		    intent.putExtra("collectType", showMyDM);
		    startActivity(intent);
		} else {
		    startActivity(new Intent(this, FMLocalDMActivity.class));
		}
	    }
	    break;

	case R.id.say:
	    // State 211 opens the say screen, state 212 shows a dialog, and any other state only shows
	    // a short toast.
	    if (FeimaorApplication.getInstance().getNetworkState() == 211) {
		startActivity(new Intent(this, FMSayActivity.class));
	    } else if (FeimaorApplication.getInstance().getNetworkState() == 212) {
		MessageDialog messageDialog = new MessageDialog(this);
		messageDialog.setMessage(getString(R.string.gprsNoNetwork));
		messageDialog.setButton(getString(R.string.exit_gprs),
			new SayExitGprsListener(this));
		messageDialog.setButton(getString(R.string.ok),
			(DialogClickListener2) null);
		messageDialog.show();
		return;
	    } else {
		ToastUtil.makeText(this,
			getString(R.string.FMScanActivity_offline_tip),
			Toast.LENGTH_SHORT).show();
	    }
	    break;

	case R.id.gif:
	    startActivity(new Intent(this, FMHolidayActivity.class));

	    break;
	}

    }

    /**
     * 显示城市选择框
     */
    final void showCityPopup() {
	// The popup is placed 182 dp above the bottom edge, or 152 dp when no current city is set; at
	// height 854 and density 1.5 that is 854 - 273 = 581 pixels from the top.
	String curCity = FeimaorApplication.getInstance().getCurrentCity();
	int offset = (int) (screenHeight - 182 * density);
	if (TextUtils.isEmpty(curCity)) {
	    offset = (int) (screenHeight - 152 * density);
	}
	CityPopupWindow cityPopup = new CityPopupWindow(this, curCity, 0x21);
	cityPopup.showAtLocation(findViewById(R.id.main), Gravity.TOP, 0,
		offset);
	cityPopup.setListener(new CitySelectedListener(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back finishes this screen directly and returns true, so the key is not handled further.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    finish();
	    return true;
	} else {
	    return super.onKeyDown(keyCode, event);
	}
    }

    /**
     * 下载新版安装包
     */
    final void downloadApk(String url) {
	// Takes the text after the last slash, e.g. a URL ending in "/app-2.apk" gives "app-2.apk". A
	// URL with no slash gives the whole string, because lastIndexOf returns -1. Nothing is
	// downloaded unless the name contains ".apk".
	apkName = url.substring(url.lastIndexOf("/") + 1);
	if (apkName.contains(".apk")) {
	    View view = LayoutInflater.from(this).inflate(R.layout.down_load,
		    null);
	    downloadProgress = (ProgressBar) view.findViewById(R.id.mProgressBar);
	    rateText = (TextView) view.findViewById(R.id.rate);
	    kbytesText = (TextView) view.findViewById(R.id.kbytes);
	    // Back and outside touches cannot cancel the dialog; only its key listener reacts to keys
	    // while the download runs.
	    downloadDialog = new AlertDialog.Builder(this)
		    .setOnKeyListener(new DownloadKeyListener(this))
		    .setCancelable(false).setView(view).show();
	    downloadTask = new ApkDownloadTask(this, this, FeimaorApplication
		    .getInstance().getUtil());
	    // The target path is built from the apkName set above, so installApk must run only after
	    // this method.
	    downloadTask.download(url, getApkPath());
	}
    }

    /**
     * 新版安装包路径
     */
    final String getApkPath() {
	FeimaorApplication.getInstance();
	// Joins the application's download directory and apkName with the platform separator.
	String fileDir = String.valueOf(FeimaorApplication.getDownloadDir());

	String path = new StringBuilder(fileDir).append(File.separator).append(
		apkName).toString();
	return path;
    }

    public final void installApk() {
	String filePath = getApkPath();
	try {
	    // Makes the file readable by other users, so the installer, running in another process,
	    // can open it through the file URI. A failed chmod is only printed, and installation is
	    // still attempted.
	    String command = "chmod 644 " + filePath;
	    Runtime runtime = Runtime.getRuntime();
	    runtime.exec(command);
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}
	Intent intent = new Intent("android.intent.action.VIEW");
	intent.setDataAndType(Uri.fromFile(new File(filePath)),
		"application/vnd.android.package-archive");
	startActivity(intent);
	// After the installer is started, restartApp is called on the main activity.
	FeimaorApplication.getInstance().getMainActivity().restartApp();
    }

    /**
     * 更新搜索框文字
     */
    final void showRandomHint() {
	searchButton = (Button) findViewById(R.id.search);
	if (searchButton == null) {
	    return;
	}

	List hintList = FeimaorApplication.getInstance().getSearchHints();

	if (hintList != null && hintList.size() > 0) {
	    // Math.random() lies in [0, 1), so the index runs from 0 to size - 1, e.g. size 3 with 0.7
	    // gives 2.
	    int i = (int) (Math.random() * hintList.size());
	    String item = (String) hintList.get(i);
	    searchButton.setText(item);
	}
    }

    /**
     * 更新日程
     */
    final void updateCalendar() {

	// Ordered so a weekDay of 0 maps to Sunday and 6 to Saturday; values outside 0–6 leave the
	// week text unchanged.
	int[] arr = { R.string.Sunday, R.string.Monday, R.string.Tuesday,
		R.string.Wednesday, R.string.Thursday, R.string.Friday,
		R.string.Saturday };
	int isHoliday = ((CalendarInfo) FeimaorApplication.getInstance()
		.getHomeData().getCalendarList().get(0)).getHoliday();

	int weekDay = ((CalendarInfo) FeimaorApplication.getInstance()
		.getHomeData().getCalendarList().get(0)).getWeekDay();
	String feastName = ((CalendarInfo) FeimaorApplication.getInstance()
		.getHomeData().getCalendarList().get(0)).getFeastName();

	// A holiday flag of exactly 1 switches to the holiday background with white text; any other
	// value uses the normal background and dark text.
	if (isHoliday == 1) {
	    calendarLayout.setBackgroundResource(R.drawable.calendar_holiday);
	    weekText.setTextColor(Color.rgb(255, 255, 255));
	} else {
	    calendarLayout.setBackgroundResource(R.drawable.calendar_nor);
	    weekText.setTextColor(Color.rgb(51, 51, 51));
	}

	if (weekDay >= 0 && weekDay < 7) {
	    weekText.setText(getString(arr[weekDay]));
	}
	String feast = "";
	if (!TextUtils.isEmpty(feastName)) {
	    feast = feastName;
	}
	// Hides the offline icon and sets the detail text to the feast name or an empty string,
	// undoing an earlier showOfflineState.
	offlineIcon.setVisibility(View.GONE);
	detailText.setText(feast);
	detailText.setTextColor(Color.rgb(51, 51, 51));
	// Short screens show only one of the notice and the calendar tile: the tile when the notice is
	// empty, the notice otherwise.
	if (screenHeight <= 320 && FeimaorApplication.getInstance().getHomeData() != null) {
	    if (TextUtils.isEmpty(FeimaorApplication.getInstance().getHomeData().getNotice())) {
		notificationText.setVisibility(View.GONE);
		calendarLayout.setVisibility(View.VISIBLE);
	    } else {
		notificationText.setVisibility(View.VISIBLE);
		calendarLayout.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * 显示离线状态
     */
    final void showOfflineState() {
	// Overwrites the calendar tile with the normal background, red detail text and the offline
	// icon. The week line shows one message for state 212 and another for any other state.
	calendarLayout.setBackgroundResource(R.drawable.calendar_nor);
	weekText.setTextColor(Color.rgb(51, 51, 51));
	offlineIcon.setVisibility(View.VISIBLE);
	detailText.setTextColor(Color.rgb(255, 0, 0));
	offlineIcon.setImageResource(R.drawable.offline_icon);
	detailText.setText(getString(R.string.offline_look));
	if (FeimaorApplication.getInstance().getNetworkState() == 212) {
	    weekText
		    .setText(getString(R.string.FMScanActivity_GPRS_offline_tip));
	} else {
	    weekText.setText(getString(R.string.network_unconnect));
	}
	// On short screens the tile wins over the notice, so the offline message stays visible.
	if (screenHeight <= 320) {
	    notificationText.setVisibility(View.GONE);
	    calendarLayout.setVisibility(View.VISIBLE);
	}

    }

    @Override
    protected void onResume() {
	super.onResume();
	layoutViews();
	// A new Timer is made each time, because a Timer cancelled in onPause cannot be scheduled
	// again. The refresh task first runs after 3 seconds and then every 3 seconds.
	refreshTimer = new Timer();

	RefreshTimerTask task = new RefreshTimerTask(this);

	refreshTimer.schedule(task, 3000, 3000);

	// Sends what = -1 to the main activity's static handler, which must already exist when this
	// screen resumes.
	Message msg = new Message();
	msg.what = -1;
	FMMainActivity.mainHandler.sendMessage(msg);
	if (FeimaorApplication.getInstance().getHomeData() != null) {
	    int duration = FeimaorApplication.getInstance().getHomeData().getEventInterval();
	    // The event interval from home data is used as both the first delay and the period, in
	    // milliseconds; zero or negative disables the event timer. Any earlier timer is cancelled
	    // first, so only one runs.
	    if (duration > 0) {
		if (eventTimer != null) {
		    eventTimer.cancel();
		    eventTimer.purge();
		    eventTimer = null;
		}

		eventTimer = new Timer();
		EventTimerTask eventTimerTask = new EventTimerTask(this);
		eventTimer.schedule(eventTimerTask, duration, duration);
	    }
	}

	showRandomHint();
    }

    @Override
    protected void onPause() {
	super.onPause();

	// Both timers are cancelled and set to null, so no task fires while the screen is paused and
	// onResume starts fresh ones.
	if (refreshTimer != null) {
	    refreshTimer.cancel();
	    refreshTimer.purge();
	    refreshTimer = null;
	}

	if (eventTimer != null) {
	    eventTimer.cancel();
	    eventTimer.purge();
	    eventTimer = null;
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Releases the background bitmap that onCreate loaded through the shared loader.
	FeimaorApplication.getInstance().getBitmapLoader().release(R.drawable.home_bg);

	if (background != null && !background.isRecycled()) {
	    background.recycle();
	    background = null;
	}
    }

    @Override
    protected void onStart() {
	super.onStart();
	// Listens for one custom action string; this registration is paired with the unregister call
	// in onStop.
	IntentFilter filter = new IntentFilter();
	String action = "com.albetra.feimaor";
	filter.addAction(action);
	receiver = new ScanReceiver(this);
	registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
	super.onStop();
	unregisterReceiver(receiver);
    }

    final void showMessage(String msg) {
	// Skips the dialog while finishing, so it is not attached to a window that is going away.
	if (isFinishing()) {
	    return;
	}
	MessageDialog messageDialog = new MessageDialog(this);
	messageDialog.setMessage(msg);
	messageDialog.setButton(getString(R.string.ok), (DialogClickListener) null);
	messageDialog.show();
    }

}
