package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Serializing this requires the stored lists and their PromotionShopEntity elements to be
 * serializable at runtime. Otherwise writing throws NotSerializableException.
 */
public class ModifyCityDMEntity implements Serializable {

	private String dmTitle; // dm标题

	private List<PromotionShopEntity> promotionshopList; // 门店信息列表

	/**
	 * Elements are boxed Integers. Unboxing a null element throws NullPointerException.
	 */
	private List<Integer> ptypeAll; // 促销商品类型

	/**
	 * @return the dmTitle
	 */
	public String getDmTitle() {
		return dmTitle;
	}

	/**
	 * @param dmTitle
	 *            the dmTitle to set
	 */
	public void setDmTitle(String dmTitle) {
		this.dmTitle = dmTitle;
	}

	/**
	 * @return the promotionshopList
	 */
	public List<PromotionShopEntity> getPromotionshopList() {
		return promotionshopList;
	}

	/**
	 * @param promotionshopList
	 *            the promotionshopList to set
	 */
	public void setPromotionshopList(
			List<PromotionShopEntity> promotionshopList) {
		this.promotionshopList = promotionshopList;
	}

	/**
	 * @return the ptypeAll
	 */
	public List<Integer> getPtypeAll() {
		return ptypeAll;
	}

	/**
	 * @param ptypeAll
	 *            the ptypeAll to set
	 */
	public void setPtypeAll(List<Integer> ptypeAll) {
		this.ptypeAll = ptypeAll;
	}

}
