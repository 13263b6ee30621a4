package com.obnonor.lib.connection.decoder.mjpeg;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Plays a Motion JPEG stream by decoding frames on a background thread and showing each one in an
 * ImageView. Most player controls do nothing.
 */
public class MjpegImageViewPlayer implements SixMediaPlayerInterface {
	// NON PLAYER
	private Handler mHandler;
	private String mUrl;
	private ImageView mImageView;
	private DecodeMotionJpegThread mDecodeThread;

	// FROM PLAYER
	private Queue<SixMediaPlayerListener> mListeners;
	private boolean isPlaying;
	
	public MjpegImageViewPlayer() {
		// The Handler binds to the Looper of the thread that builds the player, and frames are
		// shown there. Construct this on the thread that owns the ImageView.
		mHandler = new Handler();
		isPlaying = false;
		// A concurrent queue lets listeners be added or removed while the handler thread iterates
		// over them.
		mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();
	}
	
	@Override
	public void release() {
		stop();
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
	
	// UNUSED FROM PLAYER
	@Override
	public void setItem(JSONObject item, boolean play) { }
	
	@Override
	public void setUri(String uri) {
		mUrl = uri; 
		// A running decode thread is stopped, and decoding starts again from the new URL.
		restart();
	}
	
	@Override
	public void restart() {
		stop();
		resume();
	}
	
	@Override
	public void resume() {
		if(mDecodeThread == null) {
			LogUtil.e("Start Motion JPEG: " + mUrl);
			mDecodeThread = new DecodeMotionJpegThread();
			mDecodeThread.start();
		}
	}
	
	@Override
	public void pause() {
		stop();
	}
	
	@Override
	public void stop() {
		// Only clears a flag. The thread ends after its current frame read returns. Listeners are
		// told that playing has stopped.
		if(mDecodeThread != null)
			mDecodeThread.stopThread();
		mDecodeThread = null;
		if(isPlaying) {
			isPlaying = false;
			for(SixMediaPlayerListener listener : mListeners)
				listener.onPlayerUpdate();
		}
	}
	
	@Override
	public void seekTo(int position) { }

	@Override
	public JSONObject getItem() {
		return null;
	}
	
	@Override
	public SixMediaPlayerStatus getStatus() {
		return null;
	}
	
	@Override
	public boolean isPlaying() {
		return isPlaying;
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
	public void getProgress() { }
	
	@Override
	public int getVolume() {
		return 0;
	}
	
	@Override
	public void setVolume(int volume) { }

	@Override
	public boolean isLooping() {
		return false;
	}
	
	@Override
	public void setLooping(boolean looping) { }

	// OWN FUNCTIONS
	public void setView(ImageView imageView) {
		mImageView = imageView;
	}
	private class DecodeMotionJpegThread extends Thread {
		private volatile boolean keepRunning = true;
		
		public void stopThread() {
			keepRunning = false;
		}
		
		@Override
		public void run() {
			if(mUrl != null) {
				InputStream is = UrlUtil.getInputStream(mUrl);
				
				// The stream may be null; the reader is only read after the check below.
				MjpegInputStream mjpegReader = new MjpegInputStream(is);
				
				if(is != null) {
					while(keepRunning) {
						try {
							final Bitmap frame = mjpegReader.readMjpegFrame();
							if(frame != null) {
								// Show the frame on the handler's thread
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// Checked again on the handler thread, so frames posted
										// before stop are not shown.
										if(keepRunning) {
											// Listeners get onPlayerUpdate only on the first frame
											// shown, because isPlaying is set back to false only
											// by stop.
											if(!isPlaying) {
												isPlaying = true;
												if(mListeners != null) {
													Iterator<SixMediaPlayerListener> listenerIterator = mListeners.iterator();
													while(listenerIterator.hasNext()) {
														listenerIterator.next().onPlayerUpdate();
													}
												}
											}
											mImageView.setImageBitmap(frame);
										}
									}
								});
							}
						} catch (IOException e) {
							// A failed read is logged and ends the loop: the stream has ended or
							// dropped, and every further read would fail at once.
							e.printStackTrace();
							break;
						}
					}
					try {
						mjpegReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			super.run();
		}
	}
}
