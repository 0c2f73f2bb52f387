/*
 * Animation that sets a view's horizontal scale through ViewCompat to each value interpolated
 * between the given start and end.
 */
package com.albetra.view.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ScaleXAnimation extends ViewAnimation {

    public ScaleXAnimation(View view, float from, float to) {
        super(view, from, to);
    }

    @Override
    protected void applyTransformation(View view, float transformation) {
        ViewCompat.setScaleX(view, transformation);
    }
}
