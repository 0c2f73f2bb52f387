/*
 * Serializable record of one collected shop or brand entry: its rank, goods, link, image, price
 * and free-shipping flag.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * 商家收藏
 * */
public class CollectionStoreEntity implements Serializable {

    /**
     * Every field is set only through its setter; with no equals override, two instances are equal
     * only when they are the same object.
     */
    private String collectDate;//收藏时间
    private int colType;// 商品类型
    private String eshopgoodsid; // 排名的商品ID
    private String eshopurl; // 电商URL
    /**
     * Stored as a plain int; the class itself does not check or map its values.
     */
    private int feeFree; // 是否免运费
    private String goodsName; // 商品名称
    private String imageUrl; // 商品图片地址
    /**
     * The price is kept as text, so the class does no number parsing or rounding.
     */
    private String price; // 参考价
    private int rank; // 排名
    private String shopbrandid; // 排名的商家或品牌ID
    private String shopname; // 商家或品牌名称

    public String getCollectDate() {
        return collectDate;
    }

    public void setCollectDate(String collectDate) {
        this.collectDate = collectDate;
    }

    public int getColType() {
        return colType;
    }

    public void setColType(int colType) {
        this.colType = colType;
    }

    public String getEshopgoodsid() {
        return eshopgoodsid;
    }

    public void setEshopgoodsid(String eshopgoodsid) {
        this.eshopgoodsid = eshopgoodsid;
    }

    public String getEshopurl() {
        return eshopurl;
    }

    public void setEshopurl(String eshopurl) {
        this.eshopurl = eshopurl;
    }

    public int getFeeFree() {
        return feeFree;
    }

    public void setFeeFree(int feeFree) {
        this.feeFree = feeFree;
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

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getShopbrandid() {
        return shopbrandid;
    }

    public void setShopbrandid(String shopbrandid) {
        this.shopbrandid = shopbrandid;
    }

    public String getShopname() {
        return shopname;
    }

    public void setShopname(String shopname) {
        this.shopname = shopname;
    }
}
