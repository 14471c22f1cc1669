/*
 * Writes bytes into a file, either from an HTTP GET or from another file. The shared copy creates
 * any missing parent directories and closes both streams even when the copy fails.
 */
package com.evnotec.yqbsdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {

	/** Downloads url (GET) into file. A status other than 2xx is an IOException. */
	public static void write2SDFromHttp(File file, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			// The status is checked before any reading, so a non-2xx response leaves the file
			// unwritten.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			copy(connection.getInputStream(), file);
		} finally {
			connection.disconnect();
		}
	}

	/** Copies from to to; an existing to is only overwritten when rewrite is true. */
	public static void copyfile(File from, File to, boolean rewrite) throws IOException {
		// With rewrite false, an existing destination is kept as it is, even when it differs from
		// the source.
		if (to.exists() && !rewrite) {
			return;
		}
		copy(new FileInputStream(from), to);
	}

	private static void copy(InputStream in, File to) throws IOException {
		File parent = to.getParentFile();
		// The result of mkdirs is not checked. A directory that could not be made shows up as the
		// FileOutputStream exception.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
