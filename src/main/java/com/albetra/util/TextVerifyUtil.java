package com.albetra.util;

import java.util.regex.Pattern;

/**
 * Checks on what the user types: e-mail, URL, telephone, password, nickname and number fields,
 * and which characters count as plain text rather than emoji.
 */
public class TextVerifyUtil {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	/**
	 * The scheme may be left out: "www.example.com" passes as well as "http://example.com/a?b=1".
	 */
	private static final Pattern URL = Pattern
			.compile("^((https?|ftp)://)?[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+(:\\d{1,5})?([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);
	/**
	 * An optional leading +, then 3 to 20 digits or dashes starting with a digit: "10086",
	 * "010-12345678", "+8613800000000".
	 */
	private static final Pattern TELEPHONE = Pattern.compile("^\\+?\\d[\\d-]{2,19}$");
	/**
	 * 昵称：汉字、字母、数字、下划线
	 */
	private static final Pattern COMMON = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]+$");
	private static final Pattern NUMBER = Pattern.compile("^\\d+$");
	private static final Pattern NUMBER_OR_CHARACTER = Pattern.compile("^[A-Za-z0-9]+$");

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}

	public static boolean isURL(String text) {
		return text != null && URL.matcher(text).matches();
	}

	public static boolean isTelephone(String text) {
		return text != null && TELEPHONE.matcher(text).matches();
	}

	/**
	 * 密码长度6-16位
	 */
	public static boolean isPassword(String text) {
		return text != null && text.length() >= 6 && text.length() <= 16;
	}

	public static boolean isCommon(String text) {
		return text != null && COMMON.matcher(text).matches();
	}

	public static boolean isNumber(String text) {
		return text != null && NUMBER.matcher(text).matches();
	}

	public static boolean isNumberOrCharacter(String text) {
		return text != null && NUMBER_OR_CHARACTER.matcher(text).matches();
	}

	/**
	 * Plain text: printable ASCII, line breaks and tabs, CJK ideographs, general and CJK
	 * punctuation, and full-width forms. Emoji (surrogate halves, symbol blocks, the SoftBank
	 * private-use range) and control characters are not.
	 */
	public static boolean isCommonCharacter(char c) {
		return (c >= 0x20 && c <= 0x7e) || c == '\n' || c == '\r' || c == '\t'
				|| (c >= 0x4e00 && c <= 0x9fa5) || (c >= 0x2000 && c <= 0x206f)
				|| (c >= 0x3000 && c <= 0x303f) || (c >= 0xff00 && c <= 0xffef);
	}

	/**
	 * True when the text holds a character outside the basic plane (as most emoji are), or one
	 * from the symbol, dingbat or SoftBank emoji ranges of the basic plane.
	 */
	public static boolean containsEmoji(String text) {
		if (text == null) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27bf)
					|| (c >= 0xe000 && c <= 0xf8ff)) {
				return true;
			}
		}
		return false;
	}
}
