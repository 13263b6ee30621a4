/*
 * Declares the single callback through which a stream parser hands over each decoded frame, with a
 * channel, a data length and the bitmap.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;

/**
 * Receives the JPEG frames a HuntStreamParser decodes itself, on the parser thread.
 */
public interface HuntStreamParserCallback {
	public void onHuntVideoImage(int channel, int dataLength, Bitmap bitmap);
}
