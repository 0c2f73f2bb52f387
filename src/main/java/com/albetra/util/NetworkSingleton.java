/*
 * Holds one request queue and one image loader for the whole app, both created together on the
 * first getInstance call. The loader sends its requests through that queue and stores bitmaps in
 * the application's shared bitmap cache.
 */
package com.albetra.util;

import android.content.Context;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.FmTmApplication;

public final class NetworkSingleton {
	private static NetworkSingleton instance;
	private final RequestQueue requestQueue;
	private final ImageLoader imageLoader;

	public static NetworkSingleton getInstance(Context context) {
		if (instance == null) {
			// Keeps only the application context, so no activity is held.
			instance = new NetworkSingleton(context.getApplicationContext());
		}
		return instance;
	}

	private NetworkSingleton(Context context) {
		requestQueue = FMutils.newRequestQueue(context);
		imageLoader = new SelfImageoader(requestQueue, FmTmApplication.getInstance().getBitmapImageCache());
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
