package com.zalmelix.dm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens an app's download address in a browser, the way left to get the app when its download
 * failed. An empty address opens nothing.
 */
public final class PackageLauncher {
	private PackageLauncher() {
	}

	public static void open(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The caller is a service, which has no task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
