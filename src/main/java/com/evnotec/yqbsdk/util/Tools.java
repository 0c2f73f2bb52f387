package com.evnotec.yqbsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.MimeTypeMap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Tools {
	/** Whether any network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		return CheckNetwork(context) != 0;
	}

	/** The connected network: 1 wifi, 2 mobile data (or any other kind), 0 none. */
	public static int CheckNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/** The MD5 of the text's UTF-8 bytes, 32 lowercase hex digits. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The MIME type of a file name by its extension (an .apk is an Android package); null if unknown. */
	public static String getMimeType(String fileName) {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		if (ext.equals("apk")) {
			return "application/vnd.android.package-archive";
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	/** Whether the app shows Chinese. */
	public static boolean isZh(Context context) {
		return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
	}
}
