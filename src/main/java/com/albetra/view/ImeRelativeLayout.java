package com.albetra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that reports its size changes, such as those the soft keyboard causes when the
 * window resizes for it.
 */
public class ImeRelativeLayout extends RelativeLayout {

	private LayoutListener listener;

	public ImeRelativeLayout(Context context) {
		super(context);
	}

	public ImeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(LayoutListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.OnResize(w, h, oldw, oldh);
		}
	}

	public interface LayoutListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}
}
