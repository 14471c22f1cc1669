/*
 * Produces one stable identifier string per installation. The first call reads it from private
 * preferences, or derives a UUID from device identifiers and stores it. The value is then cached
 * in a static field for the rest of the process.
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

	protected static String deviceID;

	/**
	 * Synchronized so that concurrent first calls derive and store one value. Once stored, the
	 * value is returned even if the hardware sources change, and a random fallback lasts until the
	 * preferences are cleared.
	 */
	public synchronized static String getDeviceUuid(Context context) {
		if (deviceID == null) {
			SharedPreferences prefs = context.getSharedPreferences(
					"com_evnotec_yqbsdk", Context.MODE_PRIVATE);
			String id = prefs.getString("device_id", null);

			if (id != null) {
				deviceID = id;
			} else {
				String deviceId;
				final TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					try {
						deviceId = tm.getDeviceId();
					} catch (SecurityException e) {
						// Without phone-state rights, as for ordinary apps on recent versions.
						deviceId = null;
					}
				} else {
					deviceId = null;
				}

				final String macAddress;
				final WifiManager wm = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					macAddress = wm.getConnectionInfo().getMacAddress();
				} else {
					macAddress = null;
				}

				final String serialNum;
				// Build.SERIAL is read only above API level 8.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
					serialNum = Build.SERIAL;
				} else {
					serialNum = null;
				}

				final String androidId = Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

				UUID deviceUuid = null;
				try {
					// Sources are tried in order: a 15-character telephony id, MAC address,
					// serial, Android id, then random. Name-based UUIDs give the same id for the
					// same input, so the placeholders that every device reports are skipped.
					if (deviceId != null && deviceId.length() == 15) {
						// Name-based UUIDs hash the UTF-8 bytes, so one source value always yields
						// the same UUID.
						deviceUuid = UUID.nameUUIDFromBytes(deviceId
								.getBytes("UTF-8"));
					} else if (!TextUtils.isEmpty(macAddress)
							&& !"02:00:00:00:00:00".equals(macAddress)) {
						deviceUuid = UUID.nameUUIDFromBytes(macAddress
								.getBytes("UTF-8"));
					} else if (!TextUtils.isEmpty(serialNum)
							&& !Build.UNKNOWN.equals(serialNum)) {
						deviceUuid = UUID.nameUUIDFromBytes(serialNum
								.getBytes("UTF-8"));
					} else if (!TextUtils.isEmpty(androidId)
							&& !"9774d56d682e549c".equals(androidId)) {
						deviceUuid = UUID.nameUUIDFromBytes(androidId
								.getBytes("UTF-8"));
					} else {
						deviceUuid = UUID.randomUUID();
					}

					deviceID = deviceUuid.toString();
					// commit writes the preference synchronously before the method returns.
					prefs.edit().putString("device_id", deviceID).commit();
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return deviceID;
	}

}
