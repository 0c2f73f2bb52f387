/*
 * Lets ViewPager decide touch interception, but prints and swallows any exception it throws.
 */
package com.albetra.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** 扩展ViewPager，忽略拦截触摸事件时抛出的异常 **/
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stays false when super throws, so the event goes on to the children instead of being
        // taken by the pager.
        boolean intercepted = false;
        try {
            intercepted = super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }    	
    	return intercepted;
    }

}
