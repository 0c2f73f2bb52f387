/*
 * Extends BasePageEntity with the list of collected shop entries, null until set.
 */
package com.albetra.entity;

import java.util.List;

/**
 * 收藏商家
 * */
public class CollectionStoreListEntity extends BasePageEntity {

    private List<CollectionStoreEntity> collectList;

    public List<CollectionStoreEntity> getCollectList() {
        return collectList;
    }

    public void setCollectList(List<CollectionStoreEntity> collectList) {
        this.collectList = collectList;
    }
}
