/*
 * Data holder for one shop comment: author, grade, text, date and source, each with a getter and
 * setter. Grade is a float here, so fractional scores such as 4.5 are kept.
 */
package com.albetra.entity;

public class FMShopCommentListInfoEntity {

	private String postBy;
	private float grade;
	private String detail;
	private String date;
	private String from;
	public String getPostBy() {
		return postBy;
	}
	public float getGrade() {
		return grade;
	}
	public String getDetail() {
		return detail;
	}
	public String getDate() {
		return date;
	}
	public String getFrom() {
		return from;
	}
	public void setPostBy(String postBy) {
		this.postBy = postBy;
	}
	public void setGrade(float grade) {
		this.grade = grade;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	
}
