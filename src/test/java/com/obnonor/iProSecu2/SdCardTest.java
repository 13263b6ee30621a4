/*
 * Tests the camera SD card browser and the clip player against standIn.camera, with
 * standIn.plainCamera as a camera without a card. The browser shows a list of dates and then a
 * date's entries. A still opens an image; a motion entry plays its frames on a PlayLogImageThread,
 * which must stop on back or pause; a video entry hands the clip to PushVideoActivity. The helpers
 * read a row's text through the adapter, tap by position, find a row by its text suffix and send
 * back to LogBrowser, while buttonColour samples the player button to tell which icon is shown.
 */
package com.obnonor.iProSecu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnonor.iProSecu2.LogBrowser.LogBrowser;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.PushVideo.PushVideoActivity;
import com.obnonor.iProSecu2.SingleIPCamView.SingleIPCamView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J19 camera SD card, J20 playing a clip. */
public class SdCardTest extends AppTestCase {

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(null, position, position);
	}

	/**
	 * Returns the first row whose text ends with suffix and fails the test when none does, so the
	 * tests do not depend on row order.
	 */
	private static int row(ListView list, int id, String suffix) {
		for (int i = 0; i < list.getCount(); i++) if (rowText(list, i, id).endsWith(suffix)) return i;
		throw new AssertionError("no row " + suffix);
	}

	/**
	 * Calls onKeyDown directly, so LogBrowser's own back handling runs.
	 */
	private static void back(LogBrowser browser) {
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void sdCardBrowserShowsDatesEntriesStillsMotionFramesAndClips() {
		add(site(standIn.camera.port(), true));
		add(site(standIn.plainCamera.port(), true));
		app.enterIPCamMode();
		app.setChannelSelected(1);
		SingleIPCamView plain = launch(SingleIPCamView.class);
		click(plain, R.id.btn_sdcard);
		// The camera without a card answers the SD card button with only a toast.
		assertEquals("No SD Card !", ShadowToast.getTextOfLatestToast());

		app.setChannelSelected(0);
		SingleIPCamView screen = launch(SingleIPCamView.class);
		click(screen, R.id.btn_sdcard);
		LogBrowser browser = next(screen, LogBrowser.class);
		ListView list = (ListView) browser.findViewById(R.id.log_dialog_list);
		// Date rows carry log_content; the first of the two dates must be today's date in the
		// default zone.
		waitFor("the dates", () -> list.getCount() == 2 && list.getAdapter().getView(0, null, list).findViewById(R.id.log_content) != null);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(day.format(new Date()), rowText(list, 0, R.id.log_content));

		tap(list, 0);
		// Entry rows carry log_time, which is how the wait tells that the list has switched from
		// dates to the three entries.
		waitFor("the entries", () -> list.getCount() == 3 && list.getAdapter().getView(0, null, list).findViewById(R.id.log_time) != null);
		int still = row(list, R.id.log_ext, "Image");
		assertEquals("Schedule", rowText(list, still, R.id.log_type));
		assertTrue(rowText(list, still, R.id.log_time).matches("\\d\\d:\\d\\d:\\d\\d"));
		tap(list, still);
		waitFor("the still", () -> pictureWidth(browser.findViewById(R.id.log_browser_image)) == 352);

		back(browser);
		waitFor("the entries again", () -> list.getVisibility() == View.VISIBLE && list.getCount() == 3);
		int motion = row(list, R.id.log_ext, "Motion");
		assertEquals("Alarm", rowText(list, motion, R.id.log_type));
		SeekBar seek = (SeekBar) browser.findViewById(R.id.log_browser_seek);
		tap(list, motion);
		back(browser);
		// Back from a running motion clip must end its PlayLogImageThread; the main looper is then
		// idled so that any frame the thread posted is handled before the seek bar is checked.
		waitFor("the end of the clip left with back", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().endsWith("PlayLogImageThread")));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("the clip left with back came back", seek.isEnabled());
		waitFor("the entries after the clip", () -> list.getVisibility() == View.VISIBLE && list.getCount() == 3);
		tap(list, motion);
		// Pausing through Instrumentation must also stop the clip; after resume it runs to its
		// last frame, where 5 motion images give a seek bar from 0 to 4.
		new android.app.Instrumentation().callActivityOnPause(browser);
		waitFor("the end of the clip left with the screen", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().endsWith("PlayLogImageThread")));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("the clip went on while the screen was away", seek.isEnabled());
		new android.app.Instrumentation().callActivityOnResume(browser);
		waitFor("the last frame", () -> seek.isEnabled() && seek.getProgress() == 4);
		assertEquals(4, seek.getMax());
		assertEquals(352, pictureWidth(browser.findViewById(R.id.log_browser_image)));

		back(browser);
		waitFor("the entries once more", () -> list.getVisibility() == View.VISIBLE && list.getCount() == 3);
		// A video entry starts PushVideoActivity with the camera's name, a uri ending in n.avi and
		// a videoTime that begins with today's yyyyMMdd and a space.
		tap(list, row(list, R.id.log_ext, "Video"));
		Intent clip = shadowOf(browser).getNextStartedActivity();
		assertEquals(PushVideoActivity.class.getName(), clip.getComponent().getClassName());
		assertEquals("Front Door", clip.getStringExtra("nodeName"));
		assertTrue(clip.getStringExtra("uri").endsWith("n.avi"));
		assertTrue(clip.getStringExtra("videoTime").startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date()) + " "));
	}

	@Test
	public void playbackRepliesRestOnTheirErrorForms() throws Exception {
		add(site(standIn.camera.port(), true));
		add(site(standIn.plainCamera.port(), true));
		IPCamController camera = pool.getIPCam(0);
		// The plain camera reports no playback, so its date list is null.
		assertTrue(camera.getState().hasPlayBack);
		assertEquals(false, pool.getIPCam(1).getState().hasPlayBack);
		assertNull(pool.getIPCam(1).getPlayBack(null));
		// getPlayBack(null) lists the dates and getPlayBack(date) that date's entries; an unknown
		// folder name yields null.
		String date = camera.getPlayBack(null).get(1);
		assertNull(camera.getPlayBackMotionImage(date, "000000x"));
		String folder = camera.getPlayBack(date).get(1);
		// The folder's last path segment is the name passed in, and that folder holds 5 motion
		// images.
		assertEquals(5, camera.getPlayBackMotionImage(date, folder.substring(folder.lastIndexOf('/') + 1)).size());

		com.obnonor.iProSecu2.LogBrowser.LogAdapter adapter = new com.obnonor.iProSecu2.LogBrowser.LogAdapter();
		// In list mode the adapter is expected to show Motion and Fire for 120001q, and an empty
		// type for the .mp4 entry.
		adapter.setListMode();
		adapter.setList(new java.util.ArrayList<>(java.util.Arrays.asList("sd/x/120000f.mp4", "sd/x/120001q")));
		View unknown = adapter.getView(1, null, null);
		assertEquals("Motion", ((TextView) unknown.findViewById(R.id.log_ext)).getText().toString());
		assertEquals("Fire", ((TextView) unknown.findViewById(R.id.log_type)).getText().toString());
		assertEquals("", ((TextView) adapter.getView(0, null, null).findViewById(R.id.log_type)).getText().toString());
	}

	/**
	 * Takes the bitmap of the drawable's current state and samples its centre pixel; the test
	 * compares the result with two fixed ARGB values to tell the pause icon from the play icon.
	 */
	private static int buttonColour(PushVideoActivity video) {
		android.graphics.drawable.Drawable icon = ((android.widget.ImageButton) video.findViewById(R.id.player_play_pause_button)).getDrawable();
		android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) icon.getCurrent()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void clipPlaysToItsEnd_pausesResumesSeeksAndReplays() {
		add(site(standIn.camera.port(), true));
		String path = pool.getIPCam(0).getPlayBack(pool.getIPCam(0).getPlayBack(null).get(1)).get(2);
		assertTrue(path.endsWith(".avi"));
		Intent clip = new Intent(app, PushVideoActivity.class)
				.putExtra("uri", pool.getIPCam(0).getAvi(path)).putExtra("nodeName", "Front Door").putExtra("videoTime", "now");
		// The screen is created and destroyed before its download can finish; the DownloadAviFile
		// thread has to end and the looper has to be idled before the real launch starts.
		Robolectric.buildActivity(PushVideoActivity.class, clip).create().destroy();
		waitFor("the download of the screen left", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().endsWith("DownloadAviFile")));
		shadowOf(Looper.getMainLooper()).idle();

		PushVideoActivity video = launch(PushVideoActivity.class, clip);
		assertEquals("Front Door", text(video, R.id.push_video_label));
		waitFor("the first frame", () -> pictureWidth(video.findViewById(R.id.log_browser_image)) == 352);
		// The downloaded clip must not be left as test.avi in shared external storage.
		assertFalse("the clip is in shared storage", new File(Environment.getExternalStorageDirectory(), "test.avi").exists());
		waitFor("the duration", () -> text(video, R.id.video_duration).equals("00:02"));

		waitFor("the pause icon while playing", () -> buttonColour(video) == 0xFF1E6FD9);
		click(video, R.id.player_play_pause_button);
		waitFor("the play icon while paused", () -> buttonColour(video) == 0xFF2E9E44);
		click(video, R.id.player_play_pause_button);
		waitFor("the pause icon again", () -> buttonColour(video) == 0xFF1E6FD9);

		SeekBar seek = (SeekBar) video.findViewById(R.id.log_browser_seek);
		// The seek bar steps once per second, so the 00:02 clip ends at progress 2 of a maximum of
		// 2.
		waitFor("the end of the clip", () -> seek.getMax() == 2 && seek.getProgress() == seek.getMax());
		assertEquals("00:02", text(video, R.id.video_progress));

		// The listener is called around setProgress, so the activity sees a user drag to 1 and
		// shows 00:01.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seek);
		seek.setProgress(1);
		drag.onStopTrackingTouch(seek);
		waitFor("the seek", () -> text(video, R.id.video_progress).equals("00:01"));

		click(video, R.id.player_replay_button);
		// Replay must move progress back below the end.
		waitFor("the replay", () -> seek.getProgress() < seek.getMax());
	}
}
