/*
 * Stand-in for the callback of the native H.264 decoder library (sixffmpeg), which cannot be had
 * here; see H264VideoStreamPlayer.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

public interface H264VideoStreamCallback {
	public void onH264VideoImage(H264VideoStreamPlayer player, int dataLength, Bitmap bitmap);
}
