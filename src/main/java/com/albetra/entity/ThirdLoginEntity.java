/*
 * Adds one string field, weibouid, with a plain getter and setter, to LoginEntity.
 */
package com.albetra.entity;

/**
 * 第三方登录信息实体类
 */

public class ThirdLoginEntity extends LoginEntity {

    private String weibouid;

    public String getWeibouid() {
        return weibouid;
    }

    public void setWeibouid(String weibouid) {
        this.weibouid = weibouid;
    }
}
