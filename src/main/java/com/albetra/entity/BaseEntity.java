/*
 * Generic response wrapper that holds a message, a result code and a typed content object.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * 基本这个没有分页抽象
 * */
public class BaseEntity<T> implements Serializable{

    private String errmsg;//错误消息
    private int resCode;//返回码
    private T resContent;//内容

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public int getResCode() {
        return resCode;
    }

    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

    public T getResContent() {
        return resContent;
    }

    public void setResContent(T resContent) {
        this.resContent = resContent;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only resCode and resContent, so two responses that differ only in errmsg
        // are equal. getClass() means a subclass never equals a plain BaseEntity.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseEntity that = (BaseEntity) o;

        if (resCode != that.resCode) return false;
        if (resContent != null ? !resContent.equals(that.resContent) : that.resContent != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: resCode 1 with content hash 5 gives 31·1 + 5 = 36; null content counts as 0.
        int result = resCode;
        result = 31 * result + (resContent != null ? resContent.hashCode() : 0);
        return result;
    }
}
