/*
 * Holds the SDK's process-wide configuration in static fields. init stores gameid, appkey and
 * userkey, keeps the application context, starts YqbService and creates the shared AsyncHttpClient
 * that RequestManager uses. The class also tracks the current YqbSDK through a weak reference, and
 * it holds the last balance set by ExchgHandler.
 */
package com.evnotec.yqbsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evnotec.yqbsdk.http.AsyncHttpClient;
import com.evnotec.yqbsdk.util.DeviceUuidFactory;

import java.lang.ref.WeakReference;

/**
 * SDK管理类，初始化SDK和管理当前正在使用的OpenSDK对象。
 * 为防止泄漏，SDKManager不保存Activity对象。
 */
public class SDKManager
{
	/**
	 *  SDK初始化接口，在使用SDK之前应首先调用此接口。应用程序中只应调用1次，多次调用无效，
	 *  若需要修改初始化参数，可重启应用程序。
	 *
	 * @param context 
	 * 			    应用程序的Context对象
	 * @param gameid  
	 * 				游戏ID
	 * @param appkey  
	 * 				应用key值,用于请求签名
	 * @param userkey 
	 * 				传入null时使用设备UUID，userkey将作为应用在SDK中的用户唯一主键，若用户已登录，
	 * 				请传入用户ID或其他能唯一标识用户的字符串。
	 * @return 操作是否成功
	 */
	public static boolean init(Context context, String gameid, String appkey)
	{
		return init(context, gameid, appkey, null);
	}

	public static boolean init(Context context, String gameid,
			String appkey, String userkey)
	{
		// Once init is true, later calls return true without looking at their arguments.
		if (!init)
		{
			boolean success = true;
			if (userkey == null)
			{
				// A null userkey falls back to the device UUID, while an empty one still fails the
				// check below.
				userkey = DeviceUuidFactory.getDeviceUuid(context);
			}
			if (TextUtils.isEmpty(gameid)
					|| TextUtils.isEmpty(appkey) || TextUtils.isEmpty(userkey))
			{
				try
				{
					// The exception is thrown and caught here only to print a stack trace; init
					// stays false, so a later call with valid arguments can still succeed.
					throw new ParameterNullException(
							"appID,appSecret,userkey should not be empty!");
				}
				catch (ParameterNullException e)
				{
					e.printStackTrace();
					success = false;
				}
			}
			else
			{
				SDKManager.gameid = gameid;
				SDKManager.appkey = appkey;
				SDKManager.userkey = userkey;
				applicationContext = context.getApplicationContext();
				context.startService(new Intent(context, YqbService.class));
				httpClient = new AsyncHttpClient(applicationContext);
				init = true;
			}
			return success;
		}
		return true;
	}

	public static String getGameid()
	{
		return gameid;
	}

	public static String getUserkey()
	{
		return userkey;
	}

	public static Context getApplicationContext()
	{
		return applicationContext;
	}

	public static boolean isInited()
	{
		return init;
	}

	public static AsyncHttpClient getHttpClient()
	{
		return httpClient;
	}

	static String gameid;

	static String appkey;

	static String userkey;

	static Context applicationContext;

	static AsyncHttpClient httpClient;

	static boolean init = false;

	static WeakReference openSDK;

	/**
	 * Holds -1 until ExchgHandler stores the balance from a successful exchange.
	 */
	static int yqbBalance = -1;

	static boolean cached = false;

	static void setOpenSDK(YqbSDK open)
	{
		openSDK = new WeakReference(open);
	}

	static YqbSDK getOpenSDK()
	{
		return openSDK != null ? (YqbSDK) openSDK.get() : null;
	}

	static void removeOpenSDK(YqbSDK open)
	{
		// Clears only while open is still the registered instance, so a stale instance cannot
		// unregister a newer one.
		if (openSDK != null && openSDK.get() == open)
		{
			openSDK.clear();
		}
	}

}
