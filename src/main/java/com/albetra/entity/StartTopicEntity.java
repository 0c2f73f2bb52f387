/*
 * Holds four strings with plain accessors and declares no equals or hashCode of its own, so
 * instances compare by identity. StartEntity uses that identity test for its topic field, so only
 * the same instance or two nulls match.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * 专题实体类
 */

public class StartTopicEntity implements Serializable{
    private String topicAd;
    private String topicDescp;
    private String topicPic;
    private String topicTitle;

    public String getTopicAd() {
        return topicAd;
    }

    public void setTopicAd(String topicAd) {
        this.topicAd = topicAd;
    }

    public String getTopicDescp() {
        return topicDescp;
    }

    public void setTopicDescp(String topicDescp) {
        this.topicDescp = topicDescp;
    }

    public String getTopicPic() {
        return topicPic;
    }

    public void setTopicPic(String topicPic) {
        this.topicPic = topicPic;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }
}
