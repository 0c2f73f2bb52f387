/*
 * Scroll view that calls a BorderListener's onTop at offset 0 and its onScroll with the new offset
 * elsewhere, except at the bottom of its first child.
 */
package com.albetra.feimaor.circle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class BorderScrollView extends ScrollView {
	private View contentView;
	private BorderListener borderListener;

	public BorderScrollView(Context context) {
		super(context);
	}

	public BorderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BorderScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// Top reached: notify the listener; otherwise report the scroll position (bottom does nothing)
		if (contentView == null || contentView.getMeasuredHeight() > getScrollY() + getHeight()) {
			if (getScrollY() == 0) {
				if (borderListener != null) {
					borderListener.onTop();
				}
			} else if (borderListener != null) {
				borderListener.onScroll(t);
			}
		} else {
			if (borderListener != null) {

			}
		}
	}

	public void setOnBorderListener(final BorderListener listener) {
		borderListener = listener;

		if (listener != null) {
			// The child is captured only once; if there is no child yet, contentView stays null
			// until a later call.
			if (contentView == null)
				contentView = getChildAt(0);
		}
	}
}
