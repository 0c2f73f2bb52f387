/*
 * In-app browser that loads the url extra into a WebView with JavaScript and zoom on, caching off,
 * and custom chrome and page clients. A toolbar offers history back and forward, a reload/stop
 * pair that swap visibility, an action menu of four string items, and back and close buttons that
 * leave through the application's removeActivity. For four from values the close button is shown
 * and a stored User-Agent is applied. The hardware back key walks page history first and closes
 * the screen only when there is nothing to go back to.
 */
package com.albetra.feimaor.compare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;

import java.util.Timer;

/**
 * 内置WEB浏览器界面
 * 
 */
public class FMWebviewActivity extends Activity implements View.OnClickListener {
	WebView webView;
	String url;
	int from;
	int progress = 0;
	Timer timer;
	
	ProgressBar progressBar;
	Button goBackButton;
	Button goForwardButton;
	Button flushButton;
	Button stopButton;
	
	/**
	 * Instance field built when the object is constructed, before onCreate runs.
	 */
	Handler handler=new WebViewHandler(this);
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		FeimaorApplication.getInstance().addActivity(this);

		// 获取网址并加载
		Intent i = getIntent();
		url = i.getStringExtra("url");
		// Defaults to 0 when the extra is absent, which is not one of the values that reveal the
		// close button.
		from = i.getIntExtra("from",0);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// 浏览器顶部按钮
		Button back = (Button) findViewById(R.id.back);
		goBackButton = (Button) findViewById(R.id.goback);
		goForwardButton = (Button) findViewById(R.id.goforward);
		flushButton = (Button) findViewById(R.id.flush);
		stopButton = (Button) findViewById(R.id.stop);
		Button action = (Button) findViewById(R.id.action);
		back.setOnClickListener(this);
		goBackButton.setOnClickListener(this);
		goForwardButton.setOnClickListener(this);
		flushButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		action.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webview);
		webView.requestFocus();
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		
		Button closeBtn=(Button) findViewById(R.id.close);
		closeBtn.setOnClickListener(this);
		
		// Only these four from values show the close button and try the stored User-Agent; for any
		// other value the close button keeps the visibility its layout gives it.
		if(from==7||
				from==39||
				from==56||
				from == 44) {
			closeBtn.setVisibility(View.VISIBLE);
			
			// 设置User-Agent
			if(FeimaorApplication.getInstance().getDataStore()!=null) {
				String str=FeimaorApplication.getInstance().getDataStore().getUserAgent();
				if(!TextUtils.isEmpty(str)) {
					settings.setUserAgentString(str);
				}
			}
			

		}
		
        // Clearing the cache and setting LOAD_NO_CACHE together make every load, reloads included,
        // go to the network.
        webView.clearCache(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new ChromeClient(this));
		webView.setWebViewClient(new WebViewClientImpl(this));
		// Loading starts before the JavaScript interface is added, and an added interface takes
		// effect on the next page load.
		webView.loadUrl(url);
		// 注册js回调接口. Before Android 4.2 page script could reach every public method of the
		// bridge by reflection, so the bridge is only added from 4.2 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(this, "taobaojsreturn");
		}
        
	
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When history exists the key only goes back one page and is still consumed.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				FeimaorApplication.getInstance().removeActivity(this);
			}
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;

		case R.id.action:
			String[] items = { getString(R.string.FMWebviewActivity_copy_url),
					getString(R.string.FMWebviewActivity_browser_open),
					getString(R.string.FMWebviewActivity_email_transpond),
					getString(R.string.FMWebviewActivity_sms_transpond) };
			new AlertDialog.Builder(this)
					.setTitle(webView.getUrl())
					.setPositiveButton(
							getString(R.string.cancel),
							null)
					.setItems(items,
							new ActionDialogClickListener(this)).create()
					.show();
			break;

		case R.id.goback:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;

		case R.id.goforward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;

		// Reload and stop swap which of the two buttons is visible, so each click shows the other
		// control.
		case R.id.flush:
			webView.reload();
			flushButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.VISIBLE);
			break;

		case R.id.stop:
			webView.stopLoading();
			flushButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.GONE);
			break;
		case R.id.close:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Cancelled and purged only if timer was assigned; purge removes cancelled tasks from its
		// queue.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
}
