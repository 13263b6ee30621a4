/*
 * Stand-in for the native FFmpeg player that draws into an ImageView (see FfmpegMediaPlayer).
 */
package com.obnonor.ffmpeg;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

public class FfmpegImageViewPlayer extends FfmpegMediaPlayer {
	private Handler mHandler = new Handler();
	private ImageView mView;

	public FfmpegImageViewPlayer(boolean looping) {
		super(looping);
	}

	public void setView(ImageView view) {
		mView = view;
	}

	@Override
	protected void onFrame(final Bitmap frame) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mView != null) mView.setImageBitmap(frame);
			}
		});
	}
}
