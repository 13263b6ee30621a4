/*
 * Keeps downloaded files on disk under keys, each key mapping to a local file path, and persists
 * that map in a private shared-preferences file. Fetching asks the subclass for a target path and
 * a downloader, wraps them in a SixDownloadTask and queues it on the subclass's task pool, at the
 * front when jumpQueue is set. The constructor reloads the index through checkout, and commit
 * rewrites the whole preference file from mPool. The cost field keeps a running byte total of the
 * indexed files.
 */
package com.obnonor.lib.cache.external;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnonor.lib.cache.SixCache;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.client.downloader.SixDownloadTask;
import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;
import com.obnonor.lib.task.SixTaskPool;
import com.obnonor.lib.utils.LogUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches downloaded files on disk and keeps the index in shared preferences.
 * 
 * Extend _getTaskPool, _getDownloader and getPath
 *
 */
public abstract class SixExternalCache extends SixCache<String, String> {
    private static final String SHARED_PREFERENCE_KEY = "SixExternalCache";
    private SharedPreferences mSharedPreferences;
    /**
     * Bytes of files added minus files removed; only _onAdd and _onRemove change it, and
     * _cacheCost reports it.
     */
    private long cost;
    
    protected abstract SixDownloaderInterface _getDownloader(String name);
    protected abstract SixTaskPool<SixTask> _getTaskPool();
    public abstract String getPath(String name);
    
    public SixExternalCache(Context context) {
        super();
        // The preferences must be assigned before checkout runs, since checkout reads the stored
        // index from them.
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
        checkout();
    }
    
    
    @Override
    protected SixTask _fetch(final String url, final Object holder, final boolean jumpQueue, final SixTaskListener listener) {
        final String cachePath = getPath(url);
        SixDownloaderInterface downloader = _getDownloader(url);
        // With no downloader nothing is queued and null is returned, and the listener is never
        // told.
        if (downloader == null) {
            return null;
        }
        SixTask task = new SixDownloadTask(downloader, url, cachePath);
        // The listener is attached before the task is queued, so it is in place by the time the
        // pool runs the task.
        task.addListener(listener);
        if (jumpQueue) {
            _getTaskPool().enqueueFrontTask(task);
        } else {
            _getTaskPool().enqueueTask(task);
        }
        
        return task;
    }
    
    @Override
    protected void _fetch(final String url, final SixCacheCallback<String, String> callback, final boolean jumpQueue) {
        final String cachePath = getPath(url);
        SixDownloaderInterface downloader = _getDownloader(url);
        if (downloader == null) {
            // This failure is reported at once on the calling thread, not through a task.
            callback.onFail(url, "Unable to create downloader");
            return;
        }
        SixTask task = new SixDownloadTask(downloader, url, cachePath);
        task.addListener(new SixTaskListener() {
            @Override
            public void onStart(SixTask task) {
            }

            @Override
            public void onComplete(SixTask task) {
                if (callback != null) {
                    // The reported item is the path chosen by getPath before the download, not a
                    // value read back from the task.
                    callback.onCache(url, cachePath);
                }
            }

            @Override
            public void onInterrupted(SixTask task) {
                if (callback != null) {
                    callback.onFail(url, "Download Interrupted");
                }
            }

            @Override
            public void onProgress(SixTask task, long progress, long total) {
                if (callback != null) {
                    callback.onProgress(url, progress, total);
                }
            }
        });
        
        if (jumpQueue) {
            _getTaskPool().enqueueFrontTask(task);
        } else {
            _getTaskPool().enqueueTask(task);
        }
    }

    @Override
    protected long _cacheCost() {
        return cost;
    }
    
    @Override
    protected boolean _onAdd(String path, boolean overwrite) {
        boolean ok = false;
        File file = new File(path);
        // Only an existing file is indexed; a path to a missing file is rejected and adds nothing
        // to cost. The preference file is rewritten here only when overwrite is true.
        if (file.exists()) {
            ok = true;
            cost += file.length();
            if (overwrite) {
                commit();
            }
            LogUtil.d("Cache File " + file.getName() + " Added");
        }
        return ok;
    }
    
    @Override
    protected boolean _onRemove(String path) {
        boolean ok = false;
        File file = new File(path);
        String name = file.getName();
        // Length is read before delete because File.length returns 0 once the file is gone; a
        // 2048-byte file lowers cost by 2048.
        long len = file.length();
        
        // If the delete fails, cost and the stored index stay as they were and false is returned.
        if (file.delete()) {
            ok = true;
            cost -= len;
            commit();
            LogUtil.d("Cache File " + name + " Removed");
        }
        return ok;
    }
    
    @Override
    public void cancel(String key) {
        super.cancel(key);
        // Also asks the download pool to stop the task under this key.
        _getTaskPool().stop(key);
    }
    
    private void checkout() {
        if (mSharedPreferences != null) {
            LogUtil.d("Checkout Shared Preference");
            // mPool and ageList are cleared first, so the stored preferences fully replace
            // whatever the in-memory index held.
            mPool.clear();
            ageList.clear();
            Map<String, ?> all = mSharedPreferences.getAll();
            for (Map.Entry<String, ?> entry: all.entrySet()) {
                // Each stored value is converted with toString and re-added under its key.
                add(entry.getKey(), entry.getValue().toString());
            }
        }
    }
    
    private void commit() {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            LogUtil.d("Commit Shared Preference");
            // Clearing the editor drops keys that are no longer in mPool instead of leaving them
            // in the file.
            editor.clear();
            // Holding the mPool lock keeps the map from changing mid-copy through code that also
            // synchronizes on mPool.
            synchronized (mPool) {
                Iterator<Map.Entry<String, String>> iter = mPool.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    editor.putString(entry.getKey(), entry.getValue());
                }
            }
            // Editor.commit writes to disk synchronously and blocks the calling thread until it
            // finishes.
            editor.commit();
        }
    }

}
