/*
 * Serializable data holder for one goods entry: name, picture, id, shop name, price, location,
 * URL, the int fields fee, deal, rank and comment, and a collect flag. The four name, picture, id
 * and shop-name fields each have two getters, one in camel case such as getTaobaoGoodsName and one
 * matching the field name such as getTaobaogoodsname. Both getters return the same field.
 */
package com.albetra.entity;

import java.io.Serializable;

public class FMTaobaoListInfoEntity implements Serializable {
	private String taobaogoodsname;
	private String taobaogoodspic;
	private String taobaogoodsid;
	private String taobaoshopname;
	/**
	 * Price is a String while fee is an int, so the two need different handling before they can be
	 * compared or added.
	 */
	private String price;
	private int fee;
	private int deal;
	private int rank;
	private int comment;
	private String locate;
	/**
	 * Int flag with only a plain setter and getter; this class gives its values no meaning.
	 */
	private int isCollect;
	private String taobaourl;
	public String getTaobaoGoodsName(){
		return taobaogoodsname;
	}
	public String getTaobaoGoodsPic(){
		return taobaogoodspic;
	}
	public String getTaobaoGoodsId(){
		return taobaogoodsid;
	}
	public String getTaobaoShopName(){
		return taobaoshopname;
	}
	public String getPrice(){
		return price;
	}
	public int getFee(){
		return fee;
	}
	public int getDeal(){
		return deal;
	}
	public int getRank(){
		return rank;
	}
	public int getComment(){
		return comment;
	}
	public String getLocate(){
		return locate;
	}
	public void setIsCollect(int isCollect){
		this.isCollect=isCollect;
	}
	public int getIsCollect(){
		return isCollect;
	}
	public String getTaobaourl(){
		return taobaourl;
	}
	/**
	 * Returns the same field as getTaobaoGoodsName. The only setter for each of the four doubled
	 * fields uses this lower-case spelling.
	 */
	public String getTaobaogoodsname() {
		return taobaogoodsname;
	}
	public void setTaobaogoodsname(String taobaogoodsname) {
		this.taobaogoodsname = taobaogoodsname;
	}
	public String getTaobaogoodspic() {
		return taobaogoodspic;
	}
	public void setTaobaogoodspic(String taobaogoodspic) {
		this.taobaogoodspic = taobaogoodspic;
	}
	public String getTaobaogoodsid() {
		return taobaogoodsid;
	}
	public void setTaobaogoodsid(String taobaogoodsid) {
		this.taobaogoodsid = taobaogoodsid;
	}
	public String getTaobaoshopname() {
		return taobaoshopname;
	}
	public void setTaobaoshopname(String taobaoshopname) {
		this.taobaoshopname = taobaoshopname;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setFee(int fee) {
		this.fee = fee;
	}
	public void setDeal(int deal) {
		this.deal = deal;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	public void setComment(int comment) {
		this.comment = comment;
	}
	public void setLocate(String locate) {
		this.locate = locate;
	}
	public void setTaobaourl(String taobaourl) {
		this.taobaourl = taobaourl;
	}
	
}
