/*
 * Holds a list of comment items together with a total, a page number and an int error code that
 * starts at 0. Further pages are merged in through addData, which appends another instance's
 * items, and insertComment puts a new item at the front. Both constructors create the list, so it
 * starts non-null until setCommentList replaces it.
 */
package com.albetra.entity;

import java.util.ArrayList;
import java.util.List;

public class FMFrindCommentListEntity {
	private int total;
	private int pageNum;
	private int error=0;
	private List<FMFrindCommentListInfoEntity> commentList;
	public FMFrindCommentListEntity(){
		if(commentList==null)
			commentList=new ArrayList<FMFrindCommentListInfoEntity>();
	}
	/**
	 * Appends the other instance's items after the current ones, sharing the item objects rather
	 * than copying them; a null argument throws NullPointerException.
	 */
	public void addData(FMFrindCommentListEntity jsonObject) {
		commentList.addAll(jsonObject.getCommentList());
	}
	public void setError(int err){
		this.error=err;
	}
	public int getError(){
		return error;
	}
	public int getTotal() {
		return total;
	}
	/**
	 * Index 0 places the new item ahead of all existing entries and shifts each of them back by
	 * one.
	 */
	public void insertComment(FMFrindCommentListInfoEntity item) {
		commentList.add(0,item);
	}
	/**
	 * Starts the list with the single given item, so getCommentList returns a list of size 1.
	 */
	public FMFrindCommentListEntity(FMFrindCommentListInfoEntity item) {
		if(commentList==null)
			commentList=new ArrayList<FMFrindCommentListInfoEntity>();
		commentList.add(item);
	}

	public List<FMFrindCommentListInfoEntity> getCommentList() {
		return commentList;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public void setCommentList(List<FMFrindCommentListInfoEntity> commentList) {
		this.commentList = commentList;
	}
}
