/*
 * Stand-in for the native H.264 decoder library (sixffmpeg), which cannot be had here. It reads a
 * bare Annex-B H.264 stream and hands the decoding on to JCodec; each decoded picture reaches the
 * callback as a Bitmap.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class H264VideoStreamPlayer extends Thread {
	public int id;
	private InputStream mInput;
	private H264VideoStreamCallback mCallback;
	private volatile boolean mRunning = true;
	private H264Decoder mDecoder = new H264Decoder();
	private byte[][] mPictureBuffer = Picture.create(1920, 1088, ColorSpace.YUV420J).getData();
	/** The NAL units of the picture being gathered. */
	private ByteArrayOutputStream mAccessUnit = new ByteArrayOutputStream();

	public H264VideoStreamPlayer(InputStream input, H264VideoStreamCallback callback) {
		mInput = input;
		mCallback = callback;
	}

	public void stopThread() {
		mRunning = false;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1 << 16];
		int length = 0;
		try {
			int n;
			while (mRunning && (n = mInput.read(buffer, length, buffer.length - length)) > 0) {
				length += n;
				int start = nextStartCode(buffer, 0, length);
				int next;
				// A NAL unit is complete when the next start code has arrived.
				while (start >= 0 && (next = nextStartCode(buffer, start + 3, length)) >= 0) {
					onNalUnit(buffer, start, next);
					start = next;
				}
				if (start > 0) {
					System.arraycopy(buffer, start, buffer, 0, length - start);
					length -= start;
				}
				if (length == buffer.length) {
					buffer = Arrays.copyOf(buffer, buffer.length * 2);
				}
			}
			if (mRunning && length > 0) {
				onNalUnit(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int nextStartCode(byte[] b, int from, int to) {
		for (int i = from; i + 2 < to; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Parameter sets are gathered with the next slice; a slice completes a picture, which is
	 * decoded then.
	 */
	private void onNalUnit(byte[] b, int start, int end) {
		mAccessUnit.write(b, start, end - start);
		int type = b[start + 3] & 0x1f;
		if (type == 1 || type == 5) {
			byte[] unit = mAccessUnit.toByteArray();
			mAccessUnit.reset();
			Bitmap bitmap = decode(unit);
			if (bitmap != null && mRunning) {
				mCallback.onH264VideoImage(this, unit.length, bitmap);
			}
		}
	}

	private Bitmap decode(byte[] unit) {
		Picture picture;
		try {
			picture = mDecoder.decodeFrame(ByteBuffer.wrap(unit), mPictureBuffer);
		} catch (RuntimeException e) {
			return null;
		}
		if (picture == null) {
			return null;
		}
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		int width = picture.getCroppedWidth();
		int height = picture.getCroppedHeight();
		byte[] data = rgb.getPlaneData(0);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = 3 * (y * picture.getWidth() + x);
				pixels[y * width + x] = 0xff000000 | ((data[i] + 128) << 16) | ((data[i + 1] + 128) << 8) | (data[i + 2] + 128);
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
