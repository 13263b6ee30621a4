/*
 * Decodes an image file into a Drawable sized to the given width and height, passing the rough
 * flag through to ImageUtil.ResizeDrawable. The task is named by its path, and its result goes in
 * item rather than getData.
 */
package com.obnonor.lib.cache.image;

import android.graphics.drawable.Drawable;

import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.utils.ImageUtil;

public class ImageDecodeTask extends SixTask {
    String mPath;
    int mWidth;
    int mHeight;
    boolean mRough;
    
    public ImageDecodeTask(String path, int width, int height, boolean rough) {
        super(path);
        mPath = path;
        mWidth = width;
        mHeight = height;
        mRough = rough;
    }

    @Override
    public boolean start() {
        Drawable drawable = ImageUtil.ResizeDrawable(mPath, mWidth, mHeight, mRough);
        item = drawable;
        // Start succeeds only when decoding yields a drawable.
        return drawable != null;
    }

    @Override
    public boolean pause() {
        return true;
    }

    @Override
    public boolean resume() {
        return true;
    }

    @Override
    public boolean stop() {
        return false;
    }

    @Override
    public Object getData() {
        return null;
    }
}
