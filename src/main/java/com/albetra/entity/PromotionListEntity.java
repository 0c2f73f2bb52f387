/*
 * Adds a pmainid, a ptypeid and a list of PromotionEntity items to the paging data inherited from
 * BasePageEntity.
 */
package com.albetra.entity;

import java.util.List;

public class PromotionListEntity extends BasePageEntity {
    private int pmainid;
    private List<PromotionEntity> promotionList;
    private int ptypeid;

    public int getPmainid() {
        return pmainid;
    }

    public void setPmainid(int pmainid) {
        this.pmainid = pmainid;
    }

    public List<PromotionEntity> getPromotionList() {
        return promotionList;
    }

    /**
     * The caller's list is stored by reference, so later changes to it show through
     * getPromotionList.
     */
    public void setPromotionList(List<PromotionEntity> promotionList) {
        this.promotionList = promotionList;
    }

    public int getPtypeid() {
        return ptypeid;
    }

    public void setPtypeid(int ptypeid) {
        this.ptypeid = ptypeid;
    }


}
