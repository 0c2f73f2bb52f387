package com.zalmelix.dm.store;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dm.download.model.DownloadItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored record per download (preferences file "zalmelix_dm_records", keyed by the download's
 * id): its package, address and state, "started", "downloading" or "finished". A record lives from
 * the download's start until its app is installed.
 */
public class DownloadRecordStore {
	private final SharedPreferences prefs;

	public DownloadRecordStore(Context context) {
		prefs = context.getSharedPreferences("zalmelix_dm_records", Context.MODE_PRIVATE);
	}

	public void addRecord(DownloadItem item) {
		save(item, "started");
	}

	/** Marks a stored download as under way; a download with no record is left out. */
	public void updateProgress(DownloadItem item) {
		if (prefs.contains(String.valueOf(item.getId()))) {
			save(item, "downloading");
		}
	}

	public void markFinished(DownloadItem item) {
		save(item, "finished");
	}

	public void removeRecord(int id) {
		prefs.edit().remove(String.valueOf(id)).apply();
	}

	private void save(DownloadItem item, String state) {
		JSONObject record = new JSONObject();
		try {
			record.put("package", item.getPackageName());
			record.put("url", item.getDownloadUrl());
			record.put("state", state);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs.edit().putString(String.valueOf(item.getId()), record.toString()).apply();
	}
}
