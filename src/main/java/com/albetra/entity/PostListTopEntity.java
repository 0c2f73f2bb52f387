/*
 * Holds a title and a numeric id for one entry, with value equality over both fields.
 */
package com.albetra.entity;

import java.io.Serializable;

public class PostListTopEntity implements Serializable {
    private String postTitle;
    private int postId;

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public int getPostId() {
        return postId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PostListTopEntity)) return false;

        PostListTopEntity that = (PostListTopEntity) o;

        // The double negations read as "ids equal and titles equal", with two null titles counting
        // as equal.
        return !(postId != that.postId) && !(postTitle != null ? !postTitle.equals(that.postTitle) : that.postTitle != null);

    }

    @Override
    public int hashCode() {
        // A null title adds 0, so a null title with postId 7 gives 0 * 31 + 7 = 7.
        int result = postTitle != null ? postTitle.hashCode() : 0;
        result = 31 * result + postId;
        return result;
    }
}
