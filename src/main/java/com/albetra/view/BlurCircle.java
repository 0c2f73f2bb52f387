/*
 * Custom view that draws one orange filled circle centred in the view, with an edge that can be
 * blurred by a BlurMaskFilter. The radius is read from theme attributes once at construction,
 * while setBlurRadius and setBlurStyle change the blur later and trigger a redraw.
 */
package com.albetra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.albetra.R;

/*  模糊效果圆  */
public final class BlurCircle extends View {
    private final float circleRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float blurRadius;
    private BlurMaskFilter.Blur blurStyle;

    @SuppressWarnings("deprecation")
	public BlurCircle(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // BlurMaskFilter only works without hardware acceleration
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Reads R.styleable.BlurCircle with R.style.BlurCircle as default style; index 0 is the
        // first attribute of that styleable, and 0 px is used if it is absent.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.BlurCircle, 0, R.style.BlurCircle);
        circleRadius = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
        paint.setColor(context.getResources().getColor(R.color.orange));
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(measureDimension(widthMeasureSpec), measureDimension(heightMeasureSpec));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The filter is rebuilt on each draw from the current fields; a blur radius of 0 or less
        // draws a sharp circle.
        if (blurRadius > 0f) {
            paint.setMaskFilter(new BlurMaskFilter(blurRadius, blurStyle));
        } else {
            paint.setMaskFilter(null);
        }

        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, circleRadius, paint);  
    }

    private int measureDimension(final int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int preferred;

        int size = MeasureSpec.getSize(measureSpec);

        // Asks for four times the radius, rounded, e.g. radius 12 px gives 48 px, leaving space
        // around the circle's 24 px diameter.
        int wantedSize = (int) (circleRadius * 4 + 0.5);

        // EXACTLY takes the parent's size, AT_MOST the smaller of that and the wanted size, and
        // UNSPECIFIED the wanted size.
        switch (mode) {
            case MeasureSpec.EXACTLY:
                preferred = size;
                break;
            case MeasureSpec.AT_MOST:
                preferred = Math.min(size, wantedSize);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                preferred = wantedSize;
                break;
        }
        return preferred;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setBlurRadius(float blurRadius) {
        this.blurRadius = blurRadius;
        invalidate();
    }

    public void setBlurStyle(BlurMaskFilter.Blur blurStyle) {
        this.blurStyle = blurStyle;
        invalidate();
    }
}
