/*
 * An EditText that cannot be edited, so its text can be selected and copied while the cursor stays
 * hidden. Touch, key and menu handlers switch the cursor on only while a selection is being worked
 * with. Input method switching is removed from the context menu.
 */
package com.albetra.feimaor.circle.view;

import android.content.Context;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Description： 让TextView实现复制功能<br>
 */
public class TextViewCanCopy extends EditText {
	
	/**
	 * -1 means no tap on a selection has been seen; otherwise it holds the selection start from
	 * that first tap.
	 */
	int tapSelectionStart = -1;
	
	public TextViewCanCopy(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCursorVisible(false);
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
		return super.getDefaultMovementMethod();
	}
	@Override
	public boolean getDefaultEditable() {
			return false;
	}

	/**
	 * 覆盖TextView中的方法，处理上下文菜单项。
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
		this.setCursorVisible(true);
		boolean result = true;
		switch (id) {
		// Switching the input method is refused and reported as not handled.
		case android.R.id.switchInputMethod:
			result = false;
			this.setCursorVisible(false);
			break;
		default:
			result = super.onTextContextMenuItem(id);
			if (id == android.R.id.copy) {
				// 选择复制后，不显示光标
				this.setCursorVisible(false);
			}
			break;
		}
		return result;
	}

	/**
	 * 重载父类对Context Menu的处理，移除Input Method菜单项。
	 */
	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		boolean inputMethodTarget = isInputMethodTarget();
		if (inputMethodTarget) {
			// The item is removed only when this view is an input method target.
			menu.removeItem(android.R.id.switchInputMethod);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		result = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Taps on an existing selection alternate: the first shows the cursor, the second
			// hides it and resets the marker.
			if (hasSelection()) {
				if (tapSelectionStart == -1) {
					// 第一次点击的时候选项光标
					this.setCursorVisible(true);
					tapSelectionStart = this.getSelectionStart();
				} else {
					// 第二次点击的时候不选项光标
					this.setCursorVisible(false);
					tapSelectionStart = -1;
				}
			} else {
				// 不选中就不显示
				this.setCursorVisible(false);
			}
		} else {
			// Any event other than a press hides the cursor.
			this.setCursorVisible(false);
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		result = super.onKeyDown(keyCode, event);
		// 没有选中文字时隐藏光标
		if (!hasSelection()) {
			this.setCursorVisible(false);
			tapSelectionStart = -1;
		}
		return result;
	}
	
	
}
