/*
 * Shared base for per-frame image headers. Subclasses define the byte layout, and this class turns
 * the decoded frame-type code into MPEG4, H264, audio or JPEG, and the key-frame value into a
 * boolean. When the buffer is null, the subclasses return -1, which matches no frame type and is
 * not a key frame.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public abstract class HuntImageHeader extends HuntHeader {
	
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_MPEG4 = 0x00;
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_H264 = 0x01;
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_AUDIO = 0x02;
	private static final int HUNT_IMAGE_HEADER_FRAME_TYPE_JPEG = 0x03;

	public HuntImageHeader(InputStream is) throws IOException {
		super(is);
	}

	public HuntImageHeader(byte[] b) {
		super(b);
	}

	public boolean isMPEG4() {
		return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_MPEG4;
	}

	public boolean isH264() {
		return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_H264;
	}

	public boolean isAudio() {
		return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_AUDIO;
	}
	
	public boolean isJPEG() {
		return getFrameType() == HUNT_IMAGE_HEADER_FRAME_TYPE_JPEG;
	}

	public boolean isKeyFrame() {
		return getKeyFrameByte() > 0;
	}

	public abstract int getChannel();

	public abstract int getDataLength();

	protected abstract int getFrameType();

	protected abstract int getKeyFrameByte();

	@Override
	protected abstract int getLength();
}
