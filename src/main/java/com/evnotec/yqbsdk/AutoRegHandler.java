/*
 * Handles the reply to the automatic registration request that RequestManager.autoReg sends during
 * an exchange. On success it repeats the exchange through exchangeAsync with the same item, amount
 * and type. On failure it closes the wait view, reports onExchangeFail and shows a dialog for
 * network or server errors.
 */
package com.evnotec.yqbsdk;

import com.evnotec.yqbsdk.RequestManager.ExchgType;
import com.evnotec.yqbsdk.util.LogUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

class AutoRegHandler extends StandardResponseHandler
{
	/**
	 * Weak so a pending request does not keep the manager alive; each callback returns quietly
	 * once the manager is gone.
	 */
	private WeakReference managerRef;
	private String itemID;
	private int exchgNum;
	private ExchgType type;

	AutoRegHandler(String itemID, int exchgNum, ExchgType type, RequestManager manager)
	{
		this.itemID = itemID;
		this.exchgNum = exchgNum;
		this.type = type;
		managerRef = new WeakReference(manager);
	}

	@Override
	protected String parseResult(int retcode, JSONObject ret_json)
	{
		
		return null;
	}

	@Override
	protected void sendSuccess(String result)
	{
		RequestManager manager = (RequestManager) managerRef.get();
		if(manager==null)
		{
			return;
		}
		LogUtils.i("AutoReg success, keep on exchg");
		manager.exchangeAsync(itemID, exchgNum, type);
	}
	
	@Override
	protected void sendFail(int code, String msg)
	{
		RequestManager manager = (RequestManager) managerRef.get();
		if(manager==null)
			return;
		manager.dismissDialog();
		manager.yqbSDK.getYqbListener().onExchangeFail(code, msg);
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
