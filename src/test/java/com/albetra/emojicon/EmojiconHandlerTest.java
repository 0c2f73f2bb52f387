/*
 * Checks EmojiconHandler's lookups from code point or SoftBank char to drawable resource, with 0
 * meaning no picture. The plain Application in @Config leaves the app's own application class out
 * of these tests.
 */
package com.albetra.emojicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.albetra.R;
import com.albetra.emojicon.emoji.Emojicon;
import com.albetra.emojicon.emoji.Page1;
import com.albetra.emojicon.emoji.Page2;
import com.albetra.emojicon.emoji.Page3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The lookups PostSubmitManager.isLegal rests on: a picture for each emoji the pages offer, 0 for other chars. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmojiconHandlerTest {

	@Test
	public void everyPageEmojiHasAPicture() {
		for (Emojicon[] page : new Emojicon[][] { Page1.DATA, Page2.DATA, Page3.DATA }) {
			// Each page holds 21 entries, and only the first 20 are looked up.
			assertEquals(21, page.length);
			for (int i = 0; i < 20; i++) {
				// codePointAt(0) joins a surrogate pair into one code point, as the lookup takes
				// code points rather than chars.
				String emoji = page[i].getEmoji();
				assertNotEquals(emoji, 0, EmojiconHandler.getEmojiResource(emoji.codePointAt(0)));
			}
		}
	}

	@Test
	public void otherCharsAreNoEmoji() {
		assertEquals(0, EmojiconHandler.getEmojiResource(0));
		assertEquals(0, EmojiconHandler.getEmojiResource(0x4e2d));
		// A code point in the emoji range still gives 0 when the handler's table has no picture
		// for it.
		assertEquals(0, EmojiconHandler.getEmojiResource(0x1f600));
	}

	@Test
	public void softBankCharsMapToTheSamePicture() {
		assertTrue(EmojiconHandler.isSoftBankEmoji('\ue403'));
		assertFalse(EmojiconHandler.isSoftBankEmoji('\u4e2d'));
		assertEquals(R.drawable.emoji_1f614, EmojiconHandler.getSoftbankEmojiResource('\ue403'));
		// A SoftBank char and its Unicode code point resolve to the same resource.
		assertEquals(EmojiconHandler.getEmojiResource(0x270c), EmojiconHandler.getSoftbankEmojiResource('\ue011'));
		// A char can fall in the SoftBank range and still have no picture.
		assertEquals(0, EmojiconHandler.getSoftbankEmojiResource('\ue001'));
	}
}
