package com.albetra.entity;

/**
 * A collected or own forum post: the hot-post fields plus the time it was posted.
 */
public class CollectionPostEntity extends ForumStartHotpostEntity {
	private String postTime; // 发帖时间

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}
}
