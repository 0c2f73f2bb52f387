package com.evnotec.yqbsdk.util;

import android.content.Context;

/**
 * The SDK ships no R of its own: it finds its resources in the host app by name.
 */
public class Resources {
	/** The id of the host app's resource of that type ("string", "layout", ...) and name; 0 if none. */
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
