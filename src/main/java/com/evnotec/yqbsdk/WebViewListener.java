/*
 * Receives calls from page script through its @JavascriptInterface methods and download requests
 * from the WebView, and routes them to YqbActivity. Navigation events are posted as messages to
 * activity.jsHandler, adType writes activity.type for WebChromClient to read, and exchange calls
 * go straight to the activity. Application cache events are only logged. Both download paths share
 * one private method that picks the download route by SDK level.
 */
package com.evnotec.yqbsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;

import com.evnotec.yqbsdk.util.LogUtils;

public class WebViewListener implements DownloadListener, ApplicationCacheListener, IJSCallback {

    /**
     * Every callback here goes through this activity, so it must be a YqbActivity or the
     * constructor's cast throws.
     */
    private YqbActivity activity;

    public WebViewListener (Activity activity){
        this.activity = (YqbActivity) activity;
    }


    @JavascriptInterface
    @Override
    public void onEntered() {
        // Script calls arrive off the UI thread, so screen actions are posted to jsHandler instead
        // of being run here.
        activity.jsHandler.sendEmptyMessage(YqbActivity.MSG_ENTERED);
    }

    @JavascriptInterface
    @Override
    public void back() {
        activity.jsHandler.sendEmptyMessage(YqbActivity.MSG_FINISH);
    }

    @JavascriptInterface
    @Override
    public void jump() {
        activity.jsHandler.sendEmptyMessage(YqbActivity.MSG_VIEWDETAIL);
    }

    @JavascriptInterface
    @Override
    public void adType(int type) {
        // Written directly on the calling thread; WebChromClient reads it the next time a custom
        // view is shown.
        activity.type = type;
    }

    @JavascriptInterface
    @Override
    public void closeVideo() {
        activity.jsHandler.sendEmptyMessage(YqbActivity.MSG_CLOSEVIDEO);
    }


    @JavascriptInterface
    @Override
    public void exchange(String userkey, String itemID, String exchgNum) {
        // Unlike the navigation methods, this calls the activity directly on the thread the script
        // call arrives on.
        activity.exchange(userkey,itemID,exchgNum);
    }

    @JavascriptInterface
    @Override
    public void exchangeEstimate() {
        LogUtils.d("exchangeEstimate");
        activity.exchangeEstimate();
    }

    @JavascriptInterface
    @Override
    public void onchecking() {
        // This and the other cache-event callbacks below only write a log line.
        LogUtils.i("onchecking");
    }

    @JavascriptInterface
    @Override
    public void onnoupdate() {
        LogUtils.i("onnoupdate");
    }

    @JavascriptInterface
    @Override
    public void ondownloading() {
        LogUtils.i("ondownloading");
    }

    @JavascriptInterface
    @Override
    public void onprogress() {
        LogUtils.i("onprogress");
    }

    @JavascriptInterface
    @Override
    public void oncached() {
        LogUtils.i("oncached");
    }

    @JavascriptInterface
    @Override
    public void onupdateready() {
        LogUtils.i("onupdateready");
    }

    @JavascriptInterface
    @Override
    public void onobselete() {
        LogUtils.i("onobselete");
    }

    @JavascriptInterface
    @Override
    public void onerror() {
        LogUtils.i("onerror");
    }


    @JavascriptInterface
    @Override
    public void startDownload(String url, String filename) {
        // A script-started download carries a file name but no header details, which are passed as
        // null and 0.
        onDownloadStart(url, filename, null, null, null, 0);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // A WebView-started download has no file name, so null is passed for it.
        onDownloadStart(url, null, userAgent, contentDisposition, mimetype, contentLength);
    }

    private void onDownloadStart(String url, String filename, String userAgent, String contentDisposition, String mimetype, long contentLength){

        LogUtils.i("url:" + url);
        LogUtils.i("fileName:"+filename);
        LogUtils.i("userAgent:" + userAgent);
        LogUtils.i("contentDisposition:" + contentDisposition);
        LogUtils.i("mimetype:" + mimetype);
        LogUtils.i("contentLength:" + contentLength);

        // SDK levels above GINGERBREAD_MR1 use the activity's downloader; older ones hand the URL
        // to another app through an ACTION_VIEW intent, and the file name is not used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            activity.downloader.download(url, filename);
        }else{
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }

    }

}
