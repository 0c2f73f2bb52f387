/*
 * Adds a collection date string to the fields of CompareGoodEntity.
 */
package com.albetra.entity;

public class CollectionCompareEntity extends CompareGoodEntity {

	private String collectDate;// 收藏时间

	public String getCollectDate() {
		return collectDate;
	}

	public void setCollectDate(String collectDate) {
		this.collectDate = collectDate;
	}
}
