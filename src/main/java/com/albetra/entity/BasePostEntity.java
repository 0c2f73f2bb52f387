/*
 * Serializable base for posts holding author nickname, level and post id.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * 帖子基类
 */
public class BasePostEntity implements Serializable{

    private String postBy;// 用户昵称

    private int postLv; // 用户等级

    private int postId;//帖子id


    public String getPostBy() {
        return postBy;
    }

    public void setPostBy(String postBy) {
        this.postBy = postBy;
    }

    public int getPostLv() {
        return postLv;
    }

    public void setPostLv(int postLv) {
        this.postLv = postLv;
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
        if (!(o instanceof BasePostEntity)) return false;

        BasePostEntity that = (BasePostEntity) o;

        if (postLv != that.postLv) return false;
        if (postId != that.postId) return false;
        if (postBy != null ? !postBy.equals(that.postBy) : that.postBy != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: postBy null, postLv 2, postId 7 gives (0·31 + 2)·31 + 7 = 69.
        int result = postBy != null ? postBy.hashCode() : 0;
        result = 31 * result + postLv;
        result = 31 * result + postId;
        return result;
    }

}
