/*
 * Handles the reply to the request that YqbActivity.exchange posts. On success it reads item,
 * count and balance from the reply's data object, saves share details to ShareInfo (banner texts
 * and picture, or a count-plus-name text), notifies the SDK listener, then calls exchange_yes in
 * the page; on failure it calls exchange_no. The activity is held weakly, so once it is gone
 * neither path touches it.
 */
package com.evnotec.yqbsdk;

import com.evnotec.yqbsdk.dao.ShareInfo;
import com.evnotec.yqbsdk.util.LogUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

class ExchangeHandler extends StandardResponseHandler {

	private WeakReference activityRef;

	ExchangeHandler(YqbActivity activity) {
		this.activityRef = new WeakReference(activity);
	}

	@Override
	protected String parseResult(int statusCode, JSONObject jsonObject)
			throws JSONException {

		YqbActivity activity = (YqbActivity) activityRef.get();
		if (activity != null) {

			JSONObject jsonData = jsonObject.getJSONObject("data");
			String itemID = jsonData.optString("earnItemID");
			int exchgNum = jsonData.optInt("earnItemNum");
			int yqbBalance = jsonData.optInt("yqbBalance");
			ShareInfo shareInfo = new ShareInfo();
			if (activity.openInfo.isBanner()) {
				String shareTitle_banner = jsonData.optString("shareTitle");
				String sharePic_banner = jsonData.optString("sharePic");
				String shareTxt_banner = jsonData.optString("shareTxt");
				shareInfo.setShareTitle_banner(shareTitle_banner);
				shareInfo.setShareTxt_banner(shareTxt_banner);
				shareInfo.setSharePic_banner(sharePic_banner);

			} else {
				// Plain concatenation: a count of 5 and itemName "coins" give "5coins", with no
				// space; YqbActivity.share later puts this text into the share message.
				String exchgTxt = exchgNum + jsonData.optString("itemName");
				shareInfo.setExchgTxt(exchgTxt);
			}

			shareInfo.save(activity);

			YqbSDK openSDK = SDKManager.getOpenSDK();
			if (openSDK != null) {
				openSDK.getYqbListener().onExchangeSuccess(itemID, exchgNum,
						yqbBalance);
			}
			// quote makes the item ID a JS string literal, so quotes inside it cannot break the
			// script.
			activity.webView.loadUrl("javascript:try{exchange_yes("
					+ JSONObject.quote(itemID) + ", \"" + exchgNum
					+ "\");}catch(e){}");

		} else {
			LogUtils.d("activity has been released");
		}
		return null;
	}

	@Override
	protected void sendFail(int statusCode, String message) {
		YqbActivity activity = (YqbActivity) activityRef.get();
		if (activity != null)
			activity.webView.loadUrl("javascript:try{exchange_no();}catch(e){}");

	}

}
