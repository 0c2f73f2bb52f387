package com.android.Mobi.fmutils.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 磁盘缓存Controller类<br>
 * 
 */
public class DiskCacheController {

	private static DiskCacheController mUtil;
	private DiskCache mDiskCache;
	final private Context mContext;

	/**
	 * Caps the disk cache at 50 × 1024 × 1024 = 52,428,800 bytes.
	 */
	public DiskCacheController(Context c) {
		mContext = c;
		mDiskCache = new DiskCache(getCacheSpace(), 50 * 1024 * 1024);
	}

	/**
	 * Keeps the first context it receives. Later contexts are ignored.
	 */
	public static DiskCacheController newInstance(Context context) {
		if (mUtil == null) {
			mUtil = new DiskCacheController(context);
		}
		return mUtil;
	}

	/**
	 * Uses external app storage when it is mounted and internal storage otherwise, and creates the
	 * "cache" subdirectory there.
	 */
	private File getCacheSpace() {
		String mCahePath;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			mCahePath = mContext.getExternalFilesDir(null).getAbsolutePath();
		} else {
			mCahePath = mContext.getFilesDir().getAbsolutePath();
		}
		File mCacheFile = new File(mCahePath, "cache");
		if (!mCacheFile.exists()) {
			mCacheFile.mkdirs();
		}
		return mCacheFile;
	}

	public DiskCache getDiskCache() {
		return mDiskCache;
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
