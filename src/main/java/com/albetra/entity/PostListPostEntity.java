/*
 * Extends ForumStartHotpostEntity with reward values and a post time kept as text. Equality is the
 * parent's equality plus matching rewardScore and postTime.
 */
package com.albetra.entity;

public class PostListPostEntity extends ForumStartHotpostEntity {
    /**
     * reward takes no part in equals or hashCode, so two posts that differ only here compare
     * equal.
     */
    private int reward;
    private String postTime;
    private int rewardScore;

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PostListPostEntity)) return false;
        if (!super.equals(o)) return false;

        PostListPostEntity that = (PostListPostEntity) o;

        // postTime is compared null-safely: two null times match, while a null time and a non-null
        // time do not.
        return rewardScore == that.rewardScore && !(postTime != null ? !postTime.equals(that.postTime) : that.postTime != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null postTime adds 0, and the parent hash is folded in first, so objects equal under
        // equals get equal hashes.
        result = 31 * result + (postTime != null ? postTime.hashCode() : 0);
        result = 31 * result + rewardScore;
        return result;
    }
}
