/*
 * Plain data holder for one comment: author, grade, text, date, picture, source, good and bad
 * counts, guest, two int ids, and a list of SimpleReplyEntity replies. Every field has a public
 * getter and setter with no checks. Only the reply list gets an initial object, so the Strings
 * stay null and the ints stay 0 until set.
 */
package com.albetra.entity;

import java.util.ArrayList;
import java.util.List;

public class FMFrindCommentListInfoEntity {

	private String postBy;
	private int grade;
	private String detail;
	private String date;
	private String picurl;
	private String from;
	private int good;
	private int bad;
	private int guest;
	/**
	 * Created along with the object, so callers can add replies without a null check; setReplylist
	 * can swap in another list, including null.
	 */
	private List<SimpleReplyEntity> replylist=new ArrayList<SimpleReplyEntity>();

	public List<SimpleReplyEntity> getReplylist() {
		return replylist;
	}

	public void setReplylist(List<SimpleReplyEntity> replylist) {
		this.replylist = replylist;
	}
	private int commid;
	private int fmUid;
	public String getPostBy() {
		return postBy;
	}
	public int getGrade() {
		return grade;
	}
	public String getDetail() {
		return detail;
	}
	public String getDate() {
		return date;
	}
	public String getPicurl() {
		return picurl;
	}
	public String getFrom() {
		return from;
	}
	public void setGood(int good) {
		this.good = good;
	}
	public int getGood() {
		return good;
	}
	public void setBad(int bad) {
		this.bad = bad;
	}
	public int getBad() {
		return bad;
	}
	public int getGuest() {
		return guest;
	}
	public int getCommid() {
		return commid;
	}
	public int getFmUid() {
		return fmUid;
	}
	public void setFmUid(int fmUid){
		this.fmUid=fmUid;
	}
	public void setPostBy(String postBy) {
		this.postBy = postBy;
	}
	public void setGrade(int grade) {
		this.grade = grade;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public void setGuest(int guest) {
		this.guest = guest;
	}
	public void setCommid(int commid) {
		this.commid = commid;
	}
}
