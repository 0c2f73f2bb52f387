/*
 * A view that draws four colored dots spaced evenly on a ring around its centre; RefreshLayout
 * uses it as its pull indicator and shrinks the ring through setRingScale.
 */
package com.albetra.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class CirclesRing extends View {

    private final static int[] CIRCLE_COLORS = {
            0xfff04040,
            0xfff8a602,
            0xff90c000,
            0xff30b0e0,
    };

    private final float circleRadius;
    private final float ringRadius;
    private final Paint paint;
    private float ringScale = 1f;

    CirclesRing(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        ringRadius = 12f * density;
        circleRadius = 6f * density;
        paint = new Paint();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(calculateSize(widthMeasureSpec), calculateSize(heightMeasureSpec));
    }

    protected void onDraw(Canvas canvas) {
        float x0 = canvas.getWidth() / 2f;
        float y0 = canvas.getHeight() / 2f;
        // The scale shrinks only the ring radius, not the dots, so at scale 0 all four dots stack
        // at the centre.
        float ringRadius = this.ringRadius * ringScale;
        double degree = 0;
        // 90 degrees between dots. The first sits at 0 degrees, right of centre, and because y
        // grows downward the rest follow clockwise.
        double degreeIncrement = 360f / CIRCLE_COLORS.length;

        for (int color : CIRCLE_COLORS) {
            paint.setColor(color);
            canvas.drawCircle(
                    (float) (x0 + ringRadius * Math.cos(Math.toRadians(degree))),
                    (float) (y0 + ringRadius * Math.sin(Math.toRadians(degree))),
                    circleRadius, paint
            );

            degree += degreeIncrement;
        }
    }

    private int calculateSize(int measureSpec) {
        // Ring diameter plus one dot diameter, rounded; at density 2 that is (24 + 12) * 2 = 72
        // px.
        int desiredSize = (int) ((ringRadius + circleRadius) * 2f + 0.5f);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                return desiredSize;
            case MeasureSpec.AT_MOST:
                return Math.min(desiredSize, specSize);
            case MeasureSpec.EXACTLY:
                return specSize;
            default:
                return specSize;
        }
    }

    float getRingScale() {
        return ringScale;
    }

    void setRingScale(float ringScale) {
        this.ringScale = ringScale;
        // Redraws so that a scale change made during a drag or animation shows at once.
        invalidate();
    }
}
