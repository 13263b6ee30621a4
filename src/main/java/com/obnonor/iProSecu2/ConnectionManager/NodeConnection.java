/*
 * Routes every request to a node through getInputStreamFromUrl, which checks the HTTP status and
 * turns network failures into a plain Exception carrying one of the three message constants.
 * openUrl reads the whole body on top of it. The text, XML, image and DVR log readers all build on
 * openUrl, so the same three messages reach every caller.
 */
package com.obnonor.iProSecu2.ConnectionManager;

import android.graphics.Bitmap;

import com.obnonor.iProSecu2.LogBrowser.DvrEventLog;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP requests to a node. Every failure throws an Exception whose message is one of the three
 * below, which NodeController maps to a node state.
 */
public class NodeConnection {
	public static final String EXCEPTION_CONNECTION_FAIL = "ExceptionConnectionFail";
	public static final String EXCEPTION_CONNECTION_BAD_AUTH = "ExceptionConnectionBadAuth";
	public static final String EXCEPTION_CONNECTION_TIME_OUT = "ExceptionConnectionTimeOut";
	/**
	 * Bytes per GetMobileEvent.cgi record, as DvrEventLog reads them: time (4), type, channel and
	 * two reserved bytes.
	 */
	public static final int DVR_EVENT_RECORD_SIZE = 8;
	/**
	 * Matches an element with only text inside, and the back-reference makes the closing tag name
	 * the opening one. Elements with attributes or child elements do not match: "<a><b>1</b></a>"
	 * yields only b -> "1".
	 */
	private static final Pattern XML_LEAF = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	public InputStream getInputStreamFromUrl(String url) throws Exception {
		try {
			HttpURLConnection connection = UrlUtil.openConnection(url);
			int code = connection.getResponseCode();
			// 401 gets its own message. Every other code except 200, including redirects and 204,
			// gives EXCEPTION_CONNECTION_FAIL.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
			} else if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception(EXCEPTION_CONNECTION_FAIL);
			}
			return connection.getInputStream();
		} catch (SocketTimeoutException e) {
			throw new Exception(EXCEPTION_CONNECTION_TIME_OUT);
		} catch (IOException e) {
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}

	public byte[] openUrl(String url) throws Exception {
		InputStream is = getInputStreamFromUrl(url);
		try {
			return UrlUtil.readAll(is);
		} catch (SocketTimeoutException e) {
			throw new Exception(EXCEPTION_CONNECTION_TIME_OUT);
		} catch (IOException e) {
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}

	public String getTextFromURL(String url) throws Exception {
		// Decodes with the platform default charset.
		return new String(openUrl(url));
	}

	/**
	 * Each leaf element of the XML reply becomes name -> text.
	 */
	public Hashtable<String, String> openXmlUrl(String url) throws Exception {
		Hashtable<String, String> setting = new Hashtable<String, String>();
		Matcher matcher = XML_LEAF.matcher(getTextFromURL(url));
		while (matcher.find()) {
			// A repeated element name keeps its last value; values are trimmed and names are not,
			// so "<x> 1 </x>" gives x -> "1".
			setting.put(matcher.group(1), matcher.group(2).trim());
		}
		return setting;
	}

	/**
	 * The image with its longer side at most constraint pixels; null when the reply is no image.
	 */
	public Bitmap openImageUrlWithConstraint(String url, int constraint) throws Exception {
		return ImageUtil.Bytes2Bitmap(openUrl(url), constraint);
	}

	public ArrayList<DvrEventLog> getDvrLogFromURL(String url) throws Exception {
		byte[] data = openUrl(url);
		ArrayList<DvrEventLog> logs = new ArrayList<DvrEventLog>();
		// Reads only whole records. 20 bytes give two records, from offsets 0 and 8, and the last
		// 4 bytes are ignored; fewer than 8 bytes give an empty list.
		for (int i = 0; i + DVR_EVENT_RECORD_SIZE <= data.length; i += DVR_EVENT_RECORD_SIZE) {
			logs.add(new DvrEventLog(Arrays.copyOfRange(data, i, i + DVR_EVENT_RECORD_SIZE)));
		}
		return logs;
	}
}
