/*
 * Holds a networked device's address, credentials and per-device state, and builds the HTTP and
 * RTSP URL strings for its CGI endpoints. It is filled in by a constructor or setters, then
 * updated from parsed device replies through setStreamHigher, setRtspPath, setPush, setIpcam and
 * setChannelLength. Every HTTP builder starts from getHttpPath, so the stored ip, port, account
 * and password apply to all requests. Some reads depend on an earlier call: getRtspApi needs
 * setRtspPath, getStream needs setStreamHigher (it uses index 0 until then), and channel names
 * need setChannelLength first. Nothing here sends a request; callers get back plain strings.
 */
package com.obnonor.iProSecu2.NodeManager;

import android.util.Log;

import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;

import java.util.Hashtable;

/**
 * A mutable holder, so every URL reflects the field values at the moment the builder is called.
 */
public class NodeSite {

	private final static String TAG = "NodeSite";

	private Integer mId;
	private String mName;
	private String mIp;
	private String mPort;
	private String mAccount;
	private String mPassword;
	/**
	 * Stays null until setChannelLength runs, so setChannelName, getChannelName and
	 * getChannelArray depend on that call coming first; the two indexed methods throw
	 * NullPointerException before it.
	 */
	private String[] mChannelNames;
	/**
	 * The no-argument constructor leaves this null, and canPush checks for null for that reason.
	 */
	private NodeSite.PushState mPush;
	private boolean mIpcam;
	private boolean mHighQuality;
	/**
	 * Holds stream index 0 or 1, whichever stream setStreamHigher found to have the larger width;
	 * it stays 0 until that method runs.
	 */
	private int mStreamHigher = 0;

	private static final String RTSP_PROTOCOL = "rtsp://";
	/**
	 * Indexed by the channel passed to setRtspPath, so only channels 0 and 1 have a key; any other
	 * index throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] SETTING_RTSP_PATH = { "Path_Live1",
			"Path_Live2" };
	private static final String SETTING_RTSP_PORT = "Rtsp_Port";
	private static final String SETTING_RESOLUTION = "Resolution";

	/**
	 * Both stay null until setRtspPath finds the matching keys, and getRtspApi concatenates them
	 * as they are.
	 */
	private String mRtspPort;
	private String mRtspPath;

	public static final String GET_PLAY_BACK_API_ERROR = "no sd card";
	public static final String GET_PLAY_BACK_MOTION_API_ERROR = "Format Error,Ex:List=20071212_221012m<br>";

	private String mMac = "";

	/**
	 * Leaves every string field null, mPush null and mHighQuality false; a caller must use the
	 * setters before building URLs.
	 */
	public NodeSite() {
	}

	public NodeSite(String name, String ip, String port, String account,
			String password) {
		this.mName = name;
		// Spaces are removed from the address and credentials but not from the name, and the
		// setters below keep their input unchanged; a null argument throws NullPointerException
		// here.
		this.mIp = ip.replace(" ", "");
		this.mPort = port.replace(" ", "");
		this.mAccount = account.replace(" ", "");
		this.mPassword = password.replace(" ", "");
		// Starts as NOT_SET, so canPush stays false until setPush receives 0 or 1.
		this.mPush = PushState.NOT_SET;
		this.mHighQuality = true;
	}

	public NodeSite(String name, String ip, String port, String account,
			String password, boolean push, boolean highQuality) {
		this.mName = name;
		this.mIp = ip.replace(" ", "");
		this.mPort = port.replace(" ", "");
		this.mAccount = account.replace(" ", "");
		this.mPassword = password.replace(" ", "");
		// With this constructor the push state is always known, so canPush is true from the start.
		this.mPush = push ? PushState.PUSH : PushState.NO_PUSH;
		this.mHighQuality = highQuality;
	}

	public Integer getId() {
		return mId;
	}

	public void setId(Integer id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getIp() {
		return mIp;
	}

	public void setIp(String ip) {
		this.mIp = ip;
	}

	public String getPort() {
		return mPort;
	}

	public void setPort(String port) {
		this.mPort = port;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		this.mAccount = account;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	/**
	 * Any nonzero code counts as true, including negative values.
	 */
	public void setIpcam(int ipcam) {
		if (ipcam == 0)
			mIpcam = false;
		else
			mIpcam = true;
	}

	public boolean isIpcam() {
		return mIpcam;
	}

	/**
	 * Allocates a new array, which discards any names set before.
	 */
	public void setChannelLength(int length) {
		mChannelNames = new String[length];
	}

	/**
	 * The channel must lie in 0 to length-1 of the last setChannelLength call.
	 */
	public void setChannelName(int channel, String name) {
		mChannelNames[channel] = name;
	}

	public String getChannelName(int channel) {
		return mChannelNames[channel];
	}

	/**
	 * Returns the internal array itself, so writes by the caller change this object's names.
	 */
	public String[] getChannelArray() {
		return mChannelNames;
	}

	public void setHighQuality(boolean highQuality) {
		mHighQuality = highQuality;
	}
	
	public boolean getHighQuality(){
		return mHighQuality;
	}
	
	/**
	 * Reads the Resolution entry of each stream's settings, maps named sizes to WxH with
	 * resolutionCorrect, keeps the width before the 'x' and compares the two widths. For example
	 * "vga" and "qvga" become 640 and 320, giving 0; "352x288" against "640x480" gives 352 against
	 * 640, so 1. Equal widths also choose 1. A missing key throws NullPointerException, a value
	 * with no 'x' makes substring(0, -1) throw, and a width that is not a number throws
	 * NumberFormatException.
	 */
	public void setStreamHigher(Hashtable<String, String> setting0,
			Hashtable<String, String> setting1) {
		String chResolution0 = setting0.get(SETTING_RESOLUTION);
		String chResolution1 = setting1.get(SETTING_RESOLUTION);

		chResolution0 = resolutionCorrect(chResolution0);
		chResolution1 = resolutionCorrect(chResolution1);

		chResolution0 = chResolution0.substring(0,
				chResolution0.indexOf("x"));
		chResolution1 = chResolution1.substring(0,
				chResolution1.indexOf("x"));

		LogUtil.d("Channel Resolution0" + chResolution0);
		LogUtil.d("Channel Resolution1" + chResolution1);

		int res0 = Integer.valueOf(chResolution0);
		int res1 = Integer.valueOf(chResolution1);

		if (res0 > res1)
			mStreamHigher = 0;
		else
			mStreamHigher = 1;
	}

	/**
	 * For example, with mStreamHigher 1, high quality gives stream 1 and low quality gives stream
	 * 0; the two results always add up to 1.
	 */
	public int getStream(boolean highQuality) {
		return highQuality ? mStreamHigher : 1 - mStreamHigher;
	}

	/**
	 * The comparison is case-sensitive, and anything not listed, such as "1280x720", passes
	 * through unchanged for setStreamHigher to parse.
	 */
	private String resolutionCorrect(String res) {
		if (res.equals(VIDEO_STREAM_API_SIZE_VGA))
			res = "640x480";
		else if (res.equals("qvga"))
			res = "320x240";
		else if (res.equals(VIDEO_STREAM_API_SIZE_CIF))
			res = "352x288";
		else if (res.equals(VIDEO_STREAM_API_SIZE_QCIF))
			res = "176x144";
		else if (res.equals(VIDEO_STREAM_API_SIZE_D1))
			res = "720x480";
		return res;
	}

	/**
	 * NOT_SET marks a device whose push ability is unknown; it is set by the four-argument path
	 * and by setPush codes other than 0 or 1.
	 */
	private static enum PushState {
		PUSH, NO_PUSH, NOT_SET,
	};

	private static final String HTTP_PROTOCOL = "http://";
	private static final String GET_PTZ_API = "GetPTZ.cgi";
	private static final String GET_PTZ_API_CHANNEL = "CH";
	private static final String SET_PTZ_API = "SetPTZ.cgi";
	private static final String SET_PTZ_API_COMMAND = "Dir";
	private static final String STREAM_API = "GetStream.cgi";
	private static final String STREAM_API_I_AUDIO = "Audio";
	private static final String STREAM_API_I_VIDEO = "Video";
	private static final String STREAM_API_I_VIDEO_NVR = "CH_ENABLE";
	/**
	 * Appended only by getH264Api(int), after the Video index.
	 */
	private static final String STREAM_API_I_VIDEO_APPENDIX = "EnableMotion=0&EnableSystem=0&EnableAlarm=0&EnableVideoLoss=0&EnableOnline=0&EnableBackupDevice=0";
	private static final String SNAPSHOT_API = "GetImage.cgi";
	private static final String SNAPSHOT_API_CHANNEL = "CH";
	private static final String MOTION_JPEG_API = "GetData.cgi";
	private static final String VIDEO_STREAM_API_CODEC = "Codec";
	private static final String VIDEO_STREAM_API_CHANNEL = "CH";
	public static final String VIDEO_STREAM_API_CODEC_MOTION_JPEG = "jpeg";
	private static final String VIDEO_STREAM_API_SIZE = "Size";
	public static final String VIDEO_STREAM_API_SIZE_D1 = "d1";
	public static final String VIDEO_STREAM_API_SIZE_CIF = "cif";
	public static final String VIDEO_STREAM_API_SIZE_VGA = "vga";
	public static final String VIDEO_STREAM_API_SIZE_QCIF = "qcif";
	/**
	 * Used by the overloads of getMotionJpegApi that take no size.
	 */
	private static final String DEFAULT_IMAGE_SIZE = VIDEO_STREAM_API_SIZE_CIF;
	private static final String GET_PLAY_BACK_API = "GetPlayBack.cgi";
	private static final String GET_PLAY_BACK_API_CHANNEL = "CH";
	private static final String GET_PLAY_BACK_API_QUERY = "Show=Date";
	private static final String GET_PLAY_BACK_API_MOTION_QUERY = "List";
	private static final String GET_PLAY_BACK_API_DATE = "Time";
	private static final String DVR_SNAPSHOT_API = "GetJPG.cgi";
	private static final String GET_RECORD_TIME_API = "GetRecordTime.cgi";
	private static final String GET_EVENT_API = "GetMobileEvent.cgi";
	private static final String GET_EVENT_API_PAGE = "PAGE";
	private static final String GET_EVENT_API_LIMIT = "limit";
	private static final String GET_EVENT_API_START = "START";
	private static final String GET_EVENT_API_END = "END";
	private static final String GET_EVENT_API_EVENT = "EVENT";
	private static final String GET_EVENT_API_CHANNEL = "CH";
	private static final String GET_EVENT_API_HARD_DISK = "DISK_NO";
	private static final String GET_PLAY_BACK_API_TIME = "TIME";
	private static final String GET_MAC_API = "GetMAC.cgi";
	private static final String GET_NAME_API = "GetName.cgi";
	private static final String SET_DVR_RECORD = "SetIPCamRecord.cgi?ch=";
	private static final String SET_IPCAM_RECORD = "record_to_sd.cgi";
	/**
	 * Several of these constants already carry a query fragment, such as "?ch=", so the builders
	 * append the value right after them with no separator.
	 */
	private static final String GET_IPCAM_ALARM_API = "GetGPIO.cgi?Output=1";
	private static final String GET_DVR_ALARM_API = "GetIPCamGPIO.cgi?ch=";
	private static final String SET_IPCAM_ALARM_API = "SetGPIO.cgi?";
	private static final String SET_DVR_ALARM_API = "SetIPCamGPIO.cgi?ch=";
	private static final String SET_ALARM_API_OUT = "Out1STA";

	private static final String CAM_MODE_API = "GetCameraMode.cgi";
	private static final String CAM_NETWORK_API = "GetNetwork.cgi";
	private static final String CAM_INFO_API = "GetCameraType.cgi";
	private static final String CAM_MULTIMEDIA_API = "GetMultimedia.cgi";

	private static final String CAM_PUSH_API = "get_push.cgi?push=";
	private static final String CAM_PUSH_REGISTER_API = "register_device.cgi?os=android&device=";
	private static final String CAM_PUSH_DEREGISTER_API = "deregister_device.cgi?os=android&device=";

	private static final String CH_SELECT_API = "SetCHEnable.cgi";
	private static final String CH_SELECT_API_I_SESSION = "session";
	private static final String CH_SELECT_API_I_NDISP = "nDISP";
	private static final String CH_SELECT_API_I_NGROUP = "nGROUP";
	private static final String CH_SELECT_API_I_CH_ENABLE = "CH_ENABLE";
	private static final String CH_SELECT_API_I_AUDIO = "AUDIO_ENABLE";

	private static final String DVR_PLAYBACK_CONFIG_API = "SetTimePlay.cgi";
	private static final String DVR_PLAYBACK_CONFIG_API_I_TIME = "EVENT";
	private static final String DVR_PLAYBACK_CONFIG_API_I_SESSION = "session";
	
	private String getHttpPath() {
		boolean accountAvailable = mAccount != null && mAccount.length() > 0;
		boolean passwordAvailable = mPassword != null && mPassword.length() > 0;
		String httpPath;
		if (accountAvailable) {
			if (passwordAvailable) {
				httpPath = HTTP_PROTOCOL + mAccount + ":" + mPassword + "@"
						+ mIp + ":" + mPort;
			} else
				httpPath = HTTP_PROTOCOL + mAccount + "@" + mIp + ":" + mPort;

		} else
			httpPath = HTTP_PROTOCOL + mIp + ":" + mPort;
		return httpPath;
	}

	/**
	 * Builds the base without credentials from values the caller passes in, so the static builders
	 * below work before any NodeSite exists.
	 */
	private static String getHttpPath(String ip, String port) {
		return HTTP_PROTOCOL + ip + ":" + port;
	}

	public String getNodeInfoApi() {
		String streamAPI = getHttpPath() + "/" + CAM_INFO_API;
		return streamAPI;
	}

	public static String getNodeInfoApi(String ip, String port) {
		return getHttpPath(ip, port) + "/" + CAM_INFO_API;
	}

	public String getNetworkApi() {
		String streamAPI = getHttpPath() + "/" + CAM_NETWORK_API;
		return streamAPI;
	}

	public static String getCameraModeApi(String ip, String port) {
		return getHttpPath(ip, port) + "/" + CAM_MODE_API;
	}

	public String getSnapshotApi() {
		String snapshotAPI = getHttpPath() + "/" + SNAPSHOT_API;
		return snapshotAPI;
	}

	/**
	 * The CH value comes from getStream, so it gives the intended stream only after
	 * setStreamHigher has run.
	 */
	public String getSnapshotStreamApi() {
		String snapshotAPI = getHttpPath() + "/" + SNAPSHOT_API + "?"
				+ SNAPSHOT_API_CHANNEL + "=" + getStream(mHighQuality);
		return snapshotAPI;
	}

	public String getSnapshotApi(int channel) {
		String snapshotAPI = getSnapshotApi() + "?" + SNAPSHOT_API_CHANNEL
				+ "=" + Integer.toString(channel);
		return snapshotAPI;
	}

	public String getPtzApi() {
		String ptzAPI = getHttpPath() + "/" + GET_PTZ_API;
		return ptzAPI;
	}

	public String getPtzApi(int channel) {
		String ptzAPI = getHttpPath() + "/" + GET_PTZ_API + "?"
				+ GET_PTZ_API_CHANNEL + "=" + Integer.toString(channel);
		return ptzAPI;
	}

	public String getH264Api(int channel, int totalChannel) {
		String h264API = getHttpPath()
				+ "/"
				+ STREAM_API
				+ "?Video="
				+ 0;
		
		// The substring drops the getHttpPath prefix, so the logged text starts at the path and
		// leaves out the account and password.
		LogUtil.e("H264 API " + h264API.substring(getHttpPath().length()));
		return h264API;
	}

	public String getH264Api(int channel) {
		String h264API = getHttpPath() + "/" + STREAM_API + "?"
				+ STREAM_API_I_VIDEO + "=" + channel + "&"
				+STREAM_API_I_VIDEO_APPENDIX;
		return h264API;
	}

	public String getMotionJpegApi() {
		return getMotionJpegApi(DEFAULT_IMAGE_SIZE);
	}

	public String getMotionJpegApi(String size) {
		String streamAPI = getHttpPath() + "/" + MOTION_JPEG_API + "?"
				+ VIDEO_STREAM_API_CODEC + "=" + VIDEO_STREAM_API_CODEC_MOTION_JPEG
				+ "&" + VIDEO_STREAM_API_SIZE + "=" + size;
		return streamAPI;
	}
	
	public String getMotionJpegApi(int channel) {
		return getMotionJpegApi(DEFAULT_IMAGE_SIZE, channel);
	}	
	
	public String getMotionJpegApi(String size, int channel) {
		// The request numbers channels from 1, so a zero-based channel 0 is sent as CH=1.
		String streamAPI = getMotionJpegApi(size) + "&" + VIDEO_STREAM_API_CHANNEL + "=" + Integer.toString(channel+1);
		return streamAPI;
	}

	public String getAudioApi() {
		String streamAPI = getHttpPath() + "/" + STREAM_API + "?"
				+ STREAM_API_I_AUDIO + "=0";
		return streamAPI;
	}

	/**
	 * Uses mRtspPort rather than the HTTP port, and adds no credentials.
	 */
	public String getRtspApi() {
		String streamAPI = RTSP_PROTOCOL + mIp + ":" + mRtspPort + "/"
				+ mRtspPath;
		return streamAPI;
	}

	public static final int PTZ_COMMAND_UP_CODE = 0;
	public static final int PTZ_COMMAND_DOWN_CODE = 1;
	public static final int PTZ_COMMAND_LEFT_CODE = 2;
	public static final int PTZ_COMMAND_RIGHT_CODE = 3;
	public static final int PTZ_COMMAND_ZOOM_IN_CODE = 4;
	public static final int PTZ_COMMAND_ZOOM_OUT_CODE = 5;
	public static final int PTZ_COMMAND_HOME_CODE = 6;

	private static final String PTZ_COMMAND_UP = "Up";
	private static final String PTZ_COMMAND_DOWN = "Down";
	private static final String PTZ_COMMAND_LEFT = "Left";
	private static final String PTZ_COMMAND_RIGHT = "Right";
	private static final String PTZ_COMMAND_ZOOMIN = "ZoomIn";
	private static final String PTZ_COMMAND_ZOOMOUT = "ZoomOut";
	private static final String PTZ_COMMAND_HOME = "Home";
	/**
	 * The order matches the PTZ_COMMAND_*_CODE values 0 to 6, which the command builders use as
	 * indices into this array.
	 */
	private static final String[] PTZ_COMMAND_ARRAY = { PTZ_COMMAND_UP,
			PTZ_COMMAND_DOWN, PTZ_COMMAND_LEFT, PTZ_COMMAND_RIGHT,
			PTZ_COMMAND_ZOOMIN, PTZ_COMMAND_ZOOMOUT, PTZ_COMMAND_HOME };

	/**
	 * The code must be 0 to 6; anything else throws ArrayIndexOutOfBoundsException. For example,
	 * code 4 gives Dir=ZoomIn.
	 */
	public String getPtzCommandApi(int code) {
		String ptzAPI = getHttpPath() + "/" + SET_PTZ_API + "?"
				+ SET_PTZ_API_COMMAND + "=" + PTZ_COMMAND_ARRAY[code];
		return ptzAPI;
	}

	/**
	 * The channel is always sent as 0, and the point number is appended to "Point".
	 */
	public String getPtzPointApi(int point) {
		String ptzAPI = getHttpPath() + "/" + SET_PTZ_API + "?" + "CH" + "="
				+ "0" + "&" + "Dir" + "=" + "Point" + point;
		return ptzAPI;
	}

	/**
	 * For example, point 3 gives "PointName=3:Point_3&Dir=Preset3".
	 */
	public String setPtzPointApi(int point) {
		String ptzAPI = getHttpPath() + "/" + SET_PTZ_API + "?" + "PointName="
				+ point + ":" + "Point_" + point + "&" + "Dir" + "=" + "Preset"
				+ point;
		return ptzAPI;
	}

	/**
	 * Each field is overwritten only when its key is present, so a settings table that lacks a key
	 * keeps the earlier value.
	 */
	public void setRtspPath(int channel, Hashtable<String, String> setting) {
		String rtspPort = setting.get(SETTING_RTSP_PORT);
		if (rtspPort != null)
			mRtspPort = rtspPort;

		String rtspPath = setting.get(SETTING_RTSP_PATH[channel]);
		if (rtspPath != null)
			mRtspPath = rtspPath;
	}

	/**
	 * A null date asks for the Show=Date listing, and any other value is sent as Time.
	 */
	public String getPlayBackApi(String date) {
		String playBackApi;
		if (date == null) {
			playBackApi = getHttpPath() + "/" + GET_PLAY_BACK_API + "?"
					+ GET_PLAY_BACK_API_QUERY;
		} else
			playBackApi = getHttpPath() + "/" + GET_PLAY_BACK_API + "?"
					+ GET_PLAY_BACK_API_DATE + "=" + date;
		return playBackApi;
	}

	public String getPlayBackImageApi(String path) {
		return getHttpPath() + "/" + path;
	}

	public String getPlayBackMotionImageApi(String date, String path) {
		// Joins date and path with an underscore into the single List value.
		return getHttpPath() + "/" + GET_PLAY_BACK_API + "?"
				+ GET_PLAY_BACK_API_MOTION_QUERY + "=" + date + "_" + path;
	}

	/**
	 * Numbers channels from 1, unlike getVideoServerSnapshotApi below, which sends the channel
	 * unchanged.
	 */
	public String getDvrSnapshotApi(int channel) {
		String snapshotAPI = getHttpPath() + "/" + DVR_SNAPSHOT_API + "?"
				+ SNAPSHOT_API_CHANNEL + "=" + Integer.toString(channel + 1);
		return snapshotAPI;
	}

	public String getVideoServerSnapshotApi(int channel) {
		String snapshotAPI = getHttpPath() + "/" + SNAPSHOT_API
				+ "?" + SNAPSHOT_API_CHANNEL + "=" + Integer.toString(channel);
		return snapshotAPI;
	}

	public String getRecordTimeApi() {
		String recordAPI = getHttpPath() + "/" + GET_RECORD_TIME_API;
		return recordAPI;
	}

	public String getEventApi(Integer channel, Integer diskNo) {
		String eventAPI = getHttpPath() + "/" + GET_EVENT_API + "?"
				+ GET_EVENT_API_LIMIT + "=" + Integer.toString(0);
		return eventAPI;
	}

	public String getPlayBackApi(Integer channel, Integer playbackTime) {
		// Sends the channel as a bit mask: channel 2 gives 1 << 2 = 4, so CH=4. Channels 0 to 30
		// give positive masks; Java masks the shift count to five bits, so 32 gives 1 again. A
		// null argument throws NullPointerException on unboxing.
		Integer channelCode = 1 << channel;
		Log.e("NodeSite", channel.toString() + " " + channelCode.toString());
		return getHttpPath() + "/" + GET_PLAY_BACK_API + "?"
				+ GET_PLAY_BACK_API_CHANNEL + "=" + channelCode.toString()
				+ "&" + GET_PLAY_BACK_API_TIME + "=" + playbackTime.toString();
	}

	public String getVideoServerPtzCommandApi(int code, int channel) {
		String ptzAPI = getHttpPath() + "/" + SET_PTZ_API + "?"
				+ SET_PTZ_API_COMMAND + "=" + PTZ_COMMAND_ARRAY[code] + "&CH="
				+ channel;
		return ptzAPI;
	}

	/**
	 * For example, code 2 on channel 1 gives "CH=1&SPEED=3&CMD=LEFT". Home leaves out SPEED,
	 * giving "CH=1&CMD=HOME". ZoomIn is upper-cased to ZOOMIN.
	 */
	public String getPtzCommandApi(int code, int channel) {

		String ptzAPI = getHttpPath() + "/" + SET_PTZ_API + "?CH="
				+ Integer.toString(channel);
		if (code != PTZ_COMMAND_HOME_CODE)
			ptzAPI += "&SPEED=3";
		ptzAPI += "&CMD=" + PTZ_COMMAND_ARRAY[code].toUpperCase();

		return ptzAPI;
	}

	/**
	 * Moves to a stored preset with GOPRESET, while setPtzPointApi below stores one with
	 * SETPRESET; both use the channel as given.
	 */
	public String getPtzPointApi(int point, int channel) {
		String ptzAPI = getHttpPath() + "/" + SET_PTZ_API + "?" + "CH" + "="
				+ channel + "&CMD=GOPRESET&POINTER=" + point;
		return ptzAPI;
	}

	public String setPtzPointApi(int point, int channel) {
		String ptzAPI = getHttpPath() + "/" + SET_PTZ_API + "?" + "CH" + "="
				+ channel + "&CMD=SETPRESET&POINTER=" + point;
		return ptzAPI;
	}

	public String getAvi(String path) {
		return getPlayBackImageApi(path);
	}

	public String getMultimediaApi() {
		return getHttpPath() + "/" + CAM_MULTIMEDIA_API;
	}

	public String getChannelMultimediaApi(int ch) {
		return getHttpPath() + "/" + CAM_MULTIMEDIA_API + "?CH=" + ch;
	}

	public String getPushPathApi(String code) {
		return getHttpPath() + "/" + CAM_PUSH_API + code;
	}

	public String getPushPathApi(String code, int channel) {
		return getHttpPath() + "/" + CAM_PUSH_API + code + "&ch=" + channel;
	}

	public String getPushVideoApi(String path) {
		// Makes sure exactly one slash joins the base and the path, so "clip.avi" becomes
		// "/clip.avi".
		if (!path.startsWith("/"))
			path = "/" + path;
		return getHttpPath() + path;
	}

	public boolean canPush() {
		// True only once the push state is known, whether or not push is on.
		return mPush != null && mPush != PushState.NOT_SET;
	}

	public boolean isPush() {
		return mPush == PushState.PUSH;
	}

	public String getPushSetApi(boolean setPush) {
		// The device id's string form has its dashes removed before it is appended to the register
		// or deregister path.
		String deviceUuid = UidUtil.getDeviceUuid().toString().replace("-", "");
		return setPush ? getHttpPath() + "/" + CAM_PUSH_REGISTER_API
				+ deviceUuid
				: getHttpPath() + "/" + CAM_PUSH_DEREGISTER_API + deviceUuid;
	}

	public void setPush(int pushCode) {
		LogUtil.e("Set Push: Push Code " + pushCode);
		// Only 0 and 1 are recognised; any other code resets the state to NOT_SET, which makes
		// canPush false.
		if (pushCode == 0)
			mPush = PushState.NO_PUSH;
		else if (pushCode == 1)
			mPush = PushState.PUSH;
		else
			mPush = PushState.NOT_SET;
	}

	public String getChannelSelect(String session, int channel,
			int totalChannel) {
		// 16-digit mask with only the selected channel enabled
		String channelCode = "";
		int i = 0;
		for (; i < channel; i++) {
			channelCode += "0";
		}
		// For example, channel 2 gives "0010000000000000". From channel 16 upward the second loop
		// does not run, so the mask grows to channel+1 digits.
		channelCode += "1";
		i = channel+1;
		for (; i < 16; i++) {
			channelCode += "0";
		}
		// This request always asks for nDISP 0 and audio off, and uses the channel as nGROUP.
		String h264API = getHttpPath() + "/" + CH_SELECT_API + "?"
				+ CH_SELECT_API_I_SESSION + "=" + session + "&"
				+ CH_SELECT_API_I_NDISP + "=" + 0 + "&"
				+ CH_SELECT_API_I_NGROUP + "=" + channel + "&"
				+ CH_SELECT_API_I_CH_ENABLE + "=" + channelCode + "&"
				+ CH_SELECT_API_I_AUDIO + "=" + 0;

		LogUtil.e("Channel Select API " + h264API.substring(getHttpPath().length()));
		return h264API;
	}

	public String getMacApi() {
		String getMacApi = getHttpPath() + "/" + GET_MAC_API;
		return getMacApi;
	}

	public String getMac() {
		return mMac;
	}

	public void setMac(String mac) {
		mMac = mac;
	}

	public String getNameApi() {
		String getNameApi = getHttpPath() + "/" + GET_NAME_API;
		return getNameApi;
	}

	public String getLiveRecordApi() {
		String setRecordApi = getHttpPath() + "/" + SET_IPCAM_RECORD;
		return setRecordApi;
	}
	
	/**
	 * SET_DVR_RECORD already ends in "?ch=", so the channel is appended directly.
	 */
	public String getLiveRecordApi(int channel) {
		String setRecordApi = getHttpPath() + "/" + SET_DVR_RECORD + channel;
		return setRecordApi;
	}
	
	public String getAlarmApi() {
		String getAlarmApi = getHttpPath() + "/" + GET_IPCAM_ALARM_API;
		return getAlarmApi;
	}
	public String getAlarmApi(int channel) {
		String getAlarmApi = getHttpPath() + "/" + GET_DVR_ALARM_API + channel;
		return getAlarmApi;
	}
	
	public String setAlarmApi(int num) {
		// Sends num as the Out1STA value without checking its range.
		return getHttpPath() + "/" + SET_IPCAM_ALARM_API + SET_ALARM_API_OUT + "=" + num;
	}
	public String setAlarmApi(int channel, int num) {
		// The channel fills the "ch=" of SET_DVR_ALARM_API, and Out1STA follows after "&".
		return getHttpPath() + "/" + SET_DVR_ALARM_API + channel + "&" + SET_ALARM_API_OUT + "=" + num;
	}
	
	public String getStreamApi(int channel){
		return getHttpPath() + "/" + STREAM_API +"?"+STREAM_API_I_VIDEO+"="+channel+"&"+STREAM_API_I_AUDIO+"=0";
	}

	public String getStreamConfigApi(String session, int channel, boolean enableAudio, boolean highQuality){
		// Builds the same one-hot mask as getChannelSelect, with the same length when the channel
		// is 16 or more.
		String channelCode = "";
		int i = 0;
		for (; i < channel; i++) {
			channelCode += "0";
		}
		channelCode += "1";
		i = channel+1;
		for (; i < 16; i++) {
			channelCode += "0";
		}
		
		// High quality sends nDISP 0 with the channel as nGROUP; low quality sends nDISP 1 and
		// nGROUP 0. For example, channel 3 in low quality with audio gives nDISP=1&nGROUP=0 and
		// AUDIO_ENABLE=1.
		String streamConfigApi = getHttpPath() + "/" + CH_SELECT_API + "?"
				+ CH_SELECT_API_I_SESSION + "=" + session + "&"
				+ CH_SELECT_API_I_NDISP + "=" + (highQuality? 0: 1) + "&"
				+ CH_SELECT_API_I_NGROUP + "=" + (highQuality? channel: 0) + "&"
				+ CH_SELECT_API_I_CH_ENABLE + "=" + channelCode + "&"
				+ CH_SELECT_API_I_AUDIO + "=" + (enableAudio? 1: 0);

		LogUtil.e("Stream Config API " + streamConfigApi.substring(getHttpPath().length()));
		return streamConfigApi;
	}
	
	public String getPlaybackConfigApi(String session, int channel, boolean enableAudio,
			String timeToPlayback){
		String channelCode = "";
		int i = 0;
		for (; i < channel; i++) {
			channelCode += "0";
		}
		channelCode += "1";
		i = channel+1;
		for (; i < 16; i++) {
			channelCode += "0";
		}
		
		// The playback time travels under the EVENT key that DVR_PLAYBACK_CONFIG_API_I_TIME names,
		// and is inserted as given.
		String playbackConfigApi = getHttpPath() + "/" + DVR_PLAYBACK_CONFIG_API + "?"
				+ DVR_PLAYBACK_CONFIG_API_I_SESSION + "=" + session + "&"
				+ DVR_PLAYBACK_CONFIG_API_I_TIME + "=" + timeToPlayback + "&"
				+ CH_SELECT_API_I_CH_ENABLE + "=" + channelCode + "&"
				+ CH_SELECT_API_I_AUDIO + "=" + (enableAudio? 1: 0);

		LogUtil.e("Playback Config API " + playbackConfigApi.substring(getHttpPath().length()));
		return playbackConfigApi;
	}

}
