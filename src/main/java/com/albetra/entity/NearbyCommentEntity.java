package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A comment posted nearby (commentLatest), with its replies.
 */
public class NearbyCommentEntity implements Serializable {
	private int commid;
	private String goodsid;
	private String goodsname;
	private String goodsPic;
	private String postBy;
	private String picurl;
	private int fmUid;
	private String from;
	private String date;
	private float grade;
	private String detail;
	private List<NearbyCommentReplyEntity> replylist;

	public int getCommid() {
		return commid;
	}

	public void setCommid(int commid) {
		this.commid = commid;
	}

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

	public String getGoodsPic() {
		return goodsPic;
	}

	public void setGoodsPic(String goodsPic) {
		this.goodsPic = goodsPic;
	}

	public String getPostBy() {
		return postBy;
	}

	public void setPostBy(String postBy) {
		this.postBy = postBy;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public int getFmUid() {
		return fmUid;
	}

	public void setFmUid(int fmUid) {
		this.fmUid = fmUid;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public float getGrade() {
		return grade;
	}

	public void setGrade(float grade) {
		this.grade = grade;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public List<NearbyCommentReplyEntity> getReplylist() {
		return replylist;
	}

	public void setReplylist(List<NearbyCommentReplyEntity> replylist) {
		this.replylist = replylist;
	}
}
