/*
 * Declares JavaScript-callable callbacks, one for each HTML application cache event from checking
 * through error. Each method carries @JavascriptInterface so that a WebView bridge can expose it
 * to page script.
 */
package com.evnotec.yqbsdk;

import android.webkit.JavascriptInterface;

/**
 * 简化AppCacheManifest的Event回调
 *
 */
public interface ApplicationCacheListener {
	@JavascriptInterface
	public void onchecking();

	@JavascriptInterface
	public void oncached();

	@JavascriptInterface
	public void ondownloading();

	@JavascriptInterface
	public void onobselete();

	@JavascriptInterface
	public void onnoupdate();

	@JavascriptInterface
	public void onupdateready();

	@JavascriptInterface
	public void onprogress();

	@JavascriptInterface
	public void onerror();

}
