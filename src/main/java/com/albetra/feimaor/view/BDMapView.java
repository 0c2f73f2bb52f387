/*
 * Baidu map view for use inside scrolling parents: every intercept check asks the parent chain not
 * to intercept, then leaves touches inside its bounds to the map's children.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;

/**
 * 百度地图布局拦截器
 */
public class BDMapView extends MapView
{

	public BDMapView(Context context)
	{
		super(context);
	}

	public BDMapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public BDMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		getParent().requestDisallowInterceptTouchEvent(true);
		int x, y;
		x = (int) ev.getX();
		y = (int) ev.getY();
		Rect drawingRect = new Rect();
		this.getDrawingRect(drawingRect);
		// Points inside the drawing rectangle return false, so only events outside the view's
		// bounds are intercepted.
		return !drawingRect.contains(x, y);
	}

}
