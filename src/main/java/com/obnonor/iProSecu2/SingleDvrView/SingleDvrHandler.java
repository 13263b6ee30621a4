/*
 * Extends IPCamHandler with message codes for the single DVR view: four fling directions plus
 * player events such as frame refresh, preparation and error.
 */
package com.obnonor.iProSecu2.SingleDvrView;

import android.content.Context;

import com.obnonor.iProSecu2.IPCamHandler;

public class SingleDvrHandler extends IPCamHandler {
	private static final String TAG = "SingleDvrHandler";
	public static final int MSG_FLING_UP = 0x8051;
	public static final int MSG_FLING_DOWN = 0x8052;
	public static final int MSG_FLING_LEFT = 0x8053;
	public static final int MSG_FLING_RIGHT = 0x8054;
	/**
	 * SingleDvrMJThread sends the refresh code for each frame, the prepared code once on the first
	 * frame, and the error code when the stream fails.
	 */
	protected static final int MSG_MJ_IMAGE_REFRESH = 0x9004;
	protected static final int MSG_MJ_PLAYER_ERROR = 0x9005;
	protected static final int MSG_PLAYER_START = 0x9001;
	protected static final int MSG_PLAYER_PREPARED = 0x9002;
	protected static final int MSG_PLAYER_RESTART = 0x9006;
	
	public SingleDvrHandler(Context context) {
		super(context);
	}

}
