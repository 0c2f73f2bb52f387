/*
 * Opens the web offer screen. openWeb posts the request to a handler, checkNetwork may ask the
 * user to confirm on network state 2, and getUrlInfo either returns cached URL data or starts a
 * server request whose ClickHandler later parses the reply. Both paths meet in showTips, which may
 * stop at a notice or a welcome window before open launches the activity. customDialog,
 * popupWindow and waitView hold whatever is on screen so destroy can dismiss it.
 */
package com.evnotec.yqbsdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.evnotec.yqbsdk.custom.CustomDialog;
import com.evnotec.yqbsdk.custom.WaitView;
import com.evnotec.yqbsdk.custom.WelcomeWindow;
import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.dao.ShareInfo;
import com.evnotec.yqbsdk.dao.UrlInfo;
import com.evnotec.yqbsdk.dao.WelcomeInfo;
import com.evnotec.yqbsdk.http.ResponseHandlerInterface;
import com.evnotec.yqbsdk.util.Resources;
import com.evnotec.yqbsdk.util.Tools;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebManager {
    private static final int MSG_OPEN = 0;

    YqbSDK yqbSDK;
    WelcomeWindow popupWindow;
    Context context;
    CustomDialog customDialog;


    /**
     * Created without an explicit looper, so it runs messages on the thread that constructed this
     * WebManager; openWeb therefore hands checkNetwork to that thread whatever thread calls it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPEN:
                    final OpenInfo info = (OpenInfo) msg.obj;
                    checkNetwork(info);
                    break;
                default:
                    break;
            }
        }
    };


    protected WebManager(YqbSDK sdk) {
        yqbSDK = sdk;
        context = sdk.getContext();
    }

    protected void openWeb(OpenInfo info) {
        handler.obtainMessage(MSG_OPEN, info).sendToTarget();
    }

    protected void checkNetwork(final OpenInfo info) {
        int netState = Tools.CheckNetwork(context);
        // State 2 counts as connected in getUrlInfo too, but here it first needs the user's
        // confirmation; any other state goes straight on.
        if (netState == 2) {
            CustomDialog.Builder builder = new CustomDialog.Builder(context);
            builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
            builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_network_3g"));

            builder.setPositiveButton(
                    Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm")
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming runs the same lookup as the else branch; a null result
                            // means a server request is pending and ClickHandler will call
                            // showTips when it answers.
                            UrlInfo urlInfo = getUrlInfo(new ClickHandler(WebManager.this, info), context, !SDKManager.cached, yqbSDK);
                            if (null != urlInfo) {
                                showTips(urlInfo, info);
                            }
                            // Each way of closing the dialog clears the field, so destroy only
                            // dismisses a dialog still on screen.
                            customDialog = null;
                        }
                    });

            builder.setNegativeButton(
                    Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_cancel")
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            customDialog = null;
                        }
                    });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    customDialog = null;
                }
            });
            customDialog = builder.create();
            customDialog.show();
        } else {
            UrlInfo urlInfo = getUrlInfo(new ClickHandler(this, info), context, !SDKManager.cached, yqbSDK);
            if (null != urlInfo) {
                showTips(urlInfo, info);
            }
        }
    }

    /**
     * Decides what appears before the web screen opens: a blocking notice, a welcome window, or
     * nothing.
     */
    final void showTips(final UrlInfo urlInfo, final OpenInfo openInfo) {

        String mode = urlInfo.getMode();
        int remainAds = urlInfo.getRemainAds();
        // Only the mode "proactive" with a remainAds value of exactly 0 stops here; the notice has
        // no path to open, so the web screen is not shown.
        if ("proactive".equals(mode)) {
            if (remainAds == 0) {
                CustomDialog.Builder builder = new CustomDialog.Builder(context);
                builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
                builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_timeup"));

                builder.setPositiveButton(
                        Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm")
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                customDialog = null;
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        customDialog = null;
                    }
                });
                customDialog = builder.create();
                customDialog.show();
                return;
            }
        }

        WelcomeInfo welInfo = new WelcomeInfo(context);
        // The welcome window appears only when the saved data enables it, it is not marked hidden
        // and the request is not a banner; closing it or pressing its positive button opens the
        // screen.
        if (welInfo.isWelcomeBox() && !welInfo.isWelcomeHide() && !openInfo.isBanner()) {
            popupWindow = new WelcomeWindow(context);
            popupWindow.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(urlInfo, openInfo);
                    popupWindow = null;
                }
            });
            popupWindow.setPositiveListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    open(urlInfo, openInfo);
                    popupWindow = null;
                }
            });
            popupWindow.show();
        } else {
            open(urlInfo, openInfo);
        }

    }

    /**
     * Starts the service with the release extra before launching the activity, then reports the
     * open to the SDK's listener and records this SDK as the open one.
     */
    final void open(UrlInfo urlInfo, OpenInfo openInfo) {
        Intent serviceIntent = new Intent(context, YqbService.class);

        serviceIntent.putExtra("release", true);

        context.startService(serviceIntent);

        // After this, !SDKManager.cached is true, so later getUrlInfo calls run with refresh set.
        SDKManager.cached = false;

        // context must be an Activity here; any other Context makes the cast below throw
        // ClassCastException.
        Intent intent = new Intent(context, YqbActivity.class);

        intent.putExtra("openSecret", YqbActivity.class.getName());
        intent.putExtra("openInfo", openInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ((Activity) context).startActivity(intent);

        yqbSDK.getYqbListener().onYqbOpen();
        SDKManager.setOpenSDK(yqbSDK);
    }


    /**
     * Returns cached UrlInfo when it can be used, otherwise starts a server request and returns
     * null so that the response handler carries on. When offline, stale cached data is still
     * returned rather than null.
     */
    protected static UrlInfo getUrlInfo(StandardResponseHandler responseHandler, Context context, boolean refresh, Object tag) {
        int netState = Tools.CheckNetwork(context);
        // Only states 1 and 2 count as connected.
        boolean connected = (netState == 1 || netState == 2);
        long now = System.currentTimeMillis();

        String language = context.getString(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_language"));

        UrlInfo info = new UrlInfo(context);
        String gameid = SDKManager.gameid;
        String userkey = SDKManager.userkey;
        String appkey = SDKManager.appkey;
        // Saved data belongs to this caller only when game id, user key and app key all match and
        // a URL was saved; otherwise a request starts even without a network, letting the handler
        // report the failure.
        if (gameid.equals(info.getGameid()) && userkey.equals(info.getUserkey()) && appkey.equals(info.getAppkey()) && info.getYqbUrl() != null) {
            // cached info is reused unless it is older than a day, in another language, or a refresh is due
            if ((("pasv".equals(info.getMode()) || !refresh) && now - info.getRefreshTime() < 86400000L && language.equals(info.getLanguage()))) {
                // Reusing cached data on a refresh while online only stamps and saves a new load
                // time; the refresh time stays, so the one-day limit still runs from the last
                // server reply.
                if (connected && refresh) {
                    info.setLoadTime(now);
                    info.save(context);
                }
            } else {
                // Example: data saved 30 hours ago with refresh false fails the 86400000 ms (24 h)
                // test; online it is replaced by a request, offline it is returned as is.
                if (connected) {
                    startUrlTask(responseHandler, context, tag);
                    info = null;
                }
            }
        } else {
            startUrlTask(responseHandler, context, tag);
            info = null;
        }
        return info;
    }

    /**
     * Reads the server reply into UrlInfo, ShareInfo and WelcomeInfo and saves all three, so
     * getUrlInfo can use them next time without a request.
     */
    protected static UrlInfo parseUrlInfo(JSONObject jsonObject, Context context) throws JSONException {

        // data, yqbURL, autoPlay, remainAds and mode are required; if any is missing getJSONObject
        // or get* throws JSONException before anything is saved.
        JSONObject data = jsonObject.getJSONObject("data");
        String yqbUrl = data.getString("yqbURL");
        boolean autoPlay = data.getBoolean("autoPlay");
        int remainAds = data.getInt("remainAds");
        String mode = data.getString("mode");
        UrlInfo urlInfo = new UrlInfo();
        urlInfo.setAppkey(SDKManager.appkey);
        urlInfo.setGameid(SDKManager.gameid);
        urlInfo.setUserkey(SDKManager.userkey);

        urlInfo.setYqbUrl(yqbUrl);
        urlInfo.setAutoPlay(autoPlay);
        urlInfo.setRemainAds(remainAds);
        urlInfo.setMode(mode);
        long now = System.currentTimeMillis();
        urlInfo.setLoadTime(now);
        urlInfo.setRefreshTime(now);

        // Any of the four identifiers that is unavailable stays null and appears in the joined
        // string as the text "null", e.g. "null|…|…|…".
        String device_id = null;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            device_id = tm.getDeviceId();
        }


        String mac = null;
        String serial = null;

        // Build.SERIAL is read only when SDK_INT is above 8.
        if (Build.VERSION.SDK_INT > 8) {
            serial = android.os.Build.SERIAL;
        }

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo winfo = wifi.getConnectionInfo();
            mac = winfo.getMacAddress();
        }

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);


        urlInfo.setDeviceID(device_id + "|" + mac + "|" + serial + "|" + android_id);
        urlInfo.setLanguage(context.getString(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_language")));

        // Load and refresh times are both set to now, which restarts the one-day reuse window in
        // getUrlInfo.
        urlInfo.save(context);


        // The share and welcome keys are optional: missing strings become empty, a missing
        // welcomeBox becomes false, and a missing welcomeMsg array leaves the messages null.
        String shareTitle = data.optString("shareTitle");
        String sharePic = data.optString("sharePic");
        String shareTxt = data.optString("shareTxt");
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.setShareTitle(shareTitle);
        shareInfo.setShareTxt(shareTxt);
        shareInfo.setSharePic(sharePic);
        shareInfo.save(context);


        boolean welcomeBox = data.optBoolean("welcomeBox");
        JSONArray jsonArray = data.optJSONArray("welcomeMsg");
        String[] welcomeMsg = null;
        if (jsonArray != null) {
            welcomeMsg = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                welcomeMsg[i] = jsonArray.optString(i);
            }
        }

        WelcomeInfo welInfo = new WelcomeInfo();
        welInfo.setWelcomeBox(welcomeBox);
        welInfo.setWelcomeMsg(welcomeMsg);
        welInfo.save(context);

        return urlInfo;
    }

    /**
     * Posts the three SDKManager keys and the current language string, tagged with tag, and the
     * reply goes to responseHandler.
     */
    protected static void startUrlTask(ResponseHandlerInterface responseHandler, Context context, Object tag) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userkey", SDKManager.userkey);
        map.put("gameid", SDKManager.gameid);
        map.put("appkey", SDKManager.appkey);
        String language = context.getString(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_language"));
        map.put("language", language);

        SDKManager.getHttpClient().safePost("http://api.example/2/goYQB2", map, responseHandler, tag);
    }

    /**
     * Creates the wait view lazily and reuses it until dismissDialog clears it.
     */
    final void showDialog() {
        if (waitView == null) {
            waitView = new WaitView(context, false);
        }
        int resId = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_watting");
        waitView.showWaitPop(context.getString(resId));
    }

    final void dismissDialog() {
        if (waitView != null) {
            waitView.dismiss();
            waitView = null;
        }
    }

    private WaitView waitView;


    /**
     * Dismisses any wait view, dialog or welcome window still on screen, for use when the owner
     * goes away.
     */
    protected void destroy() {
        dismissDialog();
        if (customDialog != null) {
            customDialog.dismiss();
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Holds the WebManager only weakly so a pending request does not keep it alive; once it has
     * been collected every callback here does nothing.
     */
    static class ClickHandler extends StandardResponseHandler {
        private WeakReference webManagerRef;
        private OpenInfo openInfo;

        ClickHandler(WebManager webManager, OpenInfo info) {

            webManagerRef = new WeakReference(webManager);
            openInfo = info;
        }


        @Override
        protected void handleStart() {
            WebManager manager = (WebManager) (webManagerRef.get());
            if(manager != null){
                manager.showDialog();
            }
        }

        @Override
        protected void handleFinish() {
            WebManager manager = (WebManager) (webManagerRef.get());
            if(manager != null){
                manager.dismissDialog();
            }
        }

        @Override
        protected String parseResult(int retcode, JSONObject jsonObject) throws JSONException {
            // Only retcode 1 is parsed and continues to showTips with the OpenInfo captured at
            // construction; other codes are ignored here.
            if(retcode == 1){
                WebManager manager = (WebManager) (webManagerRef.get());
                if(manager != null) {
                    UrlInfo urlInfo = WebManager.parseUrlInfo(jsonObject, manager.context);
                    manager.showTips(urlInfo, openInfo);
                }
            }
            // The returned string is always null; the result is delivered through showTips
            // instead.
            return null;
        }



        @Override
        protected void sendFail(int code, String msg) {
            WebManager manager = (WebManager) (webManagerRef.get());
            if(manager == null) return;
            // Only the no-network error shows a toast; other failures are dropped silently.
            if (code == Constants.ERROR_NONETWORK) {
                Toast.makeText(manager.context,
                        Resources.getResourceId(manager.context, "string", "com_evnotec_yqbsdk_nonetwork"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
