/*
 * Plain JUnit checks, with no Android runtime, of TextVerifyUtil's static validators for email,
 * URL, telephone, password, digits, nicknames and emoji. The cases sit on each rule's edges:
 * missing parts, spaces, lengths just inside and outside, empty and null input.
 */
package com.albetra.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input checks the code-making, login, exchange and feedback forms and the post filter rest on. */
public class TextVerifyUtilTest {

	@Test
	public void emailNeedsNameAtDomainWithSuffix() {
		assertTrue(TextVerifyUtil.isEmail("li.lei@mail.example.com"));
		// A domain without a dot suffix is rejected.
		assertFalse(TextVerifyUtil.isEmail("lilei@example"));
		assertFalse(TextVerifyUtil.isEmail("li lei@example.com"));
		// Null input gives false instead of throwing.
		assertFalse(TextVerifyUtil.isEmail(null));
	}

	@Test
	public void urlMayLeaveOutTheScheme() {
		assertTrue(TextVerifyUtil.isURL("http://www.example.com/a?b=1"));
		// The scheme may be left out, but a name without a dot is no URL.
		assertTrue(TextVerifyUtil.isURL("www.example.com"));
		assertFalse(TextVerifyUtil.isURL("example"));
		assertFalse(TextVerifyUtil.isURL("http://exa mple.com"));
	}

	@Test
	public void telephoneIsDigitsAndDashes() {
		assertTrue(TextVerifyUtil.isTelephone("10086"));
		assertTrue(TextVerifyUtil.isTelephone("010-12345678"));
		assertTrue(TextVerifyUtil.isTelephone("+8613800000000"));
		// Two digits are too few, while the five-digit 10086 passes.
		assertFalse(TextVerifyUtil.isTelephone("12"));
		assertFalse(TextVerifyUtil.isTelephone("1380000abcd"));
	}

	@Test
	public void passwordNumberAndNicknameRules() {
		assertTrue(TextVerifyUtil.isPassword("abc123"));
		assertFalse(TextVerifyUtil.isPassword("abc12"));
		// Six characters pass, while five and seventeen both fail.
		assertFalse(TextVerifyUtil.isPassword("abcdefghij1234567"));
		assertTrue(TextVerifyUtil.isNumber("6901234567892"));
		assertFalse(TextVerifyUtil.isNumber("69012a"));
		// An empty string is no number.
		assertFalse(TextVerifyUtil.isNumber(""));
		assertTrue(TextVerifyUtil.isNumberOrCharacter("Ab12"));
		assertFalse(TextVerifyUtil.isNumberOrCharacter("Ab-12"));
		assertTrue(TextVerifyUtil.isCommon("小明_Tom2"));
		// Underscores, digits and CJK pass, but punctuation such as "!" does not.
		assertFalse(TextVerifyUtil.isCommon("小明!"));
	}

	@Test
	public void emojiIsNoCommonCharacter() {
		assertTrue(TextVerifyUtil.isCommonCharacter('中'));
		assertTrue(TextVerifyUtil.isCommonCharacter('，'));
		assertTrue(TextVerifyUtil.isCommonCharacter('\n'));
		// A Private Use Area char is not common.
		assertFalse(TextVerifyUtil.isCommonCharacter('\ue415'));
		// A lone high surrogate is not common either.
		assertFalse(TextVerifyUtil.isCommonCharacter("\ud83d\ude04".charAt(0)));
		assertTrue(TextVerifyUtil.containsEmoji("hi\ud83d\ude04"));
		// One BMP symbol counts as emoji with no surrogate pair needed.
		assertTrue(TextVerifyUtil.containsEmoji("\u2600"));
		assertFalse(TextVerifyUtil.containsEmoji("你好, abc"));
	}
}
