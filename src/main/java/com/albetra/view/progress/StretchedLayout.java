/*
 * A FrameLayout whose width is measured as the parent's measured width minus its horizontal
 * padding, keeping the width mode it was given; height is measured normally.
 */
package com.albetra.view.progress;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class StretchedLayout extends FrameLayout {

    public StretchedLayout(Context context) {
        super(context);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Needs a View parent that is already measured, because its measured width is read here.
        View parent = (View) getParent();
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(
                        parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight(),
                        MeasureSpec.getMode(widthMeasureSpec)
                ), heightMeasureSpec
        );
    }
}
