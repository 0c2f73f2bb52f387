package com.albetra.entity;

/**
 * Paging request body: {"pageIndex":N}.
 */
public class Page {
	private int pageIndex;

	public Page() {
	}

	public Page(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
}
