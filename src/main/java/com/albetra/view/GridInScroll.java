/*
 * A GridView that measures tall enough to hold all its rows at once, so a scrolling parent does
 * the scrolling and the grid never scrolls itself.
 */
package com.albetra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class GridInScroll extends GridView {
    public GridInScroll(Context context) {
        super(context);
    }

    public GridInScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridInScroll(Context context, AttributeSet attrs,
                      int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec,
                          int heightMeasureSpec) {
        // 让高度足够展开全部内容
        int expandSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        // The height limit is the largest size a MeasureSpec can carry, since its top two bits
        // hold the mode; AT_MOST lets the grid pick its full content height. Width passes through.
        super.onMeasure(widthMeasureSpec, expandSpec);

    }
}
