/*
 * Extends CompareGoodEntity with a promotion flag and a count of ordinary shops, and stores both
 * without checking their range.
 */
package com.albetra.entity;

/**
 * 搜索商品Entity
 */
public class SearchGoodEntity extends CompareGoodEntity {
    private int promotion;//是否促销商品; 0：否 1：是
    private int shopNum;//普通商店的个数

    public int getPromotion() {
        return promotion;
    }

    public void setPromotion(int promotion) {
        this.promotion = promotion;
    }

    public int getShopNum() {
        return shopNum;
    }

    public void setShopNum(int shopNum) {
        this.shopNum = shopNum;
    }

}
