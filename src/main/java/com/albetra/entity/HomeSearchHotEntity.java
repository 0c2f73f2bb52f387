package com.albetra.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the default one follows the class layout. Adding or removing
 * fields stops older serialized copies from reading back.
 */
public class HomeSearchHotEntity implements Serializable {

	private String descp; // 描述

	private String goodsId; // 商品ID

	private String goodsName; // 商品名称

	private String imageUrl; // 商品大图 url

	private String price; // 商品价格

	/**
	 * priceNum is held apart from the string price. equals compares the two independently.
	 */
	private int priceNum;

	/**
	 * @return the descp
	 */
	public String getDescp() {
		return descp;
	}

	/**
	 * @param descp
	 *            the descp to set
	 */
	public void setDescp(String descp) {
		this.descp = descp;
	}

	/**
	 * @return the goodsId
	 */
	public String getGoodsId() {
		return goodsId;
	}

	/**
	 * @param goodsId
	 *            the goodsId to set
	 */
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * @return the goodsName
	 */
	public String getGoodsName() {
		return goodsName;
	}

	/**
	 * @param goodsName
	 *            the goodsName to set
	 */
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl
	 *            the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @param price
	 *            the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @return the priceNum
	 */
	public int getPriceNum() {
		return priceNum;
	}

	/**
	 * @param priceNum
	 *            the priceNum to set
	 */
	public void setPriceNum(int priceNum) {
		this.priceNum = priceNum;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof HomeSearchHotEntity))
			return false;

		HomeSearchHotEntity that = (HomeSearchHotEntity) o;

		// All six fields must match. A null field equals only a null field.
		return priceNum == that.priceNum
				&& (goodsId != null ? goodsId.equals(that.goodsId)
						: that.goodsId == null)
				&& (imageUrl != null ? imageUrl.equals(that.imageUrl)
						: that.imageUrl == null)
				&& (goodsName != null ? goodsName.equals(that.goodsName)
						: that.goodsName == null)
				&& (price != null ? price.equals(that.price) : that.price == null)
				&& (descp != null ? descp.equals(that.descp) : that.descp == null);

	}

	@Override
	public int hashCode() {
		// Hashes the same six fields as equals. Example: priceNum 5 with all strings null gives 5
		// * 31^5 = 143145755.
		int result = priceNum;
		result = 31 * result + (goodsId != null ? goodsId.hashCode() : 0);
		result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
		result = 31 * result + (goodsName != null ? goodsName.hashCode() : 0);
		result = 31 * result + (price != null ? price.hashCode() : 0);
		result = 31 * result + (descp != null ? descp.hashCode() : 0);
		return result;
	}
}
