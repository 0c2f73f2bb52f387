package com.albetra.entity;

import java.io.Serializable;

/**
 * A nearby shop's price on the compare page.
 */
public class FMComparePriceNearListInfoEntity implements Serializable {
	private String shopName;
	private String price;

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
