/*
 * Maps each download callback to the fixed label DMService broadcasts; receivers see this label
 * string, not the constant name.
 */
package com.zalmelix.dm;

enum DownloadEvent {
	Cancel("Download_Cancel"), Failed("Download_Failed"), Pause("Download_Pause"), Resume("Download_Resume"), Start(
			"Download_Start"), Success("Download_Success"), Waiting("Download_Waiting"), InstallSuccess(
			"InstallSuccess"), UninstallSuccess("UninstallSuccess");
	private String label;

	public final String getLabel() {
		return label;
	}

	DownloadEvent(String label) {
		this.label = label;
	}
}
