/*
 * A ScrollView with fading edges turned off and damped vertical over-scroll. It intercepts touches
 * only when both the ScrollView and a gesture detector driven by MyScrollGestureListener agree.
 */
package com.albetra.feimaor.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MyScrollView extends ScrollView {
	
	private GestureDetector gestureDetector = new GestureDetector(new MyScrollGestureListener(this));
	public MyScrollView(Context context) {
		super(context);
		this.setFadingEdgeLength(0);
	}
	
	public MyScrollView(Context context ,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		this.setFadingEdgeLength(0);
	}
	
	public MyScrollView(Context context, AttributeSet attrs){
		super(context,attrs);
		this.setFadingEdgeLength(0);
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent event){  
        // Because && short-circuits, the detector only sees events the ScrollView already wants to
        // intercept.
        return super.onInterceptTouchEvent(event) && gestureDetector.onTouchEvent(event);  
    }  

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {		
		// Halve the vertical delta and allow up to 200px of vertical over-scroll.
		int deltaYProxy = (int) (deltaY * 0.5f);
		// Truncation can turn small moves into zero, so the raw delta is kept in that case: deltaY
		// 1 stays 1, while deltaY 7 becomes 3.
		if (deltaYProxy == 0)
			deltaYProxy = deltaY;
		
		return super.overScrollBy(deltaX, deltaYProxy, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, 200, isTouchEvent);

	}
}
