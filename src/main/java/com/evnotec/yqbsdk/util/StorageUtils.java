/*
 * Picks app storage directories and uses external storage only when it is mounted and
 * WRITE_EXTERNAL_STORAGE is granted. getCacheDir falls back step by step from the external cache
 * to the internal cache, then a path under the files directory, and finally a fixed /data/data
 * path, so it never returns null. getOwnDir, getExternalDir and getExternalCacheDir instead return
 * null when external storage cannot be used or their directory cannot be created. ImageLoader is
 * one caller that handles that null by falling back to getCacheDir.
 */
package com.evnotec.yqbsdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public final class StorageUtils {

    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    private StorageUtils() {
    }

    /**
     * 获取系统缓存目录，优先使用外部存储
     *
     * @param context Application context
     * @return Cache {@link File directory}.
     */
    public static File getCacheDir(Context context) {
        // Same as calling the two-argument form with preferExternal set to true.
        return getCacheDir(context, true);
    }

    public static File getCacheDir(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState = Environment.getExternalStorageState();

        // With preferExternal false, the external cache is skipped and the internal cache is tried
        // directly.
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(externalStorageState) && hasExternalStoragePermission(context)) {
            appCacheDir = context.getExternalCacheDir();
        }

        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }

        // Reached only if both cache directories were null; this fallback path is not created
        // here.
        if (appCacheDir == null) {
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                appCacheDir = new File(filesDir, context.getPackageName()
                        + "/cache/");
                LogUtils.w("Can't define system cache directory! '%s' will be used.",
                        appCacheDir.getPath());
            }
        }

        // Last resort; for package a.b it gives /data/data/a.b/cache, and the result is never
        // null.
        if (appCacheDir == null) {
            appCacheDir = new File("/data/data", new StringBuilder(String.valueOf(
                    context.getPackageName())).append("/cache/").toString());
            LogUtils.w("Can't define system file directory! '%s' will be used.",
                    appCacheDir.getPath());
        }

        return appCacheDir;
    }

    /**
     * dirName sits directly under the external storage root; it is created if missing. The method
     * returns null when storage cannot be used or mkdirs fails, and returns an existing directory
     * as it is.
     */
    public static File getOwnDir(Context context, String dirName) {
        File ownDir = null;
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState) && hasExternalStoragePermission(context)) {

            File externalRoot = Environment.getExternalStorageDirectory();
            ownDir = new File(externalRoot, dirName);
        }

        if ((ownDir != null) && (!ownDir.exists()) && (!ownDir.mkdirs())) {
            ownDir = null;
        }
        return ownDir;
    }

    /**
     * 获取app externalFilesDir
     */
    public static File getExternalDir(Context context, String type) {
        File externalDir = null;
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState) && hasExternalStoragePermission(context)) {
            externalDir = context.getExternalFilesDir(type);
        }

        if ((externalDir != null) && (!externalDir.exists())
                && (!externalDir.mkdirs())) {
            LogUtils.w("Unable to create external cache directory");
            externalDir = null;
        }
        return externalDir;
    }

    /**
     * Only the external cache with no fallback: null when storage cannot be used or the directory
     * cannot be created.
     */
    public static File getExternalCacheDir(Context context) {
        File appCacheDir = null;
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState) && hasExternalStoragePermission(context)) {
            appCacheDir = context.getExternalCacheDir();
        }

        if ((appCacheDir != null) && (!appCacheDir.exists())
                && (!appCacheDir.mkdirs())) {
            LogUtils.w("Unable to create external cache directory");
            appCacheDir = null;
        }
        return appCacheDir;
    }

    /**
     * Only the write permission is checked; every external path above depends on this result.
     */
    private static boolean hasExternalStoragePermission(Context context) {
        int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
}
