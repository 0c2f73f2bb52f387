/*
 * Runs the app's main screen as an ActivityGroup that embeds one child activity at a time in
 * mainView, starting with FMScanActivity. onCreate prompts once for GPS, starts location, sets the
 * static handler and toolbar listener, copies bundled pictures, and sends the channel start
 * request. Later calls from other code (loadStartupData, requestKeywordList, downloadToCache,
 * requestModifyCity) build request or download objects that are handed this activity. State is
 * shared through the FeimaorApplication singleton and the "settings" preferences. The back key
 * leads to an exit dialog, and onDestroy releases the receiver, sound pool and guide bitmap that
 * onCreate created.
 */
package com.albetra.feimaor;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.albetra.net.http.HttpTask;
import com.albetra.feimaor.data.DataStore;
import com.albetra.feimaor.util.AssetCopier;
import com.albetra.feimaor.util.BitmapUtil;
import com.albetra.feimaor.util.CacheManager;
import com.albetra.feimaor.util.FMUtil;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.ToolBar;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FMMainActivity extends ActivityGroup {
    private RelativeLayout mainView;
    private ToolBar toolBar;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Static and reassigned in every onCreate, so it always refers to the DateSetListener built by
     * the most recently created instance.
     */
    public static Handler mainHandler;
    /**
     * Read during construction, so FeimaorApplication.getInstance() must already be available
     * before this activity is instantiated.
     */
    private final String channelId = FeimaorApplication.getInstance().getPrefix();
    SoundPool soundPool;
    int tapSoundId;
    Bitmap guideBitmap;
    HttpTask cityRequest;
    boolean resumed = false;
    boolean needRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // supportGPS ends up false when there is no LocationManager, when the provider list is
        // null, or when that list lacks the GPS provider.
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean supportGPS;
        if (locationManager == null) {
            supportGPS = false;
        } else {
            List<String> allProviders = locationManager.getAllProviders();
            supportGPS = allProviders == null ? false : allProviders.contains(LocationManager.GPS_PROVIDER);
        }
        if (supportGPS) {
            LocationManager loctionManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            boolean gps = loctionManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps) {
                // Any non-empty value under "gps" means the prompt was already given.
                SharedPreferences settings = getSharedPreferences("settings", 0);
                String gpsType = settings.getString("gps", "");
                // ask only once to turn on GPS
                if (TextUtils.isEmpty(gpsType)) {
                    // The marker is committed before the dialog is shown, so pressing cancel still
                    // prevents any later prompt.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("gps", getString(R.string.beijing));
                    editor.commit();
                    MessageDialog dialog = new MessageDialog(FMMainActivity.this);
                    dialog.setMessage(getString(R.string.FMScanActivity_open_gps));
                    dialog.setPositiveButton(getString(R.string.set), new GpsSettingListener(this));
                    dialog.setNegativeButton(getString(R.string.cancel), null);
                    dialog.show();
                }
            }
        }
        FeimaorApplication.getInstance().startLocation(0);
        FeimaorApplication.getInstance().addActivity(FMMainActivity.this);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // The pool plays at most one stream at a time; load runs asynchronously and its id is kept
        // in tapSoundId.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        tapSoundId = soundPool.load(FMMainActivity.this, R.raw.tap, 1);
        mainHandler = new DateSetListener(this);
        FeimaorApplication.getInstance().setMainActivity(this);
        mainView = (RelativeLayout) findViewById(R.id.mainView);
        toolBar = (ToolBar) findViewById(R.id.toolBar);
        toolBar.setOnStateListener(new TipTouchListener(this));
        // Copying runs synchronously on this thread, so the scan screen is embedded only after the
        // copy loop ends.
        copyAssetPictures();
        switchToActivity(FMScanActivity.class);
        CacheManager.getInstance().init();
        // Sent on every onCreate, with the body built from channelId.
        startChannelRequest();
        ImageButton tip = (ImageButton) findViewById(R.id.tip);
        SharedPreferences settings = getSharedPreferences("settings", 0);
        // When "mainFirst" is false or absent, the guide image overlays the screen and
        // PlanReceiver receives the button it handles.
        boolean rememberState = settings.getBoolean("mainFirst", false);
        if (rememberState) {
            tip.setVisibility(View.GONE);
        } else {
            // Kept in a field so that onDestroy can recycle it.
            guideBitmap = BitmapUtil.decodeResource(R.drawable.home_guide);
            tip.setBackgroundDrawable(new BitmapDrawable(guideBitmap));
            tip.setVisibility(View.VISIBLE);
            tip.setOnClickListener(new PlanReceiver(this, tip));
        }
        // Registered for connectivity changes here and unregistered in onDestroy.
        connectivityReceiver = new ShoppingPlanAdapter(this);
        IntentFilter cmdFilter = new IntentFilter();
        cmdFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, cmdFilter);
    }

    /**
     * Copies each entry listed under the assets "pic" folder; an IOException is only logged and
     * stops the loop, leaving later entries uncopied.
     */
    private void copyAssetPictures() {
        AssetCopier copier = new AssetCopier(FeimaorApplication.getInstance().getPackageName());
        try {
            String[] picArray = getAssets().list("pic");
            for (int i = 0; i < picArray.length; i++) {
                copier.copyAsset(getAssets(), picArray[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void startChannelRequest() {
        // For a channelId of "abc" the body is {"chid":"abc"}, and the same string is passed as
        // both body arguments.
        String requestString = "{\"chid\":\"" + channelId + "\"}";
        StartRequest request = new StartRequest(FMMainActivity.this, this, FeimaorApplication.getInstance()
                .getApiServer(), FeimaorApplication.getInstance().getUtil());
        request.send("start", requestString, requestString, false);
    }

    /**
     * Does nothing when there is no data store or its online data URL is empty.
     */
    public final void requestOnlineData() {
        DataStore dataStore = FeimaorApplication.getInstance().getDataStore();
        if (dataStore != null) {
            String url = dataStore.getOnlineDataUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            GuideRequest indexRequest = new GuideRequest(FMMainActivity.this, this, FeimaorApplication.getInstance()
                    .getContentServer(), FeimaorApplication.getInstance().getUtil());
            indexRequest.send(url);
        }
    }

    /**
     * Tip state is loaded from file at most once. With empty connTips, tips are requested only the
     * first time. Otherwise they are requested on every call while isTipEffect is true, and only
     * the first time when it is false.
     */
    public final void checkConnectionTips() {
        boolean isTipEffect;
        boolean isTipShown;
        DataStore dataStore = FeimaorApplication.getInstance().getDataStore();
        if (dataStore != null) {
            if (!FeimaorApplication.getInstance().getFileUtil().isTipStateLoaded()) {
                FeimaorApplication.getInstance().getFileUtil().loadTipState();
            }
            if (dataStore != null) {
                if (TextUtils.isEmpty(dataStore.getConnTips())) {
                    isTipShown = FeimaorApplication.getInstance().getFileUtil().isTipShown();
                    if (!isTipShown) {
                        // The shown flag is set before the request, so a failed request is not
                        // retried on the next call.
                        FeimaorApplication.getInstance().getFileUtil().setTipShown();
                        showConnectionTips();
                    }
                } else {
                    isTipEffect = FeimaorApplication.getInstance().getFileUtil().isTipEffect();
                    if (isTipEffect) {
                        showConnectionTips();
                    } else {
                        isTipShown = FeimaorApplication.getInstance().getFileUtil().isTipShown();
                        if (!isTipShown) {
                            FeimaorApplication.getInstance().getFileUtil().setTipShown();
                            showConnectionTips();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs four steps in order: online data, connection tips, the startup image, and then
     * keywords.
     */
    final void loadStartupData() {
        requestOnlineData();
        checkConnectionTips();
        DataStore dataStore = FeimaorApplication.getInstance().getDataStore();
        if (dataStore != null) {
            String imageUrl = dataStore.getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                // The cache name is the text after the last "/", so "a/b/splash.png" maps to
                // root/cache/splash.png, and URLs sharing that last segment share one file.
                String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                String cachePath = String.valueOf(FeimaorApplication.getRootPath()) + File.separator + "cache"
                        + File.separator + fileName;
                // use the cached image if it was already downloaded
                if (new File(cachePath).exists()) {
                    FeimaorApplication.getInstance().setImagePath(cachePath);
                } else {
                    FMUtil util = FeimaorApplication.getInstance().getUtil();
                    new ImageDownloadTask(this, this, util).download(imageUrl, cachePath);
                }
            }
        }
        // Keywords are fetched only while the list is empty: on every call if isKeywordEffect is
        // true, otherwise once, guarded by the persisted requested flag.
        if (FeimaorApplication.getInstance().getKeywords().size() <= 0) {
            if (!FeimaorApplication.getInstance().getFileUtil().isKeywordStateLoaded()) {
                FeimaorApplication.getInstance().getFileUtil().loadKeywordState();
            }
            if (FeimaorApplication.getInstance().getFileUtil().isKeywordEffect()) {
                requestKeywordList();
            } else if (!FeimaorApplication.getInstance().getFileUtil().isKeywordRequested()) {
                FeimaorApplication.getInstance().getFileUtil().setKeywordRequested();
                requestKeywordList();
            }
        }
    }

    final void requestKeywordList() {
        KeywordRequest keywordRequest = new KeywordRequest(FMMainActivity.this, this, FeimaorApplication.getInstance()
                .getApiServer(), FeimaorApplication.getInstance().getUtil());
        keywordRequest.send("keyword", null, null, false);
    }

    final void downloadToCache(String url) {
        // Downloads only when getNetworkType returns 7; any other value skips the download without
        // notice.
        if (HttpTask.getNetworkType(this) == 7) {
            String cachePath = String.valueOf(FeimaorApplication.getRootPath()) + File.separator + "cache"
                    + File.separator + url.substring(url.lastIndexOf("/") + 1);
            FMUtil util = FeimaorApplication.getInstance().getUtil();
            new CacheDownloadTask(this, this, util).download(url, cachePath);
        }
    }

    private void showConnectionTips() {
        ConnTipsRequest request = new ConnTipsRequest(this, this, FeimaorApplication.getInstance()
                .getApiServer(), FeimaorApplication.getInstance().getUtil());
        request.send("conntips", null, null, false);
    }

    public final void switchToActivity(Class<?> class1) {
        // Removing every local activity first keeps exactly one embedded child, whose decor view
        // then replaces mainView's contents and takes focus.
        getLocalActivityManager().removeAllActivities();
        View currentView = getLocalActivityManager()
                .startActivity(class1.getName(),
                        new Intent(this, class1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                .getDecorView();
        mainView.removeAllViews();
        mainView.addView(currentView);
        currentView.requestFocus();
    }

    final void showMessageDialog(String message) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(message);
        // The dialog can't be cancelled, and the null listener means OK just closes it.
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.ok), null);
        dialog.show();
    }

    final void showConfirmDialog(String message) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        // Also cannot be cancelled; OK hands control to NoticeDialogListener.
        dialog.setPositiveButton(getString(R.string.ok), new NoticeDialogListener(this));
        dialog.show();
    }

    /**
     * Releases the cache and clears page state before finishing, then asks the system to restart
     * the package and ends its own process.
     */
    public final void restartApp() {
        CacheManager.getInstance().release();
        FeimaorApplication.getInstance().setPageState(null);
        finish();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.restartPackage(getPackageName());
        Process.killProcess(Process.myPid());
    }

    public final void showExitDialog() {
        MessageDialog dialog = new MessageDialog(FMMainActivity.this);
        dialog.setMessage(getString(R.string.exitContent));
        // StartLoadingRunnable serves as the OK listener; cancel just closes the dialog.
        dialog.setPositiveButton(getString(R.string.ok), new StartLoadingRunnable(this));
        dialog.setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before location restarts, so a single request to refresh triggers
        // only one restart.
        if (this.needRefresh) {
            this.needRefresh = false;
            FeimaorApplication.getInstance().startLocation(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FeimaorApplication.getInstance().stopLocation();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        // Clearing the field after release keeps a repeated call from releasing the pool twice.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (guideBitmap != null && !guideBitmap.isRecycled()) {
            guideBitmap.recycle();
            guideBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key stops the default finish, so the only way out from here is the
        // exit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the activity asks for portrait orientation.
        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            int orientation = getResources().getConfiguration().orientation;
        }
        boolean isNotOpen = newConfig.hardKeyboardHidden != android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO;
        if (isNotOpen) {
            int hardKeyboardHidden = newConfig.hardKeyboardHidden;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Both values are cut to their first two characters, so "ABCD" and "EFGH" give
     * {"pname":"AB","cname":"EF"}. Nothing is sent when either value is empty.
     */
    public final void requestModifyCity() {
        String province = FeimaorApplication.getInstance().getCity();
        if (!TextUtils.isEmpty(province) && province.length() >= 2) {
            province = province.substring(0, 2);
        }
        String city = FeimaorApplication.getInstance().getAddress();
        if (!TextUtils.isEmpty(city) && city.length() >= 2) {
            city = city.substring(0, 2);
        }
        if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city)) {
            String requestString = "{\"pname\":\"" + province + "\",\"cname\":\"" + city + "\"}";
            JSONObject requestBody = null;
            try {
                requestBody = new JSONObject(requestString);
            } catch (JSONException e1) {
            }
            // The request object is kept in cityRequest after being sent.
            cityRequest = new DateChangeListener(FMMainActivity.this, this, FeimaorApplication.getInstance()
                    .getApiServer(), FeimaorApplication.getInstance().getUtil());
            cityRequest.send("modifyCity", requestBody.toString(), requestBody.toString(), false);
        }
    }

    /**
     * Returns true for 1 and above, and false for zero and negatives.
     */
    static boolean isPositive(int count) {
        return count > 0;
    }
}
