/*
 * A serializable bean with only a getter and setter for each field and no checks. It holds the
 * goods the comment is on, the grade, who posted it, the reply target, the date and the text. Any
 * field never set stays null, or 0 for grade.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * One of my goods comments (myComment).
 */
public class CommentGoodEntity implements Serializable {
	private String goodsid;
	private String goodsname;
	/**
	 * Stays 0 until setGrade is called. The comment draft in FmTmApplication works differently:
	 * its grade starts at 5.
	 */
	private int grade; // 评分
	private String postBy;
	private String replyTo;
	/**
	 * Kept as text. Nothing here parses or checks it, so its format is whatever the setter got.
	 */
	private String date;
	private String detail;

	public String getGoodsid() {
		return goodsid;
	}

	public void setGoodsid(String goodsid) {
		this.goodsid = goodsid;
	}

	public String getGoodsname() {
		return goodsname;
	}

	public void setGoodsname(String goodsname) {
		this.goodsname = goodsname;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public String getPostBy() {
		return postBy;
	}

	public void setPostBy(String postBy) {
		this.postBy = postBy;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
