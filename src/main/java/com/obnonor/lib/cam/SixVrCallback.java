/*
 * Receives a SixVr source's state changes, frames and per-channel errors.
 */
package com.obnonor.lib.cam;

import android.graphics.Bitmap;

public interface SixVrCallback {
    public void onStateChange(SixVr ca);
    public void onImage(SixVr ca, Bitmap bitmap, int channel);
    public void onError(SixVr ca, String message, int channel);
}
