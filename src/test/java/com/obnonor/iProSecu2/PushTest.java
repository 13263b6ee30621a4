/*
 * Exercises push notifications and the event list. addPushing adds a device with push on.
 * raiseEvent on a device both files the event with standIn.push under this phone's id and returns
 * its payload. deliver hands that payload to the GCM receive intent as a started service, and
 * notifications reads every notification posted through Robolectric's shadow. The tests check one
 * notification per known device, none for an unknown mac, a tap that opens the event list only
 * once, an event's clip played back, and the no video alert for an event without a clip.
 */
package com.obnonor.iProSecu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.iProSecu2.PushVideo.PushListActivity;
import com.obnonor.iProSecu2.PushVideo.PushVideoActivity;
import com.obnonor.lib.utils.UidUtil;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J22 push notifications, J23 the event list. */
public class PushTest extends AppTestCase {

	/**
	 * The phone's key in standIn.push.events is the device UUID with its hyphens removed.
	 */
	private String phone() {
		return UidUtil.getDeviceUuid().toString().replace("-", "");
	}

	/** A device added with push on, so it reports its events for this phone. */
	private void addPushing(int port, boolean ipcam) {
		// Push is set on the site before add; setPush is then called on the controller just added,
		// which is the last in the IPCam or DVR list.
		NodeSite site = site(port, ipcam);
		site.setPush(1);
		add(site);
		(ipcam ? pool.getIPCam(pool.getIpcamSize() - 1) : pool.getDvr(pool.getDvrSize() - 1)).setPush();
	}

	/** What GCM would bring the phone: the event as the push server holds it. */
	private void deliver(String payload) throws Exception {
		// The payload is the raw event string, as raiseEvent returned it.
		Intent message = GCMBaseIntentService.intentFor(app, GCMBaseIntentService.ACTION_RECEIVE).putExtra("payload", payload);
		app.startService(message);
		runServices();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushForAKnownDeviceNotifiesAndItsTapOpensTheEventList() throws Exception {
		addPushing(standIn.camera.port(), true);
		addPushing(standIn.dvr.port(), false);
		String cameraEvent = standIn.camera.raiseEvent(0, true);
		String dvrEvent = standIn.dvr.raiseEvent(2, false);
		// Each device files one event under this phone, so two are expected.
		assertEquals(2, standIn.push.events.get(phone()).size());

		deliver(cameraEvent);
		waitFor("the camera's notification", () -> notifications().size() == 1);
		Notification notification = notifications().get(0);
		// The title keeps its trailing space, and the text starts with the camera's name followed
		// by " , Time : ".
		assertEquals("Push from IPCam ", shadowOf(notification).getContentTitle().toString());
		assertTrue(shadowOf(notification).getContentText().toString().startsWith("Front Door , Time : "));

		deliver(dvrEvent);
		waitFor("the DVR's notification", () -> notifications().size() == 2);
		assertTrue(shadowOf(notifications().get(1)).getContentText().toString().startsWith("Warehouse - CH 3"));
		// The camera's own event, rewritten with a mac that no added device has, must post
		// nothing.
		deliver(new JSONObject(cameraEvent).put("mac", "00:00:00:00:00:00").toString());
		assertEquals(2, notifications().size());

		// The saved intent is what tapping the notification would start: the main menu receives
		// it, enters IPCam mode and opens the event list with the camera's one event.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityController<iProSecuMainMenu> menu = Robolectric.buildActivity(iProSecuMainMenu.class, tapped).setup();
		assertTrue(app.inIPCamMode());
		PushListActivity events = next(menu.get(), PushListActivity.class);
		ListView list = (ListView) events.findViewById(R.id.push_list);
		waitFor("the camera's event", () -> list.getCount() == 1);
		// recreate rebuilds the menu with the same intent, and the event list must not be started
		// a second time.
		menu.recreate();
		assertNull("the event list opened again", shadowOf(app).getNextStartedActivity());

		// A fresh service instance receives both payloads with distinct start ids, and must post
		// one notification for each, bringing the total to four.
		ServiceController<GCMIntentService> gcm = Robolectric.buildService(GCMIntentService.class).create();
		gcm.withIntent(GCMBaseIntentService.intentFor(app, GCMBaseIntentService.ACTION_RECEIVE).putExtra("payload", cameraEvent)).startCommand(0, 1);
		gcm.withIntent(GCMBaseIntentService.intentFor(app, GCMBaseIntentService.ACTION_RECEIVE).putExtra("payload", dvrEvent)).startCommand(0, 2);
		waitFor("two more notifications, one for each message", () -> notifications().size() == 4);
	}

	@Test
	public void eventListPlaysAnEventsClip_noneGivesTheNoVideoAlert() throws Exception {
		addPushing(standIn.camera.port(), true);
		addPushing(standIn.dvr.port(), false);
		standIn.camera.raiseEvent(0, false);
		standIn.dvr.raiseEvent(2, false);
		standIn.dvr.raiseEvent(1, false);

		// IPCAM_OR_DVR false limits the list to DVR events, so the camera's event is left out and
		// the two DVR events remain.
		PushListActivity dvrEvents = launch(PushListActivity.class, new Intent(app, PushListActivity.class).putExtra("IPCAM_OR_DVR", false));
		ListView list = (ListView) dvrEvents.findViewById(R.id.push_list);
		waitFor("the DVR's events", () -> list.getCount() == 2);
		// Row 0 is the event raised first, on channel index 2, which is shown numbered from one as
		// CH 3.
		assertEquals("Warehouse - CH 3", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
		list.performItemClick(null, 0, 0);
		PushVideoActivity video = next(dvrEvents, PushVideoActivity.class);
		waitFor("the channel's clip", () -> pictureWidth(video.findViewById(R.id.log_browser_image)) == 352);
		assertEquals("Warehouse - Dock", text(video, R.id.push_video_label));

		PushListActivity cameraEvents = launch(PushListActivity.class, new Intent(app, PushListActivity.class).putExtra("IPCAM_OR_DVR", true));
		ListView cameraList = (ListView) cameraEvents.findViewById(R.id.push_list);
		waitFor("the camera's event", () -> cameraList.getCount() == 1);
		cameraList.performItemClick(null, 0, 0);
		PushVideoActivity clip = next(cameraEvents, PushVideoActivity.class);
		waitFor("the camera's clip", () -> pictureWidth(clip.findViewById(R.id.log_browser_image)) == 352);

		// The added plainCamera still files its event, but passing that payload as the message
		// extra must end in the no video alert instead of a clip.
		addPushing(standIn.plainCamera.port(), true);
		String noCard = standIn.plainCamera.raiseEvent(0, false);
		assertTrue(standIn.push.events.get(phone()).contains(noCard));
		ActivityController<PushVideoActivity> noVideo = Robolectric.buildActivity(PushVideoActivity.class,
				new Intent(app, PushVideoActivity.class).putExtra("message", noCard)).setup();
		waitFor("the no video alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "No video for this event.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// A second intent with no message reaches the running activity before it is paused,
		// stopped and destroyed while the alert is up.
		noVideo.newIntent(new Intent(app, PushVideoActivity.class));
		noVideo.pause().stop().destroy();
	}
}
