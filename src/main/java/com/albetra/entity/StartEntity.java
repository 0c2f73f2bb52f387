/*
 * Groups the update, user, taobao, hot-search, seckill and topic beans, a banner list and three
 * strings into one serializable bean. Every field is set and read through a plain accessor with no
 * checks, so any of them may be null. Equality and hashing are value based over eleven of the
 * twelve fields. fromCache takes part in neither, so a bean marked as cached equals one that is
 * not if all other values match.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 启动实体类
 */

public class StartEntity implements Serializable{
    /**
     * Compared through StartUpdateInfoEntity.equals, which checks updateType and all six of its
     * other fields.
     */
    private StartUpdateInfoEntity updateInfo;
        //是否是缓存数据
    private boolean fromCache;
        //登录用户信息
    private StartUserInfoEntity userInfo;
        //关注关键词版本
    private String keywordUpdate;
        //省市版本
    private String provinceUpdate;
        //淘宝信息
    private StartTaobaoEntity taobao;
        //广告图
    private List<StartBannerEntity> banner;
    private StartDMEntity dm;
    /**
     * StartSearchHotEntity, StartSecKillEntity and StartTopicEntity declare no equals, so
     * searchHot, secKill and topic match only when both sides hold the same instance or both are
     * null.
     */
    private StartSearchHotEntity searchHot;
    private StartSecKillEntity secKill;
    private StartTopicEntity topic;

    /**
     * Kept as a plain string apart from topic, and it takes part in both equals and hashCode.
     */
    private String topicBanner;

    /**
     * fromCache is left out of equals and hashCode, so flipping it after the bean is put in a
     * HashSet or used as a HashMap key still leaves it findable.
     */
    public boolean isFromCache() {
        return fromCache;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public String getTopicBanner() {
        return topicBanner;
    }

    public void setTopicBanner(String topicBanner) {
        this.topicBanner = topicBanner;
    }

    public StartUpdateInfoEntity getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(StartUpdateInfoEntity updateInfo) {
        this.updateInfo = updateInfo;
    }

    public StartUserInfoEntity getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(StartUserInfoEntity userInfo) {
        this.userInfo = userInfo;
    }

    public String getKeywordUpdate() {
        return keywordUpdate;
    }

    public void setKeywordUpdate(String keywordUpdate) {
        this.keywordUpdate = keywordUpdate;
    }

    public String getProvinceUpdate() {
        return provinceUpdate;
    }

    public void setProvinceUpdate(String provinceUpdate) {
        this.provinceUpdate = provinceUpdate;
    }

    public StartTaobaoEntity getTaobao() {
        return taobao;
    }

    public void setTaobao(StartTaobaoEntity taobao) {
        this.taobao = taobao;
    }

    /**
     * Returns the stored list object itself, so changes a caller makes to it also change this
     * bean's equality and hash.
     */
    public List<StartBannerEntity> getBanner() {
        return banner;
    }

    public void setBanner(List<StartBannerEntity> banner) {
        this.banner = banner;
    }

    public StartDMEntity getDm() {
        return dm;
    }

    public void setDm(StartDMEntity dm) {
        this.dm = dm;
    }

    public StartSearchHotEntity getSearchHot() {
        return searchHot;
    }

    public void setSearchHot(StartSearchHotEntity searchHot) {
        this.searchHot = searchHot;
    }

    public StartTopicEntity getTopic() {
        return topic;
    }

    public void setTopic(StartTopicEntity topic) {
        this.topic = topic;
    }

    public StartSecKillEntity getSecKill() {
        return secKill;
    }

    public void setSecKill(StartSecKillEntity secKill) {
        this.secKill = secKill;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof is false for null, so equals(null) returns false without a separate check,
        // and subclass instances pass this test.
        if (!(o instanceof StartEntity)) return false;

        StartEntity that = (StartEntity) o;

        // Each test treats two nulls as equal and a null against a value as different; banner uses
        // List.equals, so the same elements in another order count as unequal.
        if (banner != null ? !banner.equals(that.banner) : that.banner != null) return false;
        if (dm != null ? !dm.equals(that.dm) : that.dm != null) return false;
        if (topicBanner != null ? !topicBanner.equals(that.topicBanner) : that.topicBanner != null)
            return false;
        if (keywordUpdate != null ? !keywordUpdate.equals(that.keywordUpdate) : that.keywordUpdate != null)
            return false;
        if (provinceUpdate != null ? !provinceUpdate.equals(that.provinceUpdate) : that.provinceUpdate != null)
            return false;
        if (searchHot != null ? !searchHot.equals(that.searchHot) : that.searchHot != null)
            return false;
        if (secKill != null ? !secKill.equals(that.secKill) : that.secKill != null) return false;
        if (taobao != null ? !taobao.equals(that.taobao) : that.taobao != null) return false;
        if (topic != null ? !topic.equals(that.topic) : that.topic != null) return false;
        if (updateInfo != null ? !updateInfo.equals(that.updateInfo) : that.updateInfo != null)
            return false;
        // StartUserInfoEntity.equals ignores inherited fields, so two users differing only in
        // weibouid still match here.
        if (userInfo != null ? !userInfo.equals(that.userInfo) : that.userInfo != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds in the same eleven fields that equals compares, each null as 0, by result = 31 *
        // result + hash. If only topicBanner is set and its hash is 2, the last three fields give
        // 62, 1922 and 59582.
        int result = updateInfo != null ? updateInfo.hashCode() : 0;
        result = 31 * result + (userInfo != null ? userInfo.hashCode() : 0);
        result = 31 * result + (keywordUpdate != null ? keywordUpdate.hashCode() : 0);
        result = 31 * result + (provinceUpdate != null ? provinceUpdate.hashCode() : 0);
        result = 31 * result + (taobao != null ? taobao.hashCode() : 0);
        result = 31 * result + (banner != null ? banner.hashCode() : 0);
        result = 31 * result + (dm != null ? dm.hashCode() : 0);
        result = 31 * result + (topicBanner != null ? topicBanner.hashCode() : 0);
        result = 31 * result + (searchHot != null ? searchHot.hashCode() : 0);
        result = 31 * result + (topic != null ? topic.hashCode() : 0);
        result = 31 * result + (secKill != null ? secKill.hashCode() : 0);
        return result;
    }
}
