package com.zalmelix.dm.util;

import android.util.Log;

/**
 * Debug log lines under one tag.
 */
public class Logger {
	private final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void debug(String message) {
		Log.d(tag, message);
	}
}
