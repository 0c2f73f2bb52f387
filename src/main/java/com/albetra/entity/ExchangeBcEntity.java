package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Names shown in the welfare page's scrolling exchange broadcast (exchangebc).
 */
public class ExchangeBcEntity implements Serializable {
	private List<String> namelist;

	public List<String> getNamelist() {
		return namelist;
	}

	public void setNamelist(List<String> namelist) {
		this.namelist = namelist;
	}
}
