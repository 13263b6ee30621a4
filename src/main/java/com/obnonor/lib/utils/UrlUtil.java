/*
 * Fetches device URLs over HTTP with credentials taken from the URL itself. getAuth reads the user
 * info, removeAuth strips it from the address, and openConnection connects to the stripped address
 * with an Authorization header and fixed timeouts. getInputStream, getString and readAll build on
 * it and turn any IOException into a logged null. Every log line uses the stripped address, so the
 * password is not written out.
 */
package com.obnonor.lib.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP GET for device URLs of the form http://[account[:password]@]ip:port/path. The account in
 * the URL is sent as HTTP Basic authentication.
 */
public class UrlUtil {
	/**
	 * Milliseconds: 5 s to connect and 10 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	/**
	 * The user info of the URL, e.g. "admin:1234", or null when there is none.
	 */
	public static String getAuth(String url) {
		try {
			return new URL(url).getUserInfo();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public static String removeAuth(String url) {
		String auth = getAuth(url);
		return auth == null ? url : url.replace(auth + "@", "");
	}

	/**
	 * Opens the connection with the credentials, the timeouts and the request sent; the caller
	 * reads the response code and body.
	 */
	public static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(removeAuth(url)).openConnection();
		String auth = getAuth(url);
		if (auth != null) {
			// The header value is the raw user info in Base64 with no line breaks, as HTTP Basic
			// expects. URL.getUserInfo does not decode, so a percent-encoded password is sent
			// still encoded.
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
		}
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		// connect sends the request here, so a refused or timed-out connection throws from this
		// call rather than later.
		connection.connect();
		return connection;
	}

	/**
	 * The body of a 2xx reply, or null on any failure.
	 */
	public static InputStream getInputStream(String url) {
		try {
			// HttpURLConnection.getInputStream throws for a 4xx or 5xx response, which lands in
			// the catch and returns null.
			return openConnection(url).getInputStream();
		} catch (IOException e) {
			LogUtil.e("getInputStream " + removeAuth(url) + " " + e);
			return null;
		}
	}

	public static String getString(String url) {
		InputStream is = getInputStream(url);
		try {
			// new String uses the platform's default charset.
			return is == null ? null : new String(readAll(is));
		} catch (IOException e) {
			LogUtil.e("getString " + removeAuth(url) + " " + e);
			return null;
		}
	}

	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			// Reads until read returns -1 and closes the stream in every case, so callers must not
			// reuse is afterwards.
			while ((n = is.read(buffer)) > 0) {
				bos.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		return bos.toByteArray();
	}
}
