/*
 * Holds the shop comment section: a total score, total, good and bad counts, and a list of
 * FMShopCommentListInfoEntity items that starts empty. The middle count is derived on each call as
 * total minus good minus bad, so it changes whenever any of those three is set.
 */
package com.albetra.entity;

import java.util.ArrayList;
import java.util.List;

public class FMComparePriceShopCommentListEntity {

    // 是否处理出错
    private boolean error = false;

    // 点评总评分
    private int totalScore;

    // 总点评数
    private int totalComment;

    // 好评数
    private int goodComment;

    // 差评数
    private int badComment;

    // 某介质商品评论列表信息集合
    private List<FMShopCommentListInfoEntity> commlist = new ArrayList<FMShopCommentListInfoEntity>();

    // 设置接口失败信息
    public void setError(boolean err) {
        this.error = err;
    }

    // 获取接口失败信息
    public boolean getError() {
        return this.error;
    }

    // 获取点评总评分
    public int getTotalScore() {
        return this.totalScore;
    }

    // 获取点评总数
    public int getTotalComment() {
        return this.totalComment;
    }

    // 设置商品好评数
    public void setGoodComment(int goodComment) {
        this.goodComment = goodComment;
    }

    // 获取商品好评论数
    public int getGoodComment() {
        return goodComment;
    }

    // 获取商品中评论数
    public int getMiddleComment() {
        // Example: totalComment 8, goodComment 5 and badComment 2 give a middle count of 1; with
        // nothing set, all three are 0 and so is the result.
        return totalComment - goodComment
                - badComment;
    }

    // 设置商品差评数
    public void setBadComment(int badComment) {
        this.badComment = badComment;
    }

    // 获取商品差评数
    public int getBadComment() {
        return this.badComment;
    }

    // 获取商品评论列表信息
    public List<FMShopCommentListInfoEntity> getCommlist() {
        return this.commlist;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public void setTotalComment(int totalComment) {
        this.totalComment = totalComment;
    }

    /**
     * Stores the list as passed, so null replaces the starting empty list.
     */
    public void setCommlist(List<FMShopCommentListInfoEntity> commlist) {
        this.commlist = commlist;
    }
}
