/*
 * Static helpers: network checks through ConnectivityManager, an MD5 hex digest and a test for a
 * Chinese locale.
 */
package com.evnotec.yqbsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Tools {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network instead of throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return 1 wifi, 2 mobile data ("gprs"), 0 when there is no network or another kind
	 */
	public static int CheckNetwork(Context context) {
		if (!isNetworkAvailable(context)) {
			return 0;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		int type = cm.getActiveNetworkInfo().getType();
		// A connected wifi network gives 1. Ethernet or any other type gives 0, the same value as
		// being offline.
		if (type == ConnectivityManager.TYPE_WIFI) {
			return 1;
		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		}
		return 0;
	}

	/** @return the md5 of the UTF-8 bytes of str, in lowercase hex */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			// b & 0xff turns a signed byte into 0 to 255, so %02x always gives two digits: -1
			// becomes ff and 10 becomes 0a.
			for (byte b : digest) {
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java requires every platform to support both MD5 and UTF-8, so these checked
			// exceptions are rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return whether the context's locale is Chinese */
	public static boolean isZh(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// Only the language is compared, so zh_CN and zh_TW both count as Chinese.
		return "zh".equals(locale.getLanguage());
	}
}
