/*
 * Animation that moves a view vertically, setting its Y translation through ViewCompat to each
 * value interpolated between start and end.
 */
package com.albetra.view.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class TranslationYAnimation extends ViewAnimation {

    public TranslationYAnimation(View view, float from, float to) {
        super(view, from, to);
    }

    @Override
    protected void applyTransformation(View view, float transformation) {
        ViewCompat.setTranslationY(view, transformation);
    }
}
