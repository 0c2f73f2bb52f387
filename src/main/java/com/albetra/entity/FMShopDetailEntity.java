/*
 * Holds the details of one shop: image, name, address, phone, traffic, business and promotion
 * times, two int ids, and a list of FMShopListInfoEntity entries. The error flag starts false and
 * the list starts as an empty ArrayList. A fresh instance therefore reads as an error-free result
 * with no entries until the setters fill it.
 */
package com.albetra.entity;

import java.util.ArrayList;
import java.util.List;

public class FMShopDetailEntity {

	/**
	 * A boolean here, whereas the comment list classes keep an int error code starting at 0.
	 */
	private boolean error=false;

	private String shopImage;
	private String shopName;
	private int pmainid;
	private String promotionTime;
	private String shopAddr;
	private String shopTel;
	private String traffic;
	private String businessTime;
	private int pdmid;
	/**
	 * Non-null from the start, so callers can iterate it at once; setShopList replaces the
	 * reference rather than copying the items.
	 */
	private List<FMShopListInfoEntity> shopList=new ArrayList<FMShopListInfoEntity>();
	public void setError(boolean err){
		this.error=err;
	}
	public boolean getError(){
		return error;
	}
	public String getShopImage() {
		return shopImage;
	}

	public String getShopName() {
		return shopName;
	}

	public int getPmainid() {
		return pmainid;
	}

	public String getPromotionTime() {
		return promotionTime;
	}

	public String getShopAddr() {
		return shopAddr;
	}

	public String getShopTel() {
		return shopTel;
	}

	public String getTraffic() {
		return traffic;
	}

	public String getBusinessTime() {
		return businessTime;
	}

	public List<FMShopListInfoEntity> getShopList() {
		return shopList;
	}

	public void setShopImage(String shopImage) {
		this.shopImage = shopImage;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public void setPmainid(int pmainid) {
		this.pmainid = pmainid;
	}

	public void setPromotionTime(String promotionTime) {
		this.promotionTime = promotionTime;
	}

	public void setShopAddr(String shopAddr) {
		this.shopAddr = shopAddr;
	}

	public void setShopTel(String shopTel) {
		this.shopTel = shopTel;
	}

	public void setTraffic(String traffic) {
		this.traffic = traffic;
	}

	public void setBusinessTime(String businessTime) {
		this.businessTime = businessTime;
	}

	public void setShopList(List<FMShopListInfoEntity> shopList) {
		this.shopList = shopList;
	}
	public int getPdmid() {
		return pdmid;
	}
	public void setPdmid(int pdmid) {
		this.pdmid = pdmid;
	}
 }
