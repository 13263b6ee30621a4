/*
 * Keeps the app's cameras and DVRs as two static in-memory lists, backed by IPCamDatabase, and
 * keeps named favorite camera lists as JSON in SharedPreferences. Each camera or DVR add, update
 * and removal goes to the database first and changes the in-memory list only when the database
 * reports success. This keeps list entries and rows matched by the site id that the database
 * returns. Callers address nodes either by position in a list or by site id, and the get...SnById
 * methods translate between the two. Favorites live both in the JSON array that commitData writes
 * and in an active id list loaded by setFavoriteIPCamList, which sortIPCam and removeIPCamFavorite
 * work on.
 */
package com.obnonor.iProSecu2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnonor.iProSecu2.DatabaseManager.IPCamDatabase;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPCamPool {
	private static final String TAG = "IPCamPool";

	/**
	 * Preference file name and keys. The stored value has the shape {"hunt_favorite_ipcam_list":
	 * [{"name": ..., "id_list": [ids...]}, ...]}.
	 */
	public static final String HUNT_KEY = "hunt_key";
	public static final String HUNT_FAVORITE_DATA = "hunt_data";
	public static final String HUNT_FAVORITE_IPCAM_LIST = "hunt_favorite_ipcam_list";
	public static final String JSON_LIST = "id_list";
	public static final String JSON_LIST_NAME = "name";
	
	/**
	 * Static, so every IPCamPool instance sees the same camera, DVR and active-favorite lists; the
	 * Context constructor hands the first two to IPCamDatabase.
	 */
	private static ArrayList<IPCamController> 	mIPCamPoolList = new ArrayList<IPCamController>();
	private static ArrayList<DvrController>				mDvrPoolList = new ArrayList<DvrController>();
	/**
	 * Site ids (not positions) of the favorite list last chosen with setFavoriteIPCamList.
	 */
	private static ArrayList<Integer> mIPCamFavoriteList = new ArrayList<Integer>();
	private IPCamDatabase 				mIPCamDatabase;
	private Context 					mContext;
	/**
	 * Names of the favorite lists, kept index-for-index with the entries of mIPCamFavoriteLists by
	 * initFavoriteList, addFavoriteList and removeFavoriteList.
	 */
	private ArrayList<String> 			mIPCamFavoriteListNameArrayList;
	private int mIPCamFavoriteListNo;
	private SharedPreferences mPrefs;
	/**
	 * One JSON object per favorite list with "name" and, once a camera is added, "id_list";
	 * commitData writes this whole array.
	 */
	private JSONArray mIPCamFavoriteLists;
	
	private static final int MODE_SORT_BY_IP = 0;
	private static final int MODE_SORT_BY_NAME = 1;
	private static final int MODE_SORT_BY_STATUS = 2;
	
	/**
	 * Leaves mContext, mIPCamDatabase and mPrefs null, so database changes and favorite
	 * persistence need an instance built with the Context constructor.
	 */
	public IPCamPool() {
		mIPCamFavoriteLists = new JSONArray();
		mIPCamFavoriteListNameArrayList = new ArrayList<String>();
	}
	
	public IPCamPool(Context context) {
		// The context is stored first because both the database object and initFavoriteList read
		// it.
		mContext = context;
		mIPCamFavoriteLists = new JSONArray();
		mIPCamFavoriteListNameArrayList = new ArrayList<String>();
		mIPCamDatabase =  new IPCamDatabase(mContext, mIPCamPoolList, mDvrPoolList);
		mIPCamDatabase.initiateIPCamPool();
		initFavoriteList();
	}
	
	public ArrayList<IPCamController> getIPCamList() {
		return mIPCamPoolList;
	}

	/**
	 * Index i of the result is the name of getIPCam(i), so the array can back a list view in pool
	 * order.
	 */
	public String[] getAllIpcamName() {
		String[] allName = new String[mIPCamPoolList.size()];
		for(int i=0; i<mIPCamPoolList.size(); i++) {
			allName[i] = mIPCamPoolList.get(i).getSite().getName();	
		}
		
		return allName;
	}		

	public ArrayList<DvrController> getDvrList() {
		return mDvrPoolList;
	}	
	
	/**
	 * Takes a position in the camera list, not a site id; use getIPCamSnById to get the position
	 * for an id.
	 */
	public IPCamController getIPCam(Integer ipCamSerialNumber) {
		return mIPCamPoolList.get(ipCamSerialNumber);
	}
	
	/**
	 * Linear scan over the cameras; returns null both for a null id and for an id that no camera
	 * has.
	 */
	public IPCamController getIPCamById(Integer id) {
		if(id != null) {
			for(int serialNumber=0; serialNumber<mIPCamPoolList.size(); serialNumber++) {
				IPCamController currentIPCam = mIPCamPoolList.get(serialNumber);
				if(currentIPCam.getSite().getId() == id) {
					return currentIPCam;
				}
			}
		}
		else {
			return null;
		}
		
		return null;
	}	
	
    /**
     * Cameras are searched before DVRs, so if a camera and a DVR share an IP, the camera is
     * returned. The log call runs once for each camera checked.
     */
    public NodeController getNodeByIp(String ip) {
        if (ip != null) {
            for (int serialNumber = 0; serialNumber < mIPCamPoolList.size(); serialNumber++) {
                IPCamController currentIPCam = mIPCamPoolList.get(serialNumber);
                LogUtil.e("Current: " + currentIPCam.getSite().getIp() + " IP " + ip);
                if (currentIPCam.getSite().getIp().equals(ip)) {
                    return currentIPCam;
                }
            }
            
            for (int serialNumber = 0; serialNumber < mDvrPoolList.size(); serialNumber++) {
                DvrController currentDvr = mDvrPoolList.get(serialNumber);
                if (currentDvr.getSite().getIp().equals(ip)) {
                    return currentDvr;
                }
            }
        }
        else {
            return null;
        }
        
        return null;
    }
	
	/**
	 * Returns the list position of the camera with this id, or -1 when the id is null or not
	 * found; updateIPCam and removeIPCam expect such a position.
	 */
	public int getIPCamSnById(Integer id) {
		if(id != null) {
			for(int serialNumber=0; serialNumber<mIPCamPoolList.size(); serialNumber++) {
				IPCamController currentIPCam = mIPCamPoolList.get(serialNumber);
				if(currentIPCam.getSite().getId() == id) {
					return serialNumber;
				}
			}
		}
		else {
			return -1;
		}
		
		return -1;
	}

	public DvrController getDvr(Integer dvrSerialNumber) {
		// Negative positions such as the -1 from getDvrSnById give null; a position at or past the
		// end still throws from ArrayList.get.
		if(dvrSerialNumber >= 0) {
			return mDvrPoolList.get(dvrSerialNumber);
		}
		else {
			return null;
		}
	}
	
	public DvrController getDvrById(Integer id) {
		if(id != null) {
			for(int serialNumber=0; serialNumber<mDvrPoolList.size(); serialNumber++) {
				DvrController currentDvr = mDvrPoolList.get(serialNumber);
				if(currentDvr.getSite().getId() == id) {
					return currentDvr;
				}
			}
		}
		else {
			return null;
		}
		
		return null;
	}

	/**
	 * DVR counterpart of getIPCamSnById: position for the id, -1 when the id is null or absent.
	 */
	public int getDvrSnById(Integer id) {
		if(id != null) {
			for(int serialNumber=0; serialNumber<mDvrPoolList.size(); serialNumber++) {
				DvrController currentDvr = mDvrPoolList.get(serialNumber);
				if(currentDvr.getSite().getId() == id) {
					return serialNumber;
				}
			}
		}
		else {
			return -1;
		}
		
		return -1;
	}
	
	public Integer getIpcamSize() {
		return mIPCamPoolList.size();
	}
	
	public Integer getDvrSize() {
		return mDvrPoolList.size();
	}	
	
	public Boolean addIPCam(NodeSite newIPCam) {
		
		Boolean poolResult = false;
		
		// The database answers with the new row id, or -1 on failure. That id is set on the site
		// before it is wrapped, so pool entries always carry their database id.
		Integer rowID = mIPCamDatabase.addIPCam(newIPCam);
		Log.i(TAG, "Add IPCamPool: " + rowID);
		
		if(rowID != -1) {
			newIPCam.setId(rowID);
			poolResult = mIPCamPoolList.add(new IPCamController(newIPCam));
		}
		else {
			Log.e(TAG, "Add IPCam to Database Failed");
		}
				
		return poolResult;
	}
	
	public Boolean addDvr(NodeSite newDvr) {
		
		Boolean poolResult = false;
		
		// DVRs are stored through the same addIPCam database call as cameras; only the in-memory
		// list differs.
		Integer rowID = mIPCamDatabase.addIPCam(newDvr);
		
		if(rowID != -1) {
			newDvr.setId(rowID);
			poolResult = mDvrPoolList.add(new DvrController(newDvr));
		}
		else {
			Log.e(TAG, "Add DVR to Database Failed");
		}
				
		return poolResult;
	}
	
	/**
	 * Takes a list position. The id of the entry already at that position is copied onto the new
	 * site object, so the caller's NodeSite is changed and then replaces the controller's site.
	 */
	public Boolean updateIPCam(Integer updateIPCamNumber, NodeSite updateIPCamSiteInfo) {
		
		Boolean poolResult = false;
		
		Integer updateIPCamID = mIPCamPoolList.get(updateIPCamNumber).getSite().getId();
		Boolean databaseResult = mIPCamDatabase.updateIPCam(updateIPCamID, updateIPCamSiteInfo);
		
		if(databaseResult == true) {
			updateIPCamSiteInfo.setId(updateIPCamID);
			mIPCamPoolList.get(updateIPCamNumber).setSite(updateIPCamSiteInfo);
			poolResult = true;
		}
		else {
			Log.e(TAG, "Add IPCam to Database Failed");
		}
				
		return poolResult;
	}
	
	public Boolean updateDvr(Integer updateDvrNumber, NodeSite updateDvrSiteInfo) {
		
		Boolean poolResult = false;
		
		Integer updateDvrID = mDvrPoolList.get(updateDvrNumber).getSite().getId();
		// DVR updates go through the database's updateIPCam by id, the same as cameras.
		Boolean databaseResult = mIPCamDatabase.updateIPCam(updateDvrID, updateDvrSiteInfo);
		
		if(databaseResult == true) {
			updateDvrSiteInfo.setId(updateDvrID);
			mDvrPoolList.get(updateDvrNumber).setSite(updateDvrSiteInfo);
			poolResult = true;
		}
		else {
			Log.e(TAG, "Add DVR to Database Failed");
		}
				
		return poolResult;
	}
	
	public Boolean removeIPCam(Integer removeIPCam) {
	      // Logs every camera before the removal; it has no effect on the result.
	      for(NodeController node:mIPCamPoolList) {
	    	  LogUtil.i(TAG, "Name: " + node.getSite().getName());
	    	  LogUtil.i(TAG, "Id: " + node.getSite().getId());
	    	  
	    	  LogUtil.i(TAG, "IP: " + node.getSite().getIp());
	      }
	     
		IPCamController removeIPCamController = mIPCamPoolList.get(removeIPCam);
		int removeIPCamId = removeIPCamController.getSite().getId();
		
		// The database row is removed by site id, which is read from the list before the list
		// entry goes.
		Boolean databaseResult = mIPCamDatabase.removeIPCam(removeIPCamId);
		
		if(databaseResult == true) {
			// intValue() selects ArrayList.remove(int), removal by position; passing the Integer
			// itself would call remove(Object) and look for an equal element instead.
			if(mIPCamPoolList.remove(removeIPCam.intValue()) != null) {							
				// Once the camera is gone, its id is also scrubbed from every stored favorite list
				// and from the active one.
				removeIPCamFavoriteByID(removeIPCamId);
				return true;
			}
		}
		else {
			Log.e(TAG, "Remove IPCam " + removeIPCam + " from Database Failed");
		}
		
		return false;
	}
	
	public Boolean removeDvr(Integer removeDvr) {
	      for(NodeController node:mDvrPoolList) {
	    	  LogUtil.i(TAG, "Name: " + node.getSite().getName());
	    	  LogUtil.i(TAG, "Id: " + node.getSite().getId());
	    	  
	    	  LogUtil.i(TAG, "IP: " + node.getSite().getIp());
	      }
	      
		DvrController removeDvrController = mDvrPoolList.get(removeDvr);
		int removeDvrId = removeDvrController.getSite().getId();
		
		Boolean databaseResult = mIPCamDatabase.removeDvr(removeDvrId);
		
		if(databaseResult == true) {
			// Unlike removeIPCam, no favorite lists are touched here.
			if(mDvrPoolList.remove(removeDvr.intValue()) != null) {							
				return true;
			}
		}
		else {
			Log.e(TAG, "Remove Dvr " + removeDvr + " from Database Failed");
		}
		
		return false;
	}
	
	/**
	 * When sortFavoriteList is true, only the active favorite ids are reordered in memory and
	 * nothing is written to preferences; otherwise the whole camera list is replaced by a sorted
	 * copy.
	 */
	public void sortIPCam(Boolean sortFavoriteList, int mode) {
		ArrayList<IPCamController> oldIPCamList = new ArrayList<IPCamController>();
		if(sortFavoriteList) {
			for(int id:mIPCamFavoriteList) {
				// Ids are resolved to controllers through getIPCamById, so each favorite id has to
				// belong to a camera in the pool.
				oldIPCamList.add(getIPCamById(id));
			}
			mIPCamFavoriteList.clear();
		}
		else {
			oldIPCamList = new ArrayList<IPCamController>(mIPCamPoolList);
		}
		
		ArrayList<IPCamController> newIPCamList = new ArrayList<IPCamController>();
		
		int totalIpcam = oldIPCamList.size();
		
		int chooseIPCamSN, testIPCamSN, candidateIPCamSN, currentIPCamSN;
		IPCamController candidateIPCam, testIPCam, currentIPCam;
		
		int compareResult = 0;
		
		switch(mode) {
		case MODE_SORT_BY_IP:
			// Selection sort: each pass finds the smallest remaining entry, moves it to the new
			// list and removes it from the old one. Example with IPs .20, .3, .10: passes pick .3,
			// then .10, then .20.
			for(chooseIPCamSN=0; chooseIPCamSN<totalIpcam; chooseIPCamSN++) {
				candidateIPCamSN = 0;
				candidateIPCam = oldIPCamList.get(candidateIPCamSN);
				
				for(testIPCamSN=1; testIPCamSN<oldIPCamList.size(); testIPCamSN++) {
					testIPCam = oldIPCamList.get(testIPCamSN);
					
					compareResult = IPAddressCompare(candidateIPCam.getSite().getIp(), testIPCam.getSite().getIp());
					
					// Only a strictly greater candidate is replaced. Because IPAddressCompare
					// returns 1 for two equal addresses, the later of two equal IPs is picked
					// first.
					if(compareResult > 0) {
						candidateIPCamSN = testIPCamSN;
						candidateIPCam = testIPCam;
					}					
				}
				
				newIPCamList.add(candidateIPCam);
				oldIPCamList.remove(candidateIPCamSN);
			}
			break;
		case MODE_SORT_BY_NAME:
			for(chooseIPCamSN=0; chooseIPCamSN<totalIpcam; chooseIPCamSN++) {
				candidateIPCamSN = 0;
				candidateIPCam = oldIPCamList.get(candidateIPCamSN);
				
				for(testIPCamSN=1; testIPCamSN<oldIPCamList.size(); testIPCamSN++) {
					testIPCam = oldIPCamList.get(testIPCamSN);
					
					// Plain String.compareTo, so the order is case-sensitive and uppercase letters
					// sort before lowercase.
					if(candidateIPCam.getSite().getName().compareTo(testIPCam.getSite().getName()) > 0) {
						candidateIPCamSN = testIPCamSN;
						candidateIPCam = testIPCam;
					}					
				}
				
				newIPCamList.add(candidateIPCam);
				oldIPCamList.remove(candidateIPCamSN);
			}				
			break;
		case MODE_SORT_BY_STATUS:
			//Online -> Loading -> Offline
			for(currentIPCamSN=0; currentIPCamSN<oldIPCamList.size(); currentIPCamSN++) {
				currentIPCam = oldIPCamList.get(currentIPCamSN);
				
				if(currentIPCam.getState().isOnline()) {
					newIPCamList.add(currentIPCam);
				}				
			}
			
			for(currentIPCamSN=0; currentIPCamSN<oldIPCamList.size(); currentIPCamSN++) {
				currentIPCam = oldIPCamList.get(currentIPCamSN);
				
				if(currentIPCam.getState().isLoading()) {
					newIPCamList.add(currentIPCam);
				}
			}

			for(currentIPCamSN=0; currentIPCamSN<oldIPCamList.size(); currentIPCamSN++) {
				currentIPCam = oldIPCamList.get(currentIPCamSN);
				
				// Anything neither online nor loading falls into the last group.
				if((!currentIPCam.getState().isOnline()) && (!currentIPCam.getState().isLoading())) {
					newIPCamList.add(currentIPCam);
				}				
			}
			break;			
		}
		
		if(sortFavoriteList) {
			for(NodeController node:newIPCamList) {
				// The active favorite list is rebuilt from the sorted controllers, so it again
				// holds ids rather than positions.
				mIPCamFavoriteList.add(node.getSite().getId());
			}
		}
		else {
			// The static field now points to a new list object, and later calls on any instance
			// see the sorted order.
			mIPCamPoolList = newIPCamList;
		}
		
	}	
	
	public void sortDvr(int mode) {
		
		// The old list is kept aside and the field gets an empty one, which the sort fills in
		// place.
		ArrayList<DvrController> oldDvrPoolList = mDvrPoolList;
		mDvrPoolList = new ArrayList<DvrController>();
		
		int totalDvr = oldDvrPoolList.size();
		
		int chooseDvrSN, testDvrSN, candidateDvrSN, currentDvrSN;
		DvrController candidateDvr, testDvr, currentDvr;
		
		int compareResult = 0;
		
		switch(mode) {
		case MODE_SORT_BY_IP:
			for(chooseDvrSN=0; chooseDvrSN<totalDvr; chooseDvrSN++) {
				candidateDvrSN = 0;
				candidateDvr = oldDvrPoolList.get(candidateDvrSN);
				
				for(testDvrSN=1; testDvrSN<oldDvrPoolList.size(); testDvrSN++) {
					testDvr = oldDvrPoolList.get(testDvrSN);
					
					compareResult = IPAddressCompare(candidateDvr.getSite().getIp(), testDvr.getSite().getIp());
					
					if(compareResult > 0) {
						candidateDvrSN = testDvrSN;
						candidateDvr = testDvr;
					}					
				}
				
				mDvrPoolList.add(candidateDvr);
				oldDvrPoolList.remove(candidateDvrSN);
			}
			break;
		case MODE_SORT_BY_NAME:
			for(chooseDvrSN=0; chooseDvrSN<totalDvr; chooseDvrSN++) {
				candidateDvrSN = 0;
				candidateDvr = oldDvrPoolList.get(candidateDvrSN);
				
				for(testDvrSN=1; testDvrSN<oldDvrPoolList.size(); testDvrSN++) {
					testDvr = oldDvrPoolList.get(testDvrSN);
					
					if(candidateDvr.getSite().getName().compareTo(testDvr.getSite().getName()) > 0) {
						candidateDvrSN = testDvrSN;
						candidateDvr = testDvr;
					}					
				}
				
				mDvrPoolList.add(candidateDvr);
				oldDvrPoolList.remove(candidateDvrSN);
			}				
			break;
		case MODE_SORT_BY_STATUS:
			//Online -> Loading -> Offline
			for(currentDvrSN=0; currentDvrSN<oldDvrPoolList.size(); currentDvrSN++) {
				currentDvr = oldDvrPoolList.get(currentDvrSN);
				
				if(currentDvr.getState().isOnline()) {
					mDvrPoolList.add(currentDvr);
				}				
			}
			
			for(currentDvrSN=0; currentDvrSN<oldDvrPoolList.size(); currentDvrSN++) {
				currentDvr = oldDvrPoolList.get(currentDvrSN);
				
				if(currentDvr.getState().isLoading()) {
					mDvrPoolList.add(currentDvr);
				}
			}

			for(currentDvrSN=0; currentDvrSN<oldDvrPoolList.size(); currentDvrSN++) {
				currentDvr = oldDvrPoolList.get(currentDvrSN);
				
				if((!currentDvr.getState().isOnline()) && (!currentDvr.getState().isLoading())) {
					mDvrPoolList.add(currentDvr);
				}				
			}
			break;	
		default:
			Log.e(TAG, "Unknown Sorting Mode: " + Integer.toString(mode));
			// An unknown mode puts the untouched old list back, so the DVR list is never left
			// empty by a bad mode.
			mDvrPoolList = oldDvrPoolList;
			break;
		}		
	}	
	
	
	public NodeController getNodeByMac(String mac) {
		if(mac != null) {
			for(int serialNumber=0; serialNumber<mIPCamPoolList.size(); serialNumber++) {
				IPCamController currentIPCam = mIPCamPoolList.get(serialNumber);
				// Camera MACs match ignoring case; DVR MACs below must match exactly.
				if(currentIPCam.getSite().getMac().equalsIgnoreCase(mac)) {
					return currentIPCam;
				}
			}
			
			for(int serialNumber=0; serialNumber<mDvrPoolList.size(); serialNumber++) {
				DvrController currentDvr = mDvrPoolList.get(serialNumber);
				if(currentDvr.getSite().getMac().equals(mac)) {
					return currentDvr;
				}
			}
		}
		else {
			return null;
		}
		
		return null;
	}
	
	
	
	private int IPAddressCompare(String ipAddress1, String ipAddress2) {
		
		String ipAddressPart1[] = ipAddress1.split("\\.");
		String ipAddressPart2[] = ipAddress2.split("\\.");
		
		int totalPart;
		int compareResult = 0;
		
		if(ipAddressPart1.length < ipAddressPart2.length) {
			totalPart = ipAddressPart1.length;
			compareResult = -1;
		}
		else {
			totalPart = ipAddressPart2.length;
			compareResult = 1;
		}
		
		for( int i=0; i<totalPart; i++) {
			int ipValue1, ipValue2;
			try {
				// If either part fails to parse, both parts fall through to the text comparison
				// below.
				ipValue1 = Integer.valueOf(ipAddressPart1[i]);
				ipValue2 = Integer.valueOf(ipAddressPart2[i]);
				if(ipValue1 != ipValue2) {
					return ipValue1 - ipValue2;
				}
			} catch (NumberFormatException e) {
				// Non-numeric parts are compared as text
				if(ipAddressPart1[i].compareTo(ipAddressPart2[i]) != 0) {
					return ipAddressPart1[i].compareTo(ipAddressPart2[i]);
				}
			}
		}
		
		return compareResult;
	}
	
	private void initFavoriteList() {
		// With no stored data, the favorite JSON array and the name list both stay empty.
		mPrefs = mContext.getSharedPreferences(HUNT_KEY, Context.MODE_PRIVATE);
		String dataString = mPrefs.getString(HUNT_FAVORITE_DATA, null);
		LogUtil.d("Favorite list", dataString);
		try {
			if (dataString != null) {
				JSONObject jsonObject = new JSONObject(dataString);
				// A missing top-level key throws JSONException, which is only printed, so the
				// lists keep whatever was read before the failure.
				mIPCamFavoriteLists = jsonObject
						.getJSONArray(HUNT_FAVORITE_IPCAM_LIST);

				for (int i = 0; i < mIPCamFavoriteLists.length(); i++) {
					String listName = mIPCamFavoriteLists.getJSONObject(i)
							.getString(JSON_LIST_NAME);
					mIPCamFavoriteListNameArrayList.add(listName);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public ArrayList<String> getFavoriteListName() {
		return mIPCamFavoriteListNameArrayList;
	}	
	
	/**
	 * The new list has only a name; "id_list" is created later by addIPCamFavorite.
	 */
	public void addFavoriteList(String name) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(JSON_LIST_NAME, name);
			mIPCamFavoriteLists.put(jsonObject);
			mIPCamFavoriteListNameArrayList.add(name);
			commitData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void removeFavoriteList(int listNo) {

		try {
			// JSONArray is rebuilt without the entry at listNo, and the name at the same index is
			// removed, which keeps the two lists aligned.
			JSONArray array = new JSONArray();
			for (int i = 0; i < mIPCamFavoriteLists.length(); i++) {
				if (i != listNo) {
					array.put(mIPCamFavoriteLists.getJSONObject(i));
				}
			}
			mIPCamFavoriteLists = array;
			// remove(int) removes by position, and it throws if listNo is past the end.
			mIPCamFavoriteListNameArrayList.remove(listNo);
			commitData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	public void setFavoriteIPCamList(int listNo) {
		// The active list is cleared before parsing. A list that has no "id_list" yet makes
		// getJSONArray throw, which leaves the active list empty.
		mIPCamFavoriteListNo = listNo;
		mIPCamFavoriteList.clear();
		try {
			JSONObject jsonObject = mIPCamFavoriteLists.getJSONObject(listNo);
			JSONArray array = jsonObject.getJSONArray(JSON_LIST);
			for (int i = 0; i < array.length(); i++) {
				mIPCamFavoriteList.add(array.getInt(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<Integer> getFavoriteIPCamList() {
		return mIPCamFavoriteList;
	}

	public int getFavoriteIPCamListNo() {
		return mIPCamFavoriteListNo;
	}	
	
	public String[] getAllFavoriteIpcamName() {
		String[] allName = new String[mIPCamFavoriteList.size()];
		for(int i=0; i<mIPCamFavoriteList.size(); i++) {
			// Each id is looked up with getIPCamById, so the names follow the active list's order.
			allName[i] = getIPCamById(mIPCamFavoriteList.get(i)).getSite().getName();
		}
		
		return allName;
	}	
	
	/**
	 * Appends the id to the stored list at listNo without checking for duplicates; the active
	 * in-memory list is not updated by this method.
	 */
	public void addIPCamFavorite(int listNo, Integer id) {
		try {
			JSONObject originJsonObject = mIPCamFavoriteLists.getJSONObject(listNo);
			String listNameString = originJsonObject.getString(JSON_LIST_NAME);
			// optJSONArray yields null rather than throwing when the list has no ids yet, so the
			// first add starts a fresh array.
			JSONArray jsonArray = originJsonObject.optJSONArray(JSON_LIST);
			if (jsonArray == null) {
				jsonArray = new JSONArray();
			}
			jsonArray.put(id);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(JSON_LIST_NAME, listNameString);
			jsonObject.put(JSON_LIST, jsonArray);

			// The array is copied with the rebuilt object at position listNo and every other list
			// unchanged, then committed.
			JSONArray array = new JSONArray();

			for (int i = 0; i < mIPCamFavoriteLists.length(); i++) {
				if (i != listNo) {
					array.put(mIPCamFavoriteLists.getJSONObject(i));
				} else {
					array.put(jsonObject);
				}
			}

			mIPCamFavoriteLists = array;

			commitData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * index is a position in the active list. After removing it, the whole active list is written
	 * back as listNo's "id_list", so the active list has to be the one loaded from listNo.
	 */
	public void removeIPCamFavorite(int listNo, int index ) {
		// With an int argument this is ArrayList.remove(int), removal by position rather than by
		// id.
		mIPCamFavoriteList.remove(index);
		try {
			JSONObject originJsonObject = mIPCamFavoriteLists.getJSONObject(listNo);
			String listNameString = originJsonObject.getString(JSON_LIST_NAME);
			JSONArray jsonArray = new JSONArray();
			for( int i = 0 ; i < mIPCamFavoriteList.size() ;i ++ ) {
				jsonArray.put(mIPCamFavoriteList.get(i));
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(JSON_LIST_NAME , listNameString);
			jsonObject.put(JSON_LIST, jsonArray);
			
			JSONArray array = new JSONArray();

			for (int i = 0; i < mIPCamFavoriteLists.length(); i++) {
				if (i != listNo) {
					array.put(mIPCamFavoriteLists.getJSONObject(i));
				} else {
					array.put(jsonObject);
				}
			}

			mIPCamFavoriteLists = array;

			commitData();	
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	
	}	
	
	/**
	 * Drops every occurrence of the id from every list, the active one included, and gives lists
	 * without "id_list" an empty one.
	 */
	private void removeIPCamFavoriteByID(int id) {
		// Collections.singleton boxes the id, so removeAll drops matching values instead of
		// treating the id as a position.
		mIPCamFavoriteList.removeAll(Collections.singleton(id));
		try {
			JSONArray array = new JSONArray();
			for(int i = 0 ; i < mIPCamFavoriteLists.length(); i++) {
				JSONObject originJsonObject = mIPCamFavoriteLists.getJSONObject(i);
				String listNameString = originJsonObject.getString(JSON_LIST_NAME);
				// Lists that never got an id are handled like lists with an empty id array.
				JSONArray jsonArray = originJsonObject.optJSONArray(JSON_LIST);
				if (jsonArray == null) {
					jsonArray = new JSONArray();
				}
				JSONArray newJsonArray = new JSONArray();
				for(int j = 0 ; j < jsonArray.length(); j++) {
					if(jsonArray.getInt(j) != id) {
						newJsonArray.put(jsonArray.getInt(j));
					}
				}
				jsonArray = newJsonArray;
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(JSON_LIST_NAME, listNameString);
				jsonObject.put(JSON_LIST, jsonArray); 

				array.put(jsonObject);
			}		
			
			mIPCamFavoriteLists = array;
			commitData();	
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	public void commitData() {
		JSONObject json = new JSONObject();
		try {
			json.put(HUNT_FAVORITE_IPCAM_LIST, mIPCamFavoriteLists);
			// Serialized with an indent of 4 and written under one key. commit() stores it
			// synchronously and replaces the whole favorite data in one write.
			String huntJsonStringData = json.toString(4);
			mPrefs = mContext.getSharedPreferences(
					HUNT_KEY, Context.MODE_PRIVATE);
			mPrefs.edit().putString(HUNT_FAVORITE_DATA, huntJsonStringData)
					.commit();
			LogUtil.d("Favorite list", huntJsonStringData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
}
