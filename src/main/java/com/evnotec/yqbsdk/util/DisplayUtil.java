package com.evnotec.yqbsdk.util;

import android.content.Context;

public class DisplayUtil {
	/** Density-independent pixels to pixels, rounded. */
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
