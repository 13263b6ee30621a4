/*
 * 15-byte sub header; getHeight and getWidth read shorts at offsets 1 and 3 of mByteBuffer, or
 * return -1 when there is no buffer.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntSubHeaderV2 extends HuntHeader {
	public HuntSubHeaderV2(InputStream is) throws IOException {
		super(is);
	}

	public HuntSubHeaderV2(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected int getLength() {
		return 15;
	}

	public int getHeight() {
		if (mByteBuffer != null)
			return mByteBuffer.getShort(1);
		return -1;
	}
	
	public int getWidth() {
		if (mByteBuffer != null)
			return mByteBuffer.getShort(3);
		return -1;
	}
}
