/*
 * Serializable data holder for one forum reply entry: author name and picture, text, post id and
 * level, time, a second post id with its type name and title, and two int fields, host and
 * forumAdmin. Every field has a plain getter and setter with no checks, so the Strings stay null
 * and the ints stay 0 until set.
 */
package com.albetra.entity;

import java.io.Serializable;

public class ForumPostReplyEntity implements Serializable {
	/**
	 * An int rather than a boolean, so callers compare it against numbers; the same applies to
	 * forumAdmin.
	 */
	private int host;
	private int forumAdmin;

	private String postBy;
	private String postByPic;
	private String postDetail;
	private int postId;
	private int postLv;
	private String postTime;
	/**
	 * Independent of postId: the class never derives one id from the other, and each is set and
	 * read on its own.
	 */
	private int replyPostId;
	private String replyPostTypeName;
	private String replyTitle;

	public int getHost() {
		return host;
	}

	public void setHost(int host) {
		this.host = host;
	}

	public int getForumAdmin() {
		return forumAdmin;
	}

	public void setForumAdmin(int forumAdmin) {
		this.forumAdmin = forumAdmin;
	}

	public String getPostBy() {
		return postBy;
	}

	public void setPostBy(String postBy) {
		this.postBy = postBy;
	}

	public String getPostByPic() {
		return postByPic;
	}

	public void setPostByPic(String postByPic) {
		this.postByPic = postByPic;
	}

	public String getPostDetail() {
		return postDetail;
	}

	public void setPostDetail(String postDetail) {
		this.postDetail = postDetail;
	}

	public int getPostId() {
		return postId;
	}

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public int getPostLv() {
		return postLv;
	}

	public void setPostLv(int postLv) {
		this.postLv = postLv;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public int getReplyPostId() {
		return replyPostId;
	}

	public void setReplyPostId(int replyPostId) {
		this.replyPostId = replyPostId;
	}

	public String getReplyPostTypeName() {
		return replyPostTypeName;
	}

	public void setReplyPostTypeName(String replyPostTypeName) {
		this.replyPostTypeName = replyPostTypeName;
	}

	public String getReplyTitle() {
		return replyTitle;
	}

	public void setReplyTitle(String replyTitle) {
		this.replyTitle = replyTitle;
	}
}
