/*
 * Receives channel-tagged frames and channel-less errors from SixVr.
 */
package com.obnonor.lib.cam;

import android.graphics.Bitmap;

public interface SixVrVideoCallback {
    public void onError(SixVr ca, String message);
    public void onImage(SixVr ca, Bitmap bitmap, int channel);
}
