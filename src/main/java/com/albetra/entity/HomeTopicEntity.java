package com.albetra.entity;

import java.io.Serializable;

/**
 * A goods of the topic list (topic); an empty goodsId means no compare page.
 */
public class HomeTopicEntity implements Serializable {
	private String imageUrl;
	private String goodsName;
	private String descp;
	private String price;
	private String goodsId;
	private String buyIcon;
	private String buyUrl;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getDescp() {
		return descp;
	}

	public void setDescp(String descp) {
		this.descp = descp;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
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
