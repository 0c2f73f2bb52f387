/*
 * Holds the friend comment section: a total score, total, good and bad comment counts, and a list
 * of comments. The middle count is not stored; it is derived from the other three counts.
 * FMComparePriceEntity either receives this section whole or builds a one-item version of it.
 * insertComment puts a new comment at the head and keeps the list to at most two entries.
 */
package com.albetra.entity;

import java.util.ArrayList;
import java.util.List;

public class FMComparePriceFrindCommentListEntity {

    // 是否处理出错
    private boolean error = false;

    // 点评总评分
    private int feimaorTotalScore;

    // 总点评数
    private int feimaorTotalComment;

    // 好评数
    private int feimaorGoodComment;

    // 差评数
    private int feimaorBadComment;

    // 某介质商品评论列表信息集合
    private List<FMFrindCommentListInfoEntity> commlist;
    
    /**
     * The field has no initializer, so the null check always passes here and each new object
     * starts with an empty list.
     */
    public FMComparePriceFrindCommentListEntity(){
    	if(commlist == null){
    		commlist = new ArrayList<FMFrindCommentListInfoEntity>();
    	}
    }
    

    // 设置接口失败信息
    public void setError(boolean err) {
        this.error = err;
    }

    // 获取接口失败信息
    public boolean getError() {
        return this.error;
    }
    
    // 获取所有商品点评总评分
    public int getFeimaorTotalScore() {
        return this.feimaorTotalScore;
    }

    // 设置所有商品点评总数
    public void setFeimaorTotalComment(int feimaorTotalComment) {
        this.feimaorTotalComment = feimaorTotalComment;
    }

    // 获取所有商品点评总数
    public int getFeimaorTotalComment() {
        return this.feimaorTotalComment;
    }

    // 设置商品好评数
    public void setFeimaorGoodComment(int feimaorGoodComment) {
        this.feimaorGoodComment = feimaorGoodComment;
    }

    // 获取商品好评论数
    public int getFeimaorGoodComment() {
        return feimaorGoodComment;
    }

    // 获取商品中评论数
    public int getFeimaorMiddleComment() {
        // Example: 10 total, 6 good and 1 bad give a middle count of 3.
        return feimaorTotalComment - feimaorGoodComment
                - feimaorBadComment;
    }

    // 设置商品差评数
    public void setFeimaorBadComment(int feimaorBadComment) {
        this.feimaorBadComment = feimaorBadComment;
    }

    // 获取商品差评数
    public int getFeimaorBadComment() {
        return this.feimaorBadComment;
    }

    // 在列表头部插入评论，最多保留两条
    public void insertComment(FMFrindCommentListInfoEntity item){
    	// Recreates the list if setCommlist stored null. Example: with [a, b], inserting c gives
    	// [c, a, b], and removing the tail entry b leaves [c, a].
    	if(commlist == null){
    		commlist = new ArrayList<FMFrindCommentListInfoEntity>();
    	}
    	commlist.add(0, item);
    	while(commlist.size() > 2)
    		commlist.remove(commlist.size() - 1);
    }
    
    // 获取商品评论列表信息
    public List<FMFrindCommentListInfoEntity> getCommlist() {
        return this.commlist;
    }

	public void setFeimaorTotalScore(int feimaorTotalScore) {
		this.feimaorTotalScore = feimaorTotalScore;
	}

	public void setCommlist(List<FMFrindCommentListInfoEntity> commlist) {
		this.commlist = commlist;
	}
    
}
