package com.albetra.emojicon.emoji;

import java.io.Serializable;

/**
 * One emoji, kept as the text that stands for it. Code point 0 gives the one-char "\0" text that
 * the pages use for their delete key.
 */
public class Emojicon implements Serializable {

	private static final long serialVersionUID = 1L;

	private String emoji;

	private Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public static Emojicon fromChar(char ch) {
		return new Emojicon(Character.toString(ch));
	}

	public String getEmoji() {
		return emoji;
	}
}
