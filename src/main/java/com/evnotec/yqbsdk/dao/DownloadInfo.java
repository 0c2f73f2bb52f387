package com.evnotec.yqbsdk.dao;

/**
 * A download the SDK started: its address and the system download manager's id for it.
 */
public class DownloadInfo {
	private long downloadId;
	private String downloadUrl;

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
