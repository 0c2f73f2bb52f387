package com.zalmelix.dm.stats;

import android.content.Context;
import android.util.Log;

/**
 * Reports download and install events (an event name and the app's package). Their receiver, the
 * ad network's statistics, is not reached from here: each report is written to the log.
 */
public class EventReporter {
	private static EventReporter instance;

	private EventReporter() {
	}

	public static synchronized EventReporter getInstance(Context context) {
		if (instance == null) {
			instance = new EventReporter();
		}
		return instance;
	}

	public void report(String event, String packageName) {
		Log.i("EventReporter", event + " " + packageName);
	}
}
