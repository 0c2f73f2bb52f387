package com.albetra.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The filter of posts and replies: plain text and the emoji the keyboard offers pass, nothing else. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostSubmitManagerTest {

	@Test
	public void keyboardEmojiPassOtherCharsDoNot() {
		assertTrue(PostSubmitManager.isLegal("今天 buy 3 斤，好！"));
		// two-char, one-char and SoftBank emoji
		assertTrue(PostSubmitManager.isLegal("\uD83D\uDE14好\u2708好\ue403好"));
		assertFalse(PostSubmitManager.isLegal("\uD83D\uDE00"));
		assertFalse(PostSubmitManager.isLegal("é"));
		// the char after a one-char emoji is checked too
		assertFalse(PostSubmitManager.isLegal("\u2708é"));
		assertFalse(PostSubmitManager.isLegal("\ue403é"));
	}
}
