/*
 * Bundles a pmainid, shop name, type title and date string with a list of ShopTopEntity items. It
 * shares those four scalar fields with PromotionShopEntity but holds item entries instead of type
 * ids.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

public class PromotionStartEntity implements Serializable {
    private int pmainid;
    private String promtDate;
    private String shopName;
    /**
     * Null until set. The setter keeps the caller's list reference, so later changes to that list
     * are visible here.
     */
    private List<ShopTopEntity> shopTopList;
    private String typeTitle;

    public int getPmainid() {
        return pmainid;
    }

    public void setPmainid(int pmainid) {
        this.pmainid = pmainid;
    }

    public String getPromtDate() {
        return promtDate;
    }

    public void setPromtDate(String promtDate) {
        this.promtDate = promtDate;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public List<ShopTopEntity> getShopTopList() {
        return shopTopList;
    }

    public void setShopTopList(List<ShopTopEntity> shopTopList) {
        this.shopTopList = shopTopList;
    }

    public String getTypeTitle() {
        return typeTitle;
    }

    public void setTypeTitle(String typeTitle) {
        this.typeTitle = typeTitle;
    }


}
