/*
 * Describes one display row of a vCard: a type code from the constants below, a title, a detail
 * string and an Android Drawable icon. The constructor fixes all four values and the class offers
 * getters only, so a row cannot be changed after it is created.
 */
package com.albetra.entity;

import android.graphics.drawable.Drawable;

/**
 * VCARD 的HEAD 实体，一组一组用于列表展示
 */
public class FMVcardEntity {
	// 行类型
	public static final int EN = 1; // N:
	public static final int EFN = 2;// FN:
	public static final int ETEL = 3;
	public static final int EWORKTEL = 4;// TEL;WORK,VOICE:
	public static final int EHOMETEL = 5;// TEL;HOME,VOICE:
	public static final int ECELL = 6;// TEL;CELL,VOICE:
	public static final int EFAX = 7;// TEL;WORK,FAX
	public static final int EEMAIL = 8;// EMAIL;INTERNET:
	public static final int EURL = 9;// URL:
	public static final int EORG = 10;// ORG:
	public static final int ETITLE = 11;// TITLE:
	public static final int EADR = 12;
	public static final int EWORKADR = 13;// ADR;WORK;POSTAL:
	public static final int EHOMEADR = 14;// ADR;HOME;POSTAL:
	public static final int EPHOTO = 15;
	public static final int EBDAY = 16;
	public static final int ENOTE = 17;

	/**
	 * Meant to hold one of the constants 1 to 17 above, but the constructor does not check the
	 * range and stores any int.
	 */
	private int type; // 类型
	private String title; // title
	private String detail;
	private Drawable icon;

	public FMVcardEntity(int type, String title, String detail, Drawable icon) {
		this.type = type;
		this.title = title;
		this.detail = detail;
		this.icon = icon;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}

	public Drawable getIcon() {
		return icon;
	}

}
