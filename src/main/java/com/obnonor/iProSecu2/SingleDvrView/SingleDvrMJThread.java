/*
 * Streams Motion JPEG frames from one DVR channel on a background thread and reports progress to a
 * handler. run first retries playMJ until it succeeds. It then calls updateMJ while running,
 * sending a refresh for each frame, a prepared message on the first one, and an error once too
 * many attempts fail in a row. The channel is stopped on the way out.
 */
package com.obnonor.iProSecu2.SingleDvrView;

import android.os.Handler;

import com.obnonor.lib.utils.LogUtil;
import com.obnonor.iProSecu2.ConnectionManager.ConnectionException;
import com.obnonor.iProSecu2.NodeManager.DvrController;

public class SingleDvrMJThread extends Thread {
	
	public static final int UPDATE_IMAGE_VIEW = 0x8001;
	public static final int MODE_STREAM_MOTION_JPEG = 1;
	public static final int MODE_SNAPSHOT_MOTION_JPEG = 2;
	private static final String TAG = "SingleIPCamMJThread";
	/**
	 * Failures are counted before the check, so the error fires on the 31st consecutive miss, not
	 * the 30th.
	 */
	public static final int MAX_SUCCESSIVE_NULL_IMAGE = 30;
	private DvrController mDvrController;
	private Handler mNotifyHandler;
	private int mNotifyMessage;
	private int mSuccessiveNullImage;
	private volatile Boolean threadRunning = false;
	private boolean startDisplay;
	private int mChannel;
	
	public SingleDvrMJThread(DvrController dvr, int channel, Handler handler)
	{
		mDvrController = dvr;
		mChannel = channel;
		mNotifyHandler = handler;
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
		mSuccessiveNullImage = 0;
		
		//Try establish Motion JPEG
		while(!mDvrController.playMJ(mChannel))
		{
			// The setup loop ignores threadRunning. Each failed playMJ stops the channel and
			// retries, and on the 31st failure the error is sent and run returns without the final
			// stopMJ.
			mSuccessiveNullImage++;
			if(mSuccessiveNullImage > MAX_SUCCESSIVE_NULL_IMAGE)
			{
				mNotifyHandler.sendEmptyMessage(SingleDvrHandler.MSG_MJ_PLAYER_ERROR);
				return;
			}
			LogUtil.e("Build MJ Connection Error "+Integer.toString(mSuccessiveNullImage));
			mDvrController.stopMJ(mChannel);
		}
		// Setup retries must not count against the frame limit, so the counter starts again at
		// zero.
		mSuccessiveNullImage = 0;
		while(threadRunning)
		{
			try {
				 hasImage = mDvrController.updateMJ(mChannel);
			} catch (ConnectionException e) {
				e.printStackTrace();
				LogUtil.v("Connection Broken");
				// A broken connection ends the loop without an error message to the handler; only
				// the log records it, and stopMJ still runs below.
				break;
			}
			
			if(hasImage == true)
			{
				LogUtil.v("Has Valid Result, Send Refresh");
				mNotifyHandler.sendEmptyMessage(SingleDvrHandler.MSG_MJ_IMAGE_REFRESH);				
				mSuccessiveNullImage = 0;
				if(startDisplay == false)
				{
					LogUtil.v("Send Prepared");
					mNotifyHandler.sendEmptyMessage(SingleDvrHandler.MSG_PLAYER_PREPARED);
					startDisplay = true;
				}
			} else {
				LogUtil.v("No Valid Result "+Integer.toString(mSuccessiveNullImage));
				mSuccessiveNullImage++;
			}
			
			if(mSuccessiveNullImage > MAX_SUCCESSIVE_NULL_IMAGE)
			{
				mNotifyHandler.sendEmptyMessage(SingleDvrHandler.MSG_MJ_PLAYER_ERROR);
				break;
			}
		}
		
		mDvrController.stopMJ(mChannel);
	}
}
