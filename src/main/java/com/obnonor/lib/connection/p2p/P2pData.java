/*
 * Wraps a byte payload with a DataType tag so it can be serialized and read back later. getString
 * and getImage decode only when the tag matches and return null otherwise, while getData hands
 * back the raw bytes.
 */
package com.obnonor.lib.connection.p2p;

import android.graphics.Bitmap;

import com.obnonor.lib.utils.ImageUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class P2pData implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum DataType {
		COMMAND, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, STRING, IMAGE, DATA
	}

	private DataType mType;
	private byte[] mData;

	public P2pData(DataType type, byte[] data) {
		mType = type;
		mData = data;
	}

	public P2pData(int type, byte[] data) {
		// The int is taken as a DataType ordinal, so 0 is COMMAND and 7 is STRING; a value outside
		// 0..9 throws ArrayIndexOutOfBoundsException.
		mType = DataType.values()[type];
		mData = data;
	}

	public Bitmap getImage() {
		return mType == DataType.IMAGE ? ImageUtil.Bytes2Bitmap(mData) : null;
	}

	public String getString() {
		if (mType == DataType.STRING)
			try {
				return new String(mData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return null;
	}

	public boolean isImage() {
		return mType == DataType.IMAGE;
	}
	
	public boolean isString() {
		return mType == DataType.STRING;
	}

	public byte[] getData() {
		return mData;
	}
}
