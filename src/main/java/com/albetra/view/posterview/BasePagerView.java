/*
 * Lets callers pass the nested listener type, which is a plain ViewPager listener;
 * setOnPageChangeListener adds it beside listeners already registered instead of replacing them.
 */
package com.albetra.view.posterview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of PagerView, with its own page-change listener type.
 */
public class BasePagerView extends ViewPager {

	public BasePagerView(Context context) {
		super(context);
	}

	public BasePagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		addOnPageChangeListener(listener);
	}

	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}
}
