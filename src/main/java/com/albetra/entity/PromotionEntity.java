/*
 * Carries the data for one promoted goods item, as listed by PromotionListEntity. It has only
 * getters and setters, with no validation and no equals override, so two instances compare by
 * identity.
 */
package com.albetra.entity;

import java.io.Serializable;

public class PromotionEntity implements Serializable {
    /**
     * Kept as a raw int; no method here reads or interprets its values.
     */
    private int expired;
    /**
     * The goods id is a string while pdetailid is an int, so the two ids cannot be swapped for one
     * another.
     */
    private String goodsid;
    private String imageUrl;
    /**
     * Like expired, a raw int with no allowed range enforced here.
     */
    private int isCompare;
    private int pdetailid;//明细ID
    /**
     * Price is held as text and returned exactly as set, so any arithmetic needs the caller to
     * parse it first.
     */
    private String price;
    private String promotionDescp;//促销商品标题
    private String promotionName;//超低价
    private String shopNameAndDistance; //商家和距离
    public int getExpired() {
        return expired;
    }
    public void setExpired(int expired) {
        this.expired = expired;
    }
    public String getGoodsid() {
        return goodsid;
    }
    public void setGoodsid(String goodsid) {
        this.goodsid = goodsid;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public int getIsCompare() {
        return isCompare;
    }
    public void setIsCompare(int isCompare) {
        this.isCompare = isCompare;
    }
    public int getPdetailid() {
        return pdetailid;
    }
    public void setPdetailid(int pdetailid) {
        this.pdetailid = pdetailid;
    }
    public String getPrice() {
        return price;
    }
    public void setPrice(String price) {
        this.price = price;
    }
    public String getPromotionDescp() {
        return promotionDescp;
    }
    public void setPromotionDescp(String promotionDescp) {
        this.promotionDescp = promotionDescp;
    }
    public String getPromotionName() {
        return promotionName;
    }
    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }
    public String getShopNameAndDistance() {
        return shopNameAndDistance;
    }
    public void setShopNameAndDistance(String shopNameAndDistance) {
        this.shopNameAndDistance = shopNameAndDistance;
    }
    

}
