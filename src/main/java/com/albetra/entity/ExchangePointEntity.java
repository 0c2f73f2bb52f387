/*
 * Extends ExchangeEntity with four more fields: a description, exchange detail text, an int
 * soldout value and a type name. One object therefore carries the inherited exchange fields plus
 * these. It is serializable through ExchangeEntity.
 */
package com.albetra.entity;

public class ExchangePointEntity extends ExchangeEntity {

	private String descp;
	
	private String exchangedetail;
	
	private int soldout;
	
	private String typename;

	public String getDescp() {
		return descp;
	}

	public void setDescp(String descp) {
		this.descp = descp;
	}

	public String getExchangedetail() {
		return exchangedetail;
	}

	public void setExchangedetail(String exchangedetail) {
		this.exchangedetail = exchangedetail;
	}

	public int getSoldout() {
		return soldout;
	}

	public void setSoldout(int soldout) {
		this.soldout = soldout;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}
}
