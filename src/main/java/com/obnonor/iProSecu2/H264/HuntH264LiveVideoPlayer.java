/*
 * Neither decodes nor draws. It registers as a listener of the HuntStreamManager singleton and
 * uses the frame callbacks only to report state. The constructor arms the first-frame timeout.
 * stop removes every pending post and the listener, so neither a late registration nor the timeout
 * runs after it.
 */
package com.obnonor.iProSecu2.H264;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.obnonor.iProSecu2.MotionJpeg.MotionJpegVideoPlayer;
import com.obnonor.lib.player.SixMediaPlayerError;

/**
 * Watches the shared HuntStreamManager, which draws the frames itself. The first frame reports
 * onPlayerUpdate; no frame within FIRST_FRAME_TIMEOUT stops the stream and reports onError.
 */
public class HuntH264LiveVideoPlayer extends MotionJpegVideoPlayer implements HuntVideoStreamCallback {
	private static final long FIRST_FRAME_TIMEOUT = 10000;
	private Handler mHandler = new Handler();
	private volatile boolean mPlaying = false;

	/**
	 * Must be built on the UI thread before the manager's listener is set: the player joins the
	 * manager's listeners after that.
	 */
	public HuntH264LiveVideoPlayer(ImageView imageView) {
		super(imageView);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				HuntStreamManager.getInstance().addListener(HuntH264LiveVideoPlayer.this);
			}
		});
		mHandler.postDelayed(mTimeout, FIRST_FRAME_TIMEOUT);
	}

	/**
	 * Runs on the UI thread through mHandler, and only when no frame arrived and stop was not
	 * called first.
	 */
	private Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			release();
			HuntStreamManager.getInstance().stop();
			notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "No frame from the stream");
		}
	};

	@Override
	public void onHuntVideoImage(int channel, int dataLength, Bitmap bitmap) {
		// mPlaying is volatile because this callback may run on a decoder thread. It turns true
		// only here, so onPlayerUpdate is sent once per play.
		if (!mPlaying) {
			mPlaying = true;
			mHandler.removeCallbacks(mTimeout);
			notifyPlayerUpdate();
		}
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
		mPlaying = false;
		// A null token removes every pending runnable, including both the listener registration
		// and the timeout.
		mHandler.removeCallbacksAndMessages(null);
		HuntStreamManager.getInstance().removeListener(this);
	}

	@Override
	public boolean isPlaying() {
		return mPlaying;
	}
}
