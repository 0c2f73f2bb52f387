/*
 * TextView that can draw a strike line through its text at half its height, as wide as the
 * measured text; setDeleteEnable toggles the line and redraws.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 带删除线的TextView
 */
public class ClearTextView extends TextView
{

	/**
	 * 标记
	 */
	private boolean deleteEnabled;

	public ClearTextView(Context context)
	{
		super(context);
	}

	public ClearTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ClearTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.TextView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// 如果是可用的
		if (deleteEnabled)
		{
			// Drawn after super.onDraw so the line lies over the text, using the view's own paint
			// turned blue.
			Paint paint = getPaint();
			paint.setColor(Color.BLUE);
			float measureText = paint.measureText((String) getText());
			int gravity = getGravity();
			float startX, stopX;
			// Only gravity of exactly right plus center-vertical anchors the line to the right
			// padding: width 200, right padding 10 and text 80 wide give a line from 110 to 190.
			// Any other gravity starts the line at the left padding.
			if (getGravity() == Gravity.RIGHT + Gravity.CENTER_VERTICAL)
			{
				startX = getWidth() - getPaddingRight() - measureText;
				stopX = getWidth() - getPaddingRight();
			} else
			{
				startX = getPaddingLeft();
				stopX = getPaddingLeft() + measureText;
			}

			canvas.drawLine(startX, getHeight() / 2, stopX, getHeight() / 2, paint);
		}
	}

	/**
	 * 设置是否显示删除线
	 * @param enable
	 */
	public void setDeleteEnable(boolean enable)
	{
		deleteEnabled = enable;
		invalidate();
	}

}
