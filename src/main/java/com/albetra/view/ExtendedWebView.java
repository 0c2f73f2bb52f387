/*
 * Each scroll-position change goes to one optional listener after the WebView's own handling, with
 * the new and previous left and top offsets.
 */
package com.albetra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports each scroll of its content to a listener.
 */
public class ExtendedWebView extends WebView {

	private OnScrollChangedListener listener;

	public ExtendedWebView(Context context) {
		super(context);
	}

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, the default, scrolls go unreported; a later set call replaces the
		// earlier listener, and null turns reporting off.
		if (listener != null) {
			listener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public interface OnScrollChangedListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}
}
