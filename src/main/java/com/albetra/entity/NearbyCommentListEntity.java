package com.albetra.entity;

import java.util.List;

/**
 * 附近评论实体Bean
 * 
 */

public class NearbyCommentListEntity extends BasePageEntity {
	/**
	 * Null until setCommentList runs. The getter returns that same list, not a copy.
	 */
	private List<NearbyCommentEntity> commentList;

	/**
	 * commentList
	 * 
	 * @return the commentList
	 */
	public List<NearbyCommentEntity> getCommentList() {
		return commentList;
	}

	/**
	 * 
	 * @param commentList
	 *            the commentList to set
	 */
	public void setCommentList(List<NearbyCommentEntity> commentList) {
		this.commentList = commentList;
	}

}
