/*
 * Owns a DiskCache rooted in a "cache" folder and clears it on request. The folder sits under the
 * app's external files directory, or its internal one when external storage isn't mounted.
 * newInstance shares one controller, so the context from the first call is the one every caller
 * gets back.
 */
package com.android.Mobi.fmutils.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 磁盘缓存Controller类<br>
 * 
 */
public class DiskCacheController {

	private static DiskCacheController mInstance;
	private DiskCache mDiskCache;
	final private Context mContext;

	public DiskCacheController(Context context) {
		mContext = context;
		// 50 * 1024 * 1024 is 52428800 bytes.
		mDiskCache = new DiskCache(getCacheSpace(), 50 * 1024 * 1024);
	}

	public static DiskCacheController newInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DiskCacheController(context);
		}
		return mInstance;
	}

	/**
	 * Recomputed on each call, so clearCache uses the folder that matches the storage state at
	 * that moment.
	 */
	private File getCacheSpace() {
		String cachePath;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			cachePath = mContext.getExternalFilesDir(null).getAbsolutePath();
		} else {
			cachePath = mContext.getFilesDir().getAbsolutePath();
		}
		File cacheDir = new File(cachePath, "cache");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	public DiskCache getDiskCache() {
		return mDiskCache;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * 删除全部磁盘缓存
	 */
	public void clearCache() {
		mDiskCache.clearCache();
		// Walks the cache directory and deletes every file in it, but leaves the
		// directories in place.
		clearFile(getCacheSpace());
	}

	private void clearFile(File file) {
		if (file.isDirectory()) {
			File[] listFiles = file.listFiles();
			for (File f : listFiles) {
				clearFile(f);
			}
		} else {
			file.delete();
		}
	}

}
