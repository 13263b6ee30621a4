/*
 * Tracks a video source's connection state as one of five int codes and fans events out to
 * registered SixVrCallback listeners. Each notify method posts a Runnable that walks every
 * listener, and the state-change ones first store the new state. connect moves to connecting, then
 * hands off to the subclass's _connect. Whether a channel offers RTSP or Motion JPEG is decided by
 * whether its path is non-null.
 */
package com.obnonor.lib.cam;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base for a video source. State is read and written under mStateLock, and listeners are notified
 * on mHandler's thread.
 */
public abstract class SixVr {
    /**
     * Codes stored in mState; the is- methods each test for exactly one of these.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECT = 3;
    private static final int STATE_ERROR = 4;
    
    
    private final Object mStateLock = new Object();
    protected int mState;
    private Handler mHandler = new Handler();
    /**
     * A ConcurrentLinkedQueue lets listeners be added or removed from any thread while the handler
     * thread iterates, since its iterator never throws ConcurrentModificationException; adding the
     * same listener twice gives it two calls.
     */
    protected Queue<SixVrCallback> mListeners = new ConcurrentLinkedQueue<SixVrCallback>();
    
    public abstract String getName();
    public abstract void startMotionJpeg(long interval);
    public abstract void stopMotionJpeg();
    public abstract void disconnect();
    public abstract boolean isMotionJpegOn();
    public abstract String getMotionJpegPath(int channel);
    public abstract String getMotionJpegPath(int channel, int maxSize);
    public abstract String getRtspPath(int channel);
    public abstract String getRtspPath(int channel, int maxSize);
    protected abstract void _connect();

    public void setState(int state) {
        synchronized (mStateLock) {
            mState = state;
        } 
    }
    
    public int getState() {
        synchronized (mStateLock) {
            return mState;
        } 
    }
    
    public boolean isConnecting() {
        return getState() == STATE_CONNECTING;
    }
    
    public boolean isConnected() {
        return getState() == STATE_CONNECTED;
    }
    
    public boolean isDisconnected() {
        return getState() == STATE_DISCONNECT;
    }
    
    public boolean isConnectError() {
        return getState() == STATE_ERROR;
    }
    
    /**
     * A call made while already connecting is ignored; from any other state, connected included,
     * the state becomes connecting and a change is posted before _connect runs.
     */
    public void connect() {
        if (!isConnecting()) {
            notifyConnecting();
            _connect();
        }
    }
    
    public boolean isRtsp(int channel) {
        // A channel counts as RTSP exactly when the subclass returns a non-null path for it.
        return getRtspPath(channel) != null;
    }
    
    public boolean isRtsp(int channel, int maxSize) {
        return getRtspPath(channel, maxSize) != null;
    }
    
    public boolean isMotionJpeg(int channel) {
        return getMotionJpegPath(channel) != null;
    }
    
    public boolean isMotionJpeg(int channel, int maxSize) {
        return getMotionJpegPath(channel, maxSize) != null;
    }
    
    public void addListener(SixVrCallback listener) {
        mListeners.add(listener);
    }
    
    public void removeListener(SixVrCallback listener) {
        mListeners.remove(listener);
    }
    
    /**
     * Listeners get the source rather than a state value, so a listener that reads getState sees
     * the state current when the Runnable runs, which may be later than the change that posted it.
     */
    public void notifyStateChange() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListeners != null) {
                    Iterator<SixVrCallback> iter = mListeners.iterator();
                    while (iter.hasNext()) {
                        iter.next().onStateChange(SixVr.this);
                    }
                }
            }
        });
    }
    
    public void notifyConnecting() {
        setState(STATE_CONNECTING);
        notifyStateChange();
    }
    
    public void notifyConnected() {
        setState(STATE_CONNECTED);
        notifyStateChange();
    }
    
    public void notifyDisconnected() {
        setState(STATE_DISCONNECT);
        notifyStateChange();
    }
    
    public void notifyConnectError() {
        setState(STATE_ERROR);
        notifyStateChange();
    }
    
    public void notifyImage(final Bitmap bitmap, final int channel) {
        // The same bitmap object goes to every listener, in the queue's order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListeners != null) {
                    Iterator<SixVrCallback> iter = mListeners.iterator();
                    while (iter.hasNext()) {
                        iter.next().onImage(SixVr.this, bitmap, channel);
                    }
                }
            }
        });
        
    }
    
    public void notifyError(final String error, final int channel) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListeners != null) {
                    Iterator<SixVrCallback> iter = mListeners.iterator();
                    while (iter.hasNext()) {
                        iter.next().onError(SixVr.this, error, channel);
                    }
                }
            }
        });
    }
}
