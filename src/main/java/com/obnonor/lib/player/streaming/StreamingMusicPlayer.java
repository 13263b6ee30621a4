/*
 * Plays one audio stream at a time through a single MediaPlayer, loading from the "uri" field of a
 * JSON item. Load, restart, resume, pause, stop, seek and looping changes are posted as Runnables
 * to a Handler bound to the constructing thread, so they run there in the order they were called.
 * A load moves the status from INIT to PREPARING, and the MediaPlayer callbacks move it on to
 * PLAYING, COMPLETED or ERROR. A 20-second timer reports a prepare that never finishes. Each
 * change is pushed to the registered listeners, which read the status back through the getters.
 */
package com.obnonor.lib.player.streaming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.webkit.URLUtil;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A player for streaming music
 * 
 */
public class StreamingMusicPlayer implements SixMediaPlayerInterface {
	/**
	 * A concurrent queue lets listeners be added or removed while a notify loop iterates, and lets
	 * setItem's worker thread notify alongside the handler thread; iteration is weakly consistent
	 * and never throws ConcurrentModificationException.
	 */
	protected Queue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();
	protected MediaPlayer mMediaPlayer;
	/**
	 * Bound to the Looper of the thread that runs init(), so every posted step runs on that thread
	 * one at a time.
	 */
	protected Handler mMediaPlayerHandler;
	/**
	 * The phase as this class tracks it; isPlaying and the other checks read this field rather
	 * than asking MediaPlayer, so they change only when a Runnable or callback sets it.
	 */
	protected SixMediaPlayerStatus mStatus;
	protected JSONObject mItem;

	/**
	 * The timeout is cancelled first so a failed load is reported once, not a second time when the
	 * 20-second timer fires; the MediaPlayer extra code, not the what code, becomes the message
	 * text.
	 */
	protected OnErrorListener onMediaPlayerError = new OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mMediaPlayerHandler.removeCallbacks(onPrepareTimeout);
			boolean result = false;
			if (mListeners != null) {
				notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "" + extra);

				result = true;
			}
			// result = true will not trigger onCompletionListener
			return result;
		}
	};

	/**
	 * Runs when prepareAsync finishes; the timer is stopped before start() so it cannot raise an
	 * error for a track that is already playing.
	 */
	protected OnPreparedListener onMediaPlayerPrepared = new OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			LogUtil.v("onMediaPlayerPrepared");
			stopPrepareTimer();
			mStatus = SixMediaPlayerStatus.PLAYING;
			mMediaPlayer.start();
			notifyPlayerUpdate();
		}
	};

	/**
	 * Called at the natural end of a track; with looping on, MediaPlayer restarts the track
	 * instead and this is not called.
	 */
	private OnCompletionListener onMediaPlayerComplete = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			notifyComplete();
		}
	};

	/**
	 * Also run directly, not posted, from stopPlayer and SetSong, so the reset happens inside
	 * their step.
	 */
	protected Runnable resetPlayer = new Runnable() {
		@Override
		public void run() {
			// reset() returns the player to its idle state; the looping flag is read first and set
			// again so it survives a change of track. A track still preparing has its timeout
			// cancelled.
			stopPrepareTimer();
			boolean isLooping = mMediaPlayer.isLooping();
			mMediaPlayer.reset();
			mMediaPlayer.setLooping(isLooping);
		}
	};

	protected Runnable startPlayer = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {
			// PREPARING is set before any call that can throw, so a failure moves the status
			// straight on to ERROR through notifyError.
			mStatus = SixMediaPlayerStatus.PREPARING;
			try {
				String uri = mItem.optString("uri");
				if (URLUtil.isHttpUrl(uri)) {
					String auth = UrlUtil.getAuth(uri);
					int apiVersion = Build.VERSION.SDK_INT;
					// Credentials are moved from the URL into a header only when a Context exists
					// and the device runs API 14 or later, the level at which setDataSource with
					// headers was added; otherwise the URI keeps them as written.
					if (mContext != null && auth != null && apiVersion >= 14) {
						uri = UrlUtil.removeAuth(uri);
						Uri uri2 = Uri.parse(uri);

						Map<String, String> header = new HashMap<String, String>();
						// NO_WRAP keeps the Base64 text on one line, since a header value cannot
						// hold a line break.
						header.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

						mMediaPlayer.setDataSource(mContext, uri2, header);
					} else {
						mMediaPlayer.setDataSource(uri);
					}
				} else {
					mMediaPlayer.setDataSource(uri);
				}

				// Returns at once; onMediaPlayerPrepared or onMediaPlayerError follows later on
				// the Looper of the thread that created the MediaPlayer.
				mMediaPlayer.prepareAsync();
				// The timeout starts only after prepareAsync returns; if any step above throws,
				// no timer follows and the failure reaches the listeners as an error.
				startPrepareTimer();
				notifyPlayerUpdate();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, e.toString());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, e.toString());
			} catch (IOException e) {
				e.printStackTrace();
				notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, e.toString());
			}
		}
	};

	private Runnable resumePlayer = new Runnable() {
		@Override
		public void run() {
			mStatus = SixMediaPlayerStatus.PLAYING;
			mMediaPlayer.start();
			notifyPlayerUpdate();
		}
	};

	private Runnable pausePlayer = new Runnable() {
		@Override
		public void run() {
			mStatus = SixMediaPlayerStatus.PAUSED;
			mMediaPlayer.pause();
			notifyPlayerUpdate();
		}
	};
	
	/**
	 * Resets rather than releasing, so mItem is kept and restart() can load it again from the
	 * start.
	 */
	private Runnable stopPlayer = new Runnable() {			
		@Override
		public void run() {			
			resetPlayer.run();
			mStatus = SixMediaPlayerStatus.INIT;
			notifyPlayerUpdate();
		}
	};
	
	private Runnable setLooping = new Runnable() {
		@Override
		public void run() {
			mMediaPlayer.setLooping(true);
		}
	};

	private Runnable setNonLooping = new Runnable() {
		@Override
		public void run() {
			mMediaPlayer.setLooping(false);
		}
	};
	
	/**
	 * Fires only if no prepared or error callback removed it within PREPARE_TIMEOUT seconds of
	 * startPrepareTimer.
	 */
	protected Runnable onPrepareTimeout = new Runnable() {
		@Override
		public void run() {
			LogUtil.v("onPrepareTimeout");
			notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Prepare Timeout");
		}
	};
	
	/**
	 * Null when built with the no-argument constructor, which rules out the header path for
	 * credentials.
	 */
	private Context mContext = null;

	public StreamingMusicPlayer(Context ctx) {
		mContext = ctx;
		init();
	}

	public StreamingMusicPlayer() {
		init();
	}

	/**
	 * Must run on a thread with a Looper, usually the main thread, because new Handler() binds to
	 * it and throws otherwise; the three listeners set here stay in place across each reset().
	 */
	private void init() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnErrorListener(onMediaPlayerError);
		mMediaPlayer.setOnPreparedListener(onMediaPlayerPrepared);
		mMediaPlayer.setOnCompletionListener(onMediaPlayerComplete);
		mMediaPlayerHandler = new Handler();
		mStatus = SixMediaPlayerStatus.INIT;
	}

	
	/**
	 * The field is null afterwards, so the instance is not to be used again.
	 */
	@Override
	public void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	@Override
	public Queue<SixMediaPlayerListener> getListener() {
		return mListeners;
	}

	@Override
	public void addListener(SixMediaPlayerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(SixMediaPlayerListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * A new thread does the posting so the caller returns at once. The pending start is removed
	 * first so an earlier queued load cannot play the old item. Reset, the new item and, if play
	 * is true, a fresh start then run in that order on the handler thread. With play false,
	 * listeners hear an update from the worker thread, which may come before SetSong has stored
	 * the item.
	 */
	@Override
	public void setItem(final JSONObject item, final boolean play) {
		new Thread(new Runnable() {
			public void run() {
				mMediaPlayerHandler.removeCallbacks(startPlayer);
				mMediaPlayerHandler.post(resetPlayer);
				mMediaPlayerHandler.post(new SetSong(item, play));
				if (play)
					mMediaPlayerHandler.post(startPlayer);
				else
					notifyPlayerUpdate();
			}
		}).start();
	}

	/**
	 * Wraps a bare URI as an item with only a "uri" field and loads it with play set.
	 */
	@Override
	public void setUri(String uri) {
		try {
			JSONObject item = new JSONObject();
			item.put("uri", uri);
			setItem(item, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads mItem from the beginning through a full prepare; an item must have been set first,
	 * since startPlayer reads it.
	 */
	@Override
	public void restart() {
		mMediaPlayerHandler.post(resetPlayer);
		mMediaPlayerHandler.post(startPlayer);
	}

	@Override
	public void resume() {
		mMediaPlayerHandler.post(resumePlayer);
	}

	@Override
	public void pause() {
		mMediaPlayerHandler.post(pausePlayer);
	}

	@Override
	public void stop() {
		mMediaPlayerHandler.post(stopPlayer);
	}

	/**
	 * The position is in milliseconds and is passed to MediaPlayer unchanged.
	 */
	@Override
	public void seekTo(int msec) {
		mMediaPlayerHandler.post(new PlayerSeekTo(msec));
	}

	@Override
	public JSONObject getItem() {
		return mItem;
	}

	@Override
	public SixMediaPlayerStatus getStatus() {
		return mStatus;
	}

	@Override
	public boolean isPlaying() {
		return mStatus == SixMediaPlayerStatus.PLAYING;
	}

	@Override
	public boolean isPaused() {
		return mStatus == SixMediaPlayerStatus.PAUSED;
	}

	@Override
	public boolean isPreparing() {
		return mStatus == SixMediaPlayerStatus.PREPARING;
	}

	@Override
	public boolean isCompleted() {
		return mStatus == SixMediaPlayerStatus.COMPLETED;
	}

	/**
	 * Asks MediaPlayer directly, so a setLooping call still waiting in the handler queue is not
	 * reflected yet.
	 */
	@Override
	public boolean isLooping() {
		return mMediaPlayer.isLooping();
	}
	
	/**
	 * The flag set here carries over to later tracks, since resetPlayer copies it across reset().
	 */
	@Override
	public void setLooping(boolean loop) {
		if(loop){
			mMediaPlayerHandler.post(setLooping);
		}else{
			mMediaPlayerHandler.post(setNonLooping);
		}
	}
	
	/** duration in milliseconds, or -1 **/
	private int _getDuration() {
		// Only PLAYING or PAUSED give a real value; any other status, such as a track still
		// preparing, yields -1 rather than 0.
		return (isPlaying() || isPaused()) ? mMediaPlayer.getDuration() : -1;
	}

	/** progress in milliseconds, or -1 **/
	private int _getProgress() {
		return (isPlaying() || isPaused()) ? mMediaPlayer.getCurrentPosition() : -1;
	}

	
	@Override
	public int getVolume() {
		return 0;
	}

	@Override
	public void setVolume(int volume) {
		
	}

	/**
	 * The result goes to listeners, not to the caller, and the duration fills both the second and
	 * third arguments. For example, 30000 ms into a 180000 ms track gives onProgress(30000,
	 * 180000, 180000).
	 */
	@Override
	public void getProgress() {
		if (mListeners != null) {
			for (SixMediaPlayerListener listener : mListeners) {
				listener.onProgress(_getProgress(), _getDuration(), _getDuration());
			}
		}
	}

	/**
	 * This is called when MediaPlayer state is changed e.g. When player is
	 * playing, pause, resume.
	 */
	protected void notifyPlayerUpdate() {
		// May run on the handler thread or on setItem's worker thread.
		if (mListeners != null) {
			for (SixMediaPlayerListener listener : mListeners) {
				listener.onPlayerUpdate();
			}
		}
	}

	/**
	 * COMPLETED is set before the loop so getStatus() called from a listener's callback already
	 * reads it.
	 */
	protected void notifyComplete() {
		mStatus = SixMediaPlayerStatus.COMPLETED;
		if (mListeners != null) {
			for (SixMediaPlayerListener listener : mListeners) {
				listener.onPlayerComplete();
			}
		}
	}

	/**
	 * Load exceptions, MediaPlayer errors and the prepare timeout all report ERROR_MEDIA_PLAYER,
	 * so only the message text tells them apart.
	 */
	protected void notifyError(SixMediaPlayerError error, String message) {
		mStatus = SixMediaPlayerStatus.ERROR;
		if (mListeners != null) {
			for (SixMediaPlayerListener listener : mListeners) {
				listener.onError(error, message);
			}
		}
	}

	protected void startPrepareTimer() {
		LogUtil.v("startPrepareTimer");
		// PREPARE_TIMEOUT is in seconds: 20 * 1000 gives a 20000 ms delay.
		mMediaPlayerHandler.postDelayed(onPrepareTimeout, PREPARE_TIMEOUT * 1000);
	}

	protected void stopPrepareTimer() {
		LogUtil.v("stopPrepareTimer");
		// Removing a callback that is not queued does nothing, so resetPlayer can call this when
		// no timer is running.
		mMediaPlayerHandler.removeCallbacks(onPrepareTimeout);
	}

	/**
	 * Queued between reset and start so that startPlayer reads the new item; it resets again
	 * itself and returns the status to INIT.
	 */
	private class SetSong implements Runnable {
		JSONObject rItem;
		boolean rPlay;

		public SetSong(JSONObject item, boolean play) {
			rItem = item;
			rPlay = play;
		}

		@Override
		public void run() {
			mStatus = SixMediaPlayerStatus.INIT;
			resetPlayer.run();
			mItem = rItem;
			notifyPlayerUpdate();
		}
	};

	private class PlayerSeekTo implements Runnable {
		private int mPosition;

		public PlayerSeekTo(int position) {
			super();
			mPosition = position;
		}

		@Override
		public void run() {
			mMediaPlayer.seekTo(mPosition);
			notifyPlayerUpdate();
		}
	}

	
	/** If it cannot be prepared in 20 seconds, trigger onError. */
	private static final int PREPARE_TIMEOUT = 20;
}
