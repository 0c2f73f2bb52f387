/*
 * Makes an image button react only where its drawn image is not transparent. On each touch event
 * it draws itself into an ARGB_8888 bitmap, reads the pixel under the finger and checks its alpha
 * byte.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class TrapezoidImageButton extends ImageButton {

	public TrapezoidImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public TrapezoidImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public TrapezoidImageButton(Context context) {
		super(context);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		float x = event.getX();
		float y = event.getY();
		Bitmap image = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		this.draw(canvas);
		int px = (int) x;
		int py = (int) y;
		int pixel = 0;
		if (px >= 0 && px < getWidth()
				&& py >= 0 && py < getHeight()) { // 防止越界，导致闪退
			pixel = image.getPixel(px, py);
			if (image != null && !image.isRecycled()) {
				image.recycle();
			}
			if ((pixel & 0xff000000) != 0) { // 最高8位是透明度，为0时完全透明
				result = true;

			}

		}
		// A down outside the view or on a transparent pixel returns false, so views below can take
		// the touch; any other event, and an opaque down, goes to ImageButton.
		if (result || event.getAction() != MotionEvent.ACTION_DOWN) { // 在透明区域按下时不响应
			return super.onTouchEvent(event);
		}
		return false;
	}
}
