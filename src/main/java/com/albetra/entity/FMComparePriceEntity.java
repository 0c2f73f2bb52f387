/*
 * Gathers one product's price comparison result: flat product fields, shop and online-shop price
 * sections, the nearby and taobaolist lists, shop and friend comment sections, and a float window
 * entry. The flat fields have setters only; getGoodsInfo packs them into a GoodsInfoEntity the
 * first time it is called and keeps that object, which getGrade then reads. Friend comment data
 * arrives either as a whole section through one setFeimaoCommentList overload or as a single
 * comment through the other, which builds a one-item section. The fastjson JSONField annotation
 * turns deserialization off for the single-comment overload.
 */
package com.albetra.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class FMComparePriceEntity {

    //是否出错
    private boolean error = false;

    //商品信息
    private GoodsInfoEntity goodsInfo;

    /**
     * goodsName through salePrice are read only when getGoodsInfo builds goodsInfo, so setting
     * them after that first call does not change the returned object.
     */
    private String goodsName;

    private String barcode;

    private String company;

    private String author;

    private String publishhouse;

    private String imageUrl;

    private String goodsId;

    private String descpUrl;

    private String totalprice;

    private int shopNum;

    private int eshopNum;

    private int taobaoNum;

    private int relatedPromotionNum;

    private int isCollect;

    private String salePrice;
    //商店价格
    private FMComparePriceShopListEntity shopPriceList;
    //网店价格
    private FMComparePriceEshopListEntity eshopPriceList;
    //附近报价
    private List<FMComparePriceNearListInfoEntity> nearPriceList = new ArrayList<FMComparePriceNearListInfoEntity>();
    //淘宝
    private List<FMTaobaoListInfoEntity> taobaolist = new ArrayList<FMTaobaoListInfoEntity>();
    //商店评论
    private FMComparePriceShopCommentListEntity commentList;
    //用户评论
    private FMComparePriceFrindCommentListEntity feimaoCommentList;
    //跳转Entity
    private FMFloatWinEntity floatWin;

    //设置goodsName
    public void setGoodsName(String _goodsName) {
        goodsName = _goodsName;
    }

    //设置setBarcode
    public void setBarcode(String _barcode) {
        barcode = _barcode;
    }

    //设置setCompany
    public void setCompany(String _company) {
        company = _company;
    }

    //设置setAuthor
    public void setAuthor(String _author) {
        author = _author;
    }

    //设置setPublishhouse
    public void setPublishhouse(String _publishhouse) {
        publishhouse = _publishhouse;
    }


    //设置ImageUrl
    public void setImageUrl(String _imageUrl) {
        imageUrl = _imageUrl;
    }

    //设置GoodsId
    public void setGoodsId(String _goodsId) {
        goodsId = _goodsId;
    }

    //设置DescpUrl
    public void setDescpUrl(String _descpUrl) {
        descpUrl = _descpUrl;
    }

    //设置Totalprice
    public void setTotalprice(String _totalprice) {
        totalprice = _totalprice;
    }

    //设置ShopNum
    public void setShopNum(int _shopNum) {
        shopNum = _shopNum;
    }

    //设置EshopNum
    public void setEshopNum(int _eshopNum) {
        eshopNum = _eshopNum;
    }

    //设置TaobaoNum
    public void setTaobaoNum(int _taobaoNum) {
        taobaoNum = _taobaoNum;
    }

    //设置RelatedPromotionNum
    public void setRelatedPromotionNum(int _relatedPromotionNum) {
        relatedPromotionNum = _relatedPromotionNum;
    }

    //设置IsCollect
    public void setIsCollect(int _isCollect) {
        isCollect = _isCollect;
    }

    //设置SalePrice
    public void setSalePrice(String _salePrice) {
        salePrice = _salePrice;
    }


    //设置接口失败信息
    public void setError(boolean err) {
        error = err;
    }


    //获取接口失败信息
    public boolean getError() {
        return error;
    }

    /**
     * Divides the combined score by the combined comment count from goodsInfo using integer
     * division, so the result is truncated. Example: scores 9 and 5 over 3 and 1 comments give 14
     * / 4 = 3. With no comments it returns 0 instead of dividing. It reads the goodsInfo field
     * directly, so goodsInfo must already be set or built by getGoodsInfo.
     */
    public int getGrade(){
        int score = 0;
        int totalComment = goodsInfo.getTotalComment() + goodsInfo.getFeimaorTotalComment();
        if(totalComment > 0)
            score = (goodsInfo.getTotalScore() + goodsInfo.getFeimaorTotalScore()) / totalComment;
        return score;
    }

    public FMComparePriceShopListEntity getShopPriceList() {
        return shopPriceList;
    }

    public FMComparePriceEshopListEntity getEshopPriceList() {
        return eshopPriceList;
    }

    public List<FMComparePriceNearListInfoEntity> getNearPriceList() {
        return nearPriceList;
    }

    /**
     * Replaces any existing friend comment section with one built from this single comment. A
     * grade above 3 counts as good and below 2 counts as bad. Anything else, such as 2 or 3, falls
     * to middle. Not a JSON property: the JSON section goes to the other overload.
     */
    @JSONField(deserialize = false)
    public void setFeimaoCommentList(FMFrindCommentListInfoEntity item) {
        // A single comment counts as one total comment with a total score of 0, and
        // getFeimaorMiddleComment then yields 1 minus good minus bad. Example: grade 4.5 gives
        // good 1 and middle 0; grade 2.5 gives good 0, bad 0 and middle 1.
        int good = 0;
        int bad = 0;
        // item must not be null, since its grade is read before anything is changed; if that read
        // fails, the previous section stays in place.
        float grade = item.getGrade();
        if (grade > 3)
            good = 1;
        else if (grade < 2)
            bad = 1;

        feimaoCommentList = new FMComparePriceFrindCommentListEntity();
        feimaoCommentList.setFeimaorTotalScore(0);
        feimaoCommentList.setFeimaorTotalComment(1);
        feimaoCommentList.setFeimaorGoodComment(good);
        feimaoCommentList.setFeimaorBadComment(bad);
        List<FMFrindCommentListInfoEntity> commlist = new ArrayList<FMFrindCommentListInfoEntity>();
        commlist.add(item);
        feimaoCommentList.setCommlist(commlist);
    }

    public FMComparePriceFrindCommentListEntity getFeimaoCommentList() {
        return feimaoCommentList;
    }

    //获取某介质商品评论列表信息
    public FMComparePriceShopCommentListEntity getCommentList() {
        return commentList;
    }

    public FMFloatWinEntity getFloatWin() {
        return floatWin;
    }

    /**
     * isError and getError read the same error flag, so either one reports what setError stored.
     */
    public boolean isError() {
        return error;
    }

    public void setShopPriceList(FMComparePriceShopListEntity shopPriceList) {
        this.shopPriceList = shopPriceList;
    }

    public void setEshopPriceList(FMComparePriceEshopListEntity eshopPriceList) {
        this.eshopPriceList = eshopPriceList;
    }

    /**
     * nearPriceList and taobaolist start as empty lists, but their setters store whatever is
     * passed, including null.
     */
    public void setNearPriceList(List<FMComparePriceNearListInfoEntity> nearPriceList) {
        this.nearPriceList = nearPriceList;
    }

    public void setFeimaoCommentList(FMComparePriceFrindCommentListEntity feimaoCommentList) {
        this.feimaoCommentList = feimaoCommentList;
    }

    public void setCommentList(FMComparePriceShopCommentListEntity commentList) {
        this.commentList = commentList;
    }

    public void setFloatWin(FMFloatWinEntity floatWin) {
        this.floatWin = floatWin;
    }

    public List<FMTaobaoListInfoEntity> getTaobaolist() {
        return taobaolist;
    }

    public void setTaobaolist(List<FMTaobaoListInfoEntity> taobaolist) {
        this.taobaolist = taobaolist;
    }

    /**
     * Builds goodsInfo from the flat fields only when none has been set or built yet. A
     * GoodsInfoEntity passed to setGoodsInfo is returned as is, and the flat fields then go
     * unused.
     */
    public GoodsInfoEntity getGoodsInfo() {
        if (goodsInfo == null)
            goodsInfo = new GoodsInfoEntity(goodsName, barcode, company, author, publishhouse,
                    imageUrl, goodsId, descpUrl, totalprice, shopNum, eshopNum, taobaoNum,
                    relatedPromotionNum, isCollect, salePrice);
        return goodsInfo;
    }

    public void setGoodsInfo(GoodsInfoEntity goodsInfo) {
        this.goodsInfo = goodsInfo;
    }
}
