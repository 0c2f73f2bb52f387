/*
 * Shows a web page in a WebView under the skinned action bar. The address, source tag, and share
 * and collect flags come from the intent or, after recreation, from saved state, which also
 * restores the application's StartEntity. Share icon and text are kept only when from is
 * "WelfareActivity" or "ImageBanner", and for those sources the StartEntity may also supply the
 * user agent. The page title goes to the action bar centre, progress to a bar and percentage,
 * alerts to a CustomDialog and downloads to a CustomDownLoadDialog, and Back walks the page
 * history before leaving.
 */
package com.albetra;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.albetra.entity.StartEntity;
import com.albetra.entity.StartTaobaoEntity;
import com.albetra.util.Share;
import com.albetra.view.CustomDialog;
import com.albetra.view.CustomDownLoadDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewActivity extends BaseActionBarActivity
{
	private WebView webView;
	/**
	 * url is overwritten with the replacement address when a page containing the taobao_link
	 * string fails, so saved state keeps the rewritten address.
	 */
	private String url, from, shareContent, shareIcon;
	private ProgressBar progressBar;
	private TextView progressNum;
	/**
	 * These flags only decide menu item visibility in onPrepareOptionsMenu.
	 */
	private boolean share = false, collection = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		if (savedInstanceState != null)
		{

			this.from = savedInstanceState.getString("from");
			this.url = savedInstanceState.getString("url");
			this.share = savedInstanceState.getBoolean("share");
			this.collection = savedInstanceState.getBoolean("collection");
			if ("WelfareActivity".equals(from)
					|| "ImageBanner".equals(from))
			{
				this.shareIcon = savedInstanceState.getString("shareIcon");
				this.shareContent = savedInstanceState
						.getString("shareContent");
			}
			// Puts the saved StartEntity back into the application, where the share action and
			// initWebView read it.
			FmTmApplication.getInstance().setStartEntity(
					(StartEntity) savedInstanceState
							.getSerializable("startEntity"));
		} else
		{
			this.from = getIntent().getStringExtra("from");
			this.url = getIntent().getStringExtra("url");
			this.share = getIntent().getBooleanExtra("share", false);
			this.collection = getIntent().getBooleanExtra("collection", false);
			if ("WelfareActivity".equals(from)
					|| "ImageBanner".equals(from))
			{
				this.shareIcon = getIntent().getStringExtra("shareIcon");
				this.shareContent = getIntent().getStringExtra("shareContent");
			}
		}

		initView();
		// 加载一个网页
		initWebView();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", this.url);
		outState.putString("from", this.from);
		outState.putBoolean("share", this.share);
		outState.putBoolean("collection", this.collection);
		if ("WelfareActivity".equals(from)
				|| "ImageBanner".equals(from))
		{
			outState.putString("shareIcon", this.shareIcon);
			outState.putString("shareContent", this.shareContent);
		}
		// The application-wide StartEntity is saved with this screen so onCreate can put it back
		// into FmTmApplication when the activity is recreated.
		outState.putSerializable("startEntity",
				FmTmApplication.getInstance().getStartEntity());
	}
	
	/**
	 * Nothing to recolor here: update has already refreshed the action-bar background through
	 * setSkin before calling this.
	 */
	@Override
	public void changeSkin()
	{

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem collectItem = menu.findItem(R.id.action_web_collect);
		MenuItem shareItem = menu.findItem(R.id.action_web_share);
		// For the two special sources the share item needs both an icon and text and ignores the
		// share flag; other sources use the flag directly.
		if ("WelfareActivity".equals(from) || "ImageBanner".equals(from))
		{
			if (!TextUtils.isEmpty(shareIcon)
					&& !TextUtils.isEmpty(shareContent))
			{
				shareItem.setVisible(true);
			} else
			{
				shareItem.setVisible(false);
			}
		} else
		{
			shareItem.setVisible(this.share);
		}
		collectItem.setVisible(this.collection);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_web_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// back() steps through page history first, so Up behaves like the Back key.
			back();
		}
		if (id == R.id.action_web_collect)
		{
		} else if (id == R.id.action_web_share)
		{
			// Sharing does nothing until a page URL is available.
			if (!TextUtils.isEmpty(webView.getUrl()))
			{
				String shareUrl;
				try
				{
					// The share link embeds jiaid and the current page URL encoded as UTF-8; this
					// assumes StartEntity and its user info are already set.
					String jiaid = FmTmApplication.getInstance()
							.getStartEntity().getUserInfo().getJiaid();
					shareUrl = "http://www.sharesite.example/nsharefm.action"
							+ "?jiaid=" + jiaid
							+ "&url="
							+ URLEncoder.encode(webView.getUrl(), "UTF-8");
					new Share(this,
							shareUrl,
							shareIcon, shareContent, webView.getUrl(),
							18);
				} catch (UnsupportedEncodingException e)
				{
					// UTF-8 is always supported, so this branch is not expected to run.
					e.printStackTrace();
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView()
	{
		webView = (WebView) findViewById(R.id.webview);
		progressBar = (ProgressBar) findViewById(R.id.pb);
		progressNum = (TextView) findViewById(R.id.progress_num);
	}

	@SuppressLint("JavascriptInterface")
	private void initWebView()
	{
		// 获取后链接焦点
		webView.requestFocus();
		// Clearing the cache, together with LOAD_NO_CACHE below, makes each visit fetch pages from
		// the network.
		webView.clearCache(true);
		webView.clearHistory();
		// 获取settings WebSettings是一个配置 WebView功能的类
		WebSettings settings = webView.getSettings();
		// 设置WebView属性，能够执行Javascript脚本
		settings.setJavaScriptEnabled(true);
		// 设置缩放
		settings.setBuiltInZoomControls(true);
		// The default user agent is replaced only for the two special sources, and only when a
		// non-empty agent is configured.
		if (("WelfareActivity".equals(from)
				|| "ImageBanner".equals(from))
				&& FmTmApplication.getInstance().getStartEntity() != null)
		{
			StartTaobaoEntity taobao = FmTmApplication.getInstance()
					.getStartEntity().getTaobao();
			String userAgent = taobao == null ? null : taobao.getTaobaoagent();
			if (!TextUtils.isEmpty(userAgent))
			{
				settings.setUserAgentString(userAgent);
			}
		}
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存，只从网络获取数据.
		// 允许js弹出窗口
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result)
			{
				// Returning true tells the WebView the alert is handled; the non-cancelable dialog
				// releases the page only through result.confirm() on its button, and no dialog is
				// shown while the activity is finishing.
				if (!isFinishing())
				{
					CustomDialog dialog = new CustomDialog(WebViewActivity.this);
					dialog.setCancelable(false);
					dialog.setMessage(message);
					dialog.setLeftButton(getString(R.string.ok),
							new CustomDialog.OnLeftClickListener()
							{

								@Override
								public void onClickListener()
								{
									result.confirm();
								}
							});
					dialog.show();
				}
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);

				progressBar.setVisibility(View.VISIBLE);
				progressNum.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
				progressBar.postInvalidate();
				progressNum.setText(newProgress + "%");
				progressNum.postInvalidate();
				// Each update shows the bar and a percentage, for example 45 becomes "45%"; only a
				// report of 100 hides both.
				if (newProgress == 100)
				{
					progressBar.setVisibility(View.GONE);
					progressNum.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
				// Each new title replaces the action bar's centered view.
				setMiddleView(FmTmApplication.getInstance()
						.getMiddleTextInActionBar(title));
			}
		});

		webView.setDownloadListener(new DownloadListener()
		{

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength)
			{
				Log.e("info", url + "__" + userAgent + "___"
						+ contentDisposition + "___" + mimetype + "___"
						+ contentLength);
				// The WebView does not download anything itself; the URL, type and length go to
				// the download dialog.
				CustomDownLoadDialog.setCustomDownLoadDialog(WebViewActivity.this, url, mimetype, contentLength).show();
			}
		});

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				// 淘宝链接加载失败时换用配置的地址重新加载
				if (!TextUtils.isEmpty(failingUrl)
						&& failingUrl.contains(getString(R.string.taobao_link)))
				{
					StartEntity startEntity = FmTmApplication.getInstance()
							.getStartEntity();
					if (startEntity != null)
					{
						StartTaobaoEntity taobao = startEntity.getTaobao();
						if (taobao != null)
						{
							// Example: a failingUrl made of the taobao_link string followed by
							// "/item" becomes taobao.getTaobaoip() followed by "/item" and is
							// reloaded; nothing is reloaded when StartEntity or its taobao part is
							// null.
							url = failingUrl
									.replace(
											getString(R.string.taobao_link),
											taobao.getTaobaoip());
							if (webView != null)
							{
								webView.loadUrl(url);
							}
						}
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{

			}
		});
		webView.loadUrl(url);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back()
	{
		// Only when no page history is left does Back fall through to exit(), which hands the
		// activity to FmTmApplication.exit.
		if (webView.canGoBack())
		{
			webView.goBack();
		} else
		{
			exit();
		}
	}
}
