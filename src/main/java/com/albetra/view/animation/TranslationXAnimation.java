/*
 * Animation that moves a view sideways, setting its X translation through ViewCompat to each value
 * interpolated between start and end.
 */
package com.albetra.view.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class TranslationXAnimation extends ViewAnimation {
    public TranslationXAnimation(View view, float from, float to) {
        super(view, from, to);
    }

    @Override
    protected void applyTransformation(View view, float transformation) {
        ViewCompat.setTranslationX(view, transformation);
    }
}
