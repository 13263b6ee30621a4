/*
 * Polls a camera controller for snapshots on its own thread and tells a UI handler each time a
 * frame arrives. The loop calls updateAndGetSnapShot over and over, keeps the latest non-null
 * result for getSnapshot, and posts a refresh message whose arg1 carries the id given at
 * construction, so one handler can serve several threads.
 */
package com.obnonor.iProSecu2.QuadIPCamView;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.obnonor.iProSecu2.IPCamHandler;
import com.obnonor.iProSecu2.NodeManager.IPCamController;

public class QuadIPCamThread extends Thread {
	
	public static final int UPDATE_IMAGE_VIEW = 0x8001;
	private IPCamController mIPCamController;
	private Handler mNotifyHandler;
	private int mNotifyMessage;
	/**
	 * Defaults to false, so setRunning(true) must come before start() or run exits at once without
	 * fetching anything.
	 */
	private volatile boolean threadRunning;
	private Bitmap mScreen;
	
	public QuadIPCamThread(IPCamController ipcam, Handler handler, int message)
	{
		mIPCamController = ipcam;
		mNotifyHandler = handler;
		mNotifyMessage = message;
	}

	public void setRunning(Boolean run) {
		threadRunning = run;
	}

	public Boolean isRunning() {
		return threadRunning;
	}
	
	public Bitmap getSnapshot()
	{
		return mScreen;
	}
	
	public void run()
	{
		while(threadRunning)
		{
			mScreen = mIPCamController.updateAndGetSnapShot();
			if(mScreen != null)
			{
				Message updateMsg = new Message();
				updateMsg.what = IPCamHandler.MSG_IPCAM_SNAPSHOT_REFRESH;
				updateMsg.arg1 = mNotifyMessage;
				mNotifyHandler.sendMessage(updateMsg);
			}
		}
		super.run();
	}
}
