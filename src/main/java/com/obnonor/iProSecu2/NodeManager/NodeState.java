/*
 * Holds a node's status and video mode as int codes, plus public flags filled from settings
 * tables. The "CameraType" setting is a decimal model number: its low byte selects camera or video
 * server, and bits 16..19 encode the channel count. setIPCamOrDvr and then setVideoNum derive the
 * flags and the channel count from it, and an explicit "VideoNum" takes priority. setPtz,
 * setNotPtz and setMultimedia each read one setting.
 */
package com.obnonor.iProSecu2.NodeManager;

import com.obnonor.lib.utils.LogUtil;

import java.util.Hashtable;

public class NodeState {
	
	private static final int STATUS_INIT = 0;
	private static final int STATUS_ONLINE = 1;
	private static final int STATUS_OFFLINE = 2;
	private static final int STATUS_LOADING = 3;
	private static final int STATUS_BAD_ACCOUNT = 5;
	private static final int STATUS_BAD_POSITION = 6;
	
	// Video model
	private static final int MODE_INIT = 0;
	private static final int MODE_H264 = 1;
	private static final int MODE_MJPEG = 2;
	private static final int MODE_JPEG = 3;
	
	// Setting Label
	public static final String SETTING_NODE_TYPE = "CameraType";
	private static final String SETTING_VIDEO_NUMBER = "VideoNum";
	private static final String SETTING_IS_PTZ = "PTZModel";
	private static final String SETTING_CHANNEL_IS_PTZ = "PTZ_Enable";

	/////  For IPCam
	public static final String CAMERA_MODE_BRAND = "Brand";
	public static final String CAMERA_MODE_CAMERA_MODE = "CameraMode";
	
	private static final String SETTING_VIDEO_MODE = "Mode";
	private static final String SETTING_VIDEO_MODE_H264 = "h264";
	
	private int mStatus = STATUS_INIT;
	/**
	 * Stays MODE_INIT until setMultimedia runs, so isH264, isMJPEG and isJPEG are all false before
	 * then.
	 */
	private int mMode = MODE_INIT;

	// Node Status
	public boolean isIPCam = false;
	public boolean isVideoServer = false;
	public boolean isPTZ = false;
	public boolean hasPlayBack = false; 
	/**
	 * Indexed by channel 0..15; other indexes throw ArrayIndexOutOfBoundsException. Entries start
	 * false, so every channel counts as PTZ until set.
	 */
	public boolean isNotPTZChannel[] = new boolean[16];
	
	public NodeState() {
	}
	
	public boolean isOnline() {
		return mStatus == STATUS_ONLINE;
	}

	public boolean isOffline() {
		return mStatus == STATUS_OFFLINE;
	}

	public boolean isLoading() {
		return mStatus == STATUS_LOADING;
	}

	public boolean isBadAccount() {
		return mStatus == STATUS_BAD_ACCOUNT;
	}
	
	public boolean isBadPosition() {
		return mStatus == STATUS_BAD_POSITION;
	}
	
	public void setOnline() {
		mStatus = STATUS_ONLINE;
	}
	
	public void setOffline() {
		mStatus = STATUS_OFFLINE;
	}
	
	public void setLoading() {
		mStatus = STATUS_LOADING;
	}
	
	public void setBadAccount() {
		mStatus = STATUS_BAD_ACCOUNT;
	}
	
	public void setBadPosition() {
		mStatus = STATUS_BAD_POSITION;
	}
	
	
	public boolean isH264() {
		return mMode == MODE_H264;
	}
	
	public boolean isMJPEG() {
		return mMode == MODE_MJPEG;
	}
	
	public boolean isJPEG() {
		return mMode == MODE_JPEG;
	}
	
	public void setH264() {
		mMode = MODE_H264;
	}
	
	public void setMJPEG() {
		mMode = MODE_MJPEG;
	}
	
	public void setJPEG() {
		mMode = MODE_JPEG;
	}
	
	/**************************************************************/
	/*************** Node Status: Analog Event *********************/
	/**************************************************************/
	protected int numberVideoChannel = -1;
	
	public int getVideoNumber() {
		return numberVideoChannel;
	}
	
	public static boolean modelIsIPCam(String model) {
		// The model is parsed as a decimal integer, and a non-numeric string throws
		// NumberFormatException. For example, "170" is 0xaa and counts as a camera.
		int byteLsb = Integer.parseInt(model) & 0x0ff;
		if (byteLsb >= 0x0aa && byteLsb <= 0x0b9) {
			return true;
		}
		return false;
	}
	
	// Video server models have the low byte in 0xba..0xbe
	private static boolean modelIsVideoServer(String model) {
		int byteLsb = Integer.parseInt(model) & 0x0ff;
		if (byteLsb >= 0x0ba && byteLsb <= 0x0be) {
			return true;
		}
		return false;
	}
	
	// Channel count is read from bits 16..19, only for model 0xba
	private int getChannelCountForVideoServer(String model) {
		int byteLsb = Integer.parseInt(model) & 0x0ff;
		
		// Bits 16..19 give the count, but only for low byte 0xba. Model 262330 (0x0400ba) gives 4;
		// 0xbb..0xbe give -1.
		int numberOfChannel = (Integer.parseInt(model) & 0x0f0000)>>16;
		if (byteLsb != 0x0ba)
			numberOfChannel = -1;
		return numberOfChannel;
	}
	
	public void setIPCamOrDvr(Hashtable<String, String> setting) {
		String nodeModel = setting.get(SETTING_NODE_TYPE);
		if (nodeModel != null) {
			isIPCam = modelIsIPCam(nodeModel);
			isVideoServer = modelIsVideoServer(nodeModel);
			// Overwritten on each call, so a non-0xba model resets the count to -1 and leaves it
			// for setVideoNum to derive.
			numberVideoChannel = getChannelCountForVideoServer(nodeModel);
		}
		
	}
	
	public void setVideoNum(Hashtable<String, String> setting) {
		String nodeModel = setting.get(SETTING_NODE_TYPE);
		String videoNumber = setting.get(SETTING_VIDEO_NUMBER);

		if (videoNumber != null) {
			// An explicit VideoNum always wins over the model bits.
			numberVideoChannel = Integer.parseInt(videoNumber);
		} else if (numberVideoChannel < 0) {
			if (nodeModel != null) {
				// Codes 0..5 map to 1, 2, 4, 8, 16 and 9 channels; model 0x0300aa has code 3 and
				// so 8 channels. A 0xba model already holds a non-negative count and skips this
				// step.
				int byteVideo = (Integer.parseInt(nodeModel)>>16) & 0x0f;
				switch (byteVideo) {
				case 0: numberVideoChannel = 1; break;
				case 1: numberVideoChannel = 2; break;
				case 2: numberVideoChannel = 4; break;
				case 3: numberVideoChannel = 8; break;
				case 4: numberVideoChannel = 16; break;
				case 5: numberVideoChannel = 9; break;
				default: numberVideoChannel = 0;
				LogUtil.e("Unknown Video Number: Video Byte " + Integer.toString(byteVideo));
				}
			} else {
				numberVideoChannel = 0;
			}
		}
		
		LogUtil.d("Set numberVideoChannel " + Integer.toString(numberVideoChannel));
	}
	
	/**************************************************************/
	/*************** Node Status: Miscellaneous *******************/
	/**************************************************************/
	public void setPtz(Hashtable<String, String> setting) {
		String ptzSetting = setting.get(SETTING_IS_PTZ);
		// Any value other than "0" means PTZ; a missing value means not PTZ.
		if (ptzSetting != null && !ptzSetting.equals("0")) {
			isPTZ = true;
		} else {
			isPTZ = false;
		}
	}
	
	public void setNotPtz(Hashtable<String, String> setting, int channel) {
		String ptzSetting = setting.get(SETTING_CHANNEL_IS_PTZ);
		// Only an explicit "0" marks a channel as non-PTZ; a missing value leaves it as PTZ.
		if (ptzSetting != null && ptzSetting.equals("0")) {
			isNotPTZChannel[channel] = true;
		} else {
			isNotPTZChannel[channel] = false;
		}
	}
	
	public boolean isPTZChannel(int channel){
		return !isNotPTZChannel[channel];
	}
	
	public void setMultimedia(Hashtable<String, String> setting) {

		// A missing "Mode" throws NullPointerException; any value other than h264, compared
		// case-insensitively, selects MJPEG.
		if (setting.get(SETTING_VIDEO_MODE).equalsIgnoreCase(SETTING_VIDEO_MODE_H264)) {
			setH264();
		} else {
			setMJPEG();
		}
	}

}
