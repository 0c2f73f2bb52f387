/*
 * Base for animations that drive one property of the view they were built with. Each frame maps
 * the interpolated time linearly onto the from–to range and hands the value to the subclass,
 * leaving the framework Transformation untouched.
 */
package com.albetra.view.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class ViewAnimation extends Animation {

    private final View view;
    private final float from;
    private final float to;

    protected ViewAnimation(View view, float from, float to) {
        this.view = view;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // From 1 to 0 at interpolated time 0.25, the value is 1 + (0 − 1) × 0.25 = 0.75.
        applyTransformation(view, from + (to - from) * interpolatedTime);
    }

    protected abstract void applyTransformation(View view, float transformation);
}
