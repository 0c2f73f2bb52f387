package com.evnotec.yqbsdk;

import android.webkit.JavascriptInterface;

/**
 * javascript的回调
 */
public interface IJSCallback {

	/**
	 * 开始下载
	 * 
	 * @param url
	 *            url
	 * @param filename
	 *            filename
	 */
	@JavascriptInterface
	void startDownload(final String url, final String filename);

	/**
	 * 兑换道具
	 * 
	 * @param userkey
	 *            userkey
	 * @param itemID
	 *            itemid
	 * @param exchgNum
	 *            数量
	 */
	@JavascriptInterface
	void exchange(final String userkey, final String itemID,
			final String exchgNum);

	/**
	 * js触发预估算
	 */
	@JavascriptInterface
	void exchangeEstimate();

	/**
	 * 点击退出按钮，更新UI
	 */
	@JavascriptInterface
	void back();

	@JavascriptInterface
	void onEntered();

	@JavascriptInterface
	void jump();

	@JavascriptInterface
	void closeVideo();

	@JavascriptInterface
	void adType(int adtype);
}
