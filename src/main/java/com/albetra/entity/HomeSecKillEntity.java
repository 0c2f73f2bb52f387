package com.albetra.entity;

import java.io.Serializable;

/**
 * A goods of the flash-sale list (secKill). type: 0 特价, 1 秒杀, 2 团购.
 */
public class HomeSecKillEntity implements Serializable {
	private String imageUrl;
	private int type;
	private String descp;
	private String goodsName;
	private String origPrice; // 原价
	private String price;
	private String buyIcon;
	private String buyUrl;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDescp() {
		return descp;
	}

	public void setDescp(String descp) {
		this.descp = descp;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getOrigPrice() {
		return origPrice;
	}

	public void setOrigPrice(String origPrice) {
		this.origPrice = origPrice;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getBuyIcon() {
		return buyIcon;
	}

	public void setBuyIcon(String buyIcon) {
		this.buyIcon = buyIcon;
	}

	public String getBuyUrl() {
		return buyUrl;
	}

	public void setBuyUrl(String buyUrl) {
		this.buyUrl = buyUrl;
	}
}
