/*
 * Adds a list of PromotionStartEntity items to the DmListEntity fields; the list is null until
 * set.
 */
package com.albetra.entity;

import java.util.List;

public class AuslesePromotionEntity extends DmListEntity{
	
	private List<PromotionStartEntity> promotionList ;

	public List<PromotionStartEntity> getPromotionList() {
		return promotionList;
	}

	public void setPromotionList(List<PromotionStartEntity> promotionList) {
		this.promotionList = promotionList;
	}
	
	
	
}
