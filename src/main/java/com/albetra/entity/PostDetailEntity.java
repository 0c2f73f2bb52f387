package com.albetra.entity;

/**
 * 论坛帖子详情实体bean
 * 
 */
public class PostDetailEntity extends BasePostDetailEntity {

	/**
	 * isCollect and posttype are ints stored exactly as given. Nothing here limits their values.
	 */
	private int isCollect; // 是否被收藏
	private String link; // 外链
	private String postTitle; // 帖子标题
	/**
	 * posttype and postTypeName are set separately, so nothing here keeps them consistent with
	 * each other.
	 */
	private int posttype; // 帖子类型id
	private String postTypeName; // 帖子类型名称
	private int replyNum; // 回复数
	/**
	 * Any int field left unset reads 0, and any string left unset reads null.
	 */
	private int themeId; // 帖子版块id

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
	 * @return the link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @param link
	 *            the link to set
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * @return the postTitle
	 */
	public String getPostTitle() {
		return postTitle;
	}

	/**
	 * @param postTitle
	 *            the postTitle to set
	 */
	public void setPostTitle(String postTitle) {
		this.postTitle = postTitle;
	}

	/**
	 * @return the posttype
	 */
	public int getPosttype() {
		return posttype;
	}

	/**
	 * @param posttype
	 *            the posttype to set
	 */
	public void setPosttype(int posttype) {
		this.posttype = posttype;
	}

	/**
	 * @return the postTypeName
	 */
	public String getPostTypeName() {
		return postTypeName;
	}

	/**
	 * @param postTypeName
	 *            the postTypeName to set
	 */
	public void setPostTypeName(String postTypeName) {
		this.postTypeName = postTypeName;
	}

	/**
	 * @return the replyNum
	 */
	public int getReplyNum() {
		return replyNum;
	}

	/**
	 * @param replyNum
	 *            the replyNum to set
	 */
	public void setReplyNum(int replyNum) {
		this.replyNum = replyNum;
	}

	/**
	 * @return the themeId
	 */
	public int getThemeId() {
		return themeId;
	}

	/**
	 * @param themeId
	 *            the themeId to set
	 */
	public void setThemeId(int themeId) {
		this.themeId = themeId;
	}

}
