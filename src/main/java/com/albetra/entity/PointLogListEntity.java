package com.albetra.entity;

import java.util.List;

/**
 * 积分日志实体Bean
 * 
 */

public class PointLogListEntity extends BasePageEntity {
	/**
	 * Null until setGiftList runs. The getter returns that same list.
	 */
	private List<ScoreOrPointLogEntity> giftList;

	/**
	 * giftList
	 * 
	 * @return the giftList
	 */
	public List<ScoreOrPointLogEntity> getGiftList() {
		return giftList;
	}

	/**
	 * 
	 * @param giftList
	 *            the giftList to set
	 */
	public void setGiftList(List<ScoreOrPointLogEntity> giftList) {
		this.giftList = giftList;
	}
}
