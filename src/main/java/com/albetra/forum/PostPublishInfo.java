/*
 * Holds the four parts of a post being published: title, content, picture path and link.
 */
package com.albetra.forum;

import android.text.TextUtils;

public class PostPublishInfo {
	
	String title;
	String content;
	String picPath;
	String url;

	PostPublishInfo(String title, String content, String picPath, String url) {
		this.title = title;
		this.content = content;
		this.picPath = picPath;
		this.url = url;
	}
	
	/**
	 * True only when all four fields are null or empty; a post with just a picture path is not
	 * empty.
	 */
	boolean isEmpty() {
		return TextUtils.isEmpty(title) && TextUtils.isEmpty(content)
				&& TextUtils.isEmpty(picPath) && TextUtils.isEmpty(url);
	}
	
	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getPicPath() {
		return picPath;
	}

	public String getUrl() {
		return url;
	}
}
