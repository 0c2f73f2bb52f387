/*
 * A paged result that pairs a topic banner image string with the list of topic goods; neither
 * field is initialised or checked, so either may be null.
 */
package com.albetra.entity;

import java.util.List;

/**
 * 首页专题模块(带分页)实体bean
 * 
 */
public class HomeTopicListEntity extends BasePageEntity {

	private String banner; // 专题大图
	private List<HomeTopicEntity> goodsList; // 商品列表

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public List<HomeTopicEntity> getGoodsList() {
		return goodsList;
	}

	public void setGoodsList(List<HomeTopicEntity> goodsList) {
		this.goodsList = goodsList;
	}

}
