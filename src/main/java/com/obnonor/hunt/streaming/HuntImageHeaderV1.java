/*
 * Decodes a 28-byte header. The data length is the little-endian int at offset 12, the channel is
 * the low nibble of byte 24, the frame type is bits 0-1 of byte 25, and the key-frame flag is bit
 * 2 of byte 25.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntImageHeaderV1 extends HuntImageHeader {

	public HuntImageHeaderV1(InputStream is) throws IOException {
		super(is);
	}

	public HuntImageHeaderV1(byte[] b) {
		super(b);
	}
	
	@Override
	protected int getLength() {
		return 28;
	}

	@Override
	public int getDataLength() {
		return mByteBuffer != null ? mByteBuffer.getInt(12) : -1;
	}

	@Override
	public int getChannel() {
		return mByteBuffer != null ? (mByteBuffer.getShort(24) & 0xff) & 0x0f : -1;
	}

	@Override
	protected int getFrameType() {
		return mByteBuffer != null ? (mByteBuffer.getShort(25) & 0xff) & 0x03 : -1;
	}

	@Override
	protected int getKeyFrameByte() {
		return mByteBuffer != null ? ((mByteBuffer.getShort(25) & 0xff) & 0x04) >> 2 : -1;
	}

}
