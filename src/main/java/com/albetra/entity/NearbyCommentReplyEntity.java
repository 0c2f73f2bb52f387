/*
 * Adds to the inherited comment-reply data the integer id of the user being replied to.
 */
package com.albetra.entity;

/**
 * 附近发表实体bean
 * 
 */
public class NearbyCommentReplyEntity extends CommentReplyReturnEntity {
	/**
	 * 被回复用户ID
	 */
	private int replyToFmUid;

	public int getReplyToFmUid() {
		return replyToFmUid;
	}

	public void setReplyToFmUid(int replyToFmUid) {
		this.replyToFmUid = replyToFmUid;
	}
}
