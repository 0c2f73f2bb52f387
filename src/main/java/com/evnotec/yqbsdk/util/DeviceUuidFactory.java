/*
 * Produces a device identifier string and keeps it stable, caching it in a static field and in
 * private SharedPreferences so later calls and later runs return the same value. On first
 * generation it reads the telephony device id, the Wi-Fi MAC, the build serial and the Android ID.
 * It derives a name-based UUID from the first usable one, or uses a random UUID if none is usable.
 * The method is synchronized, so concurrent first calls in one process cannot produce two
 * different ids.
 */
package com.evnotec.yqbsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUuidFactory {

	/**
	 * Null until the first successful call; after that it is returned without reading preferences.
	 */
	protected static String deviceID;

	public synchronized static String getDeviceUuid(Context context) {

		if (deviceID == null) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com_evnotec_yqbsdk",
							Context.MODE_PRIVATE);
			// A stored id wins over all device sources, so the value stays fixed for as long as
			// the preference exists, even if the hardware values change.
			String id = sharedPreferences.getString("device_id", null);

			if (id != null) {
				// 已生成，直接使用
				deviceID = (id);
			} else {

				final TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);

				final String tmDevice, macStr, serial, androidID;
				if (tm != null) {
					tmDevice = tm.getDeviceId();
				} else {
					tmDevice = null;
				}

				final WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null) {
					macStr = wifi.getConnectionInfo().getMacAddress();
				} else {
					macStr = null;
				}

				// Build.SERIAL is read only above FROYO (API level 8); older versions skip this
				// source.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
					serial = Build.SERIAL;
				} else {
					serial = null;
				}

				androidID = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

				try {
					// Sources in order are a 15-character telephony id, then the Wi-Fi MAC, the build
					// serial and the Android ID, each unless it is the placeholder checked below. If none
					// apply, a random UUID is used. Name-based UUIDs make the same input always
					// give the same id.
					if (tmDevice != null && tmDevice.length() == 15) {
						// 通过设备ID获得UUID
						UUID uuid = UUID.nameUUIDFromBytes(tmDevice
								.getBytes("UTF-8"));
						deviceID = (uuid.toString());
					} else if (!TextUtils.isEmpty(macStr)
							&& !"02:00:00:00:00:00".equals(macStr)) {
						// 通过MAC地址获得UUID
						UUID uuid = UUID.nameUUIDFromBytes(macStr
								.getBytes("UTF-8"));
						deviceID = (uuid.toString());
					} else if (!TextUtils.isEmpty(serial) && !Build.UNKNOWN.equals(serial)) {
						// 通过设备的序列号获得UUID
						UUID uuid = UUID.nameUUIDFromBytes(serial
								.getBytes("UTF-8"));
						deviceID = (uuid.toString());
					} else if (!TextUtils.isEmpty(androidID)
							&& !"9774d56d682e549c".equals(androidID)) {
						// 通过androidID获得UUID
						UUID uuid = UUID.nameUUIDFromBytes(androidID
								.getBytes("UTF-8"));
						deviceID = (uuid.toString());
					} else {
						// 直接产生一个随机的UUID
						deviceID = (UUID.randomUUID().toString());
					}

					// 写到配置
					sharedPreferences.edit()
							.putString("device_id", deviceID).commit();
				} catch (UnsupportedEncodingException e) {
				}
			}
		}

		// Null only if the UTF-8 encoding step threw; nothing was stored then, so the next call
		// tries again.
		return deviceID;
	}
}
