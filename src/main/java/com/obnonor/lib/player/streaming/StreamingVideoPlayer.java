/*
 * Drives video playback in a supplied VideoView under the same listener and status contract as the
 * music player, with the view doing its own preparing. Most control calls are posted to a Handler
 * bound to the constructing thread and run in order there. A load sets PREPARING and starts the
 * view, and the view's callbacks move the status on to PLAYING, COMPLETED or ERROR. Positions go
 * in and come out in whole seconds, while the view works in milliseconds. There is no prepare
 * timeout, and looping stays off.
 */
package com.obnonor.lib.player.streaming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.widget.VideoView;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.utils.LogUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamingVideoPlayer implements SixMediaPlayerInterface {
	protected Queue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();
	/**
	 * The view owns its MediaPlayer; this class reaches it only through the view's methods and the
	 * callbacks set in init().
	 */
	private VideoView mVideoView;
	/**
	 * Created in init() on the constructing thread's Looper; every posted step runs there in call
	 * order.
	 */
	private Handler mMediaPlayerHandler;
	private SixMediaPlayerStatus mStatus;
	private JSONObject mItem;

	/**
	 * Passes the what code as the message, where the music player passes extra. Returning true
	 * stops VideoView from showing its own error dialog and from calling the completion listener.
	 */
	private OnErrorListener onMediaPlayerError = new OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			boolean result = false;
			if (mListeners != null) {
				notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "" + what);

				result = true;
			}
			return result;
		}
	};

	/**
	 * The view was already told to start, so reaching prepared means playback begins; no start()
	 * call is needed here.
	 */
	private OnPreparedListener onMediaPlayerPrepared = new OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			mStatus = SixMediaPlayerStatus.PLAYING;
			notifyPlayerUpdate();
		}
	};

	private OnCompletionListener onMediaPlayerComplete = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			notifyComplete();
		}
	};

	/**
	 * stopPlayback releases the view's MediaPlayer, so the next setVideoPath opens a fresh one.
	 */
	private Runnable resetPlayer = new Runnable() {
		@Override
		public void run() {
			mVideoView.stopPlayback();
		}
	};

	private Runnable startPlayer = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {
			// The status is set and announced before setVideoPath, so listeners see PREPARING
			// while the view opens the video.
			mStatus = SixMediaPlayerStatus.PREPARING;
			notifyPlayerUpdate();
			try {
				String uri = mItem.optString("uri");
				LogUtil.e("setDataSource " + uri);
				mVideoView.setVideoPath(uri);
				// Called before prepare finishes, start() records that playback is wanted;
				// VideoView begins playing once prepared.
				mVideoView.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	};

	private Runnable resumePlayer = new Runnable() {
		@Override
		public void run() {
			// start() goes on from the pause; VideoView.resume() would open the video anew.
			mVideoView.start();
			mStatus = SixMediaPlayerStatus.PLAYING;
			notifyPlayerUpdate();
		}
	};

	private Runnable pausePlayer = new Runnable() {
		@Override
		public void run() {
			mVideoView.pause();
			mStatus = SixMediaPlayerStatus.PAUSED;
			notifyPlayerUpdate();
		}
	};

	public StreamingVideoPlayer(VideoView videoView) {
		mVideoView = videoView;
		init();
	}
	
	public StreamingVideoPlayer(VideoView videoView, Context ctx) {
		mVideoView = videoView;
		init();
	}


	/**
	 * Needs a thread with a Looper, since new Handler() binds to it; the view keeps the listeners
	 * set here across stopPlayback and each new path.
	 */
	private void init() {
		LogUtil.e("init");
		mVideoView.setOnErrorListener(onMediaPlayerError);
		mVideoView.setOnPreparedListener(onMediaPlayerPrepared);
		mVideoView.setOnCompletionListener(onMediaPlayerComplete);
		mMediaPlayerHandler = new Handler();
		mStatus = SixMediaPlayerStatus.INIT;
	}

	@Override
	public void release() {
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
	 * Runs on the caller's thread. Any pending start is removed, then stop, the new item and a
	 * fresh start are queued in that order, so the view plays the most recently set item.
	 */
	@Override
	public void setItem(final JSONObject item, final boolean play) {
		mMediaPlayerHandler.removeCallbacks(startPlayer);
		mMediaPlayerHandler.post(resetPlayer);
		mMediaPlayerHandler.post(new SetSong(item, play));
		mMediaPlayerHandler.post(startPlayer);
	}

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
	 * Stops and reopens the current item from the beginning; an item must have been set earlier,
	 * since startPlayer reads mItem.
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
		mMediaPlayerHandler.post(resetPlayer);
	}

	@Override
	public void seekTo(int sec) {
		mMediaPlayerHandler.post(new PlayerSeekTo(sec));
	}

	@Override
	public JSONObject getItem() {
		return mItem;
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

	/** duration in seconds, or -1 **/
	private int _getDuration() {
		// getDuration is in milliseconds and integer division truncates, so 125400 ms gives 125;
		// any status other than PLAYING or PAUSED gives -1.
		return (isPlaying() || isPaused()) ? mVideoView.getDuration() / 1000 : -1;
	}

	/** progress in seconds, or -1 **/
	private int _getProgress() {
		return (isPlaying() || isPaused()) ? mVideoView.getCurrentPosition() / 1000 : -1;
	}

	@Override
	public int getVolume() {
		return 0;
	}

	@Override
	public void setVolume(int volume) {
		
	}

	@Override
	public SixMediaPlayerStatus getStatus() {
		return mStatus;
	}

	/**
	 * Same argument layout as the music player, but in seconds: 30 s into a 125 s video gives
	 * onProgress(30, 125, 125).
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
		if (mListeners != null) {
			for (SixMediaPlayerListener listener : mListeners) {
				listener.onPlayerUpdate();
			}
		}
	}

	/**
	 * COMPLETED is set before listeners run, so getStatus() inside their callbacks reads it.
	 */
	protected void notifyComplete() {
		mStatus = SixMediaPlayerStatus.COMPLETED;
		if (mListeners != null) {
			for (SixMediaPlayerListener listener : mListeners) {
				listener.onPlayerComplete();
			}
		}
	}

	protected void notifyError(SixMediaPlayerError error, String message) {
		mStatus = SixMediaPlayerStatus.ERROR;
		if (mListeners != null) {
			for (SixMediaPlayerListener listener : mListeners) {
				listener.onError(error, message);
			}
		}
	}

	/**
	 * Queued between stop and start so that startPlayer reads the new item; it stops playback
	 * again and returns the status to INIT.
	 */
	private class SetSong implements Runnable {
		JSONObject rItem;

		public SetSong(JSONObject item, boolean play) {
			rItem = item;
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
			// The position is in seconds, as progress is reported; the view takes milliseconds.
			mVideoView.seekTo(mPosition * 1000);
			notifyPlayerUpdate();
		}
	}

	/**
	 * Looping is fixed off for video, and setLooping below does not change it.
	 */
	@Override
	public boolean isLooping() {
		return false;
	}
	
	@Override
	public void setLooping(boolean loop) {}

}
