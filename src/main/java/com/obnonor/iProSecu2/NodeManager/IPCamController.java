/*
 * Adds camera-specific work to the generic node controller. connect() runs the base probe first.
 * Only when the node answered and reports a camera model code does it then fetch the MAC, a
 * missing name, PTZ, playback and multimedia settings, storing them on the shared site and state.
 * One bitmap field holds the latest frame, filled either by a resized VGA snapshot fetch or by
 * decoding motion-JPEG frames. playMJ() must run before updateMJ() and stopMJ(), since both use
 * the stream controller it creates. Audio runs on a μ-law decoder thread that playAudio() replaces
 * each time, and the PTZ, alarm, live-record and playback calls each send their requests through
 * the inherited connection.
 */
package com.obnonor.iProSecu2.NodeManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obnonor.iProSecu2.ConnectionManager.G711ULawDecoder;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamHandler;
import com.obnonor.iProSecu2.R;
import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class IPCamController extends NodeController {
	private static final String TAG = "IPCamController";
	/**
	 * Size limit handed to openImageUrlWithConstraint when fetching playback images.
	 */
	private static final int IMAGE_CONSTRAINT_LOG = 200;
	
	// VGA video
	private static final int IMAGE_WIDTH_VGA = 640;
	/**
	 * Target size passed to ImageUtil.ResizeBitmap in updateSnapshot.
	 */
	private static final int IMAGE_HEIGHT_VGA = 480;
	
	/**
	 * Created by playMJ and null until then, so updateMJ and stopMJ throw NullPointerException if
	 * called first.
	 */
	private MJStreamController mController = null;
	/**
	 * Current audio decoder thread, or null when no audio is playing.
	 */
	private G711ULawDecoder mULawDecoder = null;
	/**
	 * Shared by the snapshot and MJ paths; each successful update overwrites it, and a failed
	 * update keeps the previous frame.
	 */
	private Bitmap mSnapshot = null;
	
	public IPCamController(NodeSite siteInfo) {
		super(siteInfo);
	}
	
	public Bitmap getSnapshot() {
		return mSnapshot;
	}
	
	public void setSnapshot(Bitmap bitmap) {
		mSnapshot = bitmap;
	}
	
	public void setSnapshot(Drawable drawable) {
		// The cast throws ClassCastException for any drawable that is not a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		mSnapshot = bitmap;
	}
	
	@Override
	public String connect() {
		// The base result is returned unchanged; failures in the camera queries below only change
		// mState, never the returned message.
		String errorMsg = super.connect();
		
		if (mState.isOnline()) {
			// A node that answers but whose model code is not a camera is marked bad position, and
			// all camera queries are skipped.
			if (!mState.isIPCam) {
				mState.setBadPosition();
			} else {
				// Get Mac, Name ... if need
				String getMacApi = mSite.getMacApi();
				String macString =UrlUtil.getString(getMacApi);
				if(macString != null){
					String mac = "";
					// The reply is read as "<br>"-separated key=value pairs:
					// "a=1<br>LMAC_address=X" yields "X". If no key matches, an empty MAC is still
					// stored.
					String[] macSubString = macString.split("<br>");
					for(int i = 0; i < macSubString.length; i++){
						String macEqualString = macSubString[i];
						String[] macEqualSubString = macEqualString.split("=");
						// Segments without '=' are skipped; a value that itself holds '=' keeps
						// only the text before that '='.
						if(macEqualSubString.length >= 2){
							String parameter = macEqualSubString[0];
							String value = macEqualSubString[1];
							if(parameter.equalsIgnoreCase("LMAC_address")){
								mac = value;
								break;
							}
						}
					}
					mSite.setMac(mac);
				}
				// The name is queried only when empty. The first "<br>" segment is cut after its
				// first '=', so "alias=Front<br>x=1" gives "Front"; with no '=', indexOf returns
				// -1 and the whole segment is kept. The pool entry is then rewritten with the
				// updated site.
				if(mSite.getName().equals("")){
					String getNameApi =mSite.getNameApi();
					String getNameString = UrlUtil.getString(getNameApi);
					if(getNameString != null){
						String nameEqualString = getNameString.split("<br>")[0];
						String name = nameEqualString.substring(nameEqualString.indexOf("=")+1);
						mSite.setName(name);
						int ipcamSN = IPCamApplication.getInstance().getIPCamPool().getIPCamSnById(mSite.getId());
						IPCamApplication.getInstance().getIPCamPool().updateIPCam(ipcamSN, mSite);
					}
				}					
				// Get PTZ
				try {
					// A PTZ failure is only logged and leaves isPTZ as it was.
					Hashtable<String, String> setting = mConnection.openXmlUrl(mSite.getPtzApi());
					mState.setPtz(setting);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Get Play Back
				try {
					// A null date is used as a probe: a null list means playback is unsupported or
					// the request failed.
					ArrayList<String> playbackResult = getPlayBack(null);
					if (playbackResult == null) {
						mState.hasPlayBack = false;
					} else {
						LogUtil.d(playbackResult.get(0));
						mState.hasPlayBack = true;
					}
				} catch (Exception e) {
					// Maps connection failures to offline or bad account; other messages are only
					// logged.
					setNodeStateByErrorMessage(mState, e.getMessage());
				}
				// Get multimedia setting
				try {
					// The three requests share one try block, so a failure in any of them skips
					// those after it.
					Hashtable<String, String> setting = mConnection.openXmlUrl(mSite.getMultimediaApi());
					mState.setMultimedia(setting);
					// Get stream setting : lower, higher
					Hashtable<String, String> hash0 = mConnection.openXmlUrl(mSite.getChannelMultimediaApi(0));
					Hashtable<String, String> hash1 = mConnection.openXmlUrl(mSite.getChannelMultimediaApi(1));
					mSite.setStreamHigher(hash0, hash1);
				} catch (Exception e) {
					setNodeStateByErrorMessage(mState, e.getMessage());
				}
			}
		}
				
		return errorMsg;
	}
	
	
	public boolean updateSnapshot() {
		
		// A null result, meaning the fetch or resize failed, leaves the old snapshot in place.
		Bitmap newSnapshot = ImageUtil.ResizeBitmap(mSite.getSnapshotApi(),
				IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
		
		if (newSnapshot != null) {
			mSnapshot = newSnapshot;
		}
		
		return (newSnapshot != null);
	}
	
	public Bitmap updateAndGetSnapShot() {
		boolean result = updateSnapshot();
		// Returns null on failure rather than the stale frame.
		return (result ? mSnapshot : null);
	}
	
	/**************************************************************/
	/**************** IPCam Function: Snapshot ********************/
	/**************************************************************/
	public InputStream getSnapshotInputStream() {
		// The stream is not closed here.
		InputStream inputStream = UrlUtil.getInputStream(mSite.getSnapshotStreamApi());
		return inputStream;
	}
	
	
	/**************************************************************/
	/***************** IPCam Function: Video MJ *******************/
	/**************************************************************/
	/**
	 * Play MJ: opens the motion JPEG stream
	 * @throws Exception 
	 */
	public void playMJ() throws Exception {
		// Size comes from getMjSize, which this class overrides to "vga"; the boundary prefix
		// comes from the base class.
		InputStream is = mConnection.getInputStreamFromUrl(mSite.getMotionJpegApi(getMjSize()));
		mController = new MJStreamController(is, MJ_BOUNDARY_PREFIX);
	}
	
	/**
	 * Update MJ
	 * @return true, image ready
	 * @throws DecoderException 
	 */
	public boolean updateMJ() throws DecoderException {
		boolean updateResult = false;
		// True only when a frame's bytes were returned; null leaves the previous frame.
		byte rawImage[] = mController.getMJSequence();
		if (rawImage != null) {
			mSnapshot = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
			updateResult = true;
		}
		return updateResult;
	}
	
	public void stopMJ() {
		mController.closeMJStream();
	}
	
	@Override
	public String getMjSize() {
		return "vga";
	}
	
	/**************************************************************/
	/****************** IPCam Function: Audio *********************/
	/**************************************************************/
	public void playAudio(IPCamHandler handler) {
		// The previous decoder is stopped first, so this controller drives at most one audio
		// thread.
		stopAudio();
		mULawDecoder = new G711ULawDecoder(mSite.getAudioApi(), handler);
		// The flag is set before start(); stopAudio clears it and drops the reference without
		// waiting for the thread.
		mULawDecoder.setRunning(true);
		mULawDecoder.start();
	}

	public void stopAudio() {
		if (mULawDecoder != null) {
			mULawDecoder.setRunning(false);
			mULawDecoder = null;
		}
	}
	
	/**************************************************************/
	/***************** IPCam Function: PTZ ************************/
	/**************************************************************/
	public boolean setPTZ(int code) {
		boolean isSuccess = true;
		try {
			// Success means only that the request did not throw; the reply is not checked.
			mConnection.openUrl(mSite.getPtzCommandApi(code));
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	public boolean setPTZLoadPoint(int point) {
		boolean isSuccess = true;
		try {
			mConnection.openUrl(mSite.getPtzPointApi(point));
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * Same pattern as load, but uses the site's save-point URL.
	 */
	public boolean setPTZSavePoint(int point) {
		boolean isSuccess = true;
		try {
			mConnection.openUrl(mSite.setPtzPointApi(point));
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**************************************************************/
	/***************** IPCam Function: Miscellaneous **************/
	/**************************************************************/
	public void setLiveRecord(final HuntNetworkCallback callback){
		// Runs on a new thread, so the callback fires on that thread with a string resource id. A
		// null reply or one lacking "status" means unsupported; any other status value produces no
		// callback.
		new Thread(new Runnable() {
			public void run() {
				String response = null;
				try {
					response = mConnection.getTextFromURL(mSite.getLiveRecordApi());
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.d("setLiveRecord" + response);
				if(response == null || !response.startsWith("status")){
					callback.onGetResponse(R.string.live_record_unsupport);
					return;
				}
				if(response.startsWith("status=1")){
					// success
					callback.onGetResponse(R.string.live_record_success);
				}else if(response.startsWith("status=0")){
					// fail
					callback.onGetResponse(R.string.live_record_fail);
				}
			}
		}).start();
	}
	
	public void setAlarmOut(final HuntNetworkCallback callback){
		new Thread(new Runnable() {
			public void run() {
				try {
					String response = mConnection.getTextFromURL(mSite.getAlarmApi());
					LogUtil.d("setAlarmOut: " + response);
					if(response == null || !response.startsWith("status")){
						callback.onGetResponse(R.string.alarm_unsupport);
						return;
					}
					// Toggle the current alarm state
					int num = 1;
					if(response.startsWith("status=1")){
						num = 0;
					}
					response = mConnection.getTextFromURL(mSite.setAlarmApi(num));
					LogUtil.d("setAlarmOut: " + response);
					// An unrecognised second reply, or any exception, ends without a callback.
					if(response == null || !response.startsWith("status")){
						return;
					}
					if(response.startsWith("status=1")){
						// success
						callback.onGetResponse(num==1? R.string.alarm_on : R.string.alarm_off);
					}else if(response.startsWith("status=0")){
						// fail
						callback.onGetResponse(R.string.alarm_fail);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**************************************************************/
	/***************** IPCam Function: Play Back ******************/
	/**************************************************************/
	public ArrayList<String> getPlayBack(String date)
	{
		// The date goes straight to the site's URL builder, and connect passes null. Returns null
		// when the lowercased reply starts with the error marker or the request throws; otherwise
		// returns every "<br>" segment.
		ArrayList<String> playBackList = new ArrayList<String>();
		try {
			String playBackRecord = mConnection.getTextFromURL(mSite.getPlayBackApi(date));
			if (!playBackRecord.toLowerCase().startsWith(NodeSite.GET_PLAY_BACK_API_ERROR)) {
				String [] item = playBackRecord.split("<br>");
				for (int i = 0; i < item.length; i++){
					playBackList.add(item[i]);
				}
			}
			else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return playBackList;        
	}
	
	public ArrayList<String> getPlayBackMotionImage(String date, String path)
	{
		ArrayList<String> playBackList = new ArrayList<String>();
		try {
			String playBackMotion = mConnection.getTextFromURL(mSite.getPlayBackMotionImageApi(date, path));
			// Unlike getPlayBack, this needs an exact, case-sensitive match with the error marker.
			if(!playBackMotion.equals(NodeSite.GET_PLAY_BACK_MOTION_API_ERROR)){
				String [] item = playBackMotion.split("<br>");
				for (int i = 0; i < item.length; i++){
					playBackList.add(item[i]);
				}
			}
			else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return playBackList;        
	}
	
	public Bitmap getPlayBackImage(String path)
	{
		Bitmap image = null;
		try {
			// Returns null if the request throws.
			image = mConnection.openImageUrlWithConstraint(mSite.getPlayBackImageApi(path), IMAGE_CONSTRAINT_LOG);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return image;
	}
	
	public String getAvi(String path)
	{
		return mSite.getAvi(path);	    
	}
}
