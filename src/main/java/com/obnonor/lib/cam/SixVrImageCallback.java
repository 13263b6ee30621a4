/*
 * Receives only channel-tagged frames from a SixVr source.
 */
package com.obnonor.lib.cam;

import android.graphics.Bitmap;

public interface SixVrImageCallback {
    public void onImage(SixVr ca, Bitmap bitmap, int channel);
}
