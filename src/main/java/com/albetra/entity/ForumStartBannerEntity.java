/*
 * Banner item that adds a picture, a post id and a web URL to the fields inherited from
 * ShareEntity, each with a plain getter and setter.
 */
package com.albetra.entity;

public class ForumStartBannerEntity extends ShareEntity {
	private String bannerPic;
	private int postId;
	private String webUrl;

	public String getBannerPic() {
		return bannerPic;
	}

	public void setBannerPic(String bannerPic) {
		this.bannerPic = bannerPic;
	}

	public int getPostId() {
		return postId;
	}

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}
}
