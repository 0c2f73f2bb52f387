package com.zalmelix.dm.util;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the host app of each download's status: a broadcast with the action ACTION, kept inside the
 * app's own package, whose extra EXTRA_STATUS is the label (for example "Download_Start").
 */
public final class StatusBroadcaster {
	public static final String ACTION = "com.zalmelix.dm.STATUS";
	public static final String EXTRA_STATUS = "status";

	private StatusBroadcaster() {
	}

	public static void send(Context context, String status) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_STATUS, status);
		context.sendBroadcast(intent);
	}
}
