package com.obnonor.lib.cache.image;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.obnonor.lib.cache.SixCache;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.cache.external.SixExternalCache;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;
import com.obnonor.lib.task.SixTaskPool;
import com.obnonor.lib.utils.DeviceUtil;
import com.obnonor.lib.utils.LogUtil;

import java.io.File;

public class SixImageCache extends SixCache<String, Drawable> {
    private static final int PREDEFINED_MAX_IMAGE_SIZE = 1000;
    
    /**
     * Each constructor sets this, so getInstance returns the most recently built cache, or null
     * before any is built.
     */
    private static SixImageCache mInstance;
    
    public static SixImageCache getInstance() {
        return mInstance;
    }
    
    private SixTaskPool<ImageDecodeTask> mDecodeTaskPool;
    private SixExternalCache mExternalCache;
    private long mImageQuantity;
    /**
     * A Handler made without a Looper binds to the constructing thread's looper, so that thread
     * must have one, and every callback is delivered there.
     */
    private Handler mHandler = new Handler();

    public SixImageCache(SixExternalCache externalCache) {
        super();
        mInstance = this;
        mExternalCache = externalCache;
        mDecodeTaskPool = new SixTaskPool<ImageDecodeTask>();
    }
    
    public SixImageCache(SixExternalCache externalCache, int concurrentDecodeThread) {
        super();
        mInstance = this;
        mExternalCache = externalCache;
        mDecodeTaskPool = new SixTaskPool<ImageDecodeTask>(concurrentDecodeThread);
    }

    @Override
    protected SixTask _fetch(final String url, final Object holder, final boolean jumpQueue, final SixTaskListener listener) {
        // Always returns null, so this overload never creates a task.
        return null;
    }

    @Override
    protected void _fetch(final String name, final SixCacheCallback<String, Drawable> callback, final boolean jumpQueue) {
        if (name.startsWith("http://") || name.startsWith("https://")) {
            mExternalCache.fetch(name, new ExternalCacheCallback(callback, jumpQueue), jumpQueue);
        } else if (name.startsWith("file://")) {
            String path = name.substring(7);
            // Width and height both use the device-dependent maximum, so the decode is bounded by
            // a square box.
            decodeImage(name, path, getMaxImageSize(), getMaxImageSize(), callback, jumpQueue);
        } else {
            // Default to local file path
            decodeImage(name, name, getMaxImageSize(), getMaxImageSize(), callback, jumpQueue);
        }
    }

    @Override
    protected long _cacheCost() {
        // Size in pixel, like 500x500
        LogUtil.e("Cache Cost " + mImageQuantity);
        return mImageQuantity;
    }
    
    @Override
    protected long _highestCacheCost() {
        // 1000 * 1000 = 1,000,000 pixels; the low mark from _lowCacheCost is half of that,
        // 500,000.
        return PREDEFINED_MAX_IMAGE_SIZE * 1000;
    }
    
    @Override
    protected long _lowCacheCost() {
        return _highestCacheCost() / 2;
    }
    
    @Override
    protected boolean _onAdd(Drawable item, boolean overwrite) {
        boolean ok = false;
        int w = item.getIntrinsicWidth();
        int h = item.getIntrinsicHeight();
        // A drawable with no intrinsic size, which reports -1, is rejected and not counted; an
        // 800x600 image adds 480,000.
        if (w > 0 && h > 0) {
            ok = true;
            mImageQuantity += (w * h);
        }
        return ok;
    }
    
    @Override
    protected boolean _onRemove(Drawable item) {
        boolean ok = false;
        int w = item.getIntrinsicWidth();
        int h = item.getIntrinsicHeight();
        if (w > 0 && h > 0) {
            ok = true;
            // Subtracts the same w*h that _onAdd added, so the total returns to its earlier value.
            mImageQuantity -= (w * h);
        }
        return ok;
    }
    
    private void decodeImage(final String key, final String path, 
            final int width, final int height, final SixCacheCallback<String, Drawable> callback, boolean jumpQueue) {
        // Every decode is requested with rough set to true.
        ImageDecodeTask task = new ImageDecodeTask(path, width, height, true);
        task.addListener(new SixTaskListener() {
            @Override
            public void onStart(SixTask task) {
            }

            @Override
            public void onComplete(SixTask task) {
                // item holds the drawable that ImageDecodeTask.start stored.
                Drawable d = (Drawable) task.item;
                notifyImage(callback, key, d);
            }

            @Override
            public void onInterrupted(SixTask task) {
                // The external cache keeps the download under its URL, the key.
                mExternalCache.remove(key);
                notifyFail(callback, key, "Decode Interrupted");
            }

            @Override
            public void onProgress(SixTask task, long progress, long total) {
            }
        });

        if (jumpQueue) {
            mDecodeTaskPool.enqueueFrontTask(task);
        } else {
            mDecodeTaskPool.enqueueTask(task);
        }
    }
    
    @Override
    public SixTask getTask(String name) {
        // Looks only in the decode pool, not in the external cache's download pool.
        return mDecodeTaskPool.getTask(name);
    }
    
    @Override
    protected Drawable _getCacheData(String key, SixTask t) {
        return null;
    }
    
    private void notifyImage(final SixCacheCallback<String, Drawable> callback, final String key, final Drawable item) {
        mHandler.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onCache(key, item);
                }
            }
        });
    }
        
    private void notifyFail(final SixCacheCallback<String, Drawable> callback, final String key, final String details) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFail(key, details);
                }
            }
        });
    }
    
    private void notifyProgress(final SixCacheCallback<String, Drawable> callback, final String key, final long progress, final long total) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onProgress(key, progress, total);
                }
            }
        });
    }
    
    protected int getMaxImageSize() {
        // More than 512 * 1024 * 1024 = 536,870,912 reported by DeviceUtil.getRam gives 1024,
        // otherwise 512.
        if (DeviceUtil.getRam() > 512 * 1024 * 1024) {
            return 1024;
        }
        return 512;
    }
    
    /**
     * Bridges the external cache's path result into a decode, keeping the original callback and
     * queue position.
     */
    private class ExternalCacheCallback implements SixCacheCallback<String, String> {
        SixCacheCallback<String, Drawable> callback;
        boolean jumpQueue;

        public ExternalCacheCallback(
                SixCacheCallback<String, Drawable> callback, boolean jumpQueue) {
            super();
            this.callback = callback;
            this.jumpQueue = jumpQueue;
        }

        @Override
        public void onCache(String key, String item) {
            File f = new File(item);
            // A file missing on arrival has its stale entry dropped, and the key string itself is
            // then tried as the path.
            if (f.exists()) {
                decodeImage(key, item, getMaxImageSize(), getMaxImageSize(), callback, jumpQueue);
            } else {
                mExternalCache.remove(key);
                decodeImage(key, key, getMaxImageSize(), getMaxImageSize(), callback, jumpQueue);
            }
        }

        @Override
        public void onFail(String key, String details) {
            LogUtil.e("SixImageCache", "ExternalCache.onFail " + details);
            decodeImage(key, key, getMaxImageSize(), getMaxImageSize(), callback, jumpQueue); // Fall back to decoding the key directly
        }

        /**
         * Download progress is not passed on to the image callback.
         */
        @Override
        public void onProgress(String key, long progress, long total) {
            
        }
    }
}
