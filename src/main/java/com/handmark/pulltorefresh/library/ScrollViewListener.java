package com.handmark.pulltorefresh.library;

/**
 * Hears each scroll of an ObservableScrollView: the new and the old scroll position.
 */
public interface ScrollViewListener {

	void onScrollChanged(int x, int y, int oldx, int oldy);
}
