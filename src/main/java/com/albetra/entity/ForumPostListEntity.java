/*
 * Extends BasePageEntity with a list of ForumStartHotpostEntity posts, which stays null until
 * setHotpost is called.
 */
package com.albetra.entity;

import java.util.List;

public class ForumPostListEntity extends BasePageEntity {
	private List<ForumStartHotpostEntity> hotpost;

	public List<ForumStartHotpostEntity> getHotpost() {
		return hotpost;
	}

	public void setHotpost(List<ForumStartHotpostEntity> hotpost) {
		this.hotpost = hotpost;
	}
}
