/*
 * Base bean shared by ExchangePointEntity and ExchangeScoreEntity, holding the fields common to
 * both: type and exchange ids, alert and explanation text, a point value and two parameter slots.
 * Each parameter slot is a string paired with two int settings named check and optional, and
 * ExchangeScoreEntity adds a third slot built the same way. Nothing here validates or links the
 * values; every setter stores its argument as given.
 */
package com.albetra.entity;

import java.io.Serializable;

public class ExchangeEntity implements Serializable{

	private int typeid;	

	private int exchangeid;	

	private String alert;	
	
	private String explain;	
	
	private String para1;	
	
	/**
	 * The int fields read 0 until set, and this class gives their values no meaning of its own.
	 */
	private int para1check;
	
	private int para1optional;
	
	private String para2;
	
	private int para2check;
	
	private int para2optional;
	
	private int point ;

	public int getExchangeid() {
		return exchangeid;
	}

	public void setExchangeid(int exchangeid) {
		this.exchangeid = exchangeid;
	}
	
	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getExplain() {
		return explain;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	public String getPara1() {
		return para1;
	}

	public void setPara1(String para1) {
		this.para1 = para1;
	}

	public int getPara1check() {
		return para1check;
	}

	public void setPara1check(int para1check) {
		this.para1check = para1check;
	}

	public int getPara1optional() {
		return para1optional;
	}

	public void setPara1optional(int para1optional) {
		this.para1optional = para1optional;
	}

	public String getPara2() {
		return para2;
	}

	public void setPara2(String para2) {
		this.para2 = para2;
	}

	public int getPara2check() {
		return para2check;
	}

	public void setPara2check(int para2check) {
		this.para2check = para2check;
	}
	public int getPara2optional() {
		return para2optional;
	}

	public void setPara2optional(int para2optional) {
		this.para2optional = para2optional;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

}
