/*
 * Extends BasePageEntity with a list of ForumPostReplyEntity items, which stays null until
 * setPostlist assigns it.
 */
package com.albetra.entity;

import java.util.List;

public class ForumPostReplyListEntity extends BasePageEntity {
	private List<ForumPostReplyEntity> postlist;

	public List<ForumPostReplyEntity> getPostlist() {
		return postlist;
	}

	public void setPostlist(List<ForumPostReplyEntity> postlist) {
		this.postlist = postlist;
	}
}
