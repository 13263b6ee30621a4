/*
 * Base controller for a node, holding its site, a NodeState and a NodeConnection. connect() marks
 * the state loading, then reads the node info to set it online and derive the camera type and
 * channel count, then reads the multimedia setting. A failure's exception message is mapped to an
 * offline or bad-account state and returned. Subclasses extend connect and override getMjSize.
 * setPush registers push with the node and records any refusal or error on the site.
 */
package com.obnonor.iProSecu2.NodeManager;

import android.util.Log;

import com.obnonor.iProSecu2.ConnectionManager.NodeConnection;
import com.obnonor.lib.utils.LogUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeController {
	private static final String TAG = "NodeController";
	
	/**
	 * Boundary prefix passed to MJStreamController.
	 */
	protected String MJ_BOUNDARY_PREFIX = "--";
	
	protected NodeState mState = new NodeState();
	protected NodeConnection mConnection = new NodeConnection();

	protected NodeSite mSite;
	
	public NodeController(NodeSite site) {
		mSite = site;
	}
	
	public NodeSite getSite() {
		return mSite;
	}
	
	public void setSite(NodeSite site) {
		mSite = site;
	}
	
	public NodeState getState() {
		return mState;
	}
	
	public String connect() {
		String errorMsg = null;
		// An unmapped or null failure message leaves the state loading.
		mState.setLoading();
		try {
			Hashtable<String, String> setting = mConnection.openXmlUrl(mSite.getNodeInfoApi());
			mState.setOnline();
			// Must run before setVideoNum, which derives a count from the model only while
			// numberVideoChannel is still negative.
			mState.setIPCamOrDvr(setting);
			
			mState.setVideoNum(setting);
			
			// Get multimedia setting
			setting = mConnection.openXmlUrl(mSite.getMultimediaApi());
			mState.setMultimedia(setting);
		} catch (Exception e) {
			setNodeStateByErrorMessage(mState, e.getMessage());
			errorMsg = e.getMessage();
		}
		
		return errorMsg;
	}
	
	/**
	 * A connection failure and a timeout both map to offline.
	 */
	protected void setNodeStateByErrorMessage(NodeState state, String message) {
		if (message != null) {
			if (message.equals("ExceptionConnectionFail")) {
				state.setOffline();
			} else if (message.equals("ExceptionConnectionBadAuth")) {
				state.setBadAccount();
			} else if (message.equals("ExceptionConnectionTimeOut")) {
				state.setOffline();
			} else {
				Log.e(TAG, "Unknown Exception: " + message);
			}
		}
	}
	
	public void renewConnection() {
		// The old connection is replaced without being closed here.
		mConnection = new NodeConnection();
	}
	
	public String getMjSize() {
		return "qcif";	
	}
	
	public String setPush() {
		String errorMsg = null;
		try {
			if (mSite.canPush()) {
				String pushSetApi = mSite.getPushSetApi(mSite.isPush());
				LogUtil.e("Push Set API: " + pushSetApi);
				String result = mConnection.getTextFromURL(pushSetApi);
				LogUtil.e("Push Set Result: " + result);
				if (result != null) {
					try {
						JSONObject resultInJson = new JSONObject(result);
						// Only a "device full" refusal disables push (0) and is returned; other
						// refusals are ignored, and any non-JSON exception sets push to -1.
						if (!resultInJson.getBoolean("registered")) {
							String message = resultInJson.getString("message");
							if (message.equals("device full")) {
								// If device full, not allow push
								mSite.setPush(0);
								errorMsg = message;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = e.getMessage();
					}
				}
			}
		} catch (Exception e) {
			mSite.setPush(-1);
			errorMsg = e.getMessage();
		}
		return errorMsg;
	}
}
