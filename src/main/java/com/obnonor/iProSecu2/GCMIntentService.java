/*
 * Receives GCM push messages, turns each JSON payload into a notification that opens
 * iProSecuMainMenu, and sends the device's GCM registration id to the push server. Notification
 * ids rotate through a six-entry list kept in SharedPreferences. onMessage loads that list,
 * createNotification takes pushID (the first entry), and SaveNotificationIDs moves the entry to
 * the end and commits the list before the notification is built on a background thread.
 * Registration runs onRegistered, then registerDevice, then an HTTP GET on a new thread.
 */
package com.obnonor.iProSecu2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public final static String notifications = "NOTIFICATIONS";
	public final static String pushIDs = "PUSH_IDS";
	public final static String PUSHID = "PUSHID";
	/**
	 * Six ids, one per slot of savedIdList; the trailing comma is ignored by the StringTokenizer
	 * in LoadNotificationIDs.
	 */
	public final static String defaultIDs = "0,1,2,3,4,5,";
	private SharedPreferences prefs;
	public final static int maxNotificationNum = 6;
	
	/**
	 * Static, so shared by every service instance. It holds the id used for the next notification,
	 * and is read and rotated only on the service's thread.
	 */
	static int pushID = 0;
	/**
	 * Ids in rotation order: index 0 is the next id to use and the last index is the one used most
	 * recently.
	 */
	static int[] savedIdList = new int[maxNotificationNum];
	
	public GCMIntentService() {
		super(SENDER_ID);
	}
	
	/**
	 * Reads the GCM registration id on the caller's thread, then sends it to the push server with
	 * an HTTP GET on a new thread. The response is ignored and errors are only printed. Called
	 * from onRegistered and from IPCamApplication at start.
	 */
	static void registerDevice(final Context context) {
		final String registrationId = GCMRegistrar.getRegistrationId(context);
		LogUtil.d("Register Device " + UidUtil.getDeviceUuid() + " as " + registrationId);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Add this device to the push server
				HttpClient httpclient = new DefaultHttpClient();
				final String httpGetUrl = PushServer.getRegisterApi(registrationId);
				HttpGet httpget = new HttpGet(httpGetUrl);
				LogUtil.d("Execute " + httpGetUrl);
				try {
					httpclient.execute(httpget);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				httpclient.getConnectionManager().shutdown();
			}
		}).start();
	}
	
	@Override
	protected void onError(Context context, String text) {
		LogUtil.e("onError " + text);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String payload = intent.getStringExtra("payload");

		LogUtil.d("onMessage " + payload);
		// The list must be loaded before createNotification, which reads pushID as this message's
		// notification id.
		LoadNotificationIDs();

		createNotification(context, payload);
	}

	@Override
	protected void onRegistered(Context context, String key) {
		LogUtil.d("onRegistered " + key);
		LogUtil.d("Device " + UidUtil.getDeviceUuid());
		
		registerDevice(context);
	}

	@Override
	protected void onUnregistered(Context context, String text) {
		LogUtil.d("onUnregistered " + text);
	}
	
	/**
	 * The payload must be JSON with mac, name and time strings; a missing key throws
	 * JSONException, which is printed, and no notification is made. Only a mac known to the
	 * IPCamPool gets a notification, and only then is an id consumed.
	 */
	private void createNotification(final Context context, final String payload) {

		final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		try{
			final JSONObject pushInJson = new JSONObject(payload);
			final String mac = pushInJson.getString("mac");
			final String name = pushInJson.getString("name");
			final String time = pushInJson.getString("time");
			IPCamPool ipcamPool = IPCamApplication.getInstance().getIPCamPool();
			
			final NodeController node = ipcamPool.getNodeByMac(mac);
			
			if (node != null) {
				// The id is taken and the saved list rotated here, on the service's thread, so a
				// message that follows at once gets the next id.
				final int notifyId = pushID;
				SaveNotificationIDs();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String siteName = node.getSite().getName();
						int nCh = -1;
						String ch = null;
						try {
							// A payload without ch makes getString throw. The exception is
							// printed, and ch stays null with nCh at -1, which selects the IPCam
							// notification below.
							ch = pushInJson.getString("ch");
							if (ch != null)
								nCh = Integer.parseInt(ch);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
							//Push to DVR
							if (ch != null && nCh >= 0) {
								
								String contentTitle = "Push from DVR/NVR ";
								// The channel is shown one-based: ch "0" appears as "CH 1".
								String contentText = name + " - CH " + (nCh+1) + " , Time : " + time;
								
								LogUtil.d("CH " + ch + ", pushID="+notifyId);
								
								Intent notifyIntent = new Intent(context, iProSecuMainMenu.class);
								notifyIntent.putExtra("IPCAM_OR_DVR",false);
								notifyIntent.putExtra("FROM_PUSH", true);
								notifyIntent.putExtra(PUSHID, notifyId);
								notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// Using notifyId as the request code with FLAG_CANCEL_CURRENT gives
								// each of the six slots its own PendingIntent and extras. Reusing
								// an id replaces the older intent.
								PendingIntent appIntent = PendingIntent.getActivity(context, notifyId, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
								
								//Build Notification
								NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
								builder.setAutoCancel(true); // when click, then notification is clear
								builder.setContentTitle(contentTitle); // 제목
								builder.setContentText(contentText); // 내용
								builder.setSmallIcon(R.drawable.program); // 작은 아이콘(상태바)
						
								builder.setContentIntent(appIntent);
								builder.setDefaults(Notification.DEFAULT_ALL);//Set the default notification options that will be used.
								Notification notification = builder.build();
					
								// Posting with an id that is still on screen replaces that
								// notification, so the seventh push replaces the first.
								notificationManager.notify(notifyId, notification); // an id allowing you to update or cancel the notification later on.
								
							} else if (ch == null && nCh < 0) {
							//Push to IPCAM
								LogUtil.d("CH " + ch + ", pushID="+notifyId);
								
								// Reached only when the payload has no ch. A ch that parses to a
								// negative number matches neither branch, so nothing is posted
								// even though the id was already rotated.
								Intent notifyIntent = new Intent(context, iProSecuMainMenu.class);
								notifyIntent.putExtra("IPCAM_OR_DVR",true);
								notifyIntent.putExtra("FROM_PUSH", true);
								notifyIntent.putExtra(PUSHID, notifyId);
								notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								PendingIntent appIntent = PendingIntent.getActivity(context, notifyId, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
								
								String contentTitle = "Push from IPCam ";
								String contentText = name + " , Time : " + time;
								
								//Build Notification
								NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
								builder.setAutoCancel(true);
								builder.setContentTitle(contentTitle); // 제목
								builder.setContentText(contentText); // 내용
								builder.setSmallIcon(R.drawable.program); // 작은 아이콘(상태바)
								builder.setContentIntent(appIntent);
								builder.setDefaults(Notification.DEFAULT_ALL);//Set the default notification options that will be used.
								Notification notification = builder.build();
								
								notificationManager.notify(notifyId, notification); // an id allowing you to update or cancel the notification later on.
							}
						
						
					}
				}).start();
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void CancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
		nMgr.cancel(0);
	}
	
	/**
	 * The stored string must hold at least six comma-separated integers: fewer tokens make
	 * nextToken throw, and a non-number makes parseInt throw. pushID becomes the first saved id.
	 */
	private void LoadNotificationIDs() {
		
		prefs = getSharedPreferences(notifications ,Activity.MODE_PRIVATE);
		String str = prefs.getString(pushIDs, defaultIDs);
		StringTokenizer idTokens = new StringTokenizer(str, ",");
		for (int i = 0; i < savedIdList.length; i++) {
			savedIdList[i] = Integer.parseInt(idTokens.nextToken());
		}
		pushID = savedIdList[0];
		LogUtil.d( "pushIDs " + str);
	}
	
	/**
	 * Shifts the list left by one, puts pushID at the end and commits it. Example: "0,1,2,3,4,5,"
	 * with pushID 0 becomes "1,2,3,4,5,0,", so the next message gets id 1 and ids repeat every six
	 * messages.
	 */
	private void SaveNotificationIDs() {
		for (int i = 0; i < savedIdList.length - 1; i++) {
			savedIdList[i] = savedIdList[i + 1];
		}
		savedIdList[savedIdList.length - 1] = pushID;
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < savedIdList.length; i++) {
			 str.append(savedIdList[i]).append(",");
		}
		
		prefs = getSharedPreferences(notifications ,Activity.MODE_PRIVATE);
		prefs.edit().putString(pushIDs, str.toString()).commit();
	}
	
}
