package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.obnonor.android.decoder.MuLawDecoder;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.StreamUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.obnonor.sixffmpeg.H264VideoStreamCallback;
import com.obnonor.sixffmpeg.H264VideoStreamPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The last constructed instance becomes the shared one returned by getInstance().
 */
public class HuntStreamManager implements H264VideoStreamCallback, HuntStreamParserCallback {
	
	private static HuntStreamManager sInstance;

    public static HuntStreamManager getInstance() {
        if (sInstance == null) {
            sInstance = new HuntStreamManager();
        }
        return sInstance;
    }
	
	private NodeController mNode;
	private int mChannel;
	
	private InputStream mHuntInputStream;
	private PipedInputStream mVideoInputStream;
	private PipedInputStream mAudioInputStream;
	
	private HuntStreamParser mHuntStreamParserThread;
	private H264VideoStreamPlayer mVideoThread;
	private MuLawDecoder mAudioThread;
	
	private AudioTrack mAudioTrack;
	
	private String mPlaybackTime;
	private boolean mAudioOn = false;
	private boolean mHighQuality = true;
	
	private String mSessionId;
	/**
	 * Set by start() and cleared by stop(), so a stream whose open comes after a stop() stays
	 * closed.
	 */
	private volatile boolean mStarted = false;
	
	/**
	 * One track is created here and reused across every start and stop. Its format matches
	 * HuntStreamHeader.
	 */
	public HuntStreamManager() {
		sInstance = this;
		int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
	}
	
	/**
	 * A concurrent queue lets listeners change while decoder threads iterate it in notifyImage.
	 */
	ConcurrentLinkedQueue<HuntVideoStreamCallback> mListeners = new ConcurrentLinkedQueue<HuntVideoStreamCallback>();

	/**
	 * Replaces all existing listeners with this one.
	 */
	public void setListener(HuntVideoStreamCallback l) {
		mListeners.clear();
		mListeners.add(l);
	}
	
	public void addListener(HuntVideoStreamCallback l) {
		mListeners.add(l);
	}
	
	/**
	 * True when the listener was there.
	 */
	public boolean removeListener(HuntVideoStreamCallback l) {
		return mListeners.remove(l);
	}
	
	private void notifyImage(int channel, int dataLength, Bitmap bitmap) {
		for (HuntVideoStreamCallback l : mListeners) {
			l.onHuntVideoImage(channel, dataLength, bitmap);
		}
	}
	
	public void setNode(NodeController node, int channel) {
		setNode(node);
		setChannel(channel);
	}
	
	public void setNode(NodeController node) {
		mNode = node;
	}
	
	public void setChannel(int channel) {
		mChannel = channel;
	}
	
	/**
	 * Runs on the thread from start(). It returns false without reconnecting if a parser already
	 * exists, or once stop() has been called. mNode must be set. It holds the lock, as stop() does,
	 * so a stop() or a second start() waits until the stream is open and then finds it.
	 */
	private synchronized boolean openStream() {
		boolean streamOpen = false;
		if (mHuntStreamParserThread == null && mStarted) {
			String api = mNode.getSite().getStreamApi(mChannel);
			mHuntInputStream = UrlUtil.getInputStream(api);
			// A device without the stream, or gone, gives no stream to parse.
			if (mHuntInputStream == null) {
				return streamOpen;
			}
			try {
				if (!mNode.getSite().isIpcam()) {
					// Non-IP cameras send a 10-byte session id first, or "FULL" when no slot is free
					byte[] b = new byte[10];
					StreamUtil.readStream(mHuntInputStream, b, b.length);
					String idToCheck = new String(b);
					if (idToCheck.startsWith("FULL")) {
						LogUtil.e("Connection Full");
						// Returns false before any pipe or thread is created.
						mHuntInputStream.close();
						return streamOpen;
					}
					mSessionId = idToCheck;
					// The session id must be stored first; both config calls do nothing without
					// it.
					configStream();
					if (mPlaybackTime != null)
						configPlayback();
				}
				// The parser writes into these pipes; the video player and audio decoder read
				// them.
				mVideoInputStream = new PipedInputStream();
				PipedOutputStream videoOutputStream = new PipedOutputStream(mVideoInputStream);
				mAudioInputStream = new PipedInputStream();
				PipedOutputStream audioOutputStream = new PipedOutputStream(mAudioInputStream);
				mHuntStreamParserThread = new HuntStreamParser(mHuntInputStream, videoOutputStream, audioOutputStream, mNode.getSite().isIpcam());
				mHuntStreamParserThread.setCallback(this);
				mHuntStreamParserThread.setChannel(mChannel);
				mHuntStreamParserThread.start();
				mVideoThread = new H264VideoStreamPlayer(mVideoInputStream, this);
				mVideoThread.id = mChannel;
				mVideoThread.start();
				// Comes after the parser exists so the parser receives the current audio flag.
				setupAudio();
				streamOpen = true;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					mHuntInputStream.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
		}
		return streamOpen;
	}
	
	public boolean isAudioOn() {
		return mAudioOn;		
	}
	
	public boolean toggleAudio() {
		mAudioOn = !mAudioOn;
		setAudio(mAudioOn);
		return mAudioOn;
	}
	
	public void setAudio(boolean a) {
		mAudioOn = a;
		configStream();
		setupAudio();
	}
	
	/**
	 * At most one decoder runs, and only while a stream's pipe exists: audio turned on before the
	 * stream opens gets its decoder from openStream. Turning audio off drops it, and the next
	 * enable builds a new one on the same pipe.
	 */
	private synchronized void setupAudio() {
		LogUtil.e("setupAudio");
		if (mHuntStreamParserThread != null) {
			LogUtil.e("mHuntStreamParserThread!=null");
			mHuntStreamParserThread.setAudioOn(mAudioOn);
		}
		LogUtil.e("mAudioOn "+mAudioOn);
		if (mAudioOn) {
			if (mAudioThread == null && mHuntStreamParserThread != null) {
				LogUtil.e("mAudioThread null");
				mAudioThread = new MuLawDecoder(mAudioInputStream, mAudioTrack);
				mAudioThread.start();
			}
			else {
				LogUtil.e("mAudioThread not null");
			}
			mAudioTrack.play();
		} else {
			if (mAudioThread != null) {
				mAudioThread.stopThread();
				mAudioThread = null;
			}
			mAudioTrack.stop();
		}
	}
	
	public boolean isHighQuality() {
		return mHighQuality;		
	}
	
	public boolean toggleHighQuality() {
		mHighQuality = !mHighQuality;
		setHighQuality(mHighQuality);
		return mHighQuality;
	}
	
	/**
	 * Only stored. It reaches the device on the next configStream call, from opening or setAudio.
	 */
	public void setHighQuality(boolean q) {
		mHighQuality = q;
	}
	
	private void configStream() {
		if (mSessionId != null && !mNode.getSite().isIpcam()) {
			final String api = mNode.getSite().getStreamConfigApi(mSessionId, mChannel, mAudioOn, mHighQuality);
			if (api != null) {
				// The request runs off the caller's thread; its result is only logged.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String response = UrlUtil.getString(api);
						if (response != null)
							LogUtil.e("ConfigString API: " + api + " Result: " + response);
						else
							LogUtil.e("ConfigString API: " + api + " Result: null");
					}
				}).start();
			}
		}
	}
	
	/**
	 * Without a session this only stores the time, which openStream applies after connecting.
	 */
	public void setPlayback(String time) {
		mPlaybackTime = time;
		configPlayback();
	}
	
	/**
	 * Restarts the stream to return to live view, but only when a session exists.
	 */
	public void resetPlayback() {
		mPlaybackTime = null;
		if (mSessionId != null) {
			stop();
			start();
		}
	}
	
	private void configPlayback() {
		if (mSessionId != null && !mNode.getSite().isIpcam()) {
			final String api = mNode.getSite().getPlaybackConfigApi(mSessionId, mChannel, mAudioOn, mPlaybackTime);
			if (api != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String response = UrlUtil.getString(api);
						if (response != null)
							LogUtil.e("ConfigPlayback API: " + api + " Result: " + response);
						else
							LogUtil.e("ConfigPlayback API: " + api + " Result: null");
					}
				}).start();
			}
		}
	}
	
	/**
	 * Returns at once; success or failure is only logged.
	 */
	public void start() {
		mStarted = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (openStream()) {
					LogUtil.e("Stream Opened");
				}
				else {
					LogUtil.e("Stream Open Failed");
				}
			}
		}).start();

	}
	
	/**
	 * Stops audio, video, then parser. Clearing the session id turns config calls into no-ops
	 * until reopened. The audio track is not stopped here. An open in progress is waited for and
	 * stopped; one still to come stays closed.
	 */
	public synchronized void stop() {
		mStarted = false;
		if (mAudioThread != null) {
			if (mAudioThread.isAlive()) {
				mAudioThread.stopThread();
			}
			mAudioThread = null;
		}
		if (mVideoThread != null) {
			if (mVideoThread.isAlive()) {
				// Frames still in flight are reported with channel -1.
				mVideoThread.id = -1;
				mVideoThread.stopThread();
			}
			mVideoThread = null;
		}
		if (mHuntStreamParserThread != null) {
			if (mHuntStreamParserThread.isAlive()) {
				// Detached first so no more images arrive from this parser.
				mHuntStreamParserThread.setCallback(null);
				mHuntStreamParserThread.stopThread();
				// A parser blocked on a pipe that no one reads any more gets free of it, and so
				// reaches its end and closes the device's connection.
				try {
					mVideoInputStream.close();
					mAudioInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mHuntStreamParserThread = null;
		}
		mSessionId = null;
	}

	@Override
	public void onH264VideoImage(H264VideoStreamPlayer player, int dataLength, Bitmap bitmap) {
		notifyImage(player.id, dataLength, bitmap);
	}

	@Override
	public void onHuntVideoImage(int ch, int dataLength, Bitmap bitmap) {
		// IP cameras report the configured channel; other devices report the channel carried in
		// the stream.
		if (mNode.getSite().isIpcam())
			notifyImage(mChannel, dataLength, bitmap);
		else
			notifyImage(ch, dataLength, bitmap);
	}

}
