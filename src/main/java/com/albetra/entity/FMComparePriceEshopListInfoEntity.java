/*
 * Holds one online-shop row in a price comparison: shop logo, name and id, a price and an update
 * time kept as strings, the goods name and id in that shop, a buy address, a shopbrandid, and two
 * int values, isBuy and isCollect. FMComparePriceEshopListEntity keeps a list of these. Every
 * setter stores its argument unchanged, and no field is derived from another.
 */
package com.albetra.entity;

public class FMComparePriceEshopListInfoEntity {

	//是否出错
	private boolean error = false;
	
	
	private String shopLogoUrl;
	
	private String shopName;
	
	private String shopId;
	
	private String price;
	
	private String updateTime;
	
	private String eshopGoodsName;
	
	/**
	 * isBuy and isCollect are plain ints that read 0 until set; this class does not limit them to
	 * any set of values.
	 */
	private int isBuy;
	
	private String buyUrl;
	
	private int isCollect;
	
	private String shopbrandid;
	
	private String eshopGoodsId;
	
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

	public String getUpdateTime() {
		return updateTime;
	}

	public String getEshopGoodsName() {
		return eshopGoodsName;
	}

	public int getIsBuy() {
		return isBuy;
	}

	public String getBuyUrl() {
		return buyUrl;
	}

	public void setIsCollect(int isCollect) {
		this.isCollect = isCollect;
	}

	public int getIsCollect() {
		return isCollect;
	}

	public String getShopbrandid() {
		return shopbrandid;
	}

	public String getEshopGoodsId() {
		return eshopGoodsId;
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

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setEshopGoodsName(String eshopGoodsName) {
		this.eshopGoodsName = eshopGoodsName;
	}

	public void setIsBuy(int isBuy) {
		this.isBuy = isBuy;
	}

	public void setBuyUrl(String buyUrl) {
		this.buyUrl = buyUrl;
	}

	public void setShopbrandid(String shopbrandid) {
		this.shopbrandid = shopbrandid;
	}

	public void setEshopGoodsId(String eshopGoodsId) {
		this.eshopGoodsId = eshopGoodsId;
	}
	
}
