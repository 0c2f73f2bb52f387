/*
 * Holds one promotion entry as a plain serializable bean: a date, three image addresses, a
 * new-version flag, an id, a home-page description and a name. Each getter and setter stores or
 * returns its field unchanged. DmListEntity carries a list of these.
 */
package com.albetra.entity;

import java.io.Serializable;

public class DmEntity implements Serializable{

	/**
	 * 日期
	 */
	private String date;
	
	/**
	 * 促销图片下载地址
	 */
	private String downloadUrl;
	
	/**
	 * 促销首页图片
	 */
	private String homePagePicUrl;
	
	/**
	* 促销列表页图片地址
	 */
	private String listPicUrl;
	
	/**
	 * 是否有新版本
	 */
	private int newrelease;
	
	/**
	 * 促销集id
	 */
	private int pdmid;
	
	/**
	 * 首页描述
	 */
	private String homePageDescp;
	
	/**
	 * promotionName is the only field without a descriptive comment; like the other strings, it
	 * stays null until its setter runs.
	 */
	private String promotionName;
	
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getHomePagePicUrl() {
		return homePagePicUrl;
	}

	public void setHomePagePicUrl(String homePagePicUrl) {
		this.homePagePicUrl = homePagePicUrl;
	}

	public String getListPicUrl() {
		return listPicUrl;
	}

	public void setListPicUrl(String listPicUrl) {
		this.listPicUrl = listPicUrl;
	}

	/**
	 * newrelease is an int, not a boolean; this class puts no limit on its values, and it reads 0
	 * until setNewrelease is called.
	 */
	public int getNewrelease() {
		return newrelease;
	}

	public void setNewrelease(int newrelease) {
		this.newrelease = newrelease;
	}

	public int getPdmid() {
		return pdmid;
	}

	public void setPdmid(int pdmid) {
		this.pdmid = pdmid;
	}

	public String getHomePageDescp() {
		return homePageDescp;
	}

	public void setHomePageDescp(String homePageDescp) {
		this.homePageDescp = homePageDescp;
	}

	public String getPromotionName() {
		return promotionName;
	}

	public void setPromotionName(String promotionName) {
		this.promotionName = promotionName;
	}
	
}
