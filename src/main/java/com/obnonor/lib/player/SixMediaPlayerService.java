/*
 * Base Android service that ties a music player, supplied by subclasses through getMusicPlayer, to
 * device state. On create it registers itself as a listener of that player and starts watching
 * call state. On destroy it undoes both and drops the wake lock. Each player update holds a
 * partial wake lock while the player is playing and releases it otherwise. A call-state listener
 * pauses playback during calls and resumes it afterwards, and bound clients reach this instance
 * through the binder.
 */
package com.obnonor.lib.player;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.obnonor.lib.utils.LogUtil;

public abstract class SixMediaPlayerService extends Service implements SixMediaPlayerListener {
    /**
     * Returned from onBind so a bound client in the same process can call getService and reach
     * this service directly.
     */
    public class SixMediaPlayerServiceBinder extends Binder {
        public SixMediaPlayerService getService() {
            return SixMediaPlayerService.this;
        }
    }

    public SixMediaPlayerService() {
        super();
    }
    // Classes
    protected class Fun4uPhoneStateListener extends PhoneStateListener {
        
        /**
         * Set only when this listener itself paused a playing player, so IDLE resumes only
         * playback it interrupted, not one the user had paused.
         */
        private boolean resumePlayer = false;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            final SixMediaPlayerInterface player = getMusicPlayer();
            switch (state) {
                // Call ended: resume if this listener paused the player, then after 1000 ms pause
                // and resume once more; the flag is cleared whether or not a resume happened.
                case TelephonyManager.CALL_STATE_IDLE:
                    LogUtil.v("CALL_STATE_IDLE");
                    if (player != null && resumePlayer) {
                        LogUtil.d("Resume Player after Call");
                        player.resume();
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                LogUtil.d("Restart Player after Call");
                                player.pause();
                                player.resume();
                            }

                        }, 1000);
                    }
                    resumePlayer = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogUtil.v("CALL_STATE_OFFHOOK");
                    // Off-hook without a prior ringing pause, such as an outgoing call, pauses
                    // here; after RINGING the flag is already set, so the player is not paused
                    // twice.
                    if (!resumePlayer && player != null && player.isPlaying()) {
                        LogUtil.d("Set resumePlayer for ringing");
                        resumePlayer = true;
                        player.pause();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    LogUtil.v("CALL_STATE_RINGING");
                    // Cleared first so a new ringing call records a resume only when the player is
                    // playing at that moment.
                    resumePlayer = false;
                    if (player != null && player.isPlaying()) {
                        LogUtil.d("Set resumePlayer for ringing");
                        resumePlayer = true;
                        player.pause();
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Bound to the looper of the thread constructing the service, which is where the delayed
     * post-call step runs.
     */
    protected Handler mHandler = new Handler();

    private final IBinder mBinder = new SixMediaPlayerServiceBinder();

    protected PowerManager.WakeLock mWakeLock = null;
    protected Fun4uPhoneStateListener mFun4uPhoneStateListener = new Fun4uPhoneStateListener();

    @Override
    public void onCreate() {
        super.onCreate();
        final SixMediaPlayerInterface player = getMusicPlayer();
        // Registering here is what makes onPlayerUpdate and the other callbacks below fire for
        // this service; with no player nothing is registered.
        if (player != null)
            player.addListener(this);
        turnPhoneMonitor(true);
    }

    @Override
    public void onDestroy() {
        turnPhoneMonitor(false);
        final SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null)
            player.removeListener(this);
        // No update comes any more to release the lock.
        wakeRelease();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    // Abstract Methods
    protected abstract SixMediaPlayerInterface getMusicPlayer();

    // Implements Methods

    @Override
    public void onPlayerUpdate() {
        // Playing keeps the CPU awake; any other state, or no player at all, releases the lock.
        final SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            if (player.isPlaying())
                wakeLock();
            else
                wakeRelease();
        } else
            wakeRelease();
    }

    @Override
    public void onPlayerComplete() { }

    @Override
    public void onVolume(int currentVolume, int maxVolume) { }

    @Override
    public void onProgress(int currentPosition, int totalPosition, int buffer) { }

    @Override
    public void onError(SixMediaPlayerError errorCode, String errorMsg) { }

    @Override
    public void onPlayerDestroy() { }

    // Protected Methods
    protected synchronized void wakeLock() {
        LogUtil.v("Wake Lock");
        try {
            // Acquired only once, so repeated calls while playing leave the existing lock alone
            // and it is never taken twice.
            if (mWakeLock == null) {
                PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SixMusicListPlayer");
                mWakeLock.acquire();
            }
        } catch (SecurityException e) {
            LogUtil.w(Manifest.permission.WAKE_LOCK + " is required");
        }
    }

    protected synchronized void wakeRelease() {
        LogUtil.v("Wake Release");
        try {
            if (mWakeLock != null) {
                mWakeLock.release();
                // Cleared after release so the next wakeLock call creates a fresh lock.
                mWakeLock = null;
            }
        } catch (SecurityException e) {
            LogUtil.w(Manifest.permission.WAKE_LOCK + " is required");
        }
    }

    protected void turnPhoneMonitor(boolean turnOn) {
        LogUtil.e("turnPhoneMonitor " + turnOn);
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_CALL_STATE registers the listener for call changes and LISTEN_NONE
            // unregisters it; a missing READ_PHONE_STATE permission is only logged.
            if (turnOn)
                telephonyManager.listen(mFun4uPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            else
                telephonyManager.listen(mFun4uPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (SecurityException e) {
            LogUtil.w(Manifest.permission.READ_PHONE_STATE + " is required");
        }
    }

}
