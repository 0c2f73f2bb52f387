/*
 * Builds GET request URLs for the app server. The constructor picks a base address and endpoint
 * from a network type and sets FMutils.LOCALVERSION, then the two getUrl methods append a fid and
 * device details read from an HttpInput. newInstance shares one instance, so the base chosen on
 * the first call serves every later URL.
 */
package com.android.Mobi.fmutils;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.Mobi.fmutils.stack.HttpInput;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtil {

	/**
	 * Ends in "?", which is why FID carries no leading "&" while every other parameter constant
	 * starts with one.
	 */
	private final String mBaseURl;
	private final String PHONE = "&phone=";
	private final String SIMOPT = "&simopt=";
	private final String MODEL = "&model=";
	private final String APPVERSION = "&appversion=";
	private final String OS = "&os=android&osversion=";
	private final String SCREEN = "&screen=";
	private final String CHKEY = "&chkey=";
	private final String NET = "&net=";
	private final String UDID = "&udid=";
	private final String IMEI = "&imei=";
	private final String FID = "fid=";

	/**
	 * Types 0 and 2 set LOCALVERSION to true and 1 and 3 set it to false, while any other value
	 * leaves it unchanged. Types 0 and 1 build the same base and differ only in that flag.
	 */
	public URLUtil(int networkType) {
		switch (networkType) {
		case 0:
			mBaseURl = server("http://192.168.2.102:8081") + "/appserver/app.action?";
			FMutils.LOCALVERSION = true;
			break;
		case 2:
			mBaseURl = server("http://192.168.2.102:8081") + "/appserver40/app40.action?";
			FMutils.LOCALVERSION = true;
			break;
		case 1:
			mBaseURl = server("http://192.168.2.102:8081") + "/appserver/app.action?";
			FMutils.LOCALVERSION = false;
			break;
		case 3:
			mBaseURl = server("http://mob40.appserver.example") + "/app40.action?";
			FMutils.LOCALVERSION = false;
			break;
		default:
			mBaseURl = server("http://mob40.appserver.example") + "/app40.action?";
			break;
		}
	}

	/**
	 * The system property albetra.server (scheme, host and port) replaces the coded server, so a
	 * run can point the app at a server on this machine.
	 */
	private static String server(String coded) {
		return System.getProperty("albetra.server", coded);
	}

	private static URLUtil mUtil;

	/**
	 * Only the first call's networkType is used; later calls return the existing instance whatever
	 * they pass.
	 */
	public static URLUtil newInstance(int networkType) {
		if (mUtil == null) {
			mUtil = new URLUtil(networkType);
		}
		return mUtil;
	}

	public String getUrlBeforeV4(String fid, HttpInput input, Context context) {
		boolean isChkey;
		DisplayMetrics metrics = input.getDisplayMetrics();
		String chkey = input.getChKey();
		if (null != chkey && !TextUtils.isEmpty(chkey)) {
			isChkey = true;
		} else {
			isChkey = false;
		}
		// For a 720x1280 display this gives "720*1280".
		String screen = metrics.widthPixels + "*" + metrics.heightPixels;

		StringBuffer sb = new StringBuffer();
		// Only imei and model go through formatParam, and the other values are appended as given.
		// The chkey pair is added only for a non-empty chkey, and a network type of 2 is sent as 1
		// while any other value passes through.
		sb.append(mBaseURl).append(FID).append(fid).append(IMEI)
				.append(formatParam(input.getImei())).append(UDID)
				.append(input.getUdid())
				.append(PHONE).append(input.getPhoneNumber()).append(SIMOPT)
				.append(input.getSimOperator()).append(MODEL)
				.append(formatParam(input.getModel())).append(APPVERSION)
				.append(input.getVersionName()).append(OS)
				.append(input.getSystemRelease()).append(SCREEN)
				.append(screen).append(isChkey ? CHKEY : "")
				.append(isChkey ? chkey : "")
				.append(NET)
				.append(FMutils.getNetworkType(context) == 2 ? 1 : FMutils
						.getNetworkType(context));

		return sb.toString().trim();
	}

	/**
	 * Percent-encodes as UTF-8; if that charset is unsupported the trace is printed and the value
	 * comes back unchanged.
	 */
	private String formatParam(String value) {

		try {
			value = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}

	public String getUrlAfterV4(String fid, HttpInput input, Context context) {
		boolean isChkey;
		String chkey = input.getChKey();
		if (null != chkey && !TextUtils.isEmpty(chkey)) {
			isChkey = true;
		} else {
			isChkey = false;
		}
		StringBuffer sb = new StringBuffer();
		// Unlike getUrlBeforeV4 this leaves out phone, simopt, model and screen, and it encodes
		// the udid from getUdidAfter4.
		sb.append(mBaseURl).append(FID).append(fid).append(IMEI)
				.append(formatParam(input.getImei()))
				.append(UDID).append(formatParam(input.getUdidAfter4())).append(APPVERSION)
				.append(input.getVersionName()).append(OS)
				.append(input.getSystemRelease()).append(isChkey ? CHKEY : "")
				.append(isChkey ? chkey : "")
				.append(NET)
				.append(FMutils.getNetworkType(context) == 2 ? 1 : FMutils
						.getNetworkType(context));

		return sb.toString().trim();

	}
}
