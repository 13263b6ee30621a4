/*
 * Opens the URL and then chains two helper threads. A HuntStreamParser writes audio into a pipe
 * and discards video, and a MuLawDecoder reads the pipe into an AudioTrack. This thread polls
 * every 200 ms until setRunning(false) or the end of the decoder, then stops both threads and
 * releases the track. mRunning starts false, so setRunning(true) must come before start, or the
 * polling loop ends at once.
 */
package com.obnonor.iProSecu2.ConnectionManager;

import android.media.AudioTrack;

import com.obnonor.android.decoder.MuLawDecoder;
import com.obnonor.hunt.streaming.HuntStreamHeader;
import com.obnonor.hunt.streaming.HuntStreamParser;
import com.obnonor.iProSecu2.IPCamHandler;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Plays the G.711 u-law audio of a camera's stream until setRunning(false). A stream that cannot
 * be opened sends MSG_AUDIOPLAYER_ERROR to the handler.
 */
public class G711ULawDecoder extends Thread {
	private String mUrl;
	private IPCamHandler mHandler;
	/**
	 * Volatile because one thread writes it and run reads it on this thread.
	 */
	private volatile boolean mRunning;

	public G711ULawDecoder(String url, IPCamHandler handler) {
		mUrl = url;
		mHandler = handler;
	}

	public void setRunning(boolean running) {
		mRunning = running;
	}

	@Override
	public void run() {
		InputStream is = UrlUtil.getInputStream(mUrl);
		if (is == null) {
			if (mHandler != null) mHandler.sendEmptyMessage(IPCamHandler.MSG_AUDIOPLAYER_ERROR);
			return;
		}
		// The stream's audio format does not depend on any header's content.
		AudioTrack track = new HuntStreamHeader((byte[]) null).createAudioTrack();
		try {
			PipedInputStream audio = new PipedInputStream();
			// Sink for the parser's video output that drops every byte.
			OutputStream noVideo = new OutputStream() {
				@Override
				public void write(int b) {
				}
			};
			HuntStreamParser parser = new HuntStreamParser(is, noVideo, new PipedOutputStream(audio), true);
			parser.setAudioOn(true);
			parser.start();
			MuLawDecoder decoder = new MuLawDecoder(audio, track);
			decoder.start();
			track.play();
			// decoder.isAlive() turns false once the pipe has no more data, so the end of the
			// camera stream also ends playback.
			while (mRunning && decoder.isAlive()) {
				Thread.sleep(200);
			}
			decoder.stopThread();
			parser.stopThread();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Also reached after either caught exception, so the track is stopped and released once it
		// was created.
		track.stop();
		track.release();
	}
}
