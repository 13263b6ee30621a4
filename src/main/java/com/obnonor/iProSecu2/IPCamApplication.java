/*
 * Application singleton that sets up the app's devices at start. It builds the IPCamPool and marks
 * every IPCam and DVR as loading. It then starts one staggered connect thread per device and asks
 * IPCamService to load each camera's parameters. Last it sets up logging and device ids and
 * registers with GCM. It also holds the UI's current selection state (IPCam, DVR, channel, mode,
 * split modes, playback time), which screens read and write through its getters and setters.
 * Connect threads report through mIPCamHandler if a handler is registered when they finish.
 */
package com.obnonor.iProSecu2;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class IPCamApplication extends Application {
	public static final String PREF_NAME = "tw.com.hunt";
	public static final String SNAPSHOT_PATH = "snapshot.Path";
	public static final String SNAPSHOT_PATH_DEFAULT = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM";
	
	public final static boolean DEBUG_PRINT_OUT = true;
	public final static boolean DEBUG = true;
	public final static int DEFAULT_SPLIT_MODE = 4;
	
	public final static String DEBUG_LOG_TAG = "iProSecu2";

	private IPCamPool mIPCamPool;
	static IPCamApplication mInstance;
	
	private IPCamHandler mIPCamHandler = null;
	
	/**
	 * Each starts at -1 until its setter is called.
	 */
	private Integer mIPCamSelected = -1;
	private Integer mDvrSelected = -1;
	private Integer mChannelSelected = -1;
	private final static int MODE_UNDEFINED = 0;
	private final static int MODE_IPCAM = 1;
	private final static int MODE_DVR = 2;
	/**
	 * Only one mode holds at a time; in MODE_UNDEFINED both inIPCamMode and inDvrMode return
	 * false.
	 */
	private int mMode = MODE_UNDEFINED;
	/**
	 * Null until setDvrPlaybackTime is called.
	 */
	private Integer mDvrPlaybackTime;
	private int mIPcamSplitMode = DEFAULT_SPLIT_MODE;
	private int mDvrSplitMode = DEFAULT_SPLIT_MODE;
	
	public static IPCamApplication getInstance() {
		return mInstance;
	}
	
	@Override
	public void onCreate() {
		// Set first, so that getInstance() returns this instance to code that runs later, such as
		// GCMIntentService looking up the camera pool.
		mInstance = this;
		mIPCamPool = new IPCamPool(this);
		
		int sn;
		for (sn=0; sn<mIPCamPool.getIpcamSize(); ++sn)
			mIPCamPool.getIPCam(sn).getState().setLoading();
		for (sn=0; sn<mIPCamPool.getDvrSize(); ++sn)
			mIPCamPool.getDvr(sn).getState().setLoading();
		
		// Each DVR and IPCam connect thread first waits its serial number in seconds. So DVR 0 and
		// IPCam 0 start at once, and device 3 of each kind starts 3 seconds in.
		for (sn=0; sn<mIPCamPool.getDvrSize(); ++sn) {
			new InitiateDvr(sn).start();
		}
		for (sn=0; sn<mIPCamPool.getIpcamSize(); ++sn) {
			new InitiateIpcam(sn).start();
		}
		
		for (sn = 0; sn < mIPCamPool.getIpcamSize(); ++sn) {
			IPCamController ipc = mIPCamPool.getIPCam(sn);
			Intent intentLoadIPCamParameter = new Intent(this, IPCamService.class);
			// Ask the service to load this camera's parameters
			intentLoadIPCamParameter.putExtra("Command", IPCamService.CMD_IPCAM_PARAMETER);
			intentLoadIPCamParameter.putExtra("IPCamId", ipc.getSite().getId());
			startService(intentLoadIPCamParameter);
		}
		
		LogUtil.setup(LogUtil.DebugLevel.VERBOSE, "Hunt iProSecu v.3");
		// Must run before the GCM block, because registerDevice logs UidUtil.getDeviceUuid().
		UidUtil.setup(this);
		
// Sync to GCM as well
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		
		// An empty id means the device is not yet registered with GCM. Registering leads to
		// GCMIntentService.onRegistered, which sends the id to the push server; otherwise the
		// stored id is sent again on every start.
		if (GCMRegistrar.getRegistrationId(this).equals("")) {
			GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
		} else {
			GCMIntentService.registerDevice(this);
		}
	}
	
	/**
	 * The DVR is looked up in the constructor, on the creating thread. run connects after the
	 * stagger delay, then asks the registered handler to refresh that DVR's view. If no handler is
	 * registered by the time the connect returns, no message is sent.
	 */
	private class InitiateDvr extends Thread {
		int mDvrSn;
		DvrController mDvr;
		
		public InitiateDvr(int sn) {
			mDvrSn = sn;
			mDvr = getIPCamPool().getDvr(sn);
		}
		
		@Override
		public void run() {
			try {
				Thread.sleep(mDvrSn * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDvr.connect();
			
			if (mIPCamHandler != null) {
				Message retMsg = new Message();
				// Update DVR view
				retMsg.what = IPCamHandler.MSG_DVR_DATA_REFRESH;
				retMsg.arg1 = mDvrSn;
				mIPCamHandler.sendMessage(retMsg);
			}
			super.run();
		}
	}
	
	/**
	 * Same stagger, connect and refresh sequence as InitiateDvr, sending MSG_IPCAM_DATA_REFRESH
	 * with the camera's serial number in arg1.
	 */
	private class InitiateIpcam extends Thread {
		int mIpcamSn;
		IPCamController mIpcam;
		
		public InitiateIpcam(int sn) {
			mIpcamSn = sn;
			mIpcam = getIPCamPool().getIPCam(sn);
		}
		
		@Override
		public void run() {
			try {
				Thread.sleep(mIpcamSn * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mIpcam.connect();
			
			if (mIPCamHandler != null) {
				Message retMsg = new Message();
				// Update IPCam view
				retMsg.what = IPCamHandler.MSG_IPCAM_DATA_REFRESH;
				retMsg.arg1 = mIpcamSn;
				mIPCamHandler.sendMessage(retMsg);
			}
			super.run();
		}
	}
	
	public IPCamPool getIPCamPool() {
		return mIPCamPool;
	}
	
	public Integer getIPCamSelected() {
		return mIPCamSelected;
	}
	
	public void setIPCamSelected(Integer sn) {
		mIPCamSelected = sn;
	}
	
	public Integer getDvrSelected() {
		return mDvrSelected;
	}
	
	public void setDvrSelected(Integer sn) {
		mDvrSelected = sn;
	}
	
	public Integer getChannelSelected() {
		return mChannelSelected;
	}
	
	public void setChannelSelected(Integer channel) {
		mChannelSelected = channel;
	}
	
	public void registerHandler(IPCamHandler handler) {
		mIPCamHandler = handler;
	}
	
	public IPCamHandler getHandler() {
		return mIPCamHandler;
	}

	public boolean inIPCamMode() {
		return (mMode == MODE_IPCAM);
	}
	
	public boolean inDvrMode() {
		return (mMode == MODE_DVR);
	}
	
	public void enterIPCamMode() {
		mMode = MODE_IPCAM;
	}
	
	public void enterDvrMode() {
		mMode = MODE_DVR;
	}
	
	public void resetMode() {
		mMode = MODE_UNDEFINED;
	}

	public Integer getDvrPlaybackTime() {
		return mDvrPlaybackTime;
		}

	/**
	 * mDvrPlaybackTime is in seconds and must be set, or unboxing throws. The result is
	 * yyMMddHHmmss in UTC with the month written one lower without changing the year or the day: a
	 * March 5 2013 10:00:00 time gives "130205100000", March 31 gives "130231...", and a January
	 * time gives 12 in the same year.
	 */
	public String getDvrPlaybackTimeString() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The cast to long before multiplying keeps the milliseconds from overflowing: a 2013 time
		// of about 1.36 billion seconds, times 1000, is far past int's maximum of about 2.1
		// billion.
		cal.setTimeInMillis(((long) mDvrPlaybackTime) * 1000);
		// Only the month digits change, so no day is clamped to a shorter month.
		String time = fmt.format(cal.getTime());
		// Calendar.MONTH is zero-based, so (MONTH + 11) % 12 + 1 gives the previous month numbered
		// 1 to 12: March (2) gives 2 and January (0) gives 12. Characters 0 to 1 are the year, and
		// characters 4 onward are the day and time.
		return time.substring(0, 2) + String.format("%02d", (cal.get(Calendar.MONTH) + 11) % 12 + 1) + time.substring(4);
		}

	public void setDvrPlaybackTime(Integer time) {
		mDvrPlaybackTime = time;
	}
	
	public void setIpcamSplitMode(int splitMode) {
		mIPcamSplitMode = splitMode;
	}
	
	public int getIpcamSplitMode() {
		return mIPcamSplitMode;
	}
	
	public void setDvrSplitMode(int splitMode) {
		mDvrSplitMode = splitMode;
	}
	
	public int getDvrSplitMode() {
		return mDvrSplitMode;
	}
	
}
