/*
 * Drives the app's DVR screens under Robolectric against the device at standIn.dvr: the channel
 * grid, one live channel with its audio, PTZ, alarm, record and snapshot controls, the event
 * search list and playback. Before each test the DVR site is added, the app is put in DVR mode and
 * DVR 0 is selected. Each test then opens screens with launch or next and polls with waitFor until
 * the device's session state or a decoded picture matches. For the whole class the default time
 * zone is one in daylight saving time, so deviceNow carries a summer offset; the starting zone is
 * restored afterwards.
 */
package com.obnonor.iProSecu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnonor.iProSecu2.LogBrowser.DvrPlaybackSetting;
import com.obnonor.iProSecu2.LogBrowser.DvrPlaybackView;
import com.obnonor.iProSecu2.LogBrowser.LogBrowserDvr;
import com.obnonor.iProSecu2.LogBrowser.LogBrowserDvrSetting;
import com.obnonor.iProSecu2.QuadDvrView.QuadDvrView;
import com.obnonor.iProSecu2.SingleDvrView.DvrSnapshotDialog;
import com.obnonor.iProSecu2.SingleIPCamView.SingleIPCamView;

import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Dvr;

/** J15 DVR channel grid, J16 live DVR channel (with J11-J14 for DVRs), J17 event search, J18 playback. */
public class DvrViewTest extends AppTestCase {

	/**
	 * Runs before every test, and before any screen launches, because the screens read the DVR
	 * mode and the selected DVR from app when they start.
	 */
	@Before
	public void addTheDvr() {
		add(site(standIn.dvr.port(), false));
		app.enterDvrMode();
		app.setDvrSelected(0);
	}

	/**
	 * The channel is stored on app before the launch so the screen opens on it; cam_view_mode 2 is
	 * the value the grid's tap puts on its intent, as the first test asserts.
	 */
	private SingleIPCamView channel(int channel) {
		app.setChannelSelected(channel);
		return launch(SingleIPCamView.class, new Intent(app, SingleIPCamView.class).putExtra("cam_view_mode", 2));
	}

	/**
	 * Returns null when no session is open, otherwise the first value the map iterates, which is
	 * arbitrary when several exist; the test that needs exactly one session checks sessions.size()
	 * itself.
	 */
	private Dvr.Session session() {
		return standIn.dvr.sessions.isEmpty() ? null : standIn.dvr.sessions.values().iterator().next();
	}

	/** The DVR's local time in seconds, as its events and playback count it. */
	private static long deviceNow() {
		// Adds the default zone's current offset to UTC milliseconds before dividing by 1000, so
		// local wall-clock seconds are counted as if they were UTC; at UTC+2 (7,200,000 ms), 12:00
		// UTC gives the seconds of 14:00.
		return (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;
	}

	private static final TimeZone ZONE = TimeZone.getDefault();

	/** The DVR's times are read in a zone whose daylight saving time is in force now, in either half of the year. */
	@BeforeClass
	public static void summerTime() {
		// Berlin is tested against the current date; when it is not in daylight time the zone
		// falls back to Sydney, whose summer lies in the other half of the year.
		TimeZone north = TimeZone.getTimeZone("Europe/Berlin");
		TimeZone.setDefault(north.inDaylightTime(new java.util.Date()) ? north : TimeZone.getTimeZone("Australia/Sydney"));
	}

	@AfterClass
	public static void restoreTheZone() {
		// Puts the zone back so that later test classes do not run in the summer zone.
		TimeZone.setDefault(ZONE);
	}

	/**
	 * The grid's boxes are numbered from 1 while channels are indexed from 0, so box 3 carries the
	 * label of channel index 2 and tapping it selects channel 2.
	 */
	@Test
	public void channelGridShowsTheChannels_tapOpensOne_searchButtonsOpenTheirForms() {
		app.setChannelSelected(0);
		QuadDvrView quad = launch(QuadDvrView.class);
		View first = page(quad, R.id.quad_viewpager_fragment);
		waitFor("the labels", () -> ((TextView) first.findViewById(R.id.ipcam_quad_label3)).getText().toString().equals("Warehouse - Dock"));
		// The thumbnail counts as drawn once the first child of the fourth box holds a picture
		// wider than 100 pixels.
		waitFor("the thumbnails", () -> pictureWidth(((ViewGroup) first.findViewById(R.id.ipcam_quad_view4)).getChildAt(0)) > 100);

		first.findViewById(R.id.quad_view_box3).performClick();
		Intent single = shadowOf(quad).getNextStartedActivity();
		assertEquals(2, single.getIntExtra("cam_view_mode", 0));
		assertEquals(2, (int) app.getChannelSelected());

		// Picking item 1 in the view dialog is expected to set split mode 9 on app.
		click(quad, R.id.btn_view);
		chooseInDialog(1);
		assertEquals(9, app.getDvrSplitMode());
		click(quad, R.id.btn_event_search);
		LogBrowserDvrSetting search = next(quad, LogBrowserDvrSetting.class);
		// The event search form opens with a channel spinner that must hold 5 entries.
		assertEquals(5, ((Spinner) search.findViewById(R.id.log_dvr_search_channel)).getCount());
		click(quad, R.id.btn_time_search);
		next(quad, DvrPlaybackSetting.class);
	}

	@Test
	public void liveChannelDecodesTheDvrStream_audioPtzAlarmRecordSnapshot() throws Exception {
		SingleIPCamView screen = channel(1);
		// channels is a bit mask with one bit per channel index, so channel index 1 gives 1 << 1 =
		// 2.
		waitFor("a decoded DVR frame", () -> pictureWidth(live(screen)) == 320);
		assertEquals("Warehouse - Yard", ((TextView) page(screen, R.id.single_viewpager_fragment).findViewById(R.id.ipcam_single_label)).getText().toString());
		assertEquals(1 << 1, session().channels);

		click(screen, R.id.btn_dvr_audio);
		waitFor("the session's audio", () -> session().audio);

		// The three events share one down time, so they form one drag from y 10 to y 300 at a
		// fixed x; the DVR must then record a tilt for channel index 1 in ptz[1][1].
		page(screen, R.id.single_viewpager_fragment).findViewById(R.id.single_ptz).performClick();
		long down = SystemClock.uptimeMillis();
		touch(liveView(screen), MotionEvent.ACTION_DOWN, 100, 10, down, down);
		touch(liveView(screen), MotionEvent.ACTION_MOVE, 100, 150, down, down + 10);
		touch(liveView(screen), MotionEvent.ACTION_UP, 100, 300, down, down + 20);
		// runServices is called before the poll so that any service work started by the gesture
		// gets run.
		runServices();
		waitFor("the tilt of channel 2", () -> standIn.dvr.ptz[1][1] == 1);
		shadowOf(screen).clickMenuItem(android.R.id.home);

		page(screen, R.id.single_viewpager_fragment).findViewById(R.id.single_alert).performClick();
		waitFor("the alarm toast", () -> "Alarm output on".equals(ShadowToast.getTextOfLatestToast()));
		// The alarm output is tracked per channel index, so index 1 is the one switched on.
		assertTrue(standIn.dvr.alarmOut[1]);
		page(screen, R.id.single_viewpager_fragment).findViewById(R.id.single_record).performClick();
		waitFor("the record toast", () -> "Recording started".equals(ShadowToast.getTextOfLatestToast()));

		page(screen, R.id.single_viewpager_fragment).findViewById(R.id.single_snapshot).performClick();
		DvrSnapshotDialog snapshot = (DvrSnapshotDialog) ShadowDialog.getLatestDialog();
		// Window focus is given by hand before the test waits for the 352-pixel-wide snapshot.
		snapshot.onWindowFocusChanged(true);
		waitFor("the channel's snapshot", () -> pictureWidth(snapshot.findViewById(R.id.snapshot_dialog_snapshot)) == 352);
		// The file name starts with the site name and the channel numbered from one, so index 1
		// appears as CH2.
		assertTrue(((TextView) snapshot.findViewById(R.id.snapshot_dialog_filename)).getText().toString().startsWith("Warehouse_CH2"));

		click(screen, R.id.btn_dvr_channel);
		chooseInDialog(3);
		// After choosing item 3, the channel switch must leave the DVR with a single session whose
		// mask is 1 << 3 = 8 and a live frame again.
		idleFor(1000);
		waitFor("channel 4's frame, on the DVR's only session", () -> standIn.dvr.sessions.size() == 1
				&& session().channels == 1 << 3 && pictureWidth(live(screen)) == 320);
	}

	@Test
	public void eventSearchListsTheEventsByDay_tapPlaysBackItsTime() {
		// Events are raised on channel indexes 2 and 0; the list shows four rows, with the day
		// heading in row 0 and the channel 2 motion event in row 2.
		standIn.dvr.raiseEvent(2, false);
		standIn.dvr.raiseEvent(0, true);
		app.setChannelSelected(0);
		QuadDvrView quad = launch(QuadDvrView.class);
		click(quad, R.id.btn_event_search);
		LogBrowserDvrSetting search = next(quad, LogBrowserDvrSetting.class);
		click(search, R.id.log_dvr_search);
		LogBrowserDvr browser = next(search, LogBrowserDvr.class);
		ListView list = (ListView) browser.findViewById(R.id.log_dialog_list);
		waitFor("the events", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
		// deviceNow has already been shifted into local time, so the day is formatted in UTC to
		// avoid adding the offset twice; at 23:30 UTC in UTC+2, for example, the device's day is
		// already the next date.
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		String today = day.format(new java.util.Date(deviceNow() * 1000));
		assertEquals(today, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.directory_name)).getText().toString());
		View motion = list.getAdapter().getView(2, null, list);
		assertEquals("Motion", ((TextView) motion.findViewById(R.id.log_type)).getText().toString());
		assertEquals("Dock", ((TextView) motion.findViewById(R.id.log_ext)).getText().toString());

		// Tapping the motion row must select its channel, 2, and set a playback time within 60 s
		// of the device's local now.
		list.performItemClick(motion, 2, 0);
		DvrPlaybackView playback = next(browser, DvrPlaybackView.class);
		assertEquals(2, (int) app.getChannelSelected());
		assertTrue(Math.abs(app.getDvrPlaybackTime() - deviceNow()) < 60);
		// A playbackFrom above 0 shows the session has switched to playback, and the mask 1 << 2 =
		// 4 shows it is on channel index 2.
		waitFor("the played back channel", () -> session() != null && session().playbackFrom > 0 && session().channels == 1 << 2);
		waitFor("a played back frame", () -> pictureWidth(playback.findViewById(R.id.ipcam_single_image)) == 320);
	}

	@Test
	public void eventListKeepsOnlyTheRangeTypeAndChannelAskedFor() {
		standIn.dvr.raiseEvent(2, false);
		standIn.dvr.raiseEvent(0, true);
		standIn.dvr.raiseEvent(2, true);
		// The search window is centred on UTC seconds, not on deviceNow, and the extras are passed
		// as int.
		long now = System.currentTimeMillis() / 1000;
		// Each row is {event type, channel or -1 for all, expected event count}; the list also
		// holds a heading row, so the wait expects the count plus one.
		int[][] searches = { { 0, -1, 4 }, { 1, -1, 1 }, { 2, 2, 1 }, { 0, 0, 1 } };
		for (int[] search : searches) {
			LogBrowserDvr browser = launch(LogBrowserDvr.class, new Intent(app, LogBrowserDvr.class)
					.putExtra(LogBrowserDvr.LOG_START_TIME, (int) now - 600).putExtra(LogBrowserDvr.LOG_END_TIME, (int) now + 600)
					.putExtra(LogBrowserDvr.LOG_EVENT_TYPE, search[0]).putExtra(LogBrowserDvr.LOG_EVENT_CH, search[1]));
			ListView list = (ListView) browser.findViewById(R.id.log_dialog_list);
			waitFor("type " + search[0] + " channel " + search[1], () -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + search[2]);
		}
		// A range ending an hour ago must yield an adapter with no rows at all, not even a
		// heading; the wait only needs the adapter to be set.
		LogBrowserDvr past = launch(LogBrowserDvr.class, new Intent(app, LogBrowserDvr.class)
				.putExtra(LogBrowserDvr.LOG_START_TIME, (int) now - 7200).putExtra(LogBrowserDvr.LOG_END_TIME, (int) now - 3600));
		ListView list = (ListView) past.findViewById(R.id.log_dialog_list);
		waitFor("the empty range", () -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void playbackSettingPlaysTheChosenChannelFromItsTime() {
		app.setDvrPlaybackTime((int) deviceNow());
		// setup().pause() leaves the playback screen paused before any frame arrives; after 31 s
		// idle it must still not be finishing.
		ActivityController<DvrPlaybackView> left = Robolectric.buildActivity(DvrPlaybackView.class).setup().pause();
		idleFor(31000);
		assertFalse("the playback left before its first frame closed itself", left.get().isFinishing());
		left.stop().destroy();
		// Destroying the screen must end its DVR session.
		waitFor("the end of its session", () -> standIn.dvr.sessions.isEmpty());

		DvrPlaybackSetting setting = launch(DvrPlaybackSetting.class, new Intent(app, DvrPlaybackSetting.class)
				.putExtra("getChannelNames", new String[] { "Gate", "Yard", "Dock", "Office" }));
		((Spinner) setting.findViewById(R.id.dvr_playback_search_channel)).setSelection(3);
		// Selection 3 picks the fourth name, Office; idleFor(0) runs pending main-looper work
		// before Play is tapped.
		idleFor(0);
		click(setting, R.id.dvr_playback_play);
		DvrPlaybackView playback = next(setting, DvrPlaybackView.class);
		waitFor("the session played back", () -> session() != null && session().playbackFrom > 0);
		assertEquals(1 << 3, session().channels);
		// The form's start time must lie 86,400 s (one day) before the device's local now, within
		// a 120 s tolerance, on channel mask 1 << 3 = 8.
		assertEquals(deviceNow() - 86400, session().playbackFrom, 120);
		waitFor("a played back frame", () -> pictureWidth(playback.findViewById(R.id.ipcam_single_image)) == 320);
		assertFalse(playback.isFinishing());
	}
}
