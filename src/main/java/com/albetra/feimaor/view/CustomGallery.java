/*
 * Gallery that moves exactly one item per fling, whatever its speed, by turning the fling into a
 * left or right D-pad key press.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class CustomGallery extends Gallery
{

	public CustomGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomGallery(Context context)
	{
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Gallery#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// A finger moving right means going back, so it maps to DPAD_LEFT; returning true consumes
		// the fling.
		boolean isScrollingLeft = e2.getX() > e1.getX();
		int keyCode;
		if (isScrollingLeft)
		{
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else
		{
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
		return true;
	}
}
