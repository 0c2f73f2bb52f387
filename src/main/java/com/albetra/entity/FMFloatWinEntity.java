/*
 * Serializable bean for a float window entry: id, icon, title and title color, a type id, a dialog
 * box type and message, and an update address. FMComparePriceEntity holds one in its floatWin
 * field. Each setter stores its value unchanged.
 */
package com.albetra.entity;

import java.io.Serializable;

public class FMFloatWinEntity implements Serializable{

	// 浮窗id
	private String floatid;

	// 浮窗图标
	private String icon;

	// 浮窗标题
	private String title;

	// 标题颜色
	private int titlecolor;

	// 浮窗类型
	private int typeid;

	// 对话框类型
	private int dialogboxtype;

	// 对话框内容
	private String dialogboxMsg;

	// 下载地址url
	private String updateurl;

	public String getFloatid() {
		return floatid;
	}

	public String getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public int getTitlecolor() {
		return titlecolor;
	}

	public int getTypeid() {
		return typeid;
	}

	public int getDialogboxtype() {
		return dialogboxtype;
	}

	public String getDialogboxMsg() {
		return dialogboxMsg;
	}

	public String getUpdateurl() {
		return updateurl;
	}

	public void setFloatid(String floatid) {
		this.floatid = floatid;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * titlecolor, typeid and dialogboxtype are ints that read 0 until set; this class gives them
	 * no fixed set of values and does no conversion of the color.
	 */
	public void setTitlecolor(int titlecolor) {
		this.titlecolor = titlecolor;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public void setDialogboxtype(int dialogboxtype) {
		this.dialogboxtype = dialogboxtype;
	}

	public void setDialogboxMsg(String dialogboxMsg) {
		this.dialogboxMsg = dialogboxMsg;
	}

	public void setUpdateurl(String updateurl) {
		this.updateurl = updateurl;
	}
}
