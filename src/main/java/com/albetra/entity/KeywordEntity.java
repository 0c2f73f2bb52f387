package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Search suggestion words (keyword).
 */
public class KeywordEntity implements Serializable {
	private List<String> keyword;

	public List<String> getKeyword() {
		return keyword;
	}

	public void setKeyword(List<String> keyword) {
		this.keyword = keyword;
	}
}
