/*
 * Runs as a thread that reads up to 320 bytes at a time, expands each byte with decode into one
 * 16-bit sample and writes the samples to the AudioTrack. One input byte always gives exactly one
 * sample.
 */
package com.obnonor.android.decoder;

import android.media.AudioTrack;

import com.obnonor.lib.thread.StopableThread;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes G.711 u-law bytes to 16-bit PCM and writes them into the track until stopped or the
 * input ends.
 */
public class MuLawDecoder extends StopableThread {
	private InputStream mInput;
	private AudioTrack mTrack;

	public MuLawDecoder(InputStream input, AudioTrack track) {
		mInput = input;
		mTrack = track;
	}

	/**
	 * Example: 0xFF inverts to 0, giving (0 + 0x84) << 0 = 0x84, and with the sign bit clear 0x84
	 * - 0x84 = 0. 0x00 inverts to 0xFF, giving ((15 << 3) + 0x84) << 7 = 32256, and the set sign
	 * bit gives 0x84 - 32256 = -32124.
	 */
	public static short decode(byte ulaw) {
		int u = ~ulaw & 0xff;
		int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}

	@Override
	public void run() {
		byte[] in = new byte[320];
		short[] pcm = new short[in.length];
		try {
			int n;
			// The loop ends on stop, at end of stream (-1), or on a read that returns 0.
			while (threadRunning && (n = mInput.read(in)) > 0) {
				for (int i = 0; i < n; i++) {
					pcm[i] = decode(in[i]);
				}
				mTrack.write(pcm, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.run();
	}
}
