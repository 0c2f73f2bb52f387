package com.albetra.entity;

/**
 * 商品详情实体
 * 
 */
public class GoodsInfoEntity {

	/**
	 * Plain holder with no equals or hashCode of its own. Two instances compare equal only when
	 * they are the same object.
	 */
	private String goodsName; // 商品名称
	private String barcode; // 商品条形码
	private String company; // 制造商/生产厂商
	private String author; // 作者
	private String publishhouse; // 出版社
	private String imageUrl; // 商品图片
	private String goodsId; // 商品ID
	private String descpUrl; // 商品详情页描述url
	/**
	 * Prices are stored as the strings given. Nothing here parses or checks them.
	 */
	private String totalprice; // 商品总价
	private int shopNum;// 门店数量
	private int eshopNum;// 网店数量
	private int taobaoNum; // 淘宝数量
	private int relatedPromotionNum; // 商品对应的促销数量
	/**
	 * isCollect is an int, not a boolean. Any value passed in is stored unchanged.
	 */
	private int isCollect; // 商品是否收藏
	private String salePrice; // 商品价格
	/**
	 * Two score and comment pairs are kept apart. The long constructor sets neither pair.
	 */
	private int totalScore; // 综合评分
	private int totalComment;// 评论数
	private int feimaorTotalScore;// 综合评分
	private int feimaorTotalComment;// 评论数

	/**
	 * Leaves every string null and every count 0 until the setters run.
	 */
	public GoodsInfoEntity() {
	}

	/**
	 * Sets every field except totalScore, totalComment, feimaorTotalScore and feimaorTotalComment,
	 * which stay 0 until their setters run. Argument order matters: nine strings, then five ints,
	 * then salePrice last. Swapping two neighbouring strings still compiles but stores them in the
	 * wrong fields.
	 */
	public GoodsInfoEntity(String goodsName, String barcode, String company,
			String author, String publishhouse, String imageUrl,
			String goodsId, String descpUrl, String totalprice, int shopNum,
			int eshopNum, int taobaoNum, int relatedPromotionNum,
			int isCollect, String salePrice) {
		// Calls Object's constructor, which the compiler would insert anyway.
		super();
		this.goodsName = goodsName;
		this.barcode = barcode;
		this.company = company;
		this.author = author;
		this.publishhouse = publishhouse;
		this.imageUrl = imageUrl;
		this.goodsId = goodsId;
		this.descpUrl = descpUrl;
		this.totalprice = totalprice;
		this.shopNum = shopNum;
		this.eshopNum = eshopNum;
		this.taobaoNum = taobaoNum;
		this.relatedPromotionNum = relatedPromotionNum;
		this.isCollect = isCollect;
		this.salePrice = salePrice;
	}

	/**
	 * @return the goodsName
	 */
	public String getGoodsName() {
		return goodsName;
	}

	/**
	 * @param goodsName
	 *            the goodsName to set
	 */
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	/**
	 * @return the barcode
	 */
	public String getBarcode() {
		return barcode;
	}

	/**
	 * @param barcode
	 *            the barcode to set
	 */
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * @return the company
	 */
	public String getCompany() {
		return company;
	}

	/**
	 * @param company
	 *            the company to set
	 */
	public void setCompany(String company) {
		this.company = company;
	}

	/**
	 * @return the author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * @param author
	 *            the author to set
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * @return the publishhouse
	 */
	public String getPublishhouse() {
		return publishhouse;
	}

	/**
	 * @param publishhouse
	 *            the publishhouse to set
	 */
	public void setPublishhouse(String publishhouse) {
		this.publishhouse = publishhouse;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl
	 *            the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * @return the goodsId
	 */
	public String getGoodsId() {
		return goodsId;
	}

	/**
	 * @param goodsId
	 *            the goodsId to set
	 */
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * @return the descpUrl
	 */
	public String getDescpUrl() {
		return descpUrl;
	}

	/**
	 * @param descpUrl
	 *            the descpUrl to set
	 */
	public void setDescpUrl(String descpUrl) {
		this.descpUrl = descpUrl;
	}

	/**
	 * @return the totalprice
	 */
	public String getTotalprice() {
		return totalprice;
	}

	/**
	 * @param totalprice
	 *            the totalprice to set
	 */
	public void setTotalprice(String totalprice) {
		this.totalprice = totalprice;
	}

	/**
	 * @return the shopNum
	 */
	public int getShopNum() {
		return shopNum;
	}

	/**
	 * @param shopNum
	 *            the shopNum to set
	 */
	public void setShopNum(int shopNum) {
		this.shopNum = shopNum;
	}

	/**
	 * @return the eshopNum
	 */
	public int getEshopNum() {
		return eshopNum;
	}

	/**
	 * @param eshopNum
	 *            the eshopNum to set
	 */
	public void setEshopNum(int eshopNum) {
		this.eshopNum = eshopNum;
	}

	/**
	 * @return the taobaoNum
	 */
	public int getTaobaoNum() {
		return taobaoNum;
	}

	/**
	 * @param taobaoNum
	 *            the taobaoNum to set
	 */
	public void setTaobaoNum(int taobaoNum) {
		this.taobaoNum = taobaoNum;
	}

	/**
	 * @return the relatedPromotionNum
	 */
	public int getRelatedPromotionNum() {
		return relatedPromotionNum;
	}

	/**
	 * @param relatedPromotionNum
	 *            the relatedPromotionNum to set
	 */
	public void setRelatedPromotionNum(int relatedPromotionNum) {
		this.relatedPromotionNum = relatedPromotionNum;
	}

	/**
	 * @return the isCollect
	 */
	public int getIsCollect() {
		return isCollect;
	}

	/**
	 * @param isCollect
	 *            the isCollect to set
	 */
	public void setIsCollect(int isCollect) {
		this.isCollect = isCollect;
	}

	/**
	 * @return the salePrice
	 */
	public String getSalePrice() {
		return salePrice;
	}

	/**
	 * @param salePrice
	 *            the salePrice to set
	 */
	public void setSalePrice(String salePrice) {
		this.salePrice = salePrice;
	}

	/**
	 * @return the totalScore
	 */
	public int getTotalScore() {
		return totalScore;
	}

	/**
	 * @param totalScore
	 *            the totalScore to set
	 */
	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}

	/**
	 * @return the totalComment
	 */
	public int getTotalComment() {
		return totalComment;
	}

	/**
	 * @param totalComment
	 *            the totalComment to set
	 */
	public void setTotalComment(int totalComment) {
		this.totalComment = totalComment;
	}

	/**
	 * @return the feimaorTotalScore
	 */
	public int getFeimaorTotalScore() {
		return feimaorTotalScore;
	}

	/**
	 * @param feimaorTotalScore
	 *            the feimaorTotalScore to set
	 */
	public void setFeimaorTotalScore(int feimaorTotalScore) {
		this.feimaorTotalScore = feimaorTotalScore;
	}

	/**
	 * @return the feimaorTotalComment
	 */
	public int getFeimaorTotalComment() {
		return feimaorTotalComment;
	}

	/**
	 * @param feimaorTotalComment
	 *            the feimaorTotalComment to set
	 */
	public void setFeimaorTotalComment(int feimaorTotalComment) {
		this.feimaorTotalComment = feimaorTotalComment;
	}

}
