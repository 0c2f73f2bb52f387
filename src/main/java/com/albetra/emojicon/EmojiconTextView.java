/*
 * Every text set on this view goes through the setText override, because TextView sends its other
 * setText forms to this one. A copy of the text is made there, emoji are added at the text size of
 * that moment, and then TextView stores it. A later text size change does not resize emoji already
 * set.
 */
package com.albetra.emojicon;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows the emoji of its text as pictures the size of the text.
 */
public class EmojiconTextView extends TextView {

	public EmojiconTextView(Context context) {
		super(context);
	}

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Null and empty text skip the builder and reach TextView unchanged. Any other
		// CharSequence is copied into a SpannableStringBuilder, so addEmojis works on the copy and
		// not on the caller's object.
		if (text != null && text.length() > 0) {
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			EmojiconHandler.addEmojis(getContext(), builder, (int) getTextSize());
			text = builder;
		}
		super.setText(text, type);
	}
}
