package com.albetra.entity;

import java.util.List;

/**
 * 首页闪抢实体bean
 * 
 */
public class HomeSecKillListEntity extends BasePageEntity {

	private String banner;
	/**
	 * Null until set. The getter hands back the stored list itself, so every caller shares one
	 * instance.
	 */
	private List<HomeSecKillEntity> goodsList;

	/**
	 * @return the banner
	 */
	public String getBanner() {
		return banner;
	}

	/**
	 * @param banner
	 *            the banner to set
	 */
	public void setBanner(String banner) {
		this.banner = banner;
	}

	/**
	 * @return the goodsList
	 */
	public List<HomeSecKillEntity> getGoodsList() {
		return goodsList;
	}

	/**
	 * @param goodsList
	 *            the goodsList to set
	 */
	public void setGoodsList(List<HomeSecKillEntity> goodsList) {
		this.goodsList = goodsList;
	}
}
