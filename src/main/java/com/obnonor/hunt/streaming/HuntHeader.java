/*
 * Reads a fixed-size binary header, whose size each subclass gives through getLength(), either
 * from a stream or from a given array. It exposes the bytes as a little-endian ByteBuffer that
 * subclasses decode by offset. A header is valid only when that buffer exists, so a failed read or
 * a null array leaves it invalid.
 */
package com.obnonor.hunt.streaming;

import com.obnonor.android.util.StreamAccess;
import com.obnonor.lib.utils.ByteArrayUtil;
import com.obnonor.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class HuntHeader {
	protected ByteBuffer mByteBuffer;

	/**
	 * Slides through the stream until the pattern starts the buffer. Bytes discarded before the
	 * pattern are counted and logged.
	 */
	public HuntHeader(InputStream is, byte[] pattern) throws IOException {
		byte[] b = new byte[getLength()];
		long skipped = 0;
		int remaining = 0;
		// Keep reading until the pattern sits at the start of the buffer
		while (true) {
			StreamAccess.readStream(is, b, remaining, b.length - remaining);
			int index = ByteArrayUtil.search(b, pattern);
			if (index < 0) {
				// With no match, the last pattern.length-1 bytes are kept, because a pattern cut
				// off by the buffer's end may still be completed by the next read. For a length of
				// 20 and a 4-byte pattern, 17 bytes are dropped and 3 are kept.
				remaining = pattern.length - 1;
			} else if (index == 0) {
				break;
			} else {
				// With a match at index 5 of 20, the 15 bytes from the match onward are shifted to
				// the front, and the next read fills the last 5.
				remaining = b.length - index;
			}
			int removeLength = b.length - remaining;
			skipped += removeLength;
			System.arraycopy(b, removeLength, b, 0, remaining);
		}
		if (skipped > 0) {
			LogUtil.w("Bytes Skipped: " + skipped);
		}
		mByteBuffer = ByteBuffer.wrap(b);
		mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public HuntHeader(InputStream is) throws IOException {
		byte[] b = new byte[getLength()];
		if (StreamAccess.readStream(is, b, b.length)) {
			mByteBuffer = ByteBuffer.wrap(b);
			mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	public HuntHeader(byte[] b) {
		if (b != null) {
			mByteBuffer = ByteBuffer.wrap(b);
			mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	public boolean isValid() {
		return mByteBuffer != null;
	}

	/**
	 * The constructors call this before the subclass's own fields are set, so it must return a
	 * constant.
	 */
	protected abstract int getLength();
}
