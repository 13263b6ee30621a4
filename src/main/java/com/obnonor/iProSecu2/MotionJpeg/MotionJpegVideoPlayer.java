/*
 * Plays a Motion JPEG stream from a URL into an ImageView. setUri stores the URL and restarts,
 * which stops any running decode thread and starts a new one. That thread opens the stream, splits
 * it into JPEG frames, decodes each to a Bitmap and posts it to the view through the Handler. The
 * status field is shared by caller and decode thread: stop() resets it to INIT, the first good
 * frame sets PLAYING and errors set ERROR. Listener callbacks run on whichever thread triggers
 * them, so those raised while decoding arrive off the UI thread.
 */
package com.obnonor.iProSecu2.MotionJpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.UrlUtil;

import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class MotionJpegVideoPlayer implements SixMediaPlayerInterface{
	/**
	 * Checked with >, so decoding gives up on the 16th DecoderException in a row; any frame that
	 * decodes to a Bitmap resets the count.
	 */
	private static final int MAX_SUCCESSIVE_ERROR = 15;
	private MotionJpegDecodeThread mDecodeThread;
	/**
	 * Passed to MJStreamController as the boundary prefix used to split the stream into frames.
	 */
	protected String MJ_BOUNDARY_PREFIX = "--";
	private ImageView mImageView;
	/**
	 * A Handler built with no arguments posts to the Looper of the thread that constructs it, so
	 * the player must be created on the UI thread for frames to reach the view.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Volatile because the decode thread writes it while isPlaying() reads it from other threads.
	 */
	private volatile SixMediaPlayerStatus mStatus;
	private String mUrl;
	/**
	 * A concurrent queue lets the decode thread iterate listeners while other threads add or
	 * remove them.
	 */
	ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();
	
	public MotionJpegVideoPlayer(ImageView imageView) {
		mImageView = imageView;
		mStatus=SixMediaPlayerStatus.INIT;
	}
	
	@Override
	public void release() {
		stop();
	}
	
	@Override
	public void setItem(JSONObject param, boolean jumpStart) {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "setItem() not Supported");
	}
	
	@Override
	public void setUri(String url) {
		mUrl = url;
		// Setting the URI starts decoding right away, stopping the decoding of an earlier URI.
		restart();
	}

	/**
	 * Does not stop an earlier thread; restart() and setUri() call stop() first. It uses whatever
	 * mUrl holds at the time of the call.
	 */
	public void start() {
		mDecodeThread = new MotionJpegDecodeThread(mUrl);
		mDecodeThread.start();
	}

	@Override
	public void restart() {
		stop();
		start();
	}

	@Override
	public void resume() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "resume() not Supported");
	}

	@Override
	public void pause() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "pause() not Supported");
	}

	/**
	 * Holds the player's lock, as the decode thread's first-frame check does, so that no frame
	 * sets PLAYING after stop().
	 */
	@Override
	public synchronized void stop() {
		mStatus = SixMediaPlayerStatus.INIT;
		// Only a running thread is stopped and dropped. Nothing here waits for it to end, so it
		// may still finish its current frame; the posted Runnable and the first-frame check
		// re-test threadRunning for that reason.
		if(mDecodeThread!=null && mDecodeThread.isRunning()){
			mDecodeThread.stopThread();
			mDecodeThread=null;
		}
	}

	@Override
	public void seekTo(int msec) {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "seekTo() not Supported");
	}

	@Override
	public boolean isPlaying() {
		return (mStatus==SixMediaPlayerStatus.PLAYING);
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public boolean isPreparing() {
		return false;
	}

	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public void getProgress() {
		
	}

	@Override
	public int getVolume() {
		return 0;
	}

	@Override
	public void setVolume(int volume) {
		
	}

	@Override
	public boolean isLooping() {
		return false;
	}

	@Override
	public void setLooping(boolean isLooping) {
		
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

	@Override
	public SixMediaPlayerStatus getStatus() {
		return null;
	}
	
	@Override
	public JSONObject getItem() {
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "getItem() not Supported");
		return null;
	}

	protected void notifyPlayerUpdate() {
		if(mListeners!=null){
			for(SixMediaPlayerListener listener : mListeners){
				listener.onPlayerUpdate();
			}
		}
	}
	
	protected void notifyComplete() {
		mStatus=SixMediaPlayerStatus.COMPLETED;
		if(mListeners!=null){
			for(SixMediaPlayerListener listener : mListeners){
				listener.onPlayerComplete();
			}
		}
	}
	
	/**
	 * Sets ERROR even for unsupported-operation calls, so pause() on a playing stream makes
	 * isPlaying() false until the next good frame sets PLAYING again and fires another update.
	 */
	protected void notifyError(SixMediaPlayerError error, String reason) {
		mStatus = SixMediaPlayerStatus.ERROR;
		if(mListeners!=null){
			for(SixMediaPlayerListener listener : mListeners){
				listener.onError(error, reason);
			}
		}
	}
	
	private class MotionJpegDecodeThread extends StopableThread {
		private MJStreamController mController;
		private String mUri;
		private int mSuccessiveErrors;
		
		public MotionJpegDecodeThread(String uri){
			mUri = uri;
			mSuccessiveErrors = 0;
		}
		
		@Override
		public void run(){
			// If the stream cannot be opened, mController stays null. The loop is then skipped and
			// the thread ends without notifying listeners. An opened stream is closed at the end.
			InputStream is = UrlUtil.getInputStream(mUri);
			if(is != null){
				mController = new MJStreamController(is, MJ_BOUNDARY_PREFIX);
			}
			
			while(threadRunning && mController!=null){
				try {
					// A null sequence neither counts as an error nor resets the count; the loop
					// just reads again.
					byte[] rawImage = mController.getMJSequence();
					if (rawImage != null) {
						// decodeByteArray returns null for bytes it cannot decode; such frames are
						// dropped and leave the error count unchanged.
						final Bitmap image = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
						if(image != null){
							mSuccessiveErrors = 0;
							// Views may only be touched on the UI thread
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									// Runs later on the UI thread, so threadRunning is checked
									// again to avoid showing a frame after stop().
									if(threadRunning && mImageView!=null) mImageView.setImageBitmap(image);
								}
							});
							// PLAYING is set, and listeners notified, only on the first good frame
							// after a start or an error, and not once stop() has been called.
							synchronized (MotionJpegVideoPlayer.this) {
								if(threadRunning && !isPlaying()){
									mStatus=SixMediaPlayerStatus.PLAYING;
									notifyPlayerUpdate();
								}
							}
						}
					}
				} catch (DecoderException e) {
					e.printStackTrace();
					// Example: 15 failures in a row are tolerated; the 16th exceeds 15, notifies
					// ERROR_MEDIA_PLAYER and leaves the loop, and the stream is closed below.
					mSuccessiveErrors++;
					if(mSuccessiveErrors>MAX_SUCCESSIVE_ERROR){
						notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Unable to get image");
						break;
					}
				}
			}
			if (mController != null) {
				mController.closeMJStream();
			}
			super.run();
		}
		
	}
}
