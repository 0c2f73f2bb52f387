/*
 * Shows a holiday screen with an event area and an app area, arranged as two tabs or as a single
 * titled page. The event area is either a WebView page or a paged event list with a styled header.
 * onCreate chooses the layout from the labels and URL in the application's data store. It then
 * loads the page, starts loadEvents or loadApps, or renders HolidayInfo taken from the intent's
 * JSON or the user session. Requests are HttpTask subclasses that are given this activity.
 * showEventList and showAppList build each list with its adapter and an optional "load more"
 * footer, and updateEventList and updateAppList refresh the lists and drop the footer once the
 * counts reach the totals. handleUrl either downloads an .apk behind a progress dialog, which
 * installApk can later open, or hands any other URL to a viewer; onDestroy frees the bitmaps and
 * adapters.
 */
package com.albetra.feimaor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.model.AppItem;
import com.albetra.feimaor.model.AppPage;
import com.albetra.feimaor.model.HolidayInfo;
import com.albetra.feimaor.setting.AppAdapter;
import com.albetra.feimaor.util.CacheManager;
import com.albetra.feimaor.view.AppDetailDialog;
import com.albetra.feimaor.view.AuthHelper;
import com.albetra.feimaor.view.CustomStorkeView;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back, action and app buttons, and as the item-click listener
 * for the app list.
 */
public class FMHolidayActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    /**
     * Static and replaced in every onCreate, so it always refers to the handler built by the most
     * recently created instance.
     */
    public static Handler mainHandler;
    
    RelativeLayout mainLayout;
    ImageView titleImage;
    CustomStorkeView titleText;
    private ImageView iconView, newIconView;
    private WebView webView;
    private Button actionButton;
    private Bitmap headerBitmap;
    Bitmap titleImageBitmap, titleTextBitmap;
    /**
     * Read once at construction from the application's display metrics; it sizes the header images
     * and picks the title text size.
     */
    private int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;

    HolidayInfo holidayInfo;
    EventAdapter eventAdapter;
    AppAdapter appAdapter;
    private Button appButton;
    ListView eventList;
    ListView appList;
    AppPage appPage;
    boolean eventStateFlag = false;
    boolean appStateFlag = false;
    
    /**
     * Web page address from the data store; when non-empty, the event side shows the WebView
     * instead of the event list.
     */
    String url;
    
    /**
     * Each flag is true while a "load more" footer is attached to its list; it stops a second
     * footer being added and tells the update methods when to remove it.
     */
    boolean eventLoading = false;
    boolean appLoading = false;
    LoadingDialog eventLoadingDialog;
    LoadingDialog appLoadingDialog;
    
    HttpTask eventRequest, appRequest;
    
    LinearLayout loadMoreEventView;
    LinearLayout loadMoreAppView;
    boolean eventsFlag;
    boolean appsFlag;
    /**
     * Sent as "pageIndex" in the list requests; both start at page 0.
     */
    int eventPageIndex = 0;
    int appPageIndex = 0;
    /**
     * eventTotal is set from holidayInfo.getTotal() in showEventList and compared with eventCount
     * to decide when paging is finished.
     */
    int eventTotal;
    int appTotal;
    
    int eventCount;
    int appCount;
    Bitmap backgroundBitmap;
    
    HttpTask downloader;
    /**
     * Last path segment of the URL given to handleUrl; getApkPath and therefore installApk depend
     * on it.
     */
    private String apkFileName;
    ProgressBar downloadProgressBar;
    TextView downloadRateText;
    TextView downloadKbytesText;
    AlertDialog downloadDialog;
    
    /**
     * Stays 0 if the SDK string cannot be parsed, which selects the pre-14 button drawables.
     */
    private int sdkVersion = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the framework rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.holiday_list);
        getWindow().setWindowAnimations(R.anim.fade);
        
        // Build.VERSION.SDK is a string, so it is parsed into sdkVersion here.
        String release=Build.VERSION.SDK;  
        try {
            sdkVersion = Integer.parseInt(release);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Registered with the application; the back button and back key later take it out again
        // through removeActivity.
        FeimaorApplication.getInstance().addActivity(this);
        
        mainLayout = (RelativeLayout) findViewById(R.id.main);
        Animation fadein = AnimationUtils.loadAnimation(this, R.anim.fade);
        mainLayout.startAnimation(fadein);
        mainHandler = new MainHandler(this);
        
        // The JSON extra takes priority over the session; a parse failure leaves holidayInfo null,
        // which sends the list branches below to loadEvents.
        String json = getIntent().getStringExtra("json");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                holidayInfo = new HolidayInfo(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            holidayInfo = FeimaorApplication.getInstance().getUserSession();
        }
        
        FrameLayout btnLayout = (FrameLayout) findViewById(R.id.btnLayout);
        FrameLayout titleLayout = (FrameLayout) findViewById(R.id.titleLayout);
        actionButton = (Button) findViewById(R.id.action);
        appButton = (Button) findViewById(R.id.app);
        Button backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        appButton.setOnClickListener(this);
        
        webView = (WebView) findViewById(R.id.webview);
        eventList = (ListView) findViewById(R.id.list);
        appList = (ListView) findViewById(R.id.appList);
        
        // Wide viewport plus overview mode fit the page to the screen width; JavaScript and pinch
        // zoom are enabled.
        WebSettings set = webView.getSettings();
        set.setUseWideViewPort(true);
        set.setLoadWithOverviewMode(true);
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(true);
        
        iconView = (ImageView) findViewById(R.id.icon);
        newIconView = (ImageView) findViewById(R.id.newIcon);
        
        // Stays empty when there is no data store.
        String dataVersion = "";
        if (FeimaorApplication.getInstance().getDataStore() != null) {
            dataVersion = FeimaorApplication.getInstance().getDataStore().getUpdateVersion();
        }
        
        SharedPreferences userPreference = this.getSharedPreferences("settings", 0);
        String lastDataVersion = userPreference.getString("eventAppUpdate", "");
        // String compareTo is lexicographic; with nothing stored yet, "" sorts before any
        // non-empty version, so the first visit shows the badges, and storing the version hides
        // them on later visits with the same version.
        if (lastDataVersion.compareTo(dataVersion) < 0) {
            // show update icon
            iconView.setVisibility(View.VISIBLE);
            newIconView.setVisibility(View.VISIBLE);
            
            SharedPreferences.Editor editor = userPreference.edit();
            editor.putString("eventAppUpdate", dataVersion);
            editor.commit();
        } else {
            // hide update icon
            iconView.setVisibility(View.GONE);
            newIconView.setVisibility(View.GONE);
        }
        
        // Labels stay empty without a data store, and empty labels decide which layout is used
        // below.
        String eventLabel = "";
        if (FeimaorApplication.getInstance().getDataStore() != null) {
            eventLabel = FeimaorApplication.getInstance().getDataStore().getEventLabel();
        }
        String appLabel = "";
        if (FeimaorApplication.getInstance().getDataStore() != null) {
            appLabel = FeimaorApplication.getInstance().getDataStore().getAppLabel();
        }
        
        // Long labels are cut to their first six characters, e.g. "ABCDEFGH" becomes "ABCDEF".
        if (!TextUtils.isEmpty(eventLabel) && eventLabel.length() > 6) {
            eventLabel = eventLabel.substring(0, 6);
        }
        if (!TextUtils.isEmpty(appLabel) && appLabel.length() > 6) {
            appLabel = appLabel.substring(0, 6);
        }
        
        if (FeimaorApplication.getInstance().getDataStore() != null) {
            this.url = FeimaorApplication.getInstance().getDataStore().getUrl();
        }
        
        // Both labels present gives the two-tab bar with the event tab selected; the app list
        // stays hidden until the app button is pressed.
        if (!TextUtils.isEmpty(eventLabel) && !TextUtils.isEmpty(appLabel)) {
            appList.setVisibility(View.GONE);
            
            btnLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            
            actionButton.setText(eventLabel);
            appButton.setText(appLabel);
            
            // API 14 and above use the "_4" drawables; onClick makes the same choice.
            if (sdkVersion >= 14) {
                actionButton.setBackgroundResource(R.drawable.menusview_left_sel_4);
                appButton.setBackgroundResource(R.drawable.menusview_right_normal_4);
            } else {
                actionButton.setBackgroundResource(R.drawable.menusview_left_sel);
                appButton.setBackgroundResource(R.drawable.menusview_right_normal);
            }
            
            // A non-empty url wins over the event list; otherwise the list is drawn from
            // holidayInfo, or the first page is fetched when holidayInfo is null.
            if (!TextUtils.isEmpty(this.url)) {
                webView.setVisibility(View.VISIBLE);
                eventList.setVisibility(View.GONE);
                loadPage(this.url);
            } else {
                webView.setVisibility(View.GONE);
                eventList.setVisibility(View.VISIBLE);
                if (holidayInfo == null) {
                    loadEvents(true);
                } else {
                    showEventList();
                }
            }
        } else {
            // At most one label is set, so a plain title bar replaces the tab buttons.
            btnLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            TextView title = (TextView) findViewById(R.id.title);
            
            // An empty event label gives an app-only screen that fetches the app list at once; the
            // title is empty if both labels are empty.
            if (TextUtils.isEmpty(eventLabel)) {
                title.setText(appLabel);
                webView.setVisibility(View.GONE);
                eventList.setVisibility(View.GONE);
                appList.setVisibility(View.VISIBLE);
                loadApps(true);
            } else {
                title.setText(eventLabel);
                // The event-only screen hides the new badge but leaves iconView as set above.
                newIconView.setVisibility(View.GONE);
                appList.setVisibility(View.GONE);  
                
                if (!TextUtils.isEmpty(this.url)) {
                    webView.setVisibility(View.VISIBLE);
                    eventList.setVisibility(View.GONE);
                    loadPage(this.url);
                } else {
                    webView.setVisibility(View.GONE);
                    eventList.setVisibility(View.VISIBLE);
                    if (holidayInfo == null) {
                        loadEvents(true);
                    } else {
                        showEventList();
                    }
                }          
            }
        }
    }
    
    /**
     * Ignores an empty URL; when the device type equals 212, it shows AuthHelper with arguments 53
     * and 0 instead of loading the page.
     */
    final void loadPage(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (FeimaorApplication.getInstance().getDeviceType() == 212) {
                AuthHelper.show(this, 53, 0);
            } else {
                webView.loadUrl(url);
            }
        }
    }
    
    /**
     * The optional loading dialog routes its dismissal to EventDismissListener. The request body
     * comes from eventPageIndex, so page 0 gives {"pageIndex":0}, and the same string is passed as
     * both the second and third argument. The task is kept in eventRequest.
     */
    private void loadEvents(boolean showLoadingDialog) {
        if (showLoadingDialog) {
            eventLoadingDialog = new LoadingDialog(this);
            eventLoadingDialog.show();
            OnDismissListener listener = new EventDismissListener(this);
            eventLoadingDialog.setOnDismissListener(listener);
        }

        String jsonStr = "{\"pageIndex\":" + eventPageIndex + "}";
        eventRequest = new EventListRequest(this, this, FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getUtil());
        eventRequest.execute("eventList", jsonStr, jsonStr, false);
    }

    /**
     * Mirrors loadEvents for the "appList" request, using appPageIndex, appLoadingDialog and
     * AppDismissListener.
     */
    private void loadApps(boolean isLoadingDialog) {
        if (isLoadingDialog) {
            appLoadingDialog = new LoadingDialog(this);
            appLoadingDialog.show();
            OnDismissListener listener = new AppDismissListener(this);
            appLoadingDialog.setOnDismissListener(listener);
        }

        String jsonStr = "{\"pageIndex\":" + appPageIndex + "}";
        appRequest = new AppListRequest(this, this, FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getUtil());
        appRequest.execute("appList", jsonStr, jsonStr, false);
    }
    
    /**
     * Steps from the text colour onward read holidayInfo without a null check, so it must be set
     * before this is called.
     */
    final void showEventList() {
        if (holidayInfo != null) {
            // Splits a packed 0xRRGGBB int into channels; for example, 0x336699 gives r=0x33,
            // g=0x66, b=0x99, and Color.rgb makes it fully opaque.
            mainLayout.setBackgroundColor(Color.rgb((holidayInfo.getBackgroundColor() & 0xFF0000) >> 16, (holidayInfo.getBackgroundColor() & 0x00FF00) >> 8, holidayInfo.getBackgroundColor() & 0x0000FF));
        }
        
        RelativeLayout headView = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.holiday_list_head, null);

        titleText = (CustomStorkeView) headView.findViewById(R.id.titleText);
        titleImage = (ImageView) headView.findViewById(R.id.titleImage);

        if (holidayInfo != null) {
            titleText.setText(holidayInfo.getTitle());
        }

        // Screens 720 px or wider get 18 for the title size, narrower screens 16.
        if (screenWidth >= 720) {
            titleText.setTextSize(18);
        } else {
            titleText.setTextSize(16);
        }

        titleText.setTextColor(Color.rgb((holidayInfo.getTextColor() & 0xFF0000) >> 16, (holidayInfo.getTextColor() & 0x00FF00) >> 8, holidayInfo.getTextColor() & 0x0000FF));
        titleText.setStrokeColor(Color.rgb((holidayInfo.getStrokeColor() & 0xFF0000) >> 16, (holidayInfo.getStrokeColor() & 0x00FF00) >> 8, holidayInfo.getStrokeColor() & 0x0000FF));
        titleText.setStrokeWidth(2);
        titleText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        // The header here and the footer below are added before setAdapter at the end, as older
        // ListView versions require.
        eventList.addHeaderView(headView);

        // load title image
        String titleImageUrl = holidayInfo.getTitleImageUrl();
        // The height follows the width; at 720 px, 720 / 2.58 = 279.07, which the cast truncates
        // to 279.
        RelativeLayout.LayoutParams pi = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth / 2.58));
        titleImage.setLayoutParams(pi);
        // The title image is fetched asynchronously under op code B; TitleImageRequest receives
        // this activity for the result.
        new TitleImageRequest(this, this, FeimaorApplication.getInstance().getOpCodeB(), FeimaorApplication.getInstance().getUtil()).execute(titleImageUrl);

        // load title text image
        String titleTextUrl = holidayInfo.getTitleTextUrl();
        // At 720 px, 720 / 8.57 = 84.01, giving a height of 84.
        RelativeLayout.LayoutParams pt = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth / 8.57));
        pt.addRule(RelativeLayout.BELOW, titleImage.getId());
        titleText.setLayoutParams(pt);
        new TitleTextRequest(this, this, FeimaorApplication.getInstance().getOpCodeB(), FeimaorApplication.getInstance().getUtil()).execute(titleTextUrl);
        
        eventTotal = holidayInfo.getTotal();
        eventCount = holidayInfo.getItems().size();
        // The footer is added only when more items exist than one page holds, e.g. total 45 with
        // page size 20; eventLoading stops a repeat call from adding a second footer.
        if (holidayInfo.getTotal() > holidayInfo.getPageSize()) {
            if (!eventLoading) {
                eventLoading = true;
                loadMoreEventView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.bottom_progress_bar, null);
                ImageView bottomLoading = (ImageView) loadMoreEventView.findViewById(R.id.loading);
                Animation animation = AnimationUtils.loadAnimation(FMHolidayActivity.this, R.anim.loading);
                animation.setInterpolator(new LinearInterpolator());
                bottomLoading.startAnimation(animation);
                eventList.addFooterView(loadMoreEventView);
            }
        }

        eventAdapter = new EventAdapter(this, holidayInfo.getItems());
        eventList.setAdapter(eventAdapter);
        eventList.setOnScrollListener(new EventScrollListener(this));
    }
    
    /**
     * appPage must be set before this is called. The background bitmap is fetched from
     * CacheManager only once, at screen width, and the app button reuses it later.
     */
    private void showAppList() {
        if (backgroundBitmap == null) {
            CacheManager cacheManager = FeimaorApplication.getInstance().getCacheManager();
            int width = FeimaorApplication.getInstance().getScreenWidth();
            FeimaorApplication.getInstance().getScreenHeight();
            backgroundBitmap = cacheManager.getBitmap(R.drawable.comment_bg, width);
        }
        mainLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
        
        // appCount is recorded here; the footer rule below matches the event list's.
        appCount = appPage.getItems().size();
        if (appPage.getTotal() > appPage.getPageSize()) {
            if (!appLoading) {
                appLoading = true;
                loadMoreAppView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.bottom_progress_bar, null);
                ImageView bottomLoading = (ImageView) loadMoreAppView.findViewById(R.id.loading);
                Animation animation = AnimationUtils.loadAnimation(FMHolidayActivity.this, R.anim.loading);
                animation.setInterpolator(new LinearInterpolator());
                bottomLoading.startAnimation(animation);
                appList.addFooterView(loadMoreAppView);
            }
        }
        
        // The app list has no header, so list positions line up with item indexes in onItemClick.
        appAdapter = new AppAdapter(this, appPage.getItems());
        appList.setAdapter(appAdapter);
        appList.setOnItemClickListener(this);
        appList.setOnScrollListener(new AppScrollListener(this));
    }
    
    /**
     * Re-reads the items from holidayInfo; with a total of 45, counts of 20 and 40 keep the
     * footer, and reaching 45 removes it and clears eventLoading.
     */
    private void updateEventList() {
        eventCount = holidayInfo.getItems().size();
        eventAdapter.setItems(holidayInfo.getItems());
        eventAdapter.notifyDataSetChanged();
        // all events loaded: drop the loading footer
        if (eventCount >= eventTotal && eventLoading) {
            eventList.removeFooterView(loadMoreEventView);
            eventLoading = false;
        }
    }
    
    /**
     * Notifies the adapter only, then applies the same footer-removal rule against appTotal.
     */
    private void updateAppList() {
        appCount = appPage.getItems().size();
        appAdapter.notifyDataSetChanged();
        // all apps loaded: drop the loading footer
        if (appCount >= appTotal && appLoading) {
            appList.removeFooterView(loadMoreAppView);
            appLoading = false;
        }
    }
    
    /**
     * The dialog cannot be cancelled, so it closes only through the OK button's MessageOkListener.
     */
    private void showMessage(String message) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.ok), new MessageOkListener(this));
        dialog.show();
    }
    
    /**
     * Takes the text after the last "/", e.g. ".../files/game.apk" gives "game.apk"; a URL with no
     * slash gives lastIndexOf -1, so the whole URL becomes the name.
     */
    public final void handleUrl(String url) {
        apkFileName = url.substring(url.lastIndexOf("/") + 1);
        // Matches ".apk" anywhere in the name, so "game.apk?v=2" also takes the download path and
        // is saved under that name.
        if (apkFileName.contains(".apk")) {
            View layout = LayoutInflater.from(FMHolidayActivity.this).inflate(R.layout.down_load, null);
            downloadProgressBar = (ProgressBar) layout.findViewById(R.id.mProgressBar);
            downloadRateText = (TextView) layout.findViewById(R.id.rate);
            downloadKbytesText = (TextView) layout.findViewById(R.id.kbytes);
            OnKeyListener keyListener = new DownloadKeyListener(this);
            // The progress dialog is shown, with DownloadKeyListener attached, before the download
            // starts; the Downloader gets the views through this activity.
            downloadDialog = new AlertDialog.Builder(FMHolidayActivity.this).setOnKeyListener(keyListener).setView(layout).show();
            downloader = new Downloader(this, this, FeimaorApplication.getInstance().getUtil());
            downloader.start(url, getApkPath());
        } else {
            if (!TextUtils.isEmpty(url)) {
                Uri uri;
                try {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Relies on apkFileName, so handleUrl must have run first for the path to name the downloaded
     * file.
     */
    public final void installApk() {
        String path = getApkPath();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type makes the system offer its installer for the file.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        startActivity(intent);
    }
    
    /**
     * Builds the application's apk directory + separator + apkFileName.
     */
    private String getApkPath() {
        return new StringBuilder(String.valueOf(FeimaorApplication.getInstance().getApkDir())).append(File.separator).
                append(apkFileName).toString();
    }
    
    /**
     * Sends {"appId":"<appid>"} as the "appGo" request, with the same string passed as both the
     * second and third argument.
     */
    public final void goToApp(String appid) {
        String jsonStr = "{\"appId\":\"" + appid + "\"}";
        new AppGoRequest(this, this, FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getUtil()).execute("appGo", jsonStr, jsonStr, false);
    }
    
    /**
     * Does the same removal as the back button.
     */
    private void closePage() {
        FeimaorApplication.getInstance().removeActivity(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                FeimaorApplication.getInstance().removeActivity(this);
                break;
            case R.id.action:
                // Restores the event tab's selected look: selected drawables, white text on it and
                // 0x333333 text on the app button.
                if (sdkVersion >= 14) {
                    actionButton.setBackgroundResource(R.drawable.menusview_left_sel_4);
                    appButton.setBackgroundResource(R.drawable.menusview_right_normal_4);
                } else {
                    actionButton.setBackgroundResource(R.drawable.menusview_left_sel);
                    appButton.setBackgroundResource(R.drawable.menusview_right_normal);
                }
                
                actionButton.setTextColor(0xFFFFFFFF);
                appButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                
                if (holidayInfo != null) {
                    mainLayout.setBackgroundColor(Color.rgb((holidayInfo.getBackgroundColor() & 0xFF0000) >> 16, (holidayInfo.getBackgroundColor() & 0x00FF00) >> 8, holidayInfo.getBackgroundColor() & 0x0000FF));
                }
                
                appList.setVisibility(View.GONE);
                // Shows the same event view that onCreate chose: the WebView if url is set,
                // otherwise the event list.
                if (!TextUtils.isEmpty(this.url)) {
                    eventList.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                } else {
                    eventList.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
                
                break;
            case R.id.app:
                if (sdkVersion >= 14) {
                    actionButton.setBackgroundResource(R.drawable.menusview_left_normal_4);
                    appButton.setBackgroundResource(R.drawable.menusview_right_sel_4);
                } else {
                    actionButton.setBackgroundResource(R.drawable.menusview_left_normal);
                    appButton.setBackgroundResource(R.drawable.menusview_right_sel);
                }
                
                actionButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                appButton.setTextColor(0xFFFFFFFF);
                
                eventList.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                appList.setVisibility(View.VISIBLE);
                // The first selection fetches the app list; later selections only restore the
                // background bitmap that showAppList cached.
                if (appPage == null) {
                    loadApps(true);
                } else {
                    mainLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
                }
                
                break;
        }
    }

    /**
     * When a footer is attached, its position equals the adapter's count, so a tap on the footer
     * while appLoading is true is ignored; other taps open that item's detail dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != appAdapter.getCount() || !appLoading) {
            AppDetailDialog dialog = new AppDetailDialog(FMHolidayActivity.this, (AppItem) appPage.getItems().get(position));
            dialog.show();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean status;
        // The back key is handled here and true is returned, so super does not process it; other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FeimaorApplication.getInstance().removeActivity(this);
            status = true;
        } else {
            status = super.onKeyDown(keyCode, event);
        }
        
        return status;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Bitmaps are recycled only when they are non-null and not already recycled, then cleared.
        if (titleImageBitmap != null && titleImageBitmap.isRecycled() == false) {
            titleImageBitmap.recycle();
            titleImageBitmap = null;
        }
        if (titleTextBitmap != null && titleTextBitmap.isRecycled() == false) {
            titleTextBitmap.recycle();
            titleTextBitmap = null;
        }
        if (headerBitmap != null && headerBitmap.isRecycled() == false) {
            headerBitmap.recycle();
            headerBitmap = null;
        }
        
        // The background came from CacheManager, so it is released there by resource id rather
        // than recycled here.
        if (backgroundBitmap != null) {
            FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.comment_bg);
        }
        
        // Each adapter is released and nulled if it was ever created.
        if (eventAdapter != null) {
            eventAdapter.release();
            eventAdapter = null;
        }
        
        if (appAdapter != null) {
            appAdapter.release();
            appAdapter = null;
        }
    }

}
