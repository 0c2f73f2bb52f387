/*
 * TextView that can draw a blue horizontal line through the middle of its text, switched on and
 * off by setDeleteEnable.
 */
package com.albetra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class ClearTextView extends TextView
{
  private boolean enable;

  public ClearTextView(Context context)
  {
    super(context);
  }

  public ClearTextView(Context context, AttributeSet attrs)
  {
    super(context,attrs);
  }
  
  public ClearTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // The line spans exactly the measured width of the text, at half the view height.
    if (this.enable)
    {
      Paint paint = getPaint();
      paint.setColor(Color.BLUE);
      String text = (String)getText();
      float textWidth = paint.measureText(text);
      float startX = 0.0F;
      float stopX = 0.0F;
      getGravity();
      // 21 = Gravity.RIGHT | Gravity.CENTER_VERTICAL
      if (getGravity() == 21)
      {
        startX = getWidth()-getPaddingRight() - textWidth;
        stopX = getWidth()-getPaddingRight();
      }
      else
      {
        startX = getPaddingLeft();
        stopX = getPaddingLeft() + textWidth;
      }
      canvas.drawLine(startX,getHeight()/2,stopX,getHeight()/2, paint);
    }
  }

  public void setDeleteEnable(boolean enable)
  {
    // invalidate forces a redraw so the line appears or disappears at once.
    this.enable = enable;
    invalidate();
  }
}
