/*
 * Talks to a DVR or video server over HTTP, using URLs built by the NodeSite and the inherited
 * connection. connect() runs the base connection and, for an online node that is not an IP camera,
 * loads the MAC, DVR and channel names, per-channel PTZ support and record-time data into the site
 * and state. Live snapshots and MJPEG streams are kept per channel id in fixed arrays, while
 * recorded playback uses a single stream; playMJ or startPlayBack must run before the matching
 * update and stop calls. Live record and alarm toggles run on new threads and report a string
 * resource id through HuntNetworkCallback.
 */
package com.obnonor.iProSecu2.NodeManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.LogBrowser.DvrEventLog;
import com.obnonor.iProSecu2.LogBrowser.DvrRecordTime;
import com.obnonor.iProSecu2.R;
import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class DvrController extends NodeController{
	/**
	 * Sizes the per-channel arrays, so every id passed to the snapshot and MJ methods must be 0 to
	 * 15 or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static final int MAX_DVR_CHANNEL = 16;
	/**
	 * Passed as the constraint to openImageUrlWithConstraint for both live snapshots and playback
	 * images.
	 */
	private static final int IMAGE_CONSTRAINT_LOG = 200;
	private MJStreamController[] mController = new MJStreamController[MAX_DVR_CHANNEL];
	/**
	 * Holds the last frame per channel, written by both updateSnapshot and updateMJ; null until
	 * one of them succeeds.
	 */
	private Bitmap[] mSnapshot = new Bitmap[MAX_DVR_CHANNEL];
	private MJStreamController mPlayBackController;
	private int mDvrSplitMode = 4;
	/**
	 * Set only when connect() fetches the record time successfully, so a failed fetch keeps the
	 * earlier value.
	 */
	private DvrRecordTime mRecord;
	
	public DvrController(NodeSite site){
		super(site);
	}
	
	public String connect(){
		// Only this first call's result is returned.
		String result = super.connect();
		super.connect();
		if(mState.isOnline()){
			// IP cameras only get setBadPosition; the DVR queries below are skipped for them.
			if(mState.isIPCam){
				mState.setBadPosition();
			}else{
				String apiMac = mSite.getMacApi();
				String mac = null;
				String resultMac = UrlUtil.getString(apiMac);					
				if(resultMac != null){
					try {
						// A response without a "mac" field throws JSONException, which is printed,
						// and the site MAC stays unchanged.
						JSONObject jsonResultMac = new JSONObject(resultMac);
						mac = jsonResultMac.getString("mac");
						if(mac != null){
							mSite.setMac(mac);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}			
				String apiName = mSite.getNameApi();
				String resultName = UrlUtil.getString(apiName);
				int dvrSN;
				if(resultName != null){
					// First entry is the DVR name, the rest are "key=channel name"
					String[] channelName = resultName.split("<br>");
					// Example: "dvr=Front<br>ch1=Door<br>ch2=Yard" names an unnamed site "Front"
					// and stores the updated site in the pool under the serial looked up by its
					// id.
					if(mSite.getName().equals("")){
						mSite.setName(channelName[0].substring(channelName[0].indexOf("=") + 1));
						dvrSN = IPCamApplication.getInstance().getIPCamPool().getDvrSnById(mSite.getId());
						IPCamApplication.getInstance().getIPCamPool().updateDvr(dvrSN ,mSite);	
					}
					
					// The channel count is entries minus one, so "Front" alone gives 0 channels.
					// indexOf returns -1 when an entry has no "=", and +1 then keeps the whole
					// entry as the name.
					mSite.setChannelLength(channelName.length-1);
					for(int i = 1 ; i < channelName.length ; i++){
						 channelName[i] = channelName[i].substring(channelName[i].indexOf("=") + 1);
						mSite.setChannelName((i-1), channelName[i]);									
					}
				}
				
				// One PTZ query per video channel; a failure is printed and the loop goes on to
				// the next channel.
				for (int i=0; i<mState.getVideoNumber(); i++){
					try {
						Hashtable<String, String> hash = mConnection.openXmlUrl(mSite.getPtzApi(i));			
						mState.setNotPtz(hash, i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				DvrRecordTime record = getRecordTime();
				if(record!=null){
					mRecord = record;
				}
			}			
		}
		return result;
	}
	public Bitmap getSnapshot(int id){
		// Returns the cached frame without any network access.
		return mSnapshot[id];
	}
	
	public String getSnapshotApi(int id){
		String resourceLocator;
		if(mState.isVideoServer){
			// Video servers with one or two channels use the id as given; others shift it by one,
			// so id 0 on a four-channel server requests snapshot 1.
			if(mState.getVideoNumber() == 1 || mState.getVideoNumber() == 2) resourceLocator = mSite.getVideoServerSnapshotApi(id);
			else  resourceLocator = mSite.getVideoServerSnapshotApi(id+1);
		}else{
			resourceLocator = mSite.getDvrSnapshotApi(id);
		}
		return resourceLocator;
	}
	
	public boolean updateSnapshot(int id){
		boolean result=false;
		try{
			String resourceLocator = getSnapshotApi(id);
			// If the request throws, the slot keeps its older bitmap and false is returned.
			mSnapshot[id] = mConnection.openImageUrlWithConstraint(resourceLocator, IMAGE_CONSTRAINT_LOG);
			result = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public Bitmap updateAndGetSnapshot(int id){
		Bitmap result = null;
		// Returns null on failure even when an older bitmap is still cached.
		if(updateSnapshot(id)){
			result = mSnapshot[id];
		}
		return result;
	}
	
	public InputStream getSnapshotInputStream(int id){
		String resourceLocator = getSnapshotApi(id);
		// Nothing here keeps or closes the stream; that is left to the caller.
		InputStream input = UrlUtil.getInputStream(resourceLocator);
		return input;
	}
	
	public boolean playMJ(int id) throws Exception{
		boolean result=false;
		
		LogUtil.v("playMJ " + Integer.toString(id));
		// Requests the size from getMjSize(), which is always "cif". Failures propagate as
		// exceptions, so a normal return is always true.
		InputStream input = mConnection.getInputStreamFromUrl(mSite.getMotionJpegApi(getMjSize(),id));

		// Overwrites the slot; a controller already stored for this id is not closed here.
		mController[id] = new MJStreamController(input
				, MJ_BOUNDARY_PREFIX);
		
		LogUtil.v("MJStreamController created " + Integer.toString(id));
		result=true;
		return result;
	}
	
	public boolean updateMJ(int id) throws DecoderException{
		boolean result =false;
		
		// Requires playMJ(id) first, or the slot is null.
		byte[] rawImage = mController[id].getMJSequence();
        if (rawImage != null) {
        	mSnapshot[id] = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);	
        	// True means bytes arrived, not that they decoded; mSnapshot[id] is then null for
        	// undecodable data. A null sequence leaves the earlier frame in place.
        	result = true;
			LogUtil.e("RawImage length " + rawImage.length);
			if (mSnapshot[id] != null)
				LogUtil.e("RawImage " + mSnapshot[id].getWidth() + " X " + mSnapshot[id].getHeight());
			LogUtil.e("Have Raw Image " + Integer.toString(id));
		}else{
			LogUtil.v("No Raw Image " + Integer.toString(id));
		}
         
		return result;
	}
	
	public void stopMJ(int id){
		// Closes the stream but leaves the controller in its slot.
		mController[id].closeMJStream();
	}
    
	public String getMjSize(){
		return "cif";
	}
	
	public String[] getAllChannelName(){
		String[] name = new String[mState.getVideoNumber()];
		for(int i = 0 ; i < mState.getVideoNumber() ; i++){
			// Labels are 1-based and generic: three channels give "Channel 1" to "Channel 3",
			// ignoring names loaded by connect().
			name[i] = "Channel "+Integer.toString(i+1);
		}
		return name;
	}
	
	
	public ArrayList<String> getPlayBack(String date){
		ArrayList<String> result = null;
		try {
			ArrayList<String> playBackList = new ArrayList<String>();
			String playBackRecord = mConnection.getTextFromURL(mSite.getPlayBackApi(date));
			// Returns null for the error marker or any exception. An empty response still yields a
			// list holding one empty string, since splitting "" gives [""].
			if(!playBackRecord.equals(NodeSite.GET_PLAY_BACK_MOTION_API_ERROR)){
				String[] items = playBackRecord.split("<br>");
				for(int i = 0 ; i < items.length ; i++){					
						playBackList.add(items[i]);				
				}
				result = playBackList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public ArrayList<String> getPlayBackMotionImage(String date,String path){
		ArrayList<String> result = null;
		try {
			ArrayList<String> playBackList = new ArrayList<String>();
			String playBackMotion = mConnection.getTextFromURL(mSite.getPlayBackMotionImageApi(date, path));
			if(!playBackMotion.equals(NodeSite.GET_PLAY_BACK_API_ERROR)){
				String[] items = playBackMotion.split("<br>");
				for(int i = 0 ; i < items.length ; i++){					
						playBackList.add(items[i]);				
				}
				result = playBackList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public Bitmap getPlayBackImage(String path){
		Bitmap result = null;
		try {
			result = mConnection.openImageUrlWithConstraint(mSite.getPlayBackImageApi(path), IMAGE_CONSTRAINT_LOG);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public Integer getHardDiskCount(){
		if(mRecord != null){
			return mRecord.getHardDiskCount();
		}
		// 0 until connect() has fetched record-time data.
		return 0;
	}
	
	private DvrRecordTime getRecordTime(){
		DvrRecordTime result = null;
		try {
			Hashtable<String, String> hash = mConnection.openXmlUrl(mSite.getRecordTimeApi());			
			// null when the request or DvrRecordTime's construction throws.
			result = new DvrRecordTime(hash);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public ArrayList<DvrEventLog> getEvent(Integer date,Integer hdd){
		ArrayList<DvrEventLog> events = null;
		try {			
			// Failure returns null rather than an empty list.
			events = mConnection.getDvrLogFromURL(mSite.getEventApi(date,hdd));		
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return events;
	}

	public boolean startPlayBack(Integer id,Integer playbackTime) throws Exception{
		boolean result=false;
		LogUtil.v("startPlayBack " + id.toString() + " " + playbackTime.toString());
		InputStream input = mConnection.getInputStreamFromUrl(mSite.getPlayBackApi(id, playbackTime));
		// Only one playback stream exists; this replaces the previous controller without closing
		// it.
		mPlayBackController = new MJStreamController(input
				, MJ_BOUNDARY_PREFIX);
		
		LogUtil.v("MJStreamController created " + Integer.toString(id));
		result = true;
		return result;
	}
	
	public Bitmap updatePlayBack() throws DecoderException{
		Bitmap result = null;
		// Requires startPlayBack first. Returns null both when no bytes arrive and when they
		// cannot be decoded.
		byte[] rawImage = mPlayBackController.getMJSequence();
        if (rawImage != null) {
        	result = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);	
		}
		return result;
	}
	
	public void stopPlayBack(){
		mPlayBackController.closeMJStream();
	}
	
	public boolean setPTZ(int type, int channel){
		boolean result = false;
		try {
			if(mState.isVideoServer){
            	LogUtil.e(mSite.getVideoServerPtzCommandApi(type, channel));
                mConnection.openUrl(mSite.getVideoServerPtzCommandApi(type, channel));
            }else{
            	LogUtil.e(mSite.getPtzCommandApi(type, channel));
                mConnection.openUrl(mSite.getPtzCommandApi(type, channel));
            }
			// True only means the request raised no exception; the device's reply is not checked.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	public boolean setPTZLoadPoint(int point, int channel){
		boolean result = false;
		try {
			mConnection.openUrl(mSite.getPtzPointApi(point, channel));
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public boolean setPTZSavePoint(int point, int channel){
		boolean result = false;
		try {
			mConnection.openUrl(mSite.setPtzPointApi(point, channel));
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public void setLiveRecord(final int channel, final HuntNetworkCallback callback){
		new Thread(new Runnable(){

			@Override
			public void run() {
				String resultString = null;
				
				try {
					resultString = mConnection.getTextFromURL(mSite.getLiveRecordApi(channel));
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.d("setLiveRecord" + resultString);
				// "record_status=1" reports success and "record_status=0" failure. Any other value
				// after "record_status" sends no callback, and null or other text reports
				// unsupported. The callback runs on this background thread.
				if(resultString != null
						&& resultString.startsWith("record_status")){
					if(resultString.startsWith("record_status=1")){
						callback.onGetResponse(R.string.live_record_success);
					}else if(resultString.startsWith("record_status=0")){
						callback.onGetResponse(R.string.live_record_fail);
					}
				}else{					
					callback.onGetResponse(R.string.live_record_unsupport);
				}
				
			}
			
		}).start();
		
	}
	public void setAlarmOut(final int channel, final HuntNetworkCallback callback){
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				String resultString = null;
				try {
					resultString = mConnection.getTextFromURL(mSite.getAlarmApi(channel));
					LogUtil.d("setAlarmOut: " + resultString);
					if(resultString != null
							&& resultString.startsWith("Output")){
						int onState;
						// Reads the current state and requests the opposite: "Output1=1" requests
						// 0, anything else requests 1.
						if(resultString.startsWith("Output1=1")){ // Alarm is ON
							onState = 0;
						}else{ 
							onState = 1;	// Alarm is OFF
						}
						resultString = mConnection.getTextFromURL(mSite.setAlarmApi(channel, onState));
						LogUtil.d("setAlarmOut: " + resultString);
						if(resultString != null
								&& resultString.startsWith("output")){
							// Example: a current state of "Output1=0" sets onState to 1, and a
							// reply of "output=1" reports alarm_on. Other "output" replies send no
							// callback, and an exception sends none either.
							if(resultString.startsWith("output=1")){
								callback.onGetResponse(
										(onState == 1) ? R.string.alarm_on : R.string.alarm_off
										);
							}else if(resultString.startsWith("output=0")){
								callback.onGetResponse(R.string.alarm_fail);
							}
						}else{					
							callback.onGetResponse(R.string.alarm_unsupport);
						}
					}else{					
						callback.onGetResponse(R.string.alarm_unsupport);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
			
		}).start();
		
	}
	
	public void setDvrSplitMode(int mode){
		// Only stored and returned here; nothing in this class reads it.
		mDvrSplitMode = mode;
	}
	
	public int getDvrSplitMode(){
		return mDvrSplitMode;
	}
	
	
}
