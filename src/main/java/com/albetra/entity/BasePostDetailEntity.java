/*
 * Extends the post base fields with detail data: author id and avatar, several int flags and
 * scores, time, body text and a picture string.
 */
package com.albetra.entity;

/**
 * 帖子详细的基础类
 * */
public class BasePostDetailEntity extends BasePostEntity {

    private int fmUid;//fmuid
    private String postByPic;//用户头像
    private int host;
    private int forumAdmin;
    private String postTime;//详细的时间
    private String postDetail;
    private String postPicOrig1;//图片以string的形式
    private int rewardScore;
    /**
     * The int fields default to 0 when the source supplies no value.
     */
    private int reward;

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public int getFmUid() {
        return fmUid;
    }

    public void setFmUid(int fmUid) {
        this.fmUid = fmUid;
    }

    public int getForumAdmin() {
        return forumAdmin;
    }

    public void setForumAdmin(int forumAdmin) {
        this.forumAdmin = forumAdmin;
    }

    public int getHost() {
        return host;
    }

    public void setHost(int host) {
        this.host = host;
    }

    public String getPostByPic() {
        return postByPic;
    }

    public void setPostByPic(String postByPic) {
        this.postByPic = postByPic;
    }

    public String getPostDetail() {
        return postDetail;
    }

    public void setPostDetail(String postDetail) {
        this.postDetail = postDetail;
    }

    public String getPostPicOrig1() {
        return postPicOrig1;
    }

    public void setPostPicOrig1(String postPicOrig1) {
        this.postPicOrig1 = postPicOrig1;
    }

    public String getPostTime() {
        return postTime;
    }

    public void setPostTime(String postTime) {
        this.postTime = postTime;
    }

    public int getRewardScore() {
        return rewardScore;
    }

    public void setRewardScore(int rewardScore) {
        this.rewardScore = rewardScore;
    }

    @Override
    public String toString() {
        return "BasePostDetailEntity{" +
                "fmUid=" + fmUid +
                ", postByPic='" + postByPic + '\'' +
                ", host=" + host +
                ", forumAdmin=" + forumAdmin +
                ", postTime='" + postTime + '\'' +
                ", postDetail='" + postDetail + '\'' +
                ", postPicOrig1='" + postPicOrig1 + '\'' +
                ", rewardScore=" + rewardScore +
                ", reward=" + reward +
                '}';
    }
}
