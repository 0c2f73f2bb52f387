/*
 * Groups a pmainid, a shop name, a type title, a date string and a list of type ids. It only
 * stores values, with no checks and no equality rules.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

public class PromotionShopEntity implements Serializable {
    /**
     * The date stays a string; nothing here parses or checks its format.
     */
    private String promtDate;
    private int pmainid;
    /**
     * Boxed Integer ids. The field is null until set, and the getter returns the stored reference
     * rather than a copy.
     */
    private List<Integer> ptypeIdList;
    private String shopName;
    private String typeTitle;

    public String getPromtDate() {
        return promtDate;
    }

    public void setPromtDate(String promtDate) {
        this.promtDate = promtDate;
    }

    public int getPmainid() {
        return pmainid;
    }

    public void setPmainid(int pmainid) {
        this.pmainid = pmainid;
    }

    public List<Integer> getPtypeIdList() {
        return ptypeIdList;
    }

    public void setPtypeIdList(List<Integer> ptypeIdList) {
        this.ptypeIdList = ptypeIdList;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getTypeTitle() {
        return typeTitle;
    }

    public void setTypeTitle(String typeTitle) {
        this.typeTitle = typeTitle;
    }


}
