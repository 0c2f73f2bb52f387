/*
 * Holds one promoted item's image URL and price text with its pdetailid, pmainid and ptypeid.
 * PromotionStartEntity holds these entries in its shopTopList.
 */
package com.albetra.entity;

import java.io.Serializable;

public class ShopTopEntity implements Serializable {
    private String imageUrl;
    /**
     * These ids share their names and int type with the fields in PromotionEntity and
     * PromotionListEntity.
     */
    private int pdetailid;
    private int pmainid;
    /**
     * Kept as a string and returned exactly as set.
     */
    private String promotionPrice;
    private int ptypeid;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getPdetailid() {
        return pdetailid;
    }

    public void setPdetailid(int pdetailid) {
        this.pdetailid = pdetailid;
    }

    public int getPmainid() {
        return pmainid;
    }

    public void setPmainid(int pmainid) {
        this.pmainid = pmainid;
    }

    public String getPromotionPrice() {
        return promotionPrice;
    }

    public void setPromotionPrice(String promotionPrice) {
        this.promotionPrice = promotionPrice;
    }

    public int getPtypeid() {
        return ptypeid;
    }

    public void setPtypeid(int ptypeid) {
        this.ptypeid = ptypeid;
    }

}
