/*
 * Collects shop comment items with a total count, a page number and an int error code that starts
 * at 0. addData merges another page by appending its items. The list starts as an empty ArrayList.
 */
package com.albetra.entity;

import java.util.ArrayList;
import java.util.List;

public class FMShopCommentListEntity {
	private int totalComments;
	private int pageNum;
	private int error=0;

	private List<FMShopCommentListInfoEntity> commentList=new ArrayList<FMShopCommentListInfoEntity>();
	/**
	 * Keeps earlier pages first and appends the new page's items in their order; the item
	 * references are shared, not copied.
	 */
	public void addData(FMShopCommentListEntity jsonObject) {
		commentList.addAll(jsonObject.getCommentList());
	}
	public void setError(int err){
		this.error=err;
	}
	public int getError(){
		return error;
	}
	public int getTotalComments() {
		return totalComments;
	}
	
	public List<FMShopCommentListInfoEntity> getCommentList() {
		return commentList;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setTotalComments(int totalComments) {
		this.totalComments = totalComments;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public void setCommentList(List<FMShopCommentListInfoEntity> commentList) {
		this.commentList = commentList;
	}
}
