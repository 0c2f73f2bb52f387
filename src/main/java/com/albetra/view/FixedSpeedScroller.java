package com.albetra.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all last the time given by setTime, whatever duration is asked for.
 * ImageBanner puts it into its ViewPager to set the page-change speed.
 */
public class FixedSpeedScroller extends Scroller {

	private int time = 250;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setTime(int time) {
		this.time = time;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, time);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, time);
	}
}
