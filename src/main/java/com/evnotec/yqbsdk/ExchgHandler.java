/*
 * Processes the reply to an exchange request and drives its follow-up steps, with a wait view
 * covering the request. Retcode 1 stores share text, reports onExchangeSuccess and records the new
 * balance. Retcode 1008 starts autoReg, whose handler repeats the exchange. Retcode 1003 opens the
 * SDK screen, either directly or after the showYqbInsufficient dialog. No RequestListener is set,
 * so results reach the app through the YqbListener.
 */
package com.evnotec.yqbsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evnotec.yqbsdk.RequestManager.ExchgType;
import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.dao.ShareInfo;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

class ExchgHandler extends StandardResponseHandler
{
	private WeakReference managerRef;
	private String itemID;
	private int exchgNum;
	private ExchgType type;

	ExchgHandler(String itemID, int exchgNum, ExchgType type, RequestManager manager)
	{
		this.itemID = itemID;
		this.exchgNum = exchgNum;
		this.type = type;
		managerRef = new WeakReference(manager);
	}

	@Override
	protected void handleStart()
	{
		RequestManager manager = (RequestManager) managerRef.get();
		if (manager == null)
		{
			return;
		}
		manager.showDialog();
	}

	@Override
	protected void handleFinish()
	{
		RequestManager manager = (RequestManager) managerRef.get();
		if (manager == null)
		{
			return;
		}
		manager.dismissDialog();
	}

	/**
	 * All the work happens here because the base class calls this before sendSuccess or sendFail;
	 * it always returns null.
	 */
	@Override
	protected String parseResult(int retcode, JSONObject ret_json) throws JSONException
	{
		RequestManager manager = (RequestManager) managerRef.get();
		if (manager == null)
		{
			return null;
		}

		if (retcode == 1)
		{
			JSONObject jdata = ret_json.getJSONObject("data");
			// optInt yields 0 when yqbBalance is absent, while a missing earnItemID or earnItemNum
			// throws, and the base class then reports ERROR_JSONERROR through onExchangeFail.
			int yqbBalance = jdata.optInt("yqbBalance");
			String earnItemID = jdata.getString("earnItemID");
			int earnItemNum = jdata.getInt("earnItemNum");
			String okTip = jdata.optString("okTip");

			ShareInfo shareInfo = new ShareInfo();
			if (type == ExchgType.BANNER)
			{
				String shareTitle = jdata.optString("shareTitle");
				String sharePic = jdata.optString("sharePic");
				String shareTxt = jdata.optString("shareTxt");
				shareInfo.setShareTitle_banner(shareTitle);
				shareInfo.setShareTxt_banner(shareTxt);
				shareInfo.setSharePic_banner(sharePic);
			}
			else
			{
				String itemName = jdata.optString("itemName");
				// Count and name are joined with no separator, e.g. 5 and "gems" give "5gems".
				shareInfo.setExchgTxt(new StringBuilder().append(earnItemNum).append(itemName).toString());
			}
			shareInfo.save(manager.context);
			manager.yqbSDK.getYqbListener().onExchangeSuccess(earnItemID,
					earnItemNum, yqbBalance);
			// okTip is shown as literal text (isTips false), and only when it is non-empty.
			if(!TextUtils.isEmpty(okTip))
			{
				manager.showDialog(okTip, false);				
			}
			SDKManager.yqbBalance = yqbBalance;
		}
		else if (retcode == 1008)
		{
			manager.autoReg(itemID, exchgNum, type);
		}
		else if (retcode == 1003)
		{
			final OpenInfo openInfo = new OpenInfo();
			openInfo.setItemID(itemID);
			openInfo.setExchgNum(exchgNum);
			openInfo.setLackTip(true);
			openInfo.setBanner(type == ExchgType.BANNER);
			// Only the pair itemID "default" with exchgNum 0 turns autoOpen off; e.g. "default"
			// with 3 still turns it on.
			if(itemID.equals("default")&&exchgNum==0)
			{
				openInfo.setAutoOpen(false);
			}
			else
			{
				openInfo.setAutoOpen(true);
			}
			int showTip = 0;
			JSONObject jdata = ret_json.optJSONObject("data");
			if(jdata!=null)
			{
				showTip = jdata.optInt("yqbLackTip");
				if(type==ExchgType.BANNER)
				{
					String lackTipTxt = jdata.optString("lackTipTxt");
					// lackTipTxt is persisted only for BANNER exchanges; optString stores an empty
					// string when the field is absent.
					SharedPreferences sp = manager.context.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("lackTipTxt", lackTipTxt);
					edit.commit();
				}
			}
			// showTip stays 0 when there is no data object, so the SDK screen opens directly.
			if(showTip==1)
			{
				manager.showYqbInsufficient(openInfo);
			}
			else
			{
				manager.yqbSDK.open(openInfo);
			}
		}
		return null;
	}

	@Override
	protected void sendFail(int code, String msg)
	{
		RequestManager manager = (RequestManager) managerRef.get();
		if (manager == null)
		{
			return;
		}
		// 1008 is not reported because parseResult has already handed the exchange to autoReg,
		// whose handler reports the outcome.
		if (code != 1008)
		{
			manager.yqbSDK.getYqbListener().onExchangeFail(code, msg);
		}
		if (code == Constants.ERROR_NONETWORK)
		{
			manager.showDialog("com_evnotec_yqbsdk_nonetwork", true);
		}
		else if (code == Constants.ERROR_SERVER)
		{
			manager.showDialog("com_evnotec_yqbsdk_servererror", true);
		}
	}

}
