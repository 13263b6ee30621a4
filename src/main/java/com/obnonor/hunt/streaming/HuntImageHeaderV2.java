/*
 * Decodes a 24-byte header. The data length is the little-endian int at offset 12 and the channel
 * is the signed short at offset 20. The frame type is bits 4-5 of byte 22 and the key-frame flag
 * is bit 6, so a byte 22 of 0x50 gives an H264 key frame.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntImageHeaderV2 extends HuntImageHeader {
	
	public HuntImageHeaderV2(InputStream is) throws IOException {
		super(is);
	}
	
	public HuntImageHeaderV2(byte[] b) {
		super(b);
	}

	@Override
	protected int getLength() {
		return 24;
	}

	@Override
	public int getDataLength() {
		return mByteBuffer != null ? mByteBuffer.getInt(12) : -1;
	}

	@Override
	public int getChannel() {
		return mByteBuffer != null ? mByteBuffer.getShort(20) : -1;
	}

	@Override
	protected int getFrameType() {
		return mByteBuffer != null ? ((mByteBuffer.getShort(22) & 0xff) & 0x30) >> 4 : -1;
	}

	@Override
	protected int getKeyFrameByte() {
		return mByteBuffer != null ? ((mByteBuffer.getShort(22) & 0xff) & 0x40) >> 6 : -1;
	}

}
