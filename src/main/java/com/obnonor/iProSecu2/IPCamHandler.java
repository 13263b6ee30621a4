/*
 * An Android Handler base that gives subclasses the context, the application singleton and its
 * camera pool, and defines the message codes they handle.
 */
package com.obnonor.iProSecu2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class IPCamHandler extends Handler 
{
	public static final int MSG_IPCAM_DATA_REFRESH = 40961;
	public static final int MSG_DVR_DATA_REFRESH = 40962;
	public static final int MSG_IPCAM_IMAGE_REFRESH = 40963;
	public static final int MSG_AUDIOPLAYER_ERROR = 37122;
	public static final int MSG_IPCAM_SNAPSHOT_REFRESH = 45313;
	public static final int MSG_PTZ_COMMAND_SENT = 49153;
	public static final int MSG_PTZ_TEST_DONE = 49154;
	
	protected Context mContext;
	protected IPCamPool mIPCamPool;
	protected IPCamApplication mIPCamApplication;
	protected ProgressDialog mProgressDialog = null;
	
	/**
	 * The pool is fetched once here, so IPCamApplication.getInstance() must already return the
	 * application before any handler is built.
	 */
	public IPCamHandler(Context context) {
		mContext = context;
		mIPCamApplication = IPCamApplication.getInstance();
		mIPCamPool = mIPCamApplication.getIPCamPool();
	}
	
	public void register() {
		mIPCamApplication.registerHandler(this);
	}

	public void deregister() {
		// Passes null rather than this, so it does not check which handler was registered.
		mIPCamApplication.registerHandler(null);
	}
	
}
