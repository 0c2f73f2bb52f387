/*
 * Draws a gray stroked arc that rotates while its two ends chase each other, driven by a repeating
 * Animation attached to the host view. The animation stores rotation, startTrim and endTrim as
 * fractions of a full turn and invalidates the drawable; draw turns these fractions into angles.
 * On each repeat the current values become the next cycle's starting point, so they keep
 * accumulating instead of resetting. The animation is created lazily in start, and isRunning reads
 * it.
 */
package com.albetra.view.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public final class AnimatedArcDrawable extends Drawable implements Animatable {

    /**
     * Stroke width and ring radius are in dp, scaled by screen density; e.g. at density 2 the
     * stroke is 8 px.
     */
    private final float strokeWidth;
    private final float centerRadius;
    private final Paint paint = new Paint();
    private final View view;
    private Animation animation;
    private float rotation;
    private float startTrim;
    private float endTrim;
    private float startingRotation;
    private float startingStartTrim;
    private float startingEndTrim;

    public AnimatedArcDrawable(View view) {
        this.view = view;

        float density = view.getResources().getDisplayMetrics().density;
        strokeWidth = 4f * density;
        centerRadius = 12.5f * density;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xffc1c1c1);
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and color filter are ignored; the paint color stays fixed.
     */
    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter cf) {
    }

    public void draw(Canvas canvas) {
        RectF oval = new RectF(getBounds());
        // The oval is inset by three stroke widths, so the stroke stays well inside the bounds.
        oval.inset(strokeWidth * 3f, strokeWidth * 3f);
        // Rotation and trims are fractions of a turn; e.g. rotation 0.25, startTrim 0 and endTrim
        // 0.1 give a 36-degree arc starting at 90 degrees.
        float startAngle = (rotation + startTrim) * 360f;
        float endAngle = (rotation + endTrim) * 360f;
        float sweepAngle = endAngle - startAngle;

        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }

    public boolean isRunning() {
        return animation.hasStarted() && !animation.hasEnded();
    }

    public void start() {
        if (animation == null) {
            animation = new Animation() {

                private final float startTrimDuration = 0.5f;
                private final float endTrimDelay = 0.5f;
                private final Interpolator arcInterpolator = new FastOutSlowInInterpolator();
                private final float maxArc = 0.6f;
                private final float minArc = (float) Math.toRadians(strokeWidth / (2 * Math.PI * centerRadius));

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    rotation = startingRotation + interpolatedTime;

                    // In the first half of each cycle only the start trim moves, and in the second
                    // half only the end trim. Each moves by maxArc - minArc, eased by
                    // arcInterpolator, so the gap between the ends opens and then closes, while
                    // rotation adds one full turn per cycle.
                    if (interpolatedTime <= startTrimDuration) {
                        startTrim = startingStartTrim + (maxArc - minArc) *
                                arcInterpolator.getInterpolation(interpolatedTime / startTrimDuration);
                    }
                    if (interpolatedTime > endTrimDelay) {
                        endTrim = startingEndTrim + (maxArc - minArc) *
                                arcInterpolator.getInterpolation(
                                        (interpolatedTime - endTrimDelay) / (1f - endTrimDelay));
                    }

                    invalidateSelf();
                }
            };

            // Each cycle lasts 1332 ms. The linear interpolator keeps interpolatedTime
            // proportional to elapsed time, so arcInterpolator alone supplies the easing.
            animation.setDuration(1332);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                // Carries the values forward; without this, each repeat would jump back to the
                // first cycle's angles.
                public void onAnimationRepeat(Animation animation) {
                    startingRotation = rotation;
                    startingStartTrim = startTrim;
                    startingEndTrim = endTrim;
                }

                public void onAnimationEnd(Animation animation) {
                }
            });

            // The host view runs the animation; applyTransformation leaves the view's
            // Transformation alone and only updates this drawable.
            view.startAnimation(animation);
        }
    }

    public void stop() {
        // Rotation and trims stay at their last values after the animation is cleared.
        view.clearAnimation();
    }
}
