/*
 * Holds one shop row in a price comparison: logo, name, id and price as strings, a list of
 * promotion entries and an int pdmid. FMComparePriceShopListEntity keeps a list of these rows.
 */
package com.albetra.entity;

import java.util.ArrayList;
import java.util.List;

public class FMComparePriceShopListInfoEntity {
	
	//是否出错
	private boolean error = false;
	
	//商店logo
	private String shopLogoUrl;
	
	//商店名称
	private String shopName;
	
	//商店id
	private String shopId;
	
	//价格
	private String price;
	
	//促销信息
	private List<FMComparePriceShopListInfoSaleEntity> promotionList = new ArrayList<FMComparePriceShopListInfoSaleEntity>();

	/**
	 * pdmid is an int that reads 0 until setPdmid is called; DmEntity has a field of the same
	 * name.
	 */
	private int pdmid;

	//设置接口失败信息
 	public void setError(boolean err) {
 		this.error = err;
 	}
 	
 	//获取接口失败信息
 	public boolean getError() {
 		return this.error;
 	}

	public String getShopLogoUrl() {
		return shopLogoUrl;
	}

	public String getShopName() {
		return shopName;
	}

	public String getShopId() {
		return shopId;
	}

	public String getPrice() {
		return price;
	}

	public List<FMComparePriceShopListInfoSaleEntity> getPromotionList() {
		return promotionList;
	}

	public void setShopLogoUrl(String shopLogoUrl) {
		this.shopLogoUrl = shopLogoUrl;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * promotionList starts as an empty list, and this setter stores whatever is passed, so null
	 * replaces it.
	 */
	public void setPromotionList(
			List<FMComparePriceShopListInfoSaleEntity> promotionList) {
		this.promotionList = promotionList;
	}

	public int getPdmid() {
		return pdmid;
	}

	public void setPdmid(int pdmid) {
		this.pdmid = pdmid;
	}

}
