package com.albetra.entity;

import java.util.List;

/**
 * 商品列表实体bean
 * 
 */
public class HomeRecommendListEntity extends BasePageEntity {

	/**
	 * Null until set. The getter returns the same list the setter was given, not a copy.
	 */
	private List<HomeRecommendEntity> recommendList;

	/**
	 * @return the recommendList
	 */
	public List<HomeRecommendEntity> getRecommendList() {
		return recommendList;
	}

	/**
	 * @param recommendList
	 *            the recommendList to set
	 */
	public void setRecommendList(List<HomeRecommendEntity> recommendList) {
		this.recommendList = recommendList;
	}
}
