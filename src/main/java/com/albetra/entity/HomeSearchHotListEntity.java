package com.albetra.entity;

import java.util.List;

public class HomeSearchHotListEntity extends BasePageEntity {

	/**
	 * Null until set. The setter keeps the caller's list, so later changes to it show through the
	 * getter.
	 */
	private List<HomeSearchHotEntity> goodsList;

	/**
	 * @return the goodsList
	 */
	public List<HomeSearchHotEntity> getGoodsList() {
		return goodsList;
	}

	/**
	 * @param goodsList
	 *            the goodsList to set
	 */
	public void setGoodsList(List<HomeSearchHotEntity> goodsList) {
		this.goodsList = goodsList;
	}

}
