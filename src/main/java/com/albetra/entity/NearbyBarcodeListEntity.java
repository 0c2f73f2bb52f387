package com.albetra.entity;

import java.util.List;

/**
 * 附近扫码实体Bean
 * 
 */
public class NearbyBarcodeListEntity extends BasePageEntity {

	/**
	 * Null until setBarcodeList runs. The getter returns that same list, not a copy.
	 */
	private List<NearbyBarcodeEntity> barcodeList;

	/**
	 * @return the barcodeList
	 */
	public List<NearbyBarcodeEntity> getBarcodeList() {
		return barcodeList;
	}

	/**
	 * @param barcodeList
	 *            the barcodeList to set
	 */
	public void setBarcodeList(List<NearbyBarcodeEntity> barcodeList) {
		this.barcodeList = barcodeList;
	}

}
