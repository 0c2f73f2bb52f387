package com.albetra.entity;

import java.io.Serializable;

/**
 * Base of the paged list replies: total is the row count of the whole list, so a caller
 * can tell whether more pages follow.
 */
public class BasePageEntity implements Serializable {
	private int total; // 总条数

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
