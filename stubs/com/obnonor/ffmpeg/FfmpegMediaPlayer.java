/*
 * Stand-in for the native FFmpeg media player, which cannot be had here. It plays AVI files whose
 * video is Motion JPEG (the clips the cameras record) at the clip's frame rate; positions and
 * durations are in seconds. Subclasses show the frames.
 */
package com.obnonor.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Plays an AVI clip by splitting its RIFF chunks into a list of JPEG frames and reading the frame
 * period from avih, then showing one frame per period on a fresh background thread. Each start()
 * replaces mThread, and the loop keeps running only while mThread still points at its own thread,
 * so stop() or a restart ends the older thread. Status changes go through setStatus, which
 * notifies every listener; a failed or empty load sets ERROR and calls onError instead. Positions
 * and durations are whole seconds, worked out as the frame index times the microseconds per frame.
 */
public class FfmpegMediaPlayer implements SixMediaPlayerInterface {
	private Queue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();
	private volatile SixMediaPlayerStatus mStatus = SixMediaPlayerStatus.INIT;
	private boolean mLooping;
	private String mUri;
	private List<byte[]> mFrames = new ArrayList<byte[]>();
	private long mMicrosPerFrame = 100000;
	private volatile int mFrame;
	private volatile Thread mThread;
	private String mLoaded;

	public FfmpegMediaPlayer(boolean looping) {
		mLooping = looping;
	}

	/** Called on the player thread with each frame shown. */
	protected void onFrame(Bitmap frame) {
	}

	@Override
	public void setUri(String uri) {
		mUri = uri;
		restart();
	}

	@Override
	public void restart() {
		start(0, false);
	}

	private synchronized void start(int frame, final boolean paused) {
		mFrame = frame;
		mThread = new Thread() {
			@Override
			public void run() {
				play(this, paused);
			}
		};
		mThread.start();
	}

	private void play(Thread self, boolean paused) {
		if (!mUri.equals(mLoaded)) {
			setStatus(SixMediaPlayerStatus.PREPARING);
			try {
				load(mUri);
			} catch (IOException e) {
				mFrames.clear();
			}
			if (mFrames.isEmpty()) {
				mStatus = SixMediaPlayerStatus.ERROR;
				for (SixMediaPlayerListener l : mListeners) l.onError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Invalid video");
				return;
			}
		}
		setStatus(paused ? SixMediaPlayerStatus.PAUSED : SixMediaPlayerStatus.PLAYING);
		while (mThread == self) {
			if (mStatus == SixMediaPlayerStatus.PAUSED) {
				sleep(20);
				continue;
			}
			if (mFrame >= mFrames.size()) {
				if (!mLooping) {
					mStatus = SixMediaPlayerStatus.COMPLETED;
					for (SixMediaPlayerListener l : mListeners) l.onPlayerComplete();
					return;
				}
				mFrame = 0;
			}
			show(mFrame++);
			sleep(mMicrosPerFrame / 1000);
		}
	}

	private void show(int frame) {
		byte[] jpeg = mFrames.get(Math.min(frame, mFrames.size() - 1));
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bitmap != null) onFrame(bitmap);
	}

	/** Reads the frame period from avih and every video chunk (##dc / ##db) of the movi list. */
	private void load(String path) throws IOException {
		mFrames.clear();
		mLoaded = null;
		RandomAccessFile file = new RandomAccessFile(path, "r");
		byte[] data = new byte[(int) file.length()];
		file.readFully(data);
		file.close();
		ByteBuffer avi = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (data.length < 12 || !new String(data, 0, 4).equals("RIFF") || !new String(data, 8, 4).equals("AVI ")) {
			return;
		}
		int pos = 12;
		while (pos + 8 <= data.length) {
			String id = new String(data, pos, 4);
			int size = avi.getInt(pos + 4);
			if (size < 0 || pos + 8 + size > data.length) break;
			if (id.equals("LIST")) {
				pos += 12;
				continue;
			}
			if (id.equals("avih") && avi.getInt(pos + 8) > 0) {
				mMicrosPerFrame = avi.getInt(pos + 8);
			} else if (id.endsWith("dc") || id.endsWith("db")) {
				byte[] frame = new byte[size];
				System.arraycopy(data, pos + 8, frame, 0, size);
				mFrames.add(frame);
			}
			pos += 8 + size + (size & 1);
		}
		mLoaded = path;
	}

	private void setStatus(SixMediaPlayerStatus status) {
		mStatus = status;
		for (SixMediaPlayerListener l : mListeners) l.onPlayerUpdate();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** The clip's length in seconds. */
	public int getDuration() {
		return (int) (mFrames.size() * mMicrosPerFrame / 1000000);
	}

	@Override
	public void getProgress() {
		int progress = (int) (Math.min(mFrame, mFrames.size()) * mMicrosPerFrame / 1000000);
		for (SixMediaPlayerListener l : mListeners) l.onProgress(progress, getDuration(), getDuration());
	}

	@Override
	public void seekTo(int second) {
		if (mFrames.isEmpty()) return;
		mFrame = (int) Math.min(mFrames.size() - 1, second * 1000000L / mMicrosPerFrame);
		show(mFrame);
		if (mStatus == SixMediaPlayerStatus.COMPLETED) {
			start(mFrame, true);
		}
		getProgress();
	}

	@Override
	public void pause() {
		if (mStatus == SixMediaPlayerStatus.PLAYING) setStatus(SixMediaPlayerStatus.PAUSED);
	}

	@Override
	public void resume() {
		if (mStatus == SixMediaPlayerStatus.PAUSED) setStatus(SixMediaPlayerStatus.PLAYING);
	}

	@Override
	public void stop() {
		mThread = null;
		mStatus = SixMediaPlayerStatus.INIT;
	}

	@Override
	public void release() {
		stop();
		for (SixMediaPlayerListener l : mListeners) l.onPlayerDestroy();
	}

	@Override public boolean isPlaying() { return mStatus == SixMediaPlayerStatus.PLAYING; }
	@Override public boolean isPaused() { return mStatus == SixMediaPlayerStatus.PAUSED; }
	@Override public boolean isPreparing() { return mStatus == SixMediaPlayerStatus.PREPARING; }
	@Override public boolean isCompleted() { return mStatus == SixMediaPlayerStatus.COMPLETED; }
	@Override public SixMediaPlayerStatus getStatus() { return mStatus; }
	@Override public boolean isLooping() { return mLooping; }
	@Override public void setLooping(boolean looping) { mLooping = looping; }
	@Override public void setItem(JSONObject item, boolean play) { setUri(item.optString("uri")); }
	@Override public JSONObject getItem() { return null; }
	@Override public int getVolume() { return 0; }
	@Override public void setVolume(int volume) { }
	@Override public Queue<SixMediaPlayerListener> getListener() { return mListeners; }
	@Override public void addListener(SixMediaPlayerListener listener) { mListeners.add(listener); }
	@Override public void removeListener(SixMediaPlayerListener listener) { mListeners.remove(listener); }
}
