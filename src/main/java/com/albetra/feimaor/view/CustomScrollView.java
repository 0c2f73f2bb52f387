/*
 * A vertical scroll view that, once inflated, resizes its single child to a fixed fraction of the
 * screen width. It also feeds every touch event to a gesture detector built on
 * ScrollGestureListener, alongside normal scrolling.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.albetra.feimaor.FeimaorApplication;

public class CustomScrollView extends ScrollView{
	
	private int contentWidth = FeimaorApplication.getInstance().getScreenWidth();

	public CustomScrollView(Context context) {
		super(context);
		// Field initializers, including gestureListener, run before this body, so the listener
		// already exists when the detector is built.
		initGestureDetector();
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestureDetector();

	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View v = this.getChildAt(0);
		// The width is the screen width divided by 1.116 and truncated: a 1080 px screen gives 967
		// px.
		LayoutParams param = new FrameLayout.LayoutParams((int)(contentWidth /1.116), LayoutParams.MATCH_PARENT);
		v.setLayoutParams(param);
	}

	private GestureDetector gestureDetector;


	private void initGestureDetector() {
		
		gestureDetector = new GestureDetector(getContext(), gestureListener);
	}

	private GestureDetector.OnGestureListener gestureListener = new ScrollGestureListener(this);

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The non-short-circuit | passes each event to the detector even when scrolling has
		// already consumed it.
		return super.dispatchTouchEvent(ev) | gestureDetector.onTouchEvent(ev);
	}

}
