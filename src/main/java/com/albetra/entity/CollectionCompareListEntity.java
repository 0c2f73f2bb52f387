/*
 * Extends BasePageEntity with the list of collected compare items; the list stays null until set.
 */
package com.albetra.entity;

import java.util.List;

/**
 * 比较收藏
 * */
public class CollectionCompareListEntity extends BasePageEntity {

    private List<CollectionCompareEntity> collectList;

    public List<CollectionCompareEntity> getCollectList() {
        return collectList;
    }

    public void setCollectList(List<CollectionCompareEntity> collectList) {
        this.collectList = collectList;
    }
}
