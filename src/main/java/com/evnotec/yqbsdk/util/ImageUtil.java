/*
 * Fetches an image over a URL connection and decodes it to either a Bitmap or a Drawable; both
 * decoders share GetImageByUrl and close the stream afterwards. Both block on the network, so
 * Android requires them to run off the main thread.
 */
package com.evnotec.yqbsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageUtil {

	/**
	 * Only a connect timeout of 2000 ms is set. An I/O failure returns null, while a malformed URL
	 * is thrown to the caller.
	 */
	protected static InputStream GetImageByUrl(String uri)
			throws MalformedURLException {
		InputStream inputStream = null;
		URL url = new URL(uri);
		try {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(2000);
			inputStream = connection.getInputStream();
		} catch (IOException e) {

		}
		return inputStream;
	}

	/**
	 * Returns null for a malformed URL, a failed connection, or data that cannot be decoded.
	 */
	public static Bitmap GetBitmapByUrl(String uri) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = GetImageByUrl(uri);
			if (is != null) {
				bitmap = BitmapFactory.decodeStream(is);
			}
		} catch (MalformedURLException e) {
			bitmap = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					is = null;
				}
			}
		}
		return bitmap;
	}

	protected static Drawable GetDrawableByUrl(String uri) {
		Drawable drawable = null;
		InputStream is = null;
		try {
			is = GetImageByUrl(uri);
			if (is != null) {
				// "src" is passed only as the source name for the created drawable.
				drawable = Drawable.createFromStream(is, "src");
			}
		} catch (MalformedURLException e) {
			drawable = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					is = null;
				}
			}
		}
		return drawable;
	}
}
