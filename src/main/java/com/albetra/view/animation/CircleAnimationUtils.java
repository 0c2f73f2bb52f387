/*
 * Builds a looping animation for a BlurCircle that plays three stages one after another. First the
 * blur radius pulses, then the circle slides along X or Y, then it shrinks while its blur grows.
 * The stages are chained by start offsets inside one set. The set restarts itself each time it
 * ends while it is still the circle's current animation.
 */
package com.albetra.view.animation;

import android.graphics.BlurMaskFilter;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.albetra.view.BlurCircle;

public final class CircleAnimationUtils {

    public static Animation makeAnimation(final BlurCircle circle, boolean isHcFuyangAnimaion) {
        // With false, each stage keeps its own interpolator, and the stages are timed only by the
        // offsets set below.
        AnimationSet animationSet = new AnimationSet(false);
        Animation[] animations = {makeBlurRadiusAnimation(circle),
                isHcFuyangAnimaion ? makeTranslationXAnimation(circle) : makeTranslationYAnimation(circle),
                makeScaleAnimation(circle)};
        long startOffset = 0;
        for (Animation animation : animations) {
            animation.setStartOffset(startOffset);
            animationSet.addAnimation(animation);
            // Each stage starts when the previous one finishes. The blur stage lasts 300 ms × 2
            // plays = 600, so the slide starts at 600 and the shrink at 600 + 600 = 1200.
            startOffset += animation.getDuration() * (animation.getRepeatCount() + 1);
        }
        final AnimationSet finalAnimationSet = animationSet;
        finalAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The set restarts only if the circle still holds it, so starting another
                // animation on the circle or clearing its animation ends the loop.
                if (circle.getAnimation() == finalAnimationSet) {
                    circle.startAnimation(finalAnimationSet);
                }
            }
        });
        return animationSet;
    }

    private static Animation makeBlurRadiusAnimation(final BlurCircle circle) {
        // The end value is read from the circle's radius once, when this animation is built, so
        // later radius changes do not affect it.
        BlurRadiusAnimation animation = new BlurRadiusAnimation(circle, 0, circle.getCircleRadius());
        animation.setDuration(300);
        // 重复执行 2 次
        animation.setRepeatCount(1);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The solid blur style is used while the pulse runs, and the end listener puts
                // back a zero radius and the normal style.
                circle.setBlurStyle(BlurMaskFilter.Blur.SOLID);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                circle.setBlurRadius(0);
                // 停止动画效果后，恢复模糊效果
                circle.setBlurStyle(BlurMaskFilter.Blur.NORMAL);
            }
        });
        return animation;
    }

    private static Animation makeTranslationXAnimation(BlurCircle circle) {
        // The slide covers eight radii: a radius of 10 gives a translation from 0 to 80.
        TranslationXAnimation animation = new TranslationXAnimation(circle, 0, circle.getCircleRadius() * 8);
        animation.setDuration(600);
        return animation;
    }

    private static Animation makeTranslationYAnimation(BlurCircle circle) {
        TranslationYAnimation animation = new TranslationYAnimation(circle, 0, circle.getCircleRadius() * 8);
        animation.setDuration(600);
        return animation;
    }

    private static Animation makeScaleAnimation(BlurCircle circle) {
        // With true, scale and blur share one interpolator and move in step over the set's 300 ms.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(300);
        Animation[] animations = {new ScaleXAnimation(circle, 1, 0),
                                         new ScaleYAnimation(circle, 1, 0),
                                         new BlurRadiusAnimation(circle, 0, circle.getCircleRadius() * 2)};
        for (Animation animation : animations) {
            animationSet.addAnimation(animation);
        }
        return animationSet;
    }
}
