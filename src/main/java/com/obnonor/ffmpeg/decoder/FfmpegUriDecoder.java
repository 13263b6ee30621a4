/*
 * Declares two static native methods, one taking a URL string.
 */
package com.obnonor.ffmpeg.decoder;

public class FfmpegUriDecoder {
	private static native int nativeOpen(String url);

	private static native boolean nativeClose();
}
