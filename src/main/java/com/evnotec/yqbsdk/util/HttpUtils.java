/*
 * Sends a form as a POST over HttpURLConnection and reads the whole response as a UTF-8 string.
 * Both the connect and the read timeout are 15 seconds, and the connection is disconnected even on
 * failure.
 */
package com.evnotec.yqbsdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

	private static final int TIMEOUT = 15000;

	/**
	 * Posts params form-encoded in UTF-8 and returns the body. A status other than 2xx is an
	 * IOException.
	 */
	public static String doPost(Map<String, String> params, String url) throws IOException {
		StringBuilder body = new StringBuilder();
		// Keys and values are URL-encoded and joined with &, so {a=1, b=x y} gives a=1&b=x+y. A
		// null value is sent as the text null.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
			body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		// The bytes are built before connecting so their length can be declared for fixed-length
		// streaming.
		byte[] data = body.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The declared length lets the body be streamed with a Content-Length header, without
			// being buffered first.
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();
			int code = connection.getResponseCode();
			// A non-2xx response is thrown before its body is read.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			return new String(readAll(connection.getInputStream()), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads to the end of the stream and closes it even when reading fails. It is package-private,
	 * for use within util.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
