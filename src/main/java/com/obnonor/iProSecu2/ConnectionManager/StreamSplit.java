/*
 * Reads one byte at a time from the DataInputStream, so headers, the boundary search and the body
 * share one position with no read-ahead. A part is read as readHeaders followed by readToBoundary,
 * which also consumes the boundary line, so the next part's headers follow directly. Whichever
 * method first reads past the end sets mStreamEnd.
 */
package com.obnonor.iProSecu2.ConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Splits a multipart stream into its parts: header lines, then the body up to the next boundary
 * line.
 */
public class StreamSplit {
	private DataInputStream mInput;
	private boolean mStreamEnd = false;

	public StreamSplit(DataInputStream input) {
		mInput = input;
	}

	public boolean isAtStreamEnd() {
		return mStreamEnd;
	}

	/**
	 * Reads "Name: value" lines up to the first empty one that follows a header. Names are lower
	 * case.
	 */
	public Hashtable<String, String> readHeaders() throws IOException {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		String line;
		// Empty lines before the first header are skipped, and an empty line after a header ends
		// the block. Lines without a colon, or that start with one, are ignored.
		while ((line = readLine()) != null) {
			if (line.length() == 0) {
				if (headers.isEmpty()) continue;
				break;
			}
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	/**
	 * Skips lines up to and including the first that starts with the boundary, and returns that
	 * line, or null at the end of the stream.
	 */
	public String skipToBoundary(String boundary) throws IOException {
		String line;
		while ((line = readLine()) != null && !line.startsWith(boundary)) {
		}
		return line;
	}

	/**
	 * The bytes before the next line break and boundary; the boundary line is consumed. At the end
	 * of the stream it returns what was read.
	 */
	public byte[] readToBoundary(String boundary) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The boundary counts only at the start of a line, so the newline before it belongs to the
		// mark and not to the data.
		byte[] mark = ("\n" + boundary).getBytes();
		int matched = 0;
		int b;
		while ((b = mInput.read()) >= 0) {
			if (b == mark[matched]) {
				if (++matched == mark.length) {
					readLine();
					byte[] data = body.toByteArray();
					int length = data.length;
					// Drops the '\r' of a CRLF before the boundary: body "ab\r" followed by
					// "\n--b" returns "ab".
					if (length > 0 && data[length - 1] == '\r') length--;
					return java.util.Arrays.copyOf(data, length);
				}
				continue;
			}
			// On a mismatch the partly matched bytes go back into the body. A newline restarts the
			// match at 1 instead of being written, so "\n\n--b" with boundary "--b" still ends at
			// the second newline.
			body.write(mark, 0, matched);
			matched = b == mark[0] ? 1 : 0;
			if (matched == 0) body.write(b);
		}
		// At the end of the stream the partial match is flushed too, so no byte that was read is
		// lost.
		mStreamEnd = true;
		body.write(mark, 0, matched);
		return body.toByteArray();
	}

	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = mInput.read()) >= 0 && b != '\n') {
			// '\r' is dropped anywhere in the line, not only before '\n'. Each byte becomes one
			// char.
			if (b != '\r') line.append((char) b);
		}
		if (b < 0) {
			mStreamEnd = true;
			// A last line without a newline is still returned; null comes only when nothing was
			// read.
			if (line.length() == 0) return null;
		}
		return line.toString();
	}
}
