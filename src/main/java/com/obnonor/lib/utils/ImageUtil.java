/*
 * Decodes images in two passes. A bounds-only decode reads the size, sampleSize picks a
 * power-of-two reduction from it, and a second decode produces the smaller bitmap. Byte arrays,
 * files and URLs fetched through UrlUtil all use the same sample choice. The URL form can also
 * stretch the result to an exact size.
 */
package com.obnonor.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images scaled down by a power of two so that they are not much larger than asked. A
 * width or height of 0 or less sets no bound on that side.
 */
public class ImageUtil {

	public static Bitmap Bytes2Bitmap(byte[] b) {
		// A bound of 0 decodes at full size.
		return Bytes2Bitmap(b, 0);
	}

	/**
	 * maxSize bounds the longer side; null when the bytes are not an image.
	 */
	public static Bitmap Bytes2Bitmap(byte[] b, int maxSize) {
		// A null array gives null without decoding.
		return b == null ? null : decode(b, maxSize, maxSize);
	}

	/**
	 * Fetches the image at url; null on any failure. Without rough, the result is scaled to
	 * exactly width by height.
	 */
	public static Bitmap ResizeBitmap(String url, int width, int height, boolean rough) {
		InputStream is = UrlUtil.getInputStream(url);
		if (is == null) {
			return null;
		}
		try {
			// readAll also closes the stream.
			Bitmap bitmap = decode(UrlUtil.readAll(is), width, height);
			// rough keeps the power-of-two result, which may still be up to twice the asked size.
			// Otherwise both bounds must be positive for the exact rescale, which does not keep
			// the aspect ratio.
			if (!rough && bitmap != null && width > 0 && height > 0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			return bitmap;
		} catch (IOException e) {
			LogUtil.e("ResizeBitmap " + e);
			return null;
		}
	}

	public static Bitmap ResizeBitmap(String file, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		// After the bounds pass, outWidth and outHeight hold the full size. inJustDecodeBounds
		// must be cleared before the real decode, or it would return no bitmap.
		options.inSampleSize = sampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file, options);
	}

	private static Bitmap decode(byte[] b, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(b, 0, b.length, options);
		// Same two-pass order as the file form, on the same byte array.
		options.inSampleSize = sampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(b, 0, b.length, options);
	}

	private static int sampleSize(BitmapFactory.Options bounds, int width, int height) {
		int sample = 1;
		// Doubles while halving once more would still leave a side at least as large as its bound.
		// Example: 1920x1080 with bounds 400x400 goes to 2 (960 ≥ 400), then to 4 (480 ≥ 400), and
		// stops because 240 and 135 are below 400, giving 480x270.
		while ((width > 0 && bounds.outWidth / (sample * 2) >= width)
				|| (height > 0 && bounds.outHeight / (sample * 2) >= height)) {
			sample *= 2;
		}
		return sample;
	}
}
