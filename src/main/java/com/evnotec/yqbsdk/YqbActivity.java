/*
 * Hosts the SDK's web page in a WebView and bridges it to native code. onCreate checks a secret
 * extra, builds the page URL, sets up the WebView and registers the connectivity receiver; page
 * scripts reach the activity through WebViewListener and JsHandler messages, and native code calls
 * page functions with javascript: URLs. exchangeEstimate and exchange post server requests whose
 * handlers update estimateState or call the page, share() gathers stored share data and may
 * download an image first, and onDestroy releases everything and reports a close type derived from
 * estimateState.
 */
package com.evnotec.yqbsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnotec.yqbsdk.custom.WaitView;
import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.dao.ShareInfo;
import com.evnotec.yqbsdk.dao.UrlInfo;
import com.evnotec.yqbsdk.util.DisplayUtil;
import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.Resources;
import com.evnotec.yqbsdk.util.StorageUtils;
import com.evnotec.yqbsdk.util.Tools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YqbActivity extends Activity implements View.OnClickListener {
	/**
	 * Placeholders in the stored share text that share() replaces with the exchange text saved by
	 * ExchangeHandler.
	 */
	private static final String SHARE_MATCHPATTERN = "虚拟道具、金币";
	private static final String SHARE_MATCHPATTERN_EN = "virtual-items";
	private static final String BLANK_URL = "about:blank";
	TextView loadText;
	RelativeLayout reloadLayout;
	RelativeLayout webLayout;
	RelativeLayout topLayout;
	/**
	 * Page URL built in onCreate, or about:blank for an invalid launch; reload and back from a
	 * third-party page load it again.
	 */
	String url;
	WebView webView;
	WaitView waitView;
	WebChromClient webChromeClient;
	private boolean autoPlay;
	private String gameid;
	private String appkey;
	/**
	 * Set when the page opens a third-party detail view; while set, load errors keep the layout as
	 * is and back reloads url instead of calling the page.
	 */
	protected boolean thirdPart;
	protected int type;
	private int[] ids = new int[3];
	/**
	 * True only when the launch intent carried the expected openSecret; gates openInfo setup and
	 * the close report in onDestroy.
	 */
	private boolean valid;
	OpenInfo openInfo;
	/**
	 * Starts INSUFFICIENT so exchangeEstimate can post; EstimateHandler and exchange() move it on.
	 */
	EstimateState estimateState = EstimateState.INSUFFICIENT;
	/**
	 * While true, the first finish() asks the page for close tips instead of closing.
	 */
	boolean closeTip = true;
	static final int MSG_ENTERED = 0;
	static final int MSG_CLOSEVIDEO = 1;
	static final int MSG_VIEWDETAIL = 2;
	static final int MSG_CLOSETIP = 3;
	static final int MSG_FINISH = 4;

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			LogUtils.e("errorCode:" + errorCode + " description" + description);
			// A third-party page error leaves the layout alone; otherwise the web area is swapped
			// for the reload panel and top bar.
			if (!thirdPart) {
				webLayout.setVisibility(View.GONE);
				reloadLayout.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.VISIBLE);
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtils.i("pagefinished:" + url);
			loadText.setVisibility(View.INVISIBLE);
			// Only the page at the SDK URL receives the banner scope and extra; other pages
			// finishing in the view get neither.
			if (url.equals(YqbActivity.this.url)) {
				if (openInfo.isBanner()) {
					webView.loadUrl("javascript:try{setScopeAsBanner();}catch(e){}");
				}

				if (openInfo.getExtra() != null) {
					webView.loadUrl("javascript:try{setExtra("
							+ JSONObject.quote(openInfo.getExtra()) + ");}catch(e){}");
				}

			}

			super.onPageFinished(view, url);
		}

	};
	protected JsHandler jsHandler = new JsHandler(this);
	private NetworkBroadcastReceiver receiver = new NetworkBroadcastReceiver(
			this);
	protected Downloader downloader;

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 启用硬件加速
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// requestWindowFeature must run before setContentView below, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent data = this.getIntent();
		// An intent without this exact openSecret loads about:blank and skips the close report in
		// onDestroy.
		valid = "com.evnotec.yqbsdk.YqbActivity".equals(data
				.getStringExtra("openSecret"));
		if (valid) {
			openInfo = (OpenInfo) data.getParcelableExtra("openInfo");
			if (openInfo == null)
				openInfo = new OpenInfo();
			UrlInfo urlInfo = new UrlInfo(this);
			this.url = urlInfo.buildUrlStr(this);
			autoPlay = urlInfo.isAutoPlay();
			gameid = urlInfo.getGameid();
			appkey = urlInfo.getAppkey();
		} else
			url = BLANK_URL;
		setContentView(Resources.getResourceId(this, "layout",
				"com_evnotec_yqbsdk_activity_webview"));
		ids[0] = Resources.getResourceId(this, "id", "btn_reload");
		ids[1] = Resources.getResourceId(this, "id", "btn_back");
		ids[2] = Resources.getResourceId(this, "id", "btn_share");
		((Button) findViewById(ids[0])).setOnClickListener(this);
		((ImageButton) findViewById(ids[1])).setOnClickListener(this);
		((ImageButton) findViewById(ids[2])).setOnClickListener(this);
		topLayout = (RelativeLayout) findViewById(Resources.getResourceId(this,
				"id", "layout_top"));
		reloadLayout = (RelativeLayout) findViewById(Resources.getResourceId(
				this, "id", "layout_relaod"));
		webLayout = (RelativeLayout) findViewById(Resources.getResourceId(this,
				"id", "layout_webView"));
		loadText = (TextView) findViewById(Resources.getResourceId(this, "id",
				"text_loading"));

		webView = (WebView) findViewById(Resources.getResourceId(this, "id",
				"webView"));
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		// App cache, DOM storage and databases are enabled only when an external cache directory
		// exists, since they need a path.
		File cacheDir = StorageUtils.getExternalCacheDir(this);
		if (cacheDir != null) {
			String cacheDirPath = cacheDir.getPath();
			webSettings.setAppCacheEnabled(true);
			webSettings.setAppCacheMaxSize(Constants.WEB_CACHE_SIZE);
			webSettings.setAppCachePath(cacheDirPath);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setDatabasePath(cacheDirPath);
		}

		webSettings.setBuiltInZoomControls(true);

		WebViewListener webViewListener = new WebViewListener(this);
		// Before Android 4.2 page script could reach any public method by reflection, so the bridge
		// is only added from 4.2 on, where just its annotated methods are exposed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(webViewListener, "webView");
		}
		webChromeClient = new WebChromClient(webView, this);
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(webViewListener);
		webView.loadUrl(url);
		downloader = new Downloader(this);
		registerReceiver(receiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

	}

	/**
	 * Runs on MSG_ENTERED: pushes startup calls into the page, shows the top bar and schedules the
	 * close-tip reset.
	 */
	protected void onEntered() {
		if (webView != null) {

			// 启动地理识别
			webView.loadUrl("javascript:try{getGeolocation();}catch(e){}");

			// 启动自动游戏操作
			if (autoPlay && Tools.isNetworkAvailable(this)) {
				webView.loadUrl("javascript:try{gotoPlay();}catch(e){}");

			}
			// 处理易钱包不足界面提示
			if (openInfo.isLackTip()) {
				webView.loadUrl("javascript:try{yqbBalanceLackToOpenWebview();}catch(e){}");

			}

			// A non-negative SDKManager.yqbBalance is a pending balance; resetting it to -1 after
			// sending makes each value reach the page once.
			if (SDKManager.yqbBalance >= 0) {
				webView.loadUrl("javascript:try{refreshAmount("
						+ SDKManager.yqbBalance + ");}catch(e){}");
				SDKManager.yqbBalance = -1;
			}
			topLayout.setVisibility(View.VISIBLE);
			// onDestroy removes this message if it is still pending.
			jsHandler.sendEmptyMessageDelayed(MSG_CLOSETIP, 15000);
		}

	}

	/**
	 * Asks the server, with estimate=1, whether an auto-open exchange would succeed; it posts only
	 * while the state is INSUFFICIENT, so after SUFFICIENT or FINISH no further requests go out.
	 */
	protected void exchangeEstimate() {
		if (openInfo.isAutoOpen() && estimateState == EstimateState.INSUFFICIENT) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("u", SDKManager.userkey);
			params.put("gameID", gameid);
			params.put("itemID", openInfo.getItemID());
			params.put("exchgNum", String.valueOf(openInfo.getExchgNum()));
			String time = String.valueOf(System.currentTimeMillis());
			// e is the MD5 of userkey, the same millisecond time sent as mod, and appkey;
			// String.valueOf turns a null userkey into the text "null" rather than failing.
			params.put("mod", time);
			params.put(
					"e",
					Tools.md5(String.valueOf(SDKManager.userkey) + time
							+ appkey));
			params.put("iap", "1");
			params.put("sdk", "2");
			params.put("estimate", "1");
			params.put("locale",
					getString(Resources.getResourceId(this, "string",
							"com_evnotec_yqbsdk_language")));
			String url = "";
			// Banner launches use the banner endpoint and others the exchange endpoint; exchange()
			// chooses the same way.
			if (openInfo.isBanner()) {
				url = "http://api.sdk-server.example/2/sdkBanrRemvr";
			} else {
				url = "http://api.sdk-server.example/2/sdkExchgr2";
			}
			SDKManager.getHttpClient().post(url, params,
					new EstimateHandler(this));
		}

	}

	/**
	 * In an auto-open flow the state becomes FINISH before posting, so exchangeEstimate stops and
	 * onDestroy reports close type 4.
	 */
	protected void exchange(final String userkey, final String itemID,
			final String exchgNum) {
		if (openInfo.isAutoOpen()) {
			estimateState = EstimateState.FINISH;
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put("u", userkey);
		params.put("gameID", gameid);
		params.put("itemID", itemID);
		params.put("exchgNum", exchgNum);
		String time = String.valueOf(System.currentTimeMillis());
		params.put("mod", time);
		params.put("e", Tools.md5(String.valueOf(userkey) + time + appkey));
		params.put("sdk", "2");
		params.put("locale",
				getString(Resources.getResourceId(this, "string",
						"com_evnotec_yqbsdk_language")));

		// The post is made on the UI thread and tagged with this activity, so onDestroy's
		// cancelRequests drops it if still running.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String url = "";
				if (openInfo.isBanner()) {
					url = "http://api.sdk-server.example/2/sdkBanrRemvr";
				} else {
					url = "http://api.sdk-server.example/2/sdkExchgr2";
				}
				SDKManager.getHttpClient().post(url, params,
						new ExchangeHandler(YqbActivity.this), YqbActivity.this);
			}
		});

	}

	protected void onResume() {
		super.onResume();
		webView.onResume();

	}

	protected void onPause() {
		super.onPause();
		webView.onPause();

	}

	/**
	 * With closeTip set, the first call asks the page for close tips, and if calling closeTips
	 * throws, the catch calls the bridge's back instead; later calls, or any after MSG_CLOSETIP,
	 * close the activity.
	 */
	public void finish() {
		if (closeTip) {
			closeTip = false;
			webView.loadUrl("javascript:try{closeTips();}catch(e){window.webView.back();}");
		} else
			super.finish();
	}

	public void onBackPressed() {
		// Acts only when webChromeClient.onBackPressed returns true: a third-party page returns to
		// url, and the SDK page gets ios_back with the bridge's back as fallback.
		if (webChromeClient.onBackPressed()) {
			if (thirdPart) {
				loadText.setVisibility(View.VISIBLE);
				webView.loadUrl(url);
				thirdPart = false;
			} else {
				webView.loadUrl("javascript:try{ios_back();}catch(e){window.webView.back();}");
			}
		}
	}

	/**
	 * Detaches the WebView and drops its client before destroy, so a finishing activity gets no
	 * page callbacks; loading about:blank replaces the current page first.
	 */
	private void releaseWebview() {
		webLayout.removeView(webView);
		webView.setWebViewClient(null);
		webView.loadUrl(BLANK_URL);
		webView.clearCache(false);
		webView.clearHistory();
		webView.freeMemory();
		webView.destroy();
		webView = null;

	}

	protected void onDestroy() {
		super.onDestroy();
		if (waitView != null)
			waitView.dismiss();
		// Pending requests and the close-tip message are cancelled before the views they touch are
		// released.
		SDKManager.getHttpClient().cancelRequests(this);
		jsHandler.removeMessages(MSG_CLOSETIP);
		downloader.onDestroy();
		unregisterReceiver(receiver);
		releaseWebview();

		// Close type is 1 when not auto-open; for auto-open it is 2 if INSUFFICIENT, 3 if
		// SUFFICIENT, 4 if FINISH.
		if (valid) {
			// close type reported to the SDK
			int closeType;
			if (openInfo.isAutoOpen()) {
				if (estimateState == EstimateState.INSUFFICIENT) {
					closeType = 2;
				} else if (estimateState == EstimateState.SUFFICIENT) {
					closeType = 3;
				} else
					closeType = 4;
			} else
				closeType = 1;
			YqbSDK openSDK = SDKManager.getOpenSDK();
			if (openSDK != null)
				openSDK.onYqbClose(closeType);
		}

	}

	/**
	 * In full-screen mode the second child of webLayout is right-aligned, with a 20dp top margin
	 * in landscape, otherwise a quarter of the larger layout side, e.g. 720x1280 gives 320.
	 */
	public void onConfigurationChanged(Configuration config) {

		if (webChromeClient.isFullScreen()) {
			View content = webLayout.getChildAt(1);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.topMargin = DisplayUtil.dip2px(this, 20);
			} else {
				int width = webLayout.getWidth();
				int height = webLayout.getHeight();
				if (width > height)
					params.topMargin = width / 4;
				else
					params.topMargin = height / 4;

			}
			content.setLayoutParams(params);
		}
		super.onConfigurationChanged(config);

	}

	public void onClick(View v) {
		if (v.getId() == ids[0]) {
			// The loading text shown here is hidden again by onPageFinished.
			reloadLayout.setVisibility(View.GONE);
			loadText.setVisibility(View.VISIBLE);
			webLayout.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		} else if (v.getId() == ids[1]) {
			onBackPressed();
		} else if (v.getId() == ids[2]) {
			share();
		}
	}

	/**
	 * Builds share text and picture from saved ShareInfo: missing banner texts fall back to string
	 * resources, and regular text gets its placeholders swapped for the saved exchange text.
	 */
	private void share() {
		ShareInfo shareInfo = new ShareInfo(this);
		String shareTitle = null;
		String shareTxt = null;
		String sharePic = null;
		boolean download = false;
		long downloadTime = 0l;
		if (openInfo.isBanner()) {
			shareTitle = shareInfo.getShareTitle_banner();
			if (shareTitle == null)
				shareTitle = getString(Resources.getResourceId(this, "string",
						"com_evnotec_yqbsdk_banner_share_title"));
			shareTxt = shareInfo.getShareTxt_banner();
			if (shareTxt == null)
				shareTxt = getString(Resources.getResourceId(this, "string",
						"com_evnotec_yqbsdk_banner_share_text"));
			sharePic = shareInfo.getSharePic_banner();
			downloadTime = shareInfo.getDownloadTime_banner();
		}

		else {
			shareTitle = shareInfo.getShareTitle();
			shareTxt = shareInfo.getShareTxt();
			String exchgTxt = shareInfo.getExchgTxt();
			// Example: "Win virtual-items now" with exchange text "5coins" becomes "Win 5coins
			// now"; both patterns are replaced.
			if (shareTxt != null && exchgTxt != null)
				shareTxt = shareTxt.replace(SHARE_MATCHPATTERN, exchgTxt).replace(
						SHARE_MATCHPATTERN_EN, exchgTxt);
			sharePic = shareInfo.getSharePic();
			downloadTime = shareInfo.getDownloadTime();
		}

		if (sharePic != null) {
			// The popup stays until ShareListener's handler dismisses it once the image load ends.
			waitView = new WaitView(this, false);
			waitView.showWaitPop(this.getString(Resources.getResourceId(this,
					"string", "com_evnotec_yqbsdk_watting")));

			// re-download the share image after 24 hours
			if (System.currentTimeMillis() - downloadTime > 86400000L) {
				download = true;
			}

			SDKManager.getHttpClient().loadImage(
					sharePic,
					new ShareListener(shareTitle, shareTxt, this, download),
					new ShareImageNameGenerator(this));

		} else {
			share(shareTitle, shareTxt, null);
		}

	}

	/**
	 * Package-visible so ShareListener can call it; a null uri sends plain text, otherwise an
	 * image stream with the same subject and text.
	 */
	final void share(String shareTitle, String shareTxt, Uri uri) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		if (uri == null) {
			shareIntent.setType("text/plain");
		}

		else {
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle); // 选择后显示的title
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);// 分享的内容
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(
				shareIntent,
				this.getResources()
						.getString(
								Resources.getResourceId(this, "string",
										"com_evnotec_yqbsdk_share_title"))));
	}

}
