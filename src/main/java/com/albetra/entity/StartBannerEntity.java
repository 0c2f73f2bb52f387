package com.albetra.entity;

/**
 * A start-page banner; bannerType: 0 web page, 1 welfare tab, 2 forum post, 3 topic.
 */
public class StartBannerEntity extends ForumStartBannerEntity {
	private int bannerType;

	public int getBannerType() {
		return bannerType;
	}

	public void setBannerType(int bannerType) {
		this.bannerType = bannerType;
	}
}
