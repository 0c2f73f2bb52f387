/*
 * An EmojiconEditText that takes the back key before the input method sees it, passes it to the
 * hosting Activity's onKeyDown and reports it handled, so back does not merely close the soft
 * keyboard.
 */
package com.albetra.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.albetra.emojicon.EmojiconEditText;

public class EditTextPreIme extends EmojiconEditText {

	public EditTextPreIme(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditTextPreIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextPreIme(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		boolean handled;
		// The view's context must be an Activity, or the cast throws.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			((Activity) getContext()).onKeyDown(KeyEvent.KEYCODE_BACK, event);
			handled = true;
		} else {
			handled = super.dispatchKeyEventPreIme(event);
		}
		return handled;
	}
}
