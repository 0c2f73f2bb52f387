/*
 * Checked exception for a null parameter, so callers must catch or declare it.
 */
package com.evnotec.yqbsdk;

/**
 * 参数不能为null
 */
public class ParameterNullException extends Exception {

	private static final long serialVersionUID = -3518453284921069882L;

	/**
	 * 构造方法
	 */
	public ParameterNullException() {
	}

	/**
	 * The message is returned later by getMessage.
	 */
	public ParameterNullException(String detailMessage) {
		super(detailMessage);
	}

}
