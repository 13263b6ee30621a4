/*
 * Pulls JPEG frames one call at a time from an HTTP multipart stream. The input is wrapped in a
 * buffered StreamSplit; the first call finds and remembers the boundary, and each call then reads
 * one part's headers and its body up to the next boundary. closeMJStream drops the splitter and
 * closes the raw input, after which every call throws.
 */
package com.obnonor.lib.connection.decoder;

import com.obnonor.iProSecu2.ConnectionManager.StreamSplit;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the JPEG parts of a multipart/x-mixed-replace body. The first line that starts with the
 * boundary prefix gives the boundary; each part needs a Content-Length header.
 */
public class MJStreamController {
	private InputStream mInput;
	private StreamSplit mStreamSplit;
	private String mBoundaryPrefix;
	private String mBoundary;

	public MJStreamController(InputStream input, String boundaryPrefix) {
		mInput = input;
		// All reads go through this wrapper; mInput is kept so closeMJStream can close the
		// underlying stream.
		mStreamSplit = new StreamSplit(new DataInputStream(new BufferedInputStream(input)));
		mBoundaryPrefix = boundaryPrefix;
	}

	/**
	 * One image, or null when a part holds none. The end of the stream, a read error or a closed
	 * controller throws.
	 */
	public byte[] getMJSequence() throws DecoderException {
		if (mStreamSplit == null || mStreamSplit.isAtStreamEnd()) {
			throw new DecoderException("Stream End");
		}
		try {
			// The boundary is looked up once and reused for every later part.
			if (mBoundary == null) {
				mBoundary = mStreamSplit.skipToBoundary(mBoundaryPrefix);
			}
			Hashtable<String, String> headers = mStreamSplit.readHeaders();
			if (mBoundary == null || mStreamSplit.isAtStreamEnd()) {
				throw new DecoderException("Stream End");
			}
			if (headers.get("content-length") == null) {
				// A part without the lower-case "content-length" key is skipped with null, and the
				// next call reads the next part.
				return null;
			}
			byte[] rawImg = mStreamSplit.readToBoundary(mBoundary);
			// An empty body also gives null, so callers must skip null and call again.
			return rawImg.length == 0 ? null : rawImg;
		} catch (IOException e) {
			// Read failures are rethrown with the exception's text, so callers handle one checked
			// type.
			throw new DecoderException(e.toString());
		}
	}

	public void closeMJStream() {
		// Clearing the splitter first makes any later getMJSequence throw "Stream End".
		mStreamSplit = null;
		try {
			if (mInput != null) mInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
