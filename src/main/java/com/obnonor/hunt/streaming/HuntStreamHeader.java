/*
 * Reads a 20-byte header and classifies it. Bytes 0-3 must hold one of two four-byte signatures,
 * one for IP cameras and one for recorders, and byte 5 holds a type code. For recorders, that type
 * code decides which sub-header and image-header layout the caller should use. The audio helpers
 * describe fixed 8 kHz mono 16-bit PCM playback.
 */
package com.obnonor.hunt.streaming;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

public class HuntStreamHeader extends HuntHeader {

	private static final int HUNT_HEADER_TYPE_I_FRAME = 1;
	private static final int HUNT_HEADER_TYPE_P_FRAME = 2;
	private static final int HUNT_HEADER_TYPE_B_FRAME = 3;
	private static final int HUNT_HEADER_TYPE_JPEG_FRAME = 4;
	private static final int HUNT_HEADER_TYPE_AUDIO = 5;
	private static final int HUNT_HEADER_TYPE_DVR_STREAM = 14;
	private static final int HUNT_HEADER_TYPE_HYBRID_STREAM = 19;
	private static final int HUNT_HEADER_TYPE_NVR_STREAM = 21;

	public HuntStreamHeader(InputStream is, byte[] pattern) throws IOException {
		super(is, pattern);
	}

	public HuntStreamHeader(InputStream is) throws IOException {
		super(is);
	}

	public HuntStreamHeader(byte[] b) {
		super(b);
	}

	@Override
	protected int getLength() {
		return 20;
	}

	/**
	 * Requires both a buffer and a recognised signature, so a buffer holding any other bytes is
	 * rejected.
	 */
	@Override
	public boolean isValid() {
		return mByteBuffer != null ? isHunt() : false;
	}

	public boolean isHunt() {
		return isHunt(true) || isHunt(false);
	}

	/**
	 * Reads bytes 0-3 with no null check, so call it only when the buffer exists. The ipcam flag
	 * chooses which of the two signatures is compared.
	 */
	public boolean isHunt(boolean ipcam) {
		boolean ok = true;
		byte a = mByteBuffer.get(0);
		byte b = mByteBuffer.get(1);
		byte c = mByteBuffer.get(2);
		byte d = mByteBuffer.get(3);
		if (ipcam) {
			if (a != 0x33 || b != 0x32 || c != 0x39 || d != 0x37) {
				ok = false;
			}
		} else {
			if (a != 0x03 || b != 0x02 || c != 0x09 || d != 0x07) {
				ok = false;
			}
		}
		return ok;
	}

	public boolean isHuntIpcam() {
		return isHunt(true);
	}

	public boolean isHuntDvr() {
		return isHunt(false);
	}

	public boolean isModelDvr() {
		return checkUcType(HUNT_HEADER_TYPE_DVR_STREAM);
	}

	public boolean isModelHybrid() {
		return checkUcType(HUNT_HEADER_TYPE_HYBRID_STREAM);
	}

	public boolean isModelNvr() {
		return checkUcType(HUNT_HEADER_TYPE_NVR_STREAM);
	}

	/**
	 * Layouts by recorder type: DVR uses the V1 sub-header and V1 image header, hybrid uses the V2
	 * sub-header and V1 image header, and NVR uses V2 for both.
	 */
	public boolean useSubHeaderV1() {
		return isModelDvr();
	}

	public boolean useSubHeaderV2() {
		return isModelHybrid() || isModelNvr();
	}

	public boolean useImageHeaderV1() {
		return isModelDvr() || isModelHybrid();
	}

	public boolean useImageHeaderV2() {
		return isModelNvr();
	}

	public boolean isHuntIpcamIframe() {
		return checkUcType(new int[] { HUNT_HEADER_TYPE_I_FRAME, HUNT_HEADER_TYPE_JPEG_FRAME });
	}

	public boolean isHuntIpcamPorBframe() {
		return checkUcType(new int[] { HUNT_HEADER_TYPE_P_FRAME, HUNT_HEADER_TYPE_B_FRAME });
	}

	public boolean isHuntIpcamPframe() {
		return checkUcType(HUNT_HEADER_TYPE_P_FRAME);
	}

	public boolean isHuntIpcamBframe() {
		return checkUcType(HUNT_HEADER_TYPE_B_FRAME);
	}

	public boolean isHuntIpcamJpegframe() {
		return checkUcType(HUNT_HEADER_TYPE_JPEG_FRAME);
	}

	private boolean checkUcType(int value) {
		return checkUcType(new int[] { value });
	}

	/**
	 * Compares byte 5 as a signed byte. Every listed code is below 128, so sign extension never
	 * changes a match. An empty array gives false.
	 */
	private boolean checkUcType(int[] array) {
		boolean ok = false;
		byte ucType = mByteBuffer.get(5);
		for (int i = 0; i < array.length; i++) {
			if (ucType == array[i]) {
				ok = true;
				break;
			}
		}
		return ok;
	}

	/**
	 * For recorders, any DVR, hybrid or NVR type counts as audio, and no separate audio code is
	 * checked.
	 */
	public boolean isAudio(boolean ipcam) {
		return ipcam ? checkUcType(HUNT_HEADER_TYPE_AUDIO) : isHuntDvrStream();
	}

	public boolean isHuntIpcamAudio() {
		return isAudio(true);
	}

	/**
	 * Return True if <b>ucType</b> is DVR, NVR or HYBRID Audio
	 */
	public boolean isHuntDvrStream() {
		return checkUcType(new int[] { HUNT_HEADER_TYPE_DVR_STREAM, 
										HUNT_HEADER_TYPE_HYBRID_STREAM, 
										HUNT_HEADER_TYPE_NVR_STREAM });
	}

	/**
	 * Packs a 24-bit length from the top 7 bits of byte 12, all of bytes 13 and 14, and bit 0 of
	 * byte 15, dropping bit 0 of byte 12. For example, bytes 02 01 00 00 give 1 + 128 = 129.
	 */
	public int getDataLength() {
		int byte15 = (mByteBuffer.get(15) & 0x01);
		int byte14 = (mByteBuffer.get(14) & 0xff);
		int byte13 = (mByteBuffer.get(13) & 0xff);
		int byte12 = (mByteBuffer.get(12) & 0xfe);
		return (byte15 << 23 | byte14 << 15 | byte13 << 7 | byte12 >> 1);
	}

	/**
	 * Returns an output channel mask for the audio track, not a video channel number.
	 */
	public int getChannel() {
		return AudioFormat.CHANNEL_OUT_MONO;
	}

	public int getSampleRate() {
		return 8000;
	}

	public int getSampleBits() {
		return AudioFormat.ENCODING_PCM_16BIT;
	}

	/**
	 * Uses the smallest buffer the platform accepts for these settings. The track is returned in
	 * streaming mode and not yet started.
	 */
	public AudioTrack createAudioTrack() {
		int bufferSize = AudioTrack.getMinBufferSize(getSampleRate(), getChannel(), getSampleBits());
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, getSampleRate(), getChannel(), getSampleBits(), bufferSize,
				AudioTrack.MODE_STREAM);
		return track;
	}

	/**
	 * Checks the IP camera signature first, so a recorder header with type 1 to 3 is not taken as
	 * H264.
	 */
	public boolean isIpcamH264() {
		return isHuntIpcam() ? checkUcType(new int[] { HUNT_HEADER_TYPE_I_FRAME, HUNT_HEADER_TYPE_P_FRAME, HUNT_HEADER_TYPE_B_FRAME }) : false;
	}

	public boolean isIpcamJpeg() {
		return isHuntIpcam() ? checkUcType(HUNT_HEADER_TYPE_JPEG_FRAME) : false;
	}
}
