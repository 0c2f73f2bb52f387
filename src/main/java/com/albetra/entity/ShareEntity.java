package com.albetra.entity;

import java.io.Serializable;

/**
 * Icon and text handed to the share dialog.
 */
public class ShareEntity implements Serializable {
	private String shareIcon;
	private String shareContent;

	public String getShareIcon() {
		return shareIcon;
	}

	public void setShareIcon(String shareIcon) {
		this.shareIcon = shareIcon;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}
}
