/*
 * ImageView that draws one or two text lines over its image; setDate sets both together and
 * redraws. Each line is centred when it fits, or otherwise cut short with an ellipsis and drawn
 * 10dp from the left. With two lines, the second text sits at mid-height and the first 20dp below
 * it.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.albetra.FmTmApplication;

public class CustomImageView extends ImageView
{

	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
	private int screenWidth = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels;
	private String primaryText;
	private String secondaryText;

	public CustomImageView(Context context)
	{
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CustomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// An empty primary text draws nothing, even when a secondary text is set.
		if (!TextUtils.isEmpty(primaryText))
		{

			Paint textPaint = new Paint();
			// Text size comes from screen-width bands: 20 px at 720 and up, 18 for 480 to 719, 13
			// for 320 to 479, and 13 scaled by density below that.
			if (screenWidth >= 720)
			{
				textPaint.setTextSize(20);
			} else if (screenWidth >= 480 && screenWidth < 720)
			{
				textPaint.setTextSize(18);
			} else if (screenWidth >= 320 && screenWidth < 480)
			{
				textPaint.setTextSize(13);
			} else
			{
				textPaint.setTextSize(13 * density);
			}
			textPaint.setColor(Color.rgb(151, 124, 9));
			float primaryTextWidth = textPaint.measureText(primaryText);
			// Half the height is used as the text baseline, not its centre.
			int y = getHeight() / 2;
			float primaryTextPositionX = 0.0f;
			String primaryTextString = "";
			// Truncation starts when the text is wider than the view, but the result must fit
			// within width minus 30dp; width 300 at density 2 leaves 240. Characters are dropped
			// from the end one at a time.
			if (primaryTextWidth > getWidth())
			{
				// If even one character plus the ellipsis is too wide, that last attempt is drawn
				// at x 0.
				for (int i = 0; i < primaryText.length(); i++)
				{
					primaryTextString = primaryText.substring(0, primaryText.length() - i) + "...";
					if (textPaint.measureText(primaryTextString) > (getWidth() - 30 * density))
					{
						continue;
					}
					primaryTextPositionX = 10 * density;
					break;
				}
			} else
			{
				primaryTextString = primaryText;
				primaryTextPositionX = (getWidth() - primaryTextWidth) / 2;
			}
			//单个
			if (TextUtils.isEmpty(secondaryText))
			{
				canvas.drawText(primaryTextString, primaryTextPositionX, y, textPaint);

			} else
			{
				float secondaryTextPositionX = 0.0f;
				String secondaryTextString = "";

				float secondaryTextWidth = textPaint.measureText(secondaryText);
				if (secondaryTextWidth > getWidth())
				{
					for (int i = 0; i < secondaryText.length(); i++)
					{
						secondaryTextString = secondaryText.substring(0, secondaryText.length() - i) + "...";
						if (textPaint.measureText(secondaryTextString) > (getWidth() - 30 * density))
						{
							continue;
						}
						secondaryTextPositionX = 10 * density;
						break;
					}
				} else
				{
					secondaryTextString = secondaryText;
					secondaryTextPositionX = (getWidth() - secondaryTextWidth) / 2;
				}

				canvas.drawText(secondaryTextString, secondaryTextPositionX, y, textPaint);
				canvas.drawText(primaryTextString, primaryTextPositionX, y + (20 * density), textPaint);
			}
		}

	}

	public void setDate(String date1, String date2)
	{
		this.primaryText = date1;
		this.secondaryText = date2;
		invalidate();

	}

}
