/*
 * Extends BasePageEntity with a list of collected posts, null until set.
 */
package com.albetra.entity;

import java.util.List;

public class CollectionPostListEntity extends BasePageEntity {

    private List<CollectionPostEntity> postlist;

    public List<CollectionPostEntity> getPostlist() {
        return postlist;
    }

    public void setPostlist(List<CollectionPostEntity> postlist) {
        this.postlist = postlist;
    }
}
