/*
 * Animates a BlurCircle's blur radius by passing each value interpolated between the given start
 * and end to setBlurRadius.
 */
package com.albetra.view.animation;

import android.view.View;

import com.albetra.view.BlurCircle;

final class BlurRadiusAnimation extends ViewAnimation {

    BlurRadiusAnimation(BlurCircle view, float from, float to) {
        super(view, from, to);
    }

    @Override
    protected void applyTransformation(View view, float transformation) {
        ((BlurCircle) view).setBlurRadius(transformation);
    }
}
