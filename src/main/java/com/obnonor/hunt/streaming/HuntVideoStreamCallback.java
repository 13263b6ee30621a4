/*
 * Declares the single callback through which a video stream reports each decoded frame, with a
 * channel, a data length and the bitmap.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;

/**
 * Receives each decoded frame with its channel; it may be called on a decoder thread.
 */
public interface HuntVideoStreamCallback {
	public void onHuntVideoImage(int channel, int dataLength, Bitmap bitmap);
}
