/*
 * Lays out children in rows from left to right, starting a new row when the next child would pass
 * the layout's width, with horizontalSpacing after each child. onMeasure and onLayout walk the
 * children with the same wrap rule. maxLines, set through setMaxLines, caps the rows in both, and
 * children past the last row are not laid out.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.albetra.feimaor.R;

public class FMFlowLayout extends ViewGroup {
    
    private int horizontalSpacing = 0;
    /**
     * -1 never equals a row count, so by default rows are unlimited.
     */
    private int maxLines = -1;
    
    public FMFlowLayout(Context context) {
	super(context);
	
    }
    
    public FMFlowLayout(Context context, AttributeSet attr) {
	super(context, attr);
	TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.flowLayout);
	horizontalSpacing = typedArray.getDimensionPixelOffset(0, 0);
	typedArray.recycle();
    }
    
    public FMFlowLayout(Context context, AttributeSet attr,int defStyle) {
	super(context, attr,defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
	// Children must be measured before their sizes are read below.
	measureChildren(widthMeasureSpec, heightMeasureSpec);
	final int width = getMeasuredWidth();
	final int count = getChildCount();
	int xpos = 0;
	int ypos = 0;
	int childHeightForRow = 0;
        int lines = 0;
	for(int i =0 ; i != count ; ++i){
	    final View child = getChildAt(i);
	    final int childWidth = child.getMeasuredWidth();
	    final int childHeight = child.getMeasuredHeight();
	    if(xpos + childWidth > width){
		lines++;
		// With maxLines 2 the second wrap stops the loop, so the height covers exactly two rows,
		// matching onLayout.
		if(lines == maxLines) break;
		xpos = 0;
		ypos += childHeightForRow;
		childHeightForRow = 0;
	    }
	    xpos += childWidth + horizontalSpacing;
	    if(childHeight > childHeightForRow)
		childHeightForRow = childHeight;
	}
	setMeasuredDimension(width, ypos + childHeightForRow);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	final int width = getWidth();
	int xpos = 0;
	int ypos = 0;
	int childHeightForRow = 0;
	int currentLine = 1;
	final int count = getChildCount();
	for(int i =0 ; i != count ; ++i){
	    final View child = getChildAt(i);
	    final int childWidth = child.getMeasuredWidth();
	    final int childHeight = child.getMeasuredHeight();
	    // The spacing after the previous child counts toward the test: with width 300, spacing 10
	    // and 140-wide children, two fit on a row at 0 and 150, and the third wraps.
	    if(xpos + childWidth > width){
		if(currentLine == maxLines) break;
		currentLine++;
		xpos = 0;
		ypos += childHeightForRow;
		childHeightForRow = 0;
	    }
	    child.layout(xpos, ypos, xpos + childWidth, ypos + childHeight);
	    xpos += childWidth + horizontalSpacing;
	    if(childHeight > childHeightForRow)
		childHeightForRow = childHeight;
	}
    }
    
    public void setMaxLines(int lines){
	maxLines = lines;
	requestLayout();
    }
}
