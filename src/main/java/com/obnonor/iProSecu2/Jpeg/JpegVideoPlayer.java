/*
 * setUri stores the snapshot URL and starts a StopableThread. The thread fetches the image in a
 * loop, scales it to the ImageView's size and posts each bitmap to the view. A successful fetch
 * resets the error count. When the limit is passed the loop ends and reports an error, unless the
 * player was stopped. stop clears mPlaying and ends the thread.
 */
package com.obnonor.iProSecu2.Jpeg;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obnonor.iProSecu2.MotionJpeg.MotionJpegVideoPlayer;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.ImageUtil;

/**
 * Shows a live picture by fetching the snapshot URL again and again. The first picture reports
 * onPlayerUpdate; more than MAX_SUCCESSIVE_ERROR failed fetches in a row report onError.
 */
public class JpegVideoPlayer extends MotionJpegVideoPlayer {
	private static final int MAX_SUCCESSIVE_ERROR = 5;
	private ImageView mImageView;
	private String mUrl;
	private StopableThread mPollThread;
	private volatile boolean mPlaying = false;

	public JpegVideoPlayer(ImageView imageView) {
		super(imageView);
		mImageView = imageView;
	}

	@Override
	public void setUri(String url) {
		mUrl = url;
		start();
	}

	@Override
	public void start() {
		mPollThread = new StopableThread() {
			@Override
			public void run() {
				int errors = 0;
				// There is no pause between fetches, so each fetch's duration sets the rate.
				// Example: five failures leave errors at 5 and the loop runs again; the sixth
				// makes it 6 and ends the loop.
				while (threadRunning && errors <= MAX_SUCCESSIVE_ERROR) {
					// Reads the view's current width and height on every fetch, so a resized view
					// gets matching pictures.
					final Bitmap image = ImageUtil.ResizeBitmap(mUrl, mImageView.getWidth(), mImageView.getHeight(), true);
					if (image == null) {
						errors++;
						continue;
					}
					errors = 0;
					mImageView.post(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread, so a picture queued before stop is
							// not shown after it.
							if (threadRunning) mImageView.setImageBitmap(image);
						}
					});
					if (!mPlaying) {
						mPlaying = true;
						notifyPlayerUpdate();
					}
				}
				// After stop, threadRunning is false and no error is reported; only the error
				// limit reaches this branch.
				if (threadRunning) {
					mPlaying = false;
					notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Unable to get image");
				}
				super.run();
			}
		};
		mPollThread.start();
	}

	@Override
	public void stop() {
		mPlaying = false;
		if (mPollThread != null) {
			mPollThread.stopThread();
			mPollThread = null;
		}
	}

	@Override
	public boolean isPlaying() {
		return mPlaying;
	}
}
