/*
 * Reads the command, camera id, DVR id, PTZ value and channel from the intent, looks the nodes up
 * in the pool by id, and calls the matching controller on the IntentService worker thread. PTZ and
 * preset commands send nothing back. Parameter, camera reload and DVR reload commands post a
 * message to the application's handler. An id the pool does not know leaves the controller null,
 * and the command then does nothing.
 */
package com.obnonor.iProSecu2;

import android.app.IntentService;
import android.content.Intent;

import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.lib.utils.LogUtil;

/**
 * Runs node commands off the UI thread, one at a time. The "Command" extra selects the command;
 * reloads and snapshots are reported to the registered IPCamHandler with the node's pool index in
 * arg1.
 */
public class IPCamService extends IntentService {
	/**
	 * Values matched against the "Command" extra; senders must use these constants.
	 */
	public static final int CMD_IPCAM_PTZ = 12291;
	public static final int CMD_DVR_RELOAD = 12292;
	public static final int CMD_IPCAM_PARAMETER = 12294;
	public static final int CMD_IPCAM_RELOAD = 12295;
	public static final int CMD_DVR_PTZ = 12297;
	public static final int CMD_IPCAM_PRESET_LOAD = 12304;
	public static final int CMD_IPCAM_PRESET_SAVE = 12305;
	public static final int CMD_DVR_PRESET_LOAD = 12306;
	public static final int CMD_DVR_PRESET_SAVE = 12307;

	public IPCamService() {
		super("IPCamService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		IPCamPool pool = IPCamApplication.getInstance().getIPCamPool();
		int command = intent.getIntExtra("Command", 0);
		IPCamController ipcam = pool.getIPCamById(intent.getIntExtra("IPCamId", -1));
		DvrController dvr = pool.getDvrById(intent.getIntExtra("DvrId", -1));
		// The value comes from "IPCamPTZCommand" whenever a camera was found, and from
		// "DvrPTZCommand" otherwise. An intent naming both a camera and a DVR therefore reads the
		// camera key even for a DVR command.
		int ptzCommand = intent.getIntExtra(ipcam != null ? "IPCamPTZCommand" : "DvrPTZCommand", 0);
		// Defaults to 0 when the extra is missing.
		int channel = intent.getIntExtra("DvrChannel", 0);
		LogUtil.d("IPCamService command " + command);

		switch (command) {
		case CMD_IPCAM_PTZ:
			if (ipcam != null) ipcam.setPTZ(ptzCommand);
			break;
		case CMD_IPCAM_PRESET_LOAD:
			if (ipcam != null) ipcam.setPTZLoadPoint(ptzCommand);
			break;
		case CMD_IPCAM_PRESET_SAVE:
			if (ipcam != null) ipcam.setPTZSavePoint(ptzCommand);
			break;
		case CMD_DVR_PTZ:
			if (dvr != null) dvr.setPTZ(ptzCommand, channel);
			break;
		case CMD_DVR_PRESET_LOAD:
			if (dvr != null) dvr.setPTZLoadPoint(ptzCommand, channel);
			break;
		case CMD_DVR_PRESET_SAVE:
			if (dvr != null) dvr.setPTZSavePoint(ptzCommand, channel);
			break;
		case CMD_IPCAM_PARAMETER:
			if (ipcam != null) {
				ipcam.updateSnapshot();
				// The reply is sent whatever updateSnapshot did; the receiver finds the serial
				// number in arg1.
				reply(IPCamHandler.MSG_IPCAM_IMAGE_REFRESH, pool.getIPCamSnById(ipcam.getSite().getId()));
			}
			break;
		case CMD_IPCAM_RELOAD:
			if (ipcam != null) {
				ipcam.connect();
				// The snapshot is fetched only when connect leaves the camera online, but the
				// reply is sent either way.
				if (ipcam.getState().isOnline()) ipcam.updateSnapshot();
				reply(IPCamHandler.MSG_IPCAM_DATA_REFRESH, pool.getIPCamSnById(ipcam.getSite().getId()));
			}
			break;
		case CMD_DVR_RELOAD:
			if (dvr != null) {
				dvr.connect();
				reply(IPCamHandler.MSG_DVR_DATA_REFRESH, pool.getDvrSnById(dvr.getSite().getId()));
			}
			break;
		default:
			LogUtil.e("IPCamService: unknown command " + command);
		}
	}

	/**
	 * With no registered handler the result is dropped; arg2 is always 0.
	 */
	private void reply(int what, int serialNumber) {
		IPCamHandler handler = IPCamApplication.getInstance().getHandler();
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, serialNumber, 0));
		}
	}
}
