/*
 * Loops on InputStream.read until exactly length bytes sit in b from offset; a short read only
 * moves the position on.
 */
package com.obnonor.android.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fills a buffer completely; the end of the stream throws EOFException.
 */
public class StreamAccess {

	public static boolean readStream(InputStream is, byte[] b, int length) throws IOException {
		return readStream(is, b, 0, length);
	}

	public static boolean readStream(InputStream is, byte[] b, int offset, int length) throws IOException {
		while (length > 0) {
			// A read of 0 loops again, and only -1 ends the loop, with EOFException. The method
			// therefore never returns false, and a length of 0 or less returns true without
			// reading.
			int n = is.read(b, offset, length);
			if (n < 0) {
				throw new EOFException();
			}
			offset += n;
			length -= n;
		}
		return true;
	}
}
