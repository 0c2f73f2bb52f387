/*
 * Extends BasePageEntity with a list of goods comments, null until set.
 */
package com.albetra.entity;

import java.util.List;

/**
 * 商品评论实体类
 * */
public class CommentGoodListEntity extends BasePageEntity {

    private List<CommentGoodEntity> commentList;

    public List<CommentGoodEntity> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<CommentGoodEntity> commentList) {
        this.commentList = commentList;
    }
}
