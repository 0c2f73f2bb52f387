/*
 * Builds and sends the SDK's HTTP requests and shows its dialogs. exchange, getYqbBalance and
 * getDynamicArg only post a Message to msgHandler, whose handleMessage runs the matching *Async
 * method on that handler's thread. Each request carries userkey, gameid and a signature from
 * SDKManager. A response handler from this package receives each reply and calls back into this
 * class for dialogs, autoReg and further exchanges. customDialog holds the latest prompt and
 * waitView the progress view, so destroy can close both.
 */
package com.evnotec.yqbsdk;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evnotec.yqbsdk.custom.CustomDialog;
import com.evnotec.yqbsdk.custom.WaitView;
import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.http.RequestListener;
import com.evnotec.yqbsdk.util.DeviceUuidFactory;
import com.evnotec.yqbsdk.util.Resources;
import com.evnotec.yqbsdk.util.Tools;

import java.util.HashMap;
import java.util.Map;

public class RequestManager
{
	/**
	 * Package-visible so the response handlers can reach the listener and the context through the
	 * manager.
	 */
	YqbSDK yqbSDK;
	Context context;

	CustomDialog customDialog;
	private WaitView waitView;

	/**
	 * Message what codes; handleMessage routes each one to its *Async method.
	 */
	private static final int MSG_EXCHGYQB = 0;
	private static final int MSG_GETYQBBALANCE = 1;
	private static final int MSG_GETDYNAMICARG = 2;

	RequestManager(YqbSDK yqbSDK)
	{
		this.yqbSDK = yqbSDK;
		context = yqbSDK.getContext();
	}

	void exchange(String itemID, int exchgNum, ExchgType exchgType)
	{
		Message msg = msgHandler.obtainMessage(MSG_EXCHGYQB);
		Bundle bundle = msg.getData();
		bundle.putInt("exchgNum", exchgNum);
		bundle.putString("itemID", itemID);
		// The type travels as its enum name and is rebuilt with valueOf, e.g. BANNER becomes
		// "BANNER" and back.
		bundle.putString("exchgType", exchgType.toString());
		msg.sendToTarget();
	}

	void exchangeAsync(String itemID, int exchgNum, ExchgType exchgType)
	{
		// Negative counts are rejected through onExchangeFail before any request is sent; zero is
		// passed on.
		if (exchgNum < 0)
		{
			yqbSDK.getYqbListener().onExchangeFail(-171002, "exchange number should not be negative");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("u", SDKManager.userkey);
		params.put("gameID", SDKManager.gameid);
		params.put("itemID", itemID);
		params.put("exchgNum", String.valueOf(exchgNum));
		String time = String.valueOf(System.currentTimeMillis());
		params.put("mod", time);
		// e is the md5 of userkey, timestamp and appkey concatenated, e.g. userkey "u1", time
		// "123" and appkey "k" hash "u1123k"; mod carries the same timestamp.
		params.put("e", Tools.md5(SDKManager.userkey + time + SDKManager.appkey));
		params.put("iap", "1");
		params.put("sdk", "2");
		params.put("locale", context.getString(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_language")));

		String url = "http://api.sdk.example/2/sdkExchgr2";
		// BANNER exchanges go to a separate endpoint with the same parameters.
		if (exchgType == ExchgType.BANNER)
		{
			url = "http://api.sdk.example/2/sdkBanrRemvr";
		}

		SDKManager.getHttpClient().safePost(url, params,
				new ExchgHandler(itemID, exchgNum, exchgType, this), yqbSDK);
	}

	/**
	 * Sends an automatic login request for the current userkey and device UUID; on success
	 * AutoRegHandler repeats exchangeAsync with these arguments.
	 */
	final void autoReg(String itemID, int exchgNum, ExchgType exchgType)
	{

		Map<String, String> params = new HashMap<String, String>();
		params.put("entrance", "UserService.autoRegLogin");
		params.put("language", "12");
		params.put("userkey", SDKManager.userkey);
		params.put("gameid", SDKManager.gameid);
		params.put("uuid", DeviceUuidFactory.getDeviceUuid(context));

		String loginURL = "http://login.sdk.example/2/rest";

		SDKManager.getHttpClient().post(loginURL, params,
				new AutoRegHandler(itemID, exchgNum, exchgType, this), yqbSDK);
	}

	/**
	 * Asks whether to open the SDK with info; each button and the cancel path clear customDialog,
	 * so destroy only sees a dialog that is still on screen.
	 */
	final void showYqbInsufficient(final OpenInfo info)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
		builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_coin_notenough"));
		builder.setNegativeButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_get_coin"),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						yqbSDK.open(info);
						customDialog = null;
					}
				});
		builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_nexttime"),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						customDialog = null;
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				customDialog = null;
			}
		});
		customDialog = builder.create();
		customDialog.show();
	}

	/**
	 * Confirming repeats the exchange through the message handler, always with ExchgType.DEFAULT.
	 */
	private void showRegOk(final String itemID, final int exchgNum)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
		builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_reg_ok"));
		builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm"),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						exchange(itemID, exchgNum, ExchgType.DEFAULT);
						customDialog = null;
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				customDialog = null;
			}
		});
		customDialog = builder.create();
		customDialog.show();
	}

	/**
	 * With isTips true, message is a string resource name looked up here, e.g.
	 * "com_evnotec_yqbsdk_nonetwork"; with false it is shown as given, as for an okTip.
	 */
	final void showDialog(String message, boolean isTips)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
		if (isTips)
		{
			builder.setMessage(Resources.getResourceId(context, "string", message));
		}
		else
		{
			builder.setMessage(message);
		}
		builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm"),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						customDialog = null;
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				customDialog = null;
			}
		});

		// Overwrites any earlier reference, so destroy dismisses only the most recent dialog.
		customDialog = builder.create();
		customDialog.show();
	}

	void getYqbBalance(RequestListener requestListener)
	{
		// The listener rides in msg.obj and is cast back in handleMessage.
		Message msg = msgHandler.obtainMessage(MSG_GETYQBBALANCE, requestListener);
		msg.sendToTarget();
	}

	/**
	 * Unlike exchangeAsync, this request has no sdk or locale parameter, and its outcome goes to
	 * requestListener rather than the YqbListener.
	 */
	void getYqbBalanceAsync(RequestListener requestListener)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("u", SDKManager.userkey);
		params.put("gameID", SDKManager.gameid);

		String time = String.valueOf(System.currentTimeMillis());
		params.put("mod", time);
		params.put("e",
				Tools.md5(SDKManager.userkey + time + SDKManager.appkey));
		params.put("iap", "1");

		String url = "http://api.sdk.example/2/getYqbBalance";

		SDKManager.getHttpClient().post(url, params, new BalanceHandler(requestListener), yqbSDK);
	}

	void getDynamicArg(String argName, RequestListener requestListener)
	{
		Message msg = msgHandler.obtainMessage(MSG_GETDYNAMICARG, requestListener);
		Bundle bundle = msg.getData();
		bundle.putString("argName", argName);
		msg.sendToTarget();
	}

	/**
	 * Uses the same signature scheme as getYqbBalanceAsync, plus argName; DynamicArgHandler
	 * returns the data field.
	 */
	void getDynamicArgAsync(String argName, RequestListener requestListener)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("u", SDKManager.userkey);
		params.put("gameID", SDKManager.gameid);

		String time = String.valueOf(System.currentTimeMillis());
		params.put("mod", time);
		params.put("e",
				Tools.md5(SDKManager.userkey + time + SDKManager.appkey));
		params.put("argName", argName);

		String url = "http://api.sdk.example/2/sdkOlArgs";

		SDKManager.getHttpClient().post(url, params, new DynamicArgHandler(requestListener), yqbSDK);
	}

	/**
	 * Creates the wait view lazily and reuses it until dismissDialog drops it, so the next call
	 * builds a fresh one.
	 */
	final void showDialog()
	{
		if (waitView == null)
		{
			waitView = new WaitView(context, false);
		}
		int id = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_watting");
		waitView.showWaitPop(context.getString(id));
	}

	final void dismissDialog()
	{
		if (waitView != null)
		{
			waitView.dismiss();
			waitView = null;
		}
	}

	/**
	 * Closes the wait view and any dialog; customDialog keeps its reference afterwards.
	 */
	void destroy()
	{
		dismissDialog();
		if (customDialog != null)
		{
			customDialog.dismiss();
		}
	}

	/**
	 * new Handler() binds to the Looper of the thread constructing this manager, so every *Async
	 * request starts on that thread, whatever thread called exchange.
	 */
	private Handler msgHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_EXCHGYQB:
				Bundle bundle = msg.getData();
				String itemID = bundle.getString("itemID");
				int exchgNum = bundle.getInt("exchgNum");
				String exchgType = bundle.getString("exchgType");
				exchangeAsync(itemID, exchgNum, ExchgType.valueOf(exchgType));
				break;

			case MSG_GETYQBBALANCE:
				getYqbBalanceAsync((RequestListener)msg.obj);
				break;

			case MSG_GETDYNAMICARG:
				getDynamicArgAsync(msg.getData().getString("argName"), (RequestListener)msg.obj);
				break;
			}
		}
	};

	/**
	 * 兑换游币的类型
	 * 
	 */
	public enum ExchgType {
		/**
		 * 默认类型，兑换成功与失败没有特殊的处理。
		 */
		DEFAULT,
		/**
		 * 隐藏广告标识，此标识兑换或领取游币成功后会去除游币主界面的广告
		 */
		BANNER
	}

}
