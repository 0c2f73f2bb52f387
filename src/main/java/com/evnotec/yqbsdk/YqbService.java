/*
 * Preloads a web page into a hidden WebView while wifi is connected, so that its app cache and
 * DOM/database storage are filled ahead of time, and then destroys the WebView. onStartCommand
 * either releases the WebView or calls preload, which gets URL info from WebManager, passing
 * preloadHandler so a later code-1 result also reaches preloadWebView. Release takes two signals
 * through updateReleaseState: page finish or error from the WebViewClient, and an app-cache event
 * from the page script, posted through handler. The loading and cached flags stop repeat preloads,
 * and the network receiver preloads on wifi and releases on mobile data.
 */
package com.evnotec.yqbsdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnotec.yqbsdk.dao.UrlInfo;
import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.StorageUtils;
import com.evnotec.yqbsdk.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Background service to cache webview content
 */
public class YqbService extends Service {

	private static final int MSG_RELEASE = 0;
	
	/**
	 * Set when a preload starts and cleared by a send failure, an unsuitable environment or
	 * releaseWebView; while true, preload returns at once.
	 */
	boolean loading;
	/**
	 * Set by the cached, noupdate and updateready script events; only a "release" start command
	 * clears it, so until then preload does nothing.
	 */
	boolean cached;
	private WebView webView;
	/**
	 * Counts completion signals for the current load: false means none yet, true means one seen,
	 * and the next call to updateReleaseState destroys the WebView.
	 */
	private boolean releaseTag;
	private BroadcastReceiver receiver;
	
	/**
	 * Script-bridge methods run off the main thread, so they post MSG_RELEASE here and
	 * updateReleaseState runs on the main thread, where the WebView lives.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message message){
			switch(message.what){
			case MSG_RELEASE:
				updateReleaseState();
				break;
			}
			
		}
	};
	/**
	 * Receives the URL info response when WebManager delivers it through the handler; only code 1
	 * builds UrlInfo and starts the WebView, and any other code does nothing here.
	 */
	private StandardResponseHandler preloadHandler = new StandardResponseHandler() {

		@Override
		protected void sendFail(int code, String msg) {
			LogUtils.e(msg);
			loading = false;
		}

		@Override
		protected String parseResult(int code, JSONObject resultObject)
				throws JSONException {
			if(code == 1){
				UrlInfo urlInfo = WebManager.parseUrlInfo(resultObject, YqbService.this);
				preloadWebView(urlInfo);
			}
			return null;
		}
    	
    };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		receiver = new NetworkBroadcastReceiver();
	    // Registered for the service's whole life and unregistered in onDestroy.
	    registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A true "release" extra clears cached so a later preload can run again, then drops
			// the WebView; a null intent does nothing.
			if(intent.getBooleanExtra("release", false)){
				cached = false;
				releaseWebView();
			}else{
				preload();
			}
		}
		super.onStartCommand(intent, flags, startId);
		// The system will not recreate the service after killing it; a new start command is
		// needed.
		return START_NOT_STICKY;
	}

	protected void preload() {
		//preload web content
		if(loading || cached){
			LogUtils.d("sdk is preloading or cached");
			return;
		}
		// 1 means wifi is connected
		if(Tools.CheckNetwork(YqbService.this) != 1){
			LogUtils.d("only preload web when wifi is connected");
			return;
		}
		// Set before the request so a start command or wifi broadcast arriving during the fetch
		// returns early.
		loading = true;
		// A non-null result is loaded at once; when null, loading stays true.
		UrlInfo urlInfo = WebManager.getUrlInfo(preloadHandler, this, true, null);
		if(urlInfo != null){
			preloadWebView(urlInfo);
		}
	}
    
	@SuppressLint("SetJavaScriptEnabled") protected void preloadWebView(UrlInfo urlInfo) {
		// Set before the environment check, so it stays true even when the method returns early
		// below.
		SDKManager.cached = true;
		File cacheDir = StorageUtils.getExternalCacheDir(this);
	    // The app cache and database paths both point into this external cache directory, so
	    // without it nothing is preloaded.
	    if(cacheDir == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
	    	LogUtils.d("environment is not appropriate for web cache");
	    	loading = false;
	    	return;
	    }
	    LogUtils.d("service preload webview");
    	String path = cacheDir.getPath();
    	
    	webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		// WEB_CACHE_SIZE (16 MiB) is the starting app-cache limit. onReachedMaxAppCacheSize below can
		// raise it.
		webSettings.setAppCacheMaxSize(Constants.WEB_CACHE_SIZE);
		webSettings.setAppCachePath(path);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath(path);
		
		WebViewClient webViewClient = new WebViewClient() {
			
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
			}
			
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				LogUtils.d("onReceivedError:" + errorCode + " " + description);
				updateReleaseState();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			public void onPageFinished(WebView view, String url) {
				LogUtils.d("onPageFinished");
				updateReleaseState();
				super.onPageFinished(view, url);
			}
			
		};
		webView.setWebViewClient(webViewClient);
	
		WebChromeClient webChromeClient = new WebChromeClient() {
			
			public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater)
		    {
				LogUtils.d("requiredStorage:" + requiredStorage + " quota:" + quota);
		        // Doubles what the page asked for, e.g. requiredStorage 20 MiB gives a new quota
		        // of 40 MiB.
		        quotaUpdater.updateQuota(requiredStorage * 2);
		    }
			
		};
		webView.setWebChromeClient(webChromeClient);
		
		//set up callback
		// Only from Android 4.2 on, where page script reaches just the annotated methods.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Exposes JSCallback to page script as the global "webView"; without it, only
			// onPageFinished and onReceivedError call updateReleaseState.
			webView.addJavascriptInterface(new JSCallback(), "webView");
		}
	
		String url = urlInfo.buildUrlStr(this);
		LogUtils.i("preload:" + url);
		// Reset before each load so the counting in updateReleaseState starts fresh for this page.
		releaseTag = false;
		webView.loadUrl(url);
	}
	
	/**
	 * Order does not matter: if onPageFinished comes first it only sets the tag, and a later
	 * oncached posted through handler destroys the WebView, and the reverse works the same way.
	 */
	protected void updateReleaseState() {
		if(releaseTag){
			releaseWebView();
		}else{
			releaseTag = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseWebView();
		unregisterReceiver(receiver);
		LogUtils.i("yqbservice ondestory");
	}

	/**
	 * loading is cleared only when a WebView exists.
	 */
	protected void releaseWebView() {
		if(webView != null){
			LogUtils.d("service release webview");
			loading = false;
			// The client is detached first so that loading about:blank does not fire
			// onPageFinished into updateReleaseState.
			webView.setWebViewClient(null);
			webView.loadUrl("about:blank");
			// false clears only the in-memory cache, so the preloaded files stay on disk.
			webView.clearCache(false);
			webView.clearHistory();
			webView.freeMemory();
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Methods follow the HTML5 application-cache events: cached, noupdate and updateready mark
	 * content cached and request release, obsolete and error only request release, and the rest
	 * just log.
	 */
	class JSCallback implements ApplicationCacheListener {
		@Override
		@JavascriptInterface
		public void onchecking(){
			LogUtils.i("onchecking");
		}
		@Override
		@JavascriptInterface
		public void onnoupdate(){
			LogUtils.i("onnoupdate");
			cached = true;
			handler.sendEmptyMessage(MSG_RELEASE);
		}
		@Override
		@JavascriptInterface
		public void ondownloading(){
			LogUtils.i("ondownloading");
		}
		@Override
		@JavascriptInterface
		public void onprogress(){
		}
		@Override
		@JavascriptInterface
		public void oncached(){
			LogUtils.i("oncached");
			cached = true;
			handler.sendEmptyMessage(MSG_RELEASE);
		}
		@Override
		@JavascriptInterface
		public void onupdateready(){
			LogUtils.i("onupdateready");
			cached = true;
			handler.sendEmptyMessage(MSG_RELEASE);
		}
		@Override
		@JavascriptInterface
		public void onobselete(){
			LogUtils.i("onobselete");
			handler.sendEmptyMessage(MSG_RELEASE);
		}
		@Override
		@JavascriptInterface
		public void onerror(){
			LogUtils.i("onerror");
			handler.sendEmptyMessage(MSG_RELEASE);
		}
	}

	class NetworkBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores connectivity changes until the SDK reports it is initialised.
			if(!SDKManager.init){
				return;
			}
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				// 1 means wifi, 2 means mobile data
				int checkResult = Tools.CheckNetwork(context);
				// On wifi, preload runs and skips itself if loading or cached; on mobile data the
				// WebView is dropped; other results are ignored.
				if(checkResult == 1){
					LogUtils.i("wifi is connected");
					preload();
				}else if(checkResult == 2){
					LogUtils.i("gprs is connected");
					releaseWebView();
				}
			}
		}
		
	}
	
}
