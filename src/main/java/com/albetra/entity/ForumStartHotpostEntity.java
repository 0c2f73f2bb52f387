/*
 * Hot post item that adds a title, a type name, a picture flag, a reply count and a post type to
 * BasePostEntity. equals and hashCode first defer to the superclass and then fold in these five
 * fields. Inherited and added state therefore both decide equality.
 */
package com.albetra.entity;

public class ForumStartHotpostEntity extends BasePostEntity {
	private String postTitle;
	private String postTypeName;
	/**
	 * Stored as an int, not a boolean; equals compares it numerically like the other int fields.
	 */
	private int picExist;
	private int replyNum; //回复数量
	private int posttype; //帖子类型

	public String getPostTitle() {
		return postTitle;
	}

	public void setPostTitle(String postTitle) {
		this.postTitle = postTitle;
	}

	public String getPostTypeName() {
		return postTypeName;
	}

	public void setPostTypeName(String postTypeName) {
		this.postTypeName = postTypeName;
	}

	public int getPicExist() {
		return picExist;
	}

	public void setPicExist(int picExist) {
		this.picExist = picExist;
	}

	public int getReplyNum() {
		return replyNum;
	}

	public void setReplyNum(int replyNum) {
		this.replyNum = replyNum;
	}

	public int getPosttype() {
		return posttype;
	}

	public void setPosttype(int posttype) {
		this.posttype = posttype;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ForumStartHotpostEntity))
			return false;
		// Runs after the instanceof check, so the inherited comparison decides first, and a
		// mismatch there returns false before any field here is checked.
		if (!super.equals(o))
			return false;

		ForumStartHotpostEntity that = (ForumStartHotpostEntity) o;

		if (picExist != that.picExist)
			return false;
		if (replyNum != that.replyNum)
			return false;
		if (posttype != that.posttype)
			return false;
		if (postTitle != null ? !postTitle.equals(that.postTitle) : that.postTitle != null)
			return false;
		return !(postTypeName != null ? !postTypeName.equals(that.postTypeName) : that.postTypeName != null);

	}

	@Override
	public int hashCode() {
		// Starts from the superclass hash and folds in each field with factor 31. For example, a
		// super hash of 1 with null title and type name, picExist 0, replyNum 2 and posttype 0
		// gives 31, 961, 29791, then 923523, then 28629213.
		int result = super.hashCode();
		result = 31 * result + (postTitle != null ? postTitle.hashCode() : 0);
		result = 31 * result + (postTypeName != null ? postTypeName.hashCode() : 0);
		result = 31 * result + picExist;
		result = 31 * result + replyNum;
		result = 31 * result + posttype;
		return result;
	}
}
