package com.albetra.entity;

import java.io.Serializable;

/**
 * A goods scanned nearby (barcodeLatest).
 */
public class NearbyBarcodeEntity implements Serializable {
	private String goodsId;
	private String goodsName;
	private String imageUrl;
	private String price;
	private String date;
	private String from;
	private int taobao; // 1：淘宝商品

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getTaobao() {
		return taobao;
	}

	public void setTaobao(int taobao) {
		this.taobao = taobao;
	}
}
