package com.android.Mobi.fmutils;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * printf-style logging of the fmutils package under the tag "FMutils".
 */
public class FmutilsLog {
    private static final String TAG = "FMutils";

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void wtf(String format, Object... args) {
        Log.wtf(TAG, format(format, args));
    }

    /** A message that is not a valid format (e.g. an exception message) is logged as it is. */
    private static String format(String format, Object... args) {
        if (format == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
