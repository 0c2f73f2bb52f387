/*
 * Tells the page whether the device is on mobile data each time connectivity changes, calling
 * nonWifiMsg(1) when Tools.CheckNetwork returns 2 and nonWifiMsg(0) for any other value.
 * YqbActivity registers it in onCreate and unregisters it in onDestroy.
 */
package com.evnotec.yqbsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.Tools;

class NetworkBroadcastReceiver extends BroadcastReceiver {
	final YqbActivity activity;

	NetworkBroadcastReceiver(YqbActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			int currentNetWork = Tools.CheckNetwork(context);

			// 2: mobile data connection
			if (currentNetWork == 2) {
				LogUtils.i("gprs is connected");
				activity.webView
						.loadUrl("javascript:try{nonWifiMsg(1);}catch(e){}");
			} else {
				activity.webView
						.loadUrl("javascript:try{nonWifiMsg(0);}catch(e){}");
			}
		}

	}

}
