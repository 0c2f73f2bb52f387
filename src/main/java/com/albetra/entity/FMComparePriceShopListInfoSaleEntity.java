/*
 * Holds one promotion entry for a shop row: a picture address, a description and a date, all kept
 * as strings with no format check, plus an error flag that starts false and only setError changes.
 * Lists of these sit in FMComparePriceShopListInfoEntity.
 */
package com.albetra.entity;

public class FMComparePriceShopListInfoSaleEntity {
	//是否出错
	private boolean error = false;
	
	//图片
	private String promotionPicUrl;
	
	//说明
	private String promotionDescp;
	
	//促销时间
	private String promotionDate;
	
	//设置接口失败信息
 	public void setError(boolean err) {
 		this.error = err;
 	}
 	
 	//获取接口失败信息
 	public boolean getError() {
 		return this.error;
 	}

	public String getPromotionPicUrl() {
		return promotionPicUrl;
	}

	public String getPromotionDescp() {
		return promotionDescp;
	}

	public String getPromotionDate() {
		return promotionDate;
	}

	public void setPromotionPicUrl(String promotionPicUrl) {
		this.promotionPicUrl = promotionPicUrl;
	}

	public void setPromotionDescp(String promotionDescp) {
		this.promotionDescp = promotionDescp;
	}

	public void setPromotionDate(String promotionDate) {
		this.promotionDate = promotionDate;
	}
	
}
