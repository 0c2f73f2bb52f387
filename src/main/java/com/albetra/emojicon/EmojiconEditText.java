package com.albetra.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that shows the emoji of its text as pictures the size of the text, as it is typed.
 */
public class EmojiconEditText extends EditText {

	public EmojiconEditText(Context context) {
		super(context);
	}

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (getText() != null) {
			EmojiconHandler.addEmojis(getContext(), getText(), (int) getTextSize());
		}
	}
}
