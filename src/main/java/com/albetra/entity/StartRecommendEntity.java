/*
 * Holds one recommended item as five strings and three ints, each with a plain getter and setter.
 * equals and hashCode cover all eight fields, so two beans with the same values act as one key in
 * hash-based collections.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * 启动推荐实体类
 */

public class StartRecommendEntity implements Serializable{
    private String recGoodsName;
    private String recGoodsPic;
    private String recGoodsUrl;
    /**
     * The price is kept as text, so equals compares it as a string and "9.9" and "9.90" count as
     * different.
     */
    private String recPrice;
    private String recMsg;
    /**
     * These three ints hold whatever number the setter is given, and no range is checked.
     */
    private int isTmall;
    private int feeFree;
    private int deal;

    public String getRecGoodsName() {
        return recGoodsName;
    }

    public void setRecGoodsName(String recGoodsName) {
        this.recGoodsName = recGoodsName;
    }

    public String getRecGoodsPic() {
        return recGoodsPic;
    }

    public void setRecGoodsPic(String recGoodsPic) {
        this.recGoodsPic = recGoodsPic;
    }

    public String getRecGoodsUrl() {
        return recGoodsUrl;
    }

    public void setRecGoodsUrl(String recGoodsUrl) {
        this.recGoodsUrl = recGoodsUrl;
    }

    public String getRecPrice() {
        return recPrice;
    }

    public void setRecPrice(String recPrice) {
        this.recPrice = recPrice;
    }

    public String getRecMsg() {
        return recMsg;
    }

    public void setRecMsg(String recMsg) {
        this.recMsg = recMsg;
    }

    public int getIsTmall() {
        return isTmall;
    }

    public void setIsTmall(int isTmall) {
        this.isTmall = isTmall;
    }

    public int getFeeFree() {
        return feeFree;
    }

    public void setFeeFree(int feeFree) {
        this.feeFree = feeFree;
    }

    public int getDeal() {
        return deal;
    }

    public void setDeal(int deal) {
        this.deal = deal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Returns false for null or any other type, while subclass instances pass.
        if (!(o instanceof StartRecommendEntity)) return false;

        StartRecommendEntity that = (StartRecommendEntity) o;

        // The ints are compared first with !=, then the strings with null-safe equals, where two
        // nulls match.
        if (deal != that.deal) return false;
        if (feeFree != that.feeFree) return false;
        if (isTmall != that.isTmall) return false;
        if (recGoodsName != null ? !recGoodsName.equals(that.recGoodsName) : that.recGoodsName != null)
            return false;
        if (recGoodsPic != null ? !recGoodsPic.equals(that.recGoodsPic) : that.recGoodsPic != null)
            return false;
        if (recGoodsUrl != null ? !recGoodsUrl.equals(that.recGoodsUrl) : that.recGoodsUrl != null)
            return false;
        if (recMsg != null ? !recMsg.equals(that.recMsg) : that.recMsg != null) return false;
        if (recPrice != null ? !recPrice.equals(that.recPrice) : that.recPrice != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the recGoodsName hash and folds in each further field as 31 * result +
        // value, with nulls as 0. With all strings null, isTmall 1, feeFree 0 and deal 2, the last
        // three steps give 1, then 31, then 963.
        int result = recGoodsName != null ? recGoodsName.hashCode() : 0;
        result = 31 * result + (recGoodsPic != null ? recGoodsPic.hashCode() : 0);
        result = 31 * result + (recGoodsUrl != null ? recGoodsUrl.hashCode() : 0);
        result = 31 * result + (recMsg != null ? recMsg.hashCode() : 0);
        result = 31 * result + (recPrice != null ? recPrice.hashCode() : 0);
        result = 31 * result + isTmall;
        result = 31 * result + feeFree;
        result = 31 * result + deal;
        return result;
    }
}
