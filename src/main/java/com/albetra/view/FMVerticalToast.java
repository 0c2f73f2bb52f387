/*
 * A Toast whose whole view is one ImageView showing the given drawable, centered with the given
 * duration; makeText returns it without showing it.
 */
package com.albetra.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

public class FMVerticalToast extends Toast {

	public FMVerticalToast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, int res, int duration) {
		Toast result = new FMVerticalToast(context);
		ImageView img = new ImageView(context);
		img.setImageResource(res);
		result.setGravity(Gravity.CENTER, 0, 0);
		result.setDuration(duration);
		result.setView(img);
		return result;
	}

}
