/*
 * The static block first fills EMOJIS, which maps a code point to a drawable. It then builds
 * SOFTBANK by looking up each pair's code point in EMOJIS, so the order of these two steps
 * matters. Every lookup is SparseIntArray.get, which gives 0 for a missing key. addEmojis clears
 * the old picture spans and walks the text one code point at a time. It takes the SoftBank table
 * for chars in the private-use range and the Unicode table for everything else, and puts a picture
 * span over each match.
 */
package com.albetra.emojicon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.SparseIntArray;

import com.albetra.R;

/**
 * Finds the picture of an emoji, by its Unicode code point or by its older SoftBank private-use
 * char, and shows the emoji of a text as those pictures. A lookup gives 0 for what is no emoji the
 * app knows.
 */
public final class EmojiconHandler {

	/**
	 * Keys are Unicode code points, such as 0x1f614 or 0x261d, and values are drawable resource
	 * ids.
	 */
	private static final SparseIntArray EMOJIS = new SparseIntArray();
	/**
	 * Keys are SoftBank chars widened to int, and values are the same drawable ids as their
	 * Unicode twins.
	 */
	private static final SparseIntArray SOFTBANK = new SparseIntArray();

	/** SoftBank char, then the code point of the same emoji. */
	private static final int[] SOFTBANK_TO_UNICODE = {
		0xe403, 0x1f614, 0xe105, 0x1f61c, 0xe409, 0x1f61d, 0xe411, 0x1f62d, 0xe404, 0x1f601, 0xe412, 0x1f602,
		0xe405, 0x1f609, 0xe40e, 0x1f612, 0xe418, 0x1f618, 0xe059, 0x1f620, 0xe416, 0x1f621, 0xe413, 0x1f622,
		0xe406, 0x1f623, 0xe40b, 0x1f628, 0xe40f, 0x1f630, 0xe107, 0x1f631, 0xe410, 0x1f632, 0xe40d, 0x1f633,
		0xe40c, 0x1f637, 0xe14c, 0x1f4aa, 0xe00d, 0x1f44a, 0xe420, 0x1f44c, 0xe00e, 0x1f44d, 0xe421, 0x1f44e,
		0xe41f, 0x1f44f, 0xe41d, 0x1f64f, 0xe22e, 0x1f446, 0xe22f, 0x1f447, 0xe230, 0x1f448, 0xe231, 0x1f449,
		0xe41b, 0x1f442, 0xe00f, 0x261d, 0xe012, 0x270b, 0xe011, 0x270c, 0xe03c, 0x1f3a4, 0xe131, 0x1f3c6,
		0xe334, 0x1f4a2, 0xe311, 0x1f4a3, 0xe331, 0x1f4a6, 0xe05a, 0x1f4a9, 0xe12f, 0x1f4b0, 0xe003, 0x1f48b,
		0xe12d, 0x1f004, 0xe032, 0x1f339, 0xe30c, 0x1f37b, 0xe34b, 0x1f382, 0xe42d, 0x1f3ca, 0xe536, 0x1f463,
		0xe023, 0x1f494, 0xe11d, 0x1f525, 0xe01d, 0x2708, 0xe01b, 0x1f697
	};

	static {
		EMOJIS.put(0x1f614, R.drawable.emoji_1f614);
		EMOJIS.put(0x1f61c, R.drawable.emoji_1f61c);
		EMOJIS.put(0x1f61d, R.drawable.emoji_1f61d);
		EMOJIS.put(0x1f62d, R.drawable.emoji_1f62d);
		EMOJIS.put(0x1f601, R.drawable.emoji_1f601);
		EMOJIS.put(0x1f602, R.drawable.emoji_1f602);
		EMOJIS.put(0x1f606, R.drawable.emoji_1f606);
		EMOJIS.put(0x1f609, R.drawable.emoji_1f609);
		EMOJIS.put(0x1f612, R.drawable.emoji_1f612);
		EMOJIS.put(0x1f618, R.drawable.emoji_1f618);
		EMOJIS.put(0x1f619, R.drawable.emoji_1f619);
		EMOJIS.put(0x1f620, R.drawable.emoji_1f620);
		EMOJIS.put(0x1f621, R.drawable.emoji_1f621);
		EMOJIS.put(0x1f622, R.drawable.emoji_1f622);
		EMOJIS.put(0x1f623, R.drawable.emoji_1f623);
		EMOJIS.put(0x1f624, R.drawable.emoji_1f624);
		EMOJIS.put(0x1f627, R.drawable.emoji_1f627);
		EMOJIS.put(0x1f628, R.drawable.emoji_1f628);
		EMOJIS.put(0x1f629, R.drawable.emoji_1f629);
		EMOJIS.put(0x1f630, R.drawable.emoji_1f630);
		EMOJIS.put(0x1f631, R.drawable.emoji_1f631);
		EMOJIS.put(0x1f632, R.drawable.emoji_1f632);
		EMOJIS.put(0x1f633, R.drawable.emoji_1f633);
		EMOJIS.put(0x1f634, R.drawable.emoji_1f634);
		EMOJIS.put(0x1f637, R.drawable.emoji_1f637);
		EMOJIS.put(0x1f4aa, R.drawable.emoji_1f4aa);
		EMOJIS.put(0x1f44a, R.drawable.emoji_1f44a);
		EMOJIS.put(0x1f44c, R.drawable.emoji_1f44c);
		EMOJIS.put(0x1f44d, R.drawable.emoji_1f44d);
		EMOJIS.put(0x1f44e, R.drawable.emoji_1f44e);
		EMOJIS.put(0x1f44f, R.drawable.emoji_1f44f);
		EMOJIS.put(0x1f64f, R.drawable.emoji_1f64f);
		EMOJIS.put(0x1f446, R.drawable.emoji_1f446);
		EMOJIS.put(0x1f447, R.drawable.emoji_1f447);
		EMOJIS.put(0x1f448, R.drawable.emoji_1f448);
		EMOJIS.put(0x1f449, R.drawable.emoji_1f449);
		EMOJIS.put(0x1f442, R.drawable.emoji_1f442);
		EMOJIS.put(0x261d, R.drawable.emoji_261d);
		EMOJIS.put(0x270b, R.drawable.emoji_270b);
		EMOJIS.put(0x270c, R.drawable.emoji_270c);
		EMOJIS.put(0x1f3a4, R.drawable.emoji_1f3a4);
		EMOJIS.put(0x1f3c6, R.drawable.emoji_1f3c6);
		EMOJIS.put(0x1f4a2, R.drawable.emoji_1f4a2);
		EMOJIS.put(0x1f4a3, R.drawable.emoji_1f4a3);
		EMOJIS.put(0x1f4a6, R.drawable.emoji_1f4a6);
		EMOJIS.put(0x1f4a9, R.drawable.emoji_1f4a9);
		EMOJIS.put(0x1f4af, R.drawable.emoji_1f4af);
		EMOJIS.put(0x1f4b0, R.drawable.emoji_1f4b0);
		EMOJIS.put(0x1f48b, R.drawable.emoji_1f48b);
		EMOJIS.put(0x1f004, R.drawable.emoji_1f004);
		EMOJIS.put(0x1f339, R.drawable.emoji_1f339);
		EMOJIS.put(0x1f37b, R.drawable.emoji_1f37b);
		EMOJIS.put(0x1f382, R.drawable.emoji_1f382);
		EMOJIS.put(0x1f3ca, R.drawable.emoji_1f3ca);
		EMOJIS.put(0x1f463, R.drawable.emoji_1f463);
		EMOJIS.put(0x1f494, R.drawable.emoji_1f494);
		EMOJIS.put(0x1f525, R.drawable.emoji_1f525);
		EMOJIS.put(0x2708, R.drawable.emoji_2708);
		EMOJIS.put(0x1f697, R.drawable.emoji_1f697);
		EMOJIS.put(0x1f684, R.drawable.emoji_1f684);
		// Steps by two over the pairs table: the even slot is the SoftBank char and the odd slot
		// is its code point. For example, 0xe403 gets the drawable stored under 0x1f614. A code
		// point absent from EMOJIS would store 0, and addEmojis would then leave that char as
		// text. This relies on the table having an even length.
		for (int i = 0; i < SOFTBANK_TO_UNICODE.length; i += 2) {
			SOFTBANK.put(SOFTBANK_TO_UNICODE[i], EMOJIS.get(SOFTBANK_TO_UNICODE[i + 1]));
		}
	}

	private EmojiconHandler() {
	}

	/**
	 * The range is inclusive at both ends and wider than the table. For example, 0xe001 passes
	 * this check but has no entry, so its lookup gives 0.
	 */
	public static boolean isSoftBankEmoji(char c) {
		return c >= 0xe001 && c <= 0xe537;
	}

	public static int getSoftbankEmojiResource(char c) {
		return SOFTBANK.get(c);
	}

	/**
	 * Gives 0 for any code point not put above, for example a plain letter 'a' (0x61).
	 */
	public static int getEmojiResource(int codePoint) {
		return EMOJIS.get(codePoint);
	}

	/** Puts a picture of the given size over each emoji of the text, in place of earlier ones. */
	public static void addEmojis(Context context, Spannable text, int emojiSize) {
		// Removes every ImageSpan in the text, not only those this method set. This method runs on
		// each text change, so without this step the spans would pile up over the same emoji.
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
			text.removeSpan(span);
		}
		int i = 0;
		while (i < text.length()) {
			// A surrogate pair at i becomes one code point. charCount is then 2 for 0x1f614, and 1
			// for 0x261d or for any SoftBank char.
			int codePoint = Character.codePointAt(text, i);
			int length = Character.charCount(codePoint);
			// When the single char lies in the SoftBank range, the Unicode table is never
			// consulted, even if the lookup there gives 0.
			int resource = isSoftBankEmoji(text.charAt(i)) ? getSoftbankEmojiResource(text.charAt(i)) : getEmojiResource(codePoint);
			if (resource != 0) {
				Drawable drawable = context.getResources().getDrawable(resource);
				// The picture is square, emojiSize by emojiSize. From EmojiconEditText this is the
				// text size in pixels.
				drawable.setBounds(0, 0, emojiSize, emojiSize);
				// The span covers both chars of a surrogate pair. EXCLUSIVE_EXCLUSIVE keeps text
				// typed at either edge outside the picture.
				text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Advancing by the code point's length means the low surrogate of a pair is never read
			// on its own.
			i += length;
		}
	}
}
