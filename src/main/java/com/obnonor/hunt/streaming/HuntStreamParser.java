/*
 * Splits a framed IPCam or DVR byte stream on its own thread. Each loop pass reads a
 * HuntStreamHeader, then by packet type copies the payload to the video or audio OutputStream,
 * decodes a JPEG into a Bitmap for the callback, or skips it. IPCam packets are handled from the
 * main header alone. DVR packets also carry a sub header and an image header, whose versions the
 * main header selects. Video is copied only after the first key frame, audio only while mAudioOn
 * is true, and DVR packets outside mChannel are dropped; both flags are read on every packet, so
 * changes apply from the next one.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;

import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * Thread that reads framed packets from mHuntInputStream and routes video and audio payloads to
 * the two output streams. It closes the input and both output streams when it ends.
 */
public class HuntStreamParser extends StopableThread {
	private static final int MAX_JPEG_FRAME_SIZE = 1000;
	private boolean mIsIpcam;
	private InputStream mHuntInputStream;
	private OutputStream mVideoOutputStream;
	private OutputStream mAudioOutputStream;
	private HuntStreamParserCallback mCallback;
	/**
	 * Stays -1 until setChannel is called; DVR image headers are compared against it, so with the
	 * default only packets reporting channel -1 pass.
	 */
	private int mChannel = -1;
	/**
	 * False by default, so audio payloads are skipped until setAudioOn(true).
	 */
	private boolean mAudioOn;
	
	public HuntStreamParser(InputStream is, OutputStream videoOs, OutputStream audioOs, boolean isIpcam) {
		mIsIpcam = isIpcam;
		mHuntInputStream = is;
		mVideoOutputStream = videoOs;
		mAudioOutputStream = audioOs;
	}
	
	public void setChannel(int c) {
		mChannel = c;
	}
	
	public void setAudioOn(boolean on) {
		mAudioOn = on;
	}
	
	@Override
	public void run() {
		try {
			// Stays false until the first IPCam I-frame or DVR key frame, and while false P/B
			// frames and non-key H.264 payloads are skipped, so the video stream starts on a key
			// frame. Once set it is never cleared, and IPCam and DVR packets share it.
			boolean keyFrameGot = false;
			
			while (threadRunning) {
				// The sync pattern depends only on mIsIpcam and is passed to HuntStreamHeader on
				// each pass.
				byte[] pattern = new byte[4];
				if (mIsIpcam) {
					pattern[0] = 0x33; pattern[1] = 0x32; pattern[2] = 0x39; pattern[3] = 0x37;
				} else {
					pattern[0] = 0x03; pattern[1] = 0x02; pattern[2] = 0x09; pattern[3] = 0x07;
				}
				// Read the header information
				HuntStreamHeader header = new HuntStreamHeader(mHuntInputStream, pattern);
				if (header.isValid()) {
					int dataLength = header.getDataLength();
					if (header.isHuntIpcam()) {
						if (header.isHuntIpcamIframe()) {
							if (header.isIpcamH264()) {
								keyFrameGot = true;
								if (!writeDataToStream(mHuntInputStream, mVideoOutputStream, dataLength))
									LogUtil.e("Write Data To Stream Failed");
							} else if (header.isIpcamJpeg()) {
								keyFrameGot = true;
								
								// A negative length is only logged, and no payload bytes are
								// consumed for this packet.
								if (dataLength < 0) {
									LogUtil.e("Invalid Data Length: " + dataLength);
								} else {
									// If the stream ends early, the buffer holds only the bytes
									// read. A decode that yields null is dropped; otherwise the
									// bitmap goes to the callback with -1 as timestamp and is
									// never written to mVideoOutputStream.
									byte[] jpegDataBuffer = readDataFromStream(mHuntInputStream, dataLength);
									Bitmap bitmap = ImageUtil.Bytes2Bitmap(jpegDataBuffer, MAX_JPEG_FRAME_SIZE);
									if (bitmap != null)
										notifyVideoImage(header.getChannel(), -1, bitmap);
								}
							} else {
								LogUtil.e("Not H264/JPEG?");
								StreamUtil.skipStream(mHuntInputStream, dataLength);
							}
						} else if (header.isHuntIpcamPorBframe()) {
							// P and B frames that arrive before any key frame are skipped, since
							// they depend on a frame the decoder has not seen.
							if (keyFrameGot) {
								if (!writeDataToStream(mHuntInputStream, mVideoOutputStream, dataLength))
									LogUtil.e("Write Data To Stream Failed");
							} else
								StreamUtil.skipStream(mHuntInputStream, dataLength);
						} else if (header.isHuntIpcamJpegframe()) {
							StreamUtil.skipStream(mHuntInputStream, dataLength);
						} else if (header.isHuntIpcamAudio()) {
							if (mAudioOn) {
								if (!writeDataToStream(mHuntInputStream, mAudioOutputStream, dataLength))
									LogUtil.e("Write Data To Stream Failed");
							} else
								StreamUtil.skipStream(mHuntInputStream, dataLength);
						} else {
							StreamUtil.skipStream(mHuntInputStream, dataLength);
						}
					} else if (header.isHuntDvr() && header.isHuntDvrStream()) {
						// Sub header and image header versions come from flags in the main header.
						// With no matching version the header stays null and the packet is logged
						// as bad.
						HuntHeader subHeader = null;
						if (header.useSubHeaderV1()) {
							subHeader = new HuntSubHeaderV1(mHuntInputStream);
						} else if (header.useSubHeaderV2()) {
							subHeader = new HuntSubHeaderV2(mHuntInputStream);
						}
						if (subHeader != null && subHeader.isValid()) {
							HuntImageHeader imageHeader = null;
							if (header.useImageHeaderV1()) {
								imageHeader = new HuntImageHeaderV1(mHuntInputStream);
							} else if (header.useImageHeaderV2()) {
								imageHeader = new HuntImageHeaderV2(mHuntInputStream);
							}
							if (imageHeader != null && imageHeader.isValid()) {
								int imageHeaderDataLength = imageHeader.getDataLength();
								if (imageHeaderDataLength < 0) {
									LogUtil.e("Invalid Image Header Data Length: " + imageHeaderDataLength);
								} else {
									// Is it the channel I want?
									if (imageHeader.getChannel() != mChannel) {
										// Payloads for other channels are skipped by the image
										// header's length, and continue starts the next header
										// read at once.
										LogUtil.e("Channel #" + imageHeader.getChannel() + " Length " + imageHeaderDataLength);
										StreamUtil.skipStream(mHuntInputStream, imageHeaderDataLength);
										continue;
									}
									if (imageHeader.isMPEG4()) {
										LogUtil.e("MPEG4, not supported");
										StreamUtil.skipStream(mHuntInputStream, imageHeaderDataLength);
									} else if (imageHeader.isH264()) {
										// A key frame on the selected channel sets keyFrameGot,
										// and from then on every H.264 payload, key frame or not,
										// is copied.
										if (imageHeader.isKeyFrame()) keyFrameGot = true;
										
										if (keyFrameGot) {
											StreamUtil.copy(mHuntInputStream, mVideoOutputStream, imageHeaderDataLength);
										} else {
											StreamUtil.skipStream(mHuntInputStream, imageHeaderDataLength);
										}
									} else if (imageHeader.isAudio()) {
										if (mAudioOn) {
											StreamUtil.copy(mHuntInputStream, mAudioOutputStream, imageHeaderDataLength);
										} else {
											StreamUtil.skipStream(mHuntInputStream, imageHeaderDataLength);
										}
									} else {
										StreamUtil.skipStream(mHuntInputStream, imageHeaderDataLength);
									}
								}
							} else {
								// When the sub header or image header is bad, no payload is
								// skipped, so the next pass reads a header from wherever the
								// stream now is.
								LogUtil.e("Bad Image Header");
							}
						} else {
							LogUtil.e("Bad Sub Header");
						}
					} else {
						StreamUtil.skipStream(mHuntInputStream, header.getDataLength());
					}
				} else {
					LogUtil.e("Read Header Stream Failed");
				}
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is caught before IOException, its superclass. Either one ends
			// the loop and falls through to the close block below.
			LogUtil.e("SocketTimeoutException");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Clean up things; closing the connection frees the device's stream session
		try {
			mHuntInputStream.close();
			mVideoOutputStream.close();
			mAudioOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.run();
	}
	
	/**
	 * Reads length bytes in chunks of at most 1024; if StreamUtil.readStream returns false, the
	 * bytes read so far are returned. Example: length 2500 reads 1024, 1024 and 452, and length 0
	 * gives an empty array.
	 */
	private byte[] readDataFromStream(InputStream is, int length) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 1024));
		byte[] chunk = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			if (!StreamUtil.readStream(is, chunk, n))
				break;
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
	
	/**
	 * Copies bodyLength bytes in chunks of at most 1024 and returns true once all are written. A
	 * short read or an IOException returns false, with part of the payload already consumed and
	 * written. A zero or negative bodyLength writes nothing and returns true.
	 */
	private boolean writeDataToStream(InputStream is, OutputStream os, int bodyLength) {
		int byteToRead = 1024;
		int byteRead = 0;
		byte[] bodyBuffer = new byte[byteToRead];
		while (byteRead < bodyLength) {
			int byteToReadThisTime = bodyLength - byteRead;
			if (byteToReadThisTime > byteToRead)
				byteToReadThisTime = byteToRead;
			try {
				if (StreamUtil.readStream(is, bodyBuffer, byteToReadThisTime)) {
					os.write(bodyBuffer, 0, byteToReadThisTime);
					byteRead += byteToReadThisTime;
				} else {
					LogUtil.e("Error Reading Stream");
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	public void setCallback(HuntStreamParserCallback cb) {
		mCallback = cb;
	}
	
	/**
	 * The bitmap is dropped when no callback has been set.
	 */
	private void notifyVideoImage(int channel, int datetimeStamp, Bitmap bitmap) {
		if (mCallback != null)
			mCallback.onHuntVideoImage(channel, datetimeStamp, bitmap);
	}
}
