package com.zalmelix.dm.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The download manager's stored settings (preferences file "zalmelix_dm"): when it was first set up,
 * and the launch data of the app it started last.
 */
public class ConfigManager {
	private static ConfigManager instance;
	private final SharedPreferences prefs;

	private ConfigManager(Context context) {
		prefs = context.getSharedPreferences("zalmelix_dm", Context.MODE_PRIVATE);
	}

	/** One instance per process, on the application context. */
	public static synchronized ConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigManager(context.getApplicationContext());
		}
		return instance;
	}

	/** Records the first set-up time; later calls keep it. */
	public void init() {
		if (!prefs.contains("first_init")) {
			prefs.edit().putLong("first_init", System.currentTimeMillis()).apply();
		}
	}

	/** Keeps the launch data that came with an app started right after its installation. */
	public void onAppStarted(String launchData) {
		prefs.edit().putString("launch_data", launchData).putLong("launch_time", System.currentTimeMillis()).apply();
	}
}
