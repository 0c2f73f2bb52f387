/*
 * Gallery that turns each child about the vertical axis by an angle proportional to its distance
 * from the centre, capped at maxAngle, and pushes it back in depth. Every constructor enables
 * static transformations so that getChildStaticTransformation runs for each child, measured
 * against the centerX set in onSizeChanged.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

import com.albetra.FmTmApplication;

public class CoverFlow extends Gallery {

	// The camera is used to rotate the images
	private Camera camera = new Camera();
	// The maximum angle the Child ImageView will be rotated by
	private int maxAngle = 60;
	// The Centre of the Coverflow
	private int centerX;

	public CoverFlow(Context context) {
		super(context);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int childWidth = child.getWidth();
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		if (childCenter == centerX) {
			transformImageBitmap((ImageView) child, t, 0);
		}
		else {
			// Example: a child 100 px wide whose centre sits 50 px left of centerX gets 30
			// degrees; at 200 px away, 120 is clamped to 60. Children must be ImageViews.
			rotationAngle = (int) ((float) (centerX - childCenter) / childWidth * maxAngle);

			if (Math.abs(rotationAngle) > maxAngle) {
				rotationAngle = (rotationAngle < 0) ? -maxAngle : maxAngle;
			}
			Math.floor((centerX - childCenter) / (childWidth == 0 ? 1 : childWidth));
			transformImageBitmap((ImageView) child, t, rotationAngle);
		}

		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		centerX = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void transformImageBitmap(ImageView child, Transformation t, int rotationAngle) {
		camera.save();
		final Matrix imageMatrix = t.getMatrix();
		// Layout-param width and height set the pivot, so children need explicit pixel sizes for
		// the turn to be about their centre.
		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		final int rotation = Math.abs(rotationAngle);

		// Use a camera sector to rotate the images in the Gallery
		camera.translate(0.0f, 0.0f, 100.0f);
		// Callers pass angles already clamped to maxAngle, so this push always applies after the
		// 100 forward step. It moves back 250 on 320-wide screens, 255 on 240-wide, imageWidth
		// minus 10 on 800-wide, and imageWidth otherwise.
		if (rotation <= maxAngle) {
			// Depth depends on the screen width
			final int screenWidth = FmTmApplication.getInstance().getScreenWidth();
			float depth = screenWidth == 320 ? -250.0f
					: screenWidth == 240 ? -255.0f : screenWidth == 800 ? -imageWidth + 10 : -imageWidth * 1.0f;
			camera.translate(0.0f, 0.0f, depth);
		}
		camera.rotateY(rotationAngle);
		camera.getMatrix(imageMatrix);
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
		// Restoring the camera keeps one child's translations from carrying into the next child.
		camera.restore();
	}
}
