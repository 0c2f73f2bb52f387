package com.albetra.entity;

import java.util.List;

/**
 * 论坛帖子列表
 * 
 */

public class PostListEntity extends BasePageEntity {
	/**
	 * Pinned posts and regular posts come in two separate lists. Each stays null until its setter
	 * runs, so code merging them must handle either one being null.
	 */
	private List<PostListTopEntity> toplist; // 置顶帖子
	private List<PostListPostEntity> postlist;

	/**
	 * toplist
	 * 
	 * @return the toplist
	 */
	public List<PostListTopEntity> getToplist() {
		return toplist;
	}

	/**
	 * 
	 * @param toplist
	 *            the toplist to set
	 */
	public void setToplist(List<PostListTopEntity> toplist) {
		this.toplist = toplist;
	}

	/**
	 * postlist
	 * 
	 * @return the postlist
	 */
	public List<PostListPostEntity> getPostlist() {
		return postlist;
	}

	/**
	 * 
	 * @param postlist
	 *            the postlist to set
	 */
	public void setPostlist(List<PostListPostEntity> postlist) {
		this.postlist = postlist;
	}

}
