/*
 * Shows a camera's Motion JPEG feed by pulling frames on a background thread and posting message
 * codes to a handler. It starts in stream mode with playMJ and updateMJ. After too many empty
 * updates it stops the stream and switches to polling single snapshots with updateSnapshot. A
 * frame sends 36868, the first frame also sends 36866, and failures send 36869.
 */
package com.obnonor.iProSecu2.SingleIPCamView;

import android.os.Handler;

import com.obnonor.lib.utils.LogUtil;
import com.obnonor.iProSecu2.ConnectionManager.ConnectionException;
import com.obnonor.iProSecu2.NodeManager.IPCamController;

public class SingleIPCamMJThread extends Thread {
	
	public static final int UPDATE_IMAGE_VIEW = 0x8001;
	public static final int MODE_STREAM_MOTION_JPEG = 1;
	public static final int MODE_SNAPSHOT_MOTION_JPEG = 2;
	private static final String TAG = "SingleIPCamMJThread";
	public static final int MAX_SUCCESSIVE_NULL_IMAGE = 30;
	private IPCamController mIPCamController;
	private Handler mNotifyHandler;
	private int mNotifyMessage;
	private int mMode;
	private int mSuccessiveNullImage;
	private volatile Boolean threadRunning = false;
	private boolean startDisplay;
	
	public SingleIPCamMJThread(IPCamController ipcam, Handler handler, int viewid)
	{
		mIPCamController = ipcam;
		mNotifyHandler = handler;
		mNotifyMessage = viewid;
		mMode = MODE_STREAM_MOTION_JPEG;
		startDisplay = false;
	}

	public void setRunning(Boolean run) {
		threadRunning = run;
	}

	public Boolean isRunning() {
		return threadRunning;
	}

	public void run() {
		boolean hasImage;
		// The miss counter is shared by both modes and goes back to zero on each frame and on the
		// switch to snapshots.
		mSuccessiveNullImage = 0;
		//Try establish Motion JPEG
		mIPCamController.playMJ();
		
		while(threadRunning)
		{
			if(mMode == MODE_STREAM_MOTION_JPEG)
			{
				try {
					hasImage = mIPCamController.updateMJ();
				} catch (ConnectionException e) {
					e.printStackTrace();
					LogUtil.v("Connection Broken");
					// Only stream mode can throw here, and the thread then ends after reporting
					// the error.
					mNotifyHandler.sendEmptyMessage(36869);
					break;
				}
			} else if(mMode == MODE_SNAPSHOT_MOTION_JPEG)
			{
				hasImage = mIPCamController.updateSnapshot();
			} else {
				break;
			}
			
			if(hasImage == true)
			{
				mNotifyHandler.sendEmptyMessage(36868);				
				mSuccessiveNullImage = 0;
				if(startDisplay == false)
				{
					mNotifyHandler.sendEmptyMessage(36866);
					startDisplay = true;
				}
			} else {
				mSuccessiveNullImage++;
			}
			
			if(mSuccessiveNullImage > MAX_SUCCESSIVE_NULL_IMAGE)
			{
				// Fall back from the stream to single snapshots before reporting an error
				if(mMode == MODE_STREAM_MOTION_JPEG)
				{
					mIPCamController.stopMJ();
					mMode = MODE_SNAPSHOT_MOTION_JPEG;
					mSuccessiveNullImage = 0;
				} else {
					// Snapshot mode has no further fallback: the error is sent and polling
					// continues, so each later miss sends it again until setRunning(false).
					mNotifyHandler.sendEmptyMessage(36869);
				}	
			}
		}
		
		// The switch to snapshots already called stopMJ, so only stream mode still needs it here.
		if(mMode == MODE_STREAM_MOTION_JPEG)
		{
			mIPCamController.stopMJ();
		}
	}
}
