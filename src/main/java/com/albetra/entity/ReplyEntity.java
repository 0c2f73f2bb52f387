/*
 * Extends BasePostDetailEntity with reply fields: its own post number, the replied post's id,
 * author, content and number, and two int flags. Equality and hashing build on the parent's and
 * add only postNo, replyPostId and invalid. toString prints those three and nests the parent's
 * text.
 */
package com.albetra.entity;

public class ReplyEntity extends BasePostDetailEntity {
    private int postNo;
    private int replyPostId;
    private String replyPostBy;
    private String replyContent;
    private int replyPostNo;
    /**
     * Kept apart from invalid and, unlike it, takes no part in equals or hashCode.
     */
    private int replyInvalid;
    private int invalid;


    public int getReplyPostNo() {
        return replyPostNo;
    }

    public void setReplyPostNo(int replyPostNo) {
        this.replyPostNo = replyPostNo;
    }

    public int getReplyInvalid() {
        return replyInvalid;
    }

    public void setReplyInvalid(int replyInvalid) {
        this.replyInvalid = replyInvalid;
    }

    public String getReplyPostBy() {
        return replyPostBy;
    }

    public void setReplyPostBy(String replyPostBy) {
        this.replyPostBy = replyPostBy;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }

    public int getPostNo() {
        return postNo;
    }

    public void setPostNo(int postNo) {
        this.postNo = postNo;
    }

    public int getReplyPostId() {
        return replyPostId;
    }

    public void setReplyPostId(int replyPostId) {
        this.replyPostId = replyPostId;
    }

    public int getInvalid() {
        return invalid;
    }

    public void setInvalid(int invalid) {
        this.invalid = invalid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReplyEntity)) return false;
        if (!super.equals(o)) return false;

        ReplyEntity that = (ReplyEntity) o;

        // replyPostBy, replyContent, replyPostNo and replyInvalid are left out here, so replies
        // that differ only in those fields compare equal.
        return postNo == that.postNo && replyPostId == that.replyPostId && invalid == that.invalid;

    }

    @Override
    public int hashCode() {
        // Starts from the parent hash and folds in the same three fields that equals uses, in the
        // order postNo, replyPostId, invalid, which keeps the two methods consistent.
        int result = super.hashCode();
        result = 31 * result + postNo;
        result = 31 * result + replyPostId;
        result = 31 * result + invalid;
        return result;
    }

    @Override
    public String toString() {
        // Produces text such as ReplyEntity{invalid=0, postNo=3, replyPostId=12,
        // BasePostDetailEntity={...}}, with the parent's own text inside the inner braces.
        return "ReplyEntity{" +
                "invalid=" + invalid +
                ", postNo=" + postNo +
                ", replyPostId=" + replyPostId +
                ", BasePostDetailEntity={" + super.toString() +
                '}' +
                '}';
    }
}
