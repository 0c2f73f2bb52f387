package com.evnotec.yqbsdk.util;

import android.util.Log;

/**
 * The SDK's log lines, under the tag "yqbsdk".
 */
public class LogUtils {
	private static final String TAG = "yqbsdk";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	/** A warning; with arguments, the message is a String.format pattern. */
	public static void w(String message, Object... args) {
		Log.w(TAG, args.length == 0 ? message : String.format(message, args));
	}
}
