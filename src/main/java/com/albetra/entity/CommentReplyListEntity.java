/*
 * Extends BasePageEntity with a list of comment replies, null until set.
 */
package com.albetra.entity;

import java.util.List;

/**
 * 评论回复列表
 * */
public class CommentReplyListEntity extends BasePageEntity {

    private List<CommentReplyEntity> commentList;

    public List<CommentReplyEntity> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<CommentReplyEntity> commentList) {
        this.commentList = commentList;
    }
}
