/*
 * Groups three lists of banners, hot posts and hot themes into one Serializable object, with value
 * equality across all three. The lists start null. equals compares them with List.equals, which
 * checks elements in order, so the same items in another order make two instances unequal.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForumStartEntity implements Serializable {
	private List<ForumStartBannerEntity> forumBanner;

	private List<ForumStartHotpostEntity> hotpost;

	/**
	 * Declared as ArrayList while the other two are List, so setHottheme accepts only ArrayList
	 * instances.
	 */
	private ArrayList<ForumStartHotthemeEntity> hottheme;

	public List<ForumStartBannerEntity> getForumBanner() {
		return forumBanner;
	}

	public void setForumBanner(List<ForumStartBannerEntity> forumBanner) {
		this.forumBanner = forumBanner;
	}

	public List<ForumStartHotpostEntity> getHotpost() {
		return hotpost;
	}

	public void setHotpost(List<ForumStartHotpostEntity> hotpost) {
		this.hotpost = hotpost;
	}

	public ArrayList<ForumStartHotthemeEntity> getHottheme() {
		return hottheme;
	}

	public void setHottheme(ArrayList<ForumStartHotthemeEntity> hottheme) {
		this.hottheme = hottheme;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ForumStartEntity))
			return false;

		ForumStartEntity that = (ForumStartEntity) o;

		if (forumBanner != null ? !forumBanner.equals(that.forumBanner) : that.forumBanner != null)
			return false;
		if (hotpost != null ? !hotpost.equals(that.hotpost) : that.hotpost != null)
			return false;
		return !(hottheme != null ? !hottheme.equals(that.hottheme) : that.hottheme != null);

	}

	@Override
	public int hashCode() {
		// Mixes the three list hashes as 31*(31*a+b)+c, where a null list counts as 0, over the
		// same fields that equals compares.
		int result = forumBanner != null ? forumBanner.hashCode() : 0;
		result = 31 * result + (hotpost != null ? hotpost.hashCode() : 0);
		result = 31 * result + (hottheme != null ? hottheme.hashCode() : 0);
		return result;
	}
}
