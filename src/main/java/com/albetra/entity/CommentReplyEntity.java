/*
 * A serializable bean with only getters and setters. It has the same goods, poster, date and text
 * fields as CommentGoodEntity, but no grade or replyTo; instead it has the replier's picture url.
 * Unset fields stay null.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * A reply to one of my goods comments (replyCommentList).
 */
public class CommentReplyEntity implements Serializable {
	private String goodsid;
	private String goodsname;
	private String picurl; // 回复人头像
	private String postBy;
	/**
	 * Plain text, like CommentGoodEntity's date. This class does no parsing or ordering on it.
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

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getPostBy() {
		return postBy;
	}

	public void setPostBy(String postBy) {
		this.postBy = postBy;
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
