/*
 * Animation that sets a view's vertical scale through ViewCompat to each value interpolated
 * between the given start and end.
 */
package com.albetra.view.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ScaleYAnimation extends ViewAnimation {

    public ScaleYAnimation(View view, float from, float to) {
        super(view, from, to);
    }

    @Override
    protected void applyTransformation(View view, float transformation) {
        ViewCompat.setScaleY(view, transformation);
    }
}
