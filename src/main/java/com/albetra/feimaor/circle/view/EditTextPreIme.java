/*
 * Edit text that takes the Back key before the input method sees it and passes it to the hosting
 * activity's onKeyDown.
 */
package com.albetra.feimaor.circle.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextPreIme extends EditText {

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
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Requires an Activity context, or this cast throws; onKeyDown receives both the down
			// event and the up event of the key.
			Activity a = (Activity) this.getContext();
			a.onKeyDown(KeyEvent.KEYCODE_BACK, event);
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		
		return handled;
	}
}
