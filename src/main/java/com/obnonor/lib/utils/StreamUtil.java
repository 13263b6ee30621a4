/*
 * Wraps StreamAccess.readStream for exact-length reads. readStream turns an early end into false,
 * while skipStream and copy move length bytes in chunks of at most 4096 and let an early end
 * escape as EOFException.
 */
package com.obnonor.lib.utils;

import com.obnonor.android.util.StreamAccess;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads, skips and copies exact byte counts.
 */
public class StreamUtil {

	/**
	 * Returns false when the stream ends before length bytes.
	 */
	public static boolean readStream(InputStream is, byte[] b, int length) throws IOException {
		try {
			return StreamAccess.readStream(is, b, 0, length);
		} catch (EOFException e) {
			return false;
		}
	}

	/**
	 * Throws EOFException when the stream ends first. A length of 0 or less skips nothing.
	 */
	public static void skipStream(InputStream is, int length) throws IOException {
		// Reuses copy with no output, so skipping reads the bytes rather than calling
		// InputStream.skip.
		copy(is, null, length);
	}

	/**
	 * A null output only consumes the bytes.
	 */
	public static void copy(InputStream is, OutputStream os, int length) throws IOException {
		byte[] buffer = new byte[4096];
		while (length > 0) {
			// Each pass asks for the whole remainder or a full buffer; for example, 10000 bytes go
			// as 4096, 4096 and 1808.
			int n = Math.min(length, buffer.length);
			StreamAccess.readStream(is, buffer, 0, n);
			if (os != null) {
				os.write(buffer, 0, n);
			}
			length -= n;
		}
	}
}
