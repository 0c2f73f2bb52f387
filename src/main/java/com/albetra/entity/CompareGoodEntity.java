/*
 * A serializable bean with getters and setters only. It keeps two score and comment-count pairs
 * side by side, totalScore/totalComment and feimaorTotalScore/feimaorTotalComment, and nothing in
 * this class combines them or picks one.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * Goods row of the search and collection lists: the scores and comment counts give the
 * star grade, taobao marks a Taobao goods.
 */
public class CompareGoodEntity implements Serializable {
	private String goodsId;
	private String goodsName;
	private String imageUrl;
	/**
	 * Kept as a String, so no rounding or number format is applied here. A caller that compares or
	 * sums prices must parse it first.
	 */
	private String price;
	/**
	 * Set and returned unchanged. A caller that divides a score by its comment count must check
	 * for a count of 0 first.
	 */
	private int totalScore;
	private int totalComment;
	private int feimaorTotalScore;
	private int feimaorTotalComment;
	/**
	 * Stays 0 until setTaobao is called. This class treats every value alike and only stores it.
	 */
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

	public int getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}

	public int getTotalComment() {
		return totalComment;
	}

	public void setTotalComment(int totalComment) {
		this.totalComment = totalComment;
	}

	public int getFeimaorTotalScore() {
		return feimaorTotalScore;
	}

	public void setFeimaorTotalScore(int feimaorTotalScore) {
		this.feimaorTotalScore = feimaorTotalScore;
	}

	public int getFeimaorTotalComment() {
		return feimaorTotalComment;
	}

	public void setFeimaorTotalComment(int feimaorTotalComment) {
		this.feimaorTotalComment = feimaorTotalComment;
	}

	public int getTaobao() {
		return taobao;
	}

	public void setTaobao(int taobao) {
		this.taobao = taobao;
	}
}
