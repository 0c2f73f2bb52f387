/*
 * Holds a short reply: its comment id, author, the name it replies to, its text and an int fmUid,
 * through plain accessors only.
 */
package com.albetra.entity;

public class SimpleReplyEntity {
    /**
     * Strings start as null and ints as 0 until set, and no setter checks its input.
     */
    private String replyTo;
    private String postBy;
    private String detail;
    private int commentId;
    private int fmUid;

    public int getFmUid() {
        return fmUid;
    }

    public void setFmUid(int fmUid) {
        this.fmUid = fmUid;
    }

    public String getPostBy() {
        return postBy;
    }

    public void setPostBy(String postBy) {
        this.postBy = postBy;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getCommentId() {
        return commentId;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }
}
