package com.albetra.entity;

import java.util.List;

/**
 * 积分兑换实体Bean
 * 
 */

public class PointExchangeListEntity extends BasePageEntity {
	/**
	 * Null until setExchangeList runs. The getter returns that same list, not a copy.
	 */
	private List<PointExchangeEntity> exchangeList;

	/**
	 * exchangeList
	 * 
	 * @return the exchangeList
	 */
	public List<PointExchangeEntity> getExchangeList() {
		return exchangeList;
	}

	/**
	 * 
	 * @param exchangeList
	 *            the exchangeList to set
	 */
	public void setExchangeList(List<PointExchangeEntity> exchangeList) {
		this.exchangeList = exchangeList;
	}

}
