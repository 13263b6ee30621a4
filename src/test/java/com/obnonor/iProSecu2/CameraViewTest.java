/*
 * Drives the camera screens under Robolectric against the devices listening on the standIn ports:
 * the quad grid and its pager, the single live view with its slideshow, channel and stream
 * dialogs, touch zoom, PTZ gestures and presets, alarm, record and snapshot. Most tests register
 * sites in the pool, open a screen through single or launch, and then wait on picture widths,
 * toasts or device fields, because decoding and device replies arrive off the main thread. Stream
 * parser threads are counted against the set captured when the test instance is built, so parsers
 * left running by earlier tests don't change the counts.
 */
package com.obnonor.iProSecu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntStreamParser;
import com.obnonor.iProSecu2.Favorite.FavoriteListActivity;
import com.obnonor.iProSecu2.ListIPCamView.ListIPCamView;
import com.obnonor.iProSecu2.QuadIPCamView.QuadIPCamView;
import com.obnonor.iProSecu2.SingleIPCamView.SingleIPCamView;
import com.obnonor.iProSecu2.SingleIPCamView.SnapshotDialog;
import com.obnonor.utils.PickDirectoryDialog.PickDirectoryDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7 camera grid, J8 slideshow, J10 live view, J11 quality and audio, J12 PTZ, J13 alarm and record, J14 snapshot. */
public class CameraViewTest extends AppTestCase {

	/**
	 * Opens the single live view on the pool camera at index. IP camera mode and the selected
	 * channel are set before the launch so that the screen starts on that camera; cam_view_mode 1
	 * is the same extra the device list sends when a row is tapped.
	 */
	private SingleIPCamView single(int index) {
		app.enterIPCamMode();
		app.setChannelSelected(index);
		return launch(SingleIPCamView.class, new Intent(app, SingleIPCamView.class).putExtra("cam_view_mode", 1));
	}

	@Test
	public void gridShowsPagesOfThumbnails_swipes_tapOpensTheCamera_buttonsOpenTheirScreens() {
		// Five sites: indexes 0 to 2 on standIn.camera and 3 to 4 on standIn.plainCamera. With
		// four cameras a page, the first page is full and the second holds only index 4.
		for (int i = 0; i < 5; i++) add(site(i < 3 ? standIn.camera.port() : standIn.plainCamera.port(), true));
		app.enterIPCamMode();
		ListIPCamView list = launch(ListIPCamView.class);
		click(list, R.id.list_ipcam_go_quad_view_button);
		// Item 1 is the four-way split, as the two pages below show: 5 cameras at 4 a page give 2
		// pages.
		chooseInDialog(1);
		QuadIPCamView quad = next(list, QuadIPCamView.class);
		ViewPager pager = (ViewPager) quad.findViewById(R.id.quad_viewpager_fragment);
		assertEquals(2, pager.getAdapter().getCount());
		// Page titles count from one, so page index 1 reads "# 2".
		assertEquals("# 2", pager.getAdapter().getPageTitle(1));

		View first = page(quad, R.id.quad_viewpager_fragment);
		waitFor("the labels", () -> ((TextView) first.findViewById(R.id.ipcam_quad_label1)).getText().toString().equals("Front Door"));
		assertEquals("localhost:" + standIn.camera.port(), ((TextView) first.findViewById(R.id.ipcam_quad_ip1)).getText().toString());
		// Slot 4 of the first page shows camera index 3, the first one on plainCamera, so its
		// thumbnail decodes as well.
		waitFor("the thumbnails", () -> pictureWidth(((ViewGroup) first.findViewById(R.id.ipcam_quad_view4)).getChildAt(0)) > 100);

		pager.setCurrentItem(1, false);
		View second = page(quad, R.id.quad_viewpager_fragment);
		waitFor("its labels", () -> ((TextView) second.findViewById(R.id.ipcam_quad_label1)).getText().toString().equals("Garage"));
		// The second page has a camera in slot 1 only, so slot 2 is hidden.
		assertEquals(View.INVISIBLE, second.findViewById(R.id.quad_view_box2).getVisibility());
		second.findViewById(R.id.quad_view_box1).performClick();
		Intent single = shadowOf(quad).getNextStartedActivity();
		assertEquals(SingleIPCamView.class.getName(), single.getComponent().getClassName());
		// Slot 1 of page index 1 selects channel 1 × 4 + 0 = 4, the fifth site.
		assertEquals(4, (int) app.getChannelSelected());

		click(quad, R.id.quad_ipcam_favorite_button);
		next(quad, FavoriteListActivity.class);
		click(quad, R.id.quad_ipcam_search_ipcam_button);
		next(quad, HuntAutoDiscovery.class);
		click(quad, R.id.quad_ipcam_go_list_view_button);
		chooseInDialog(2);
		// Item 2 switches to the nine-way split, and all five cameras then fit on one page.
		assertEquals(9, app.getIpcamSplitMode());
		assertEquals(1, pager.getAdapter().getCount());
	}

	@Test
	public void slideshowMovesThroughTheCamerasUntilBack() {
		add(site(standIn.camera.port(), true));
		add(site(standIn.plainCamera.port(), true));
		SingleIPCamView screen = single(0);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.single_viewpager_fragment);
		// With two cameras the slideshow steps every 5 seconds and wraps: 0, then 1, then back to
		// 0.
		shadowOf(screen).clickMenuItem(R.id.menu_slide);
		idleFor(5000);
		assertEquals(1, pager.getCurrentItem());
		idleFor(5000);
		assertEquals(0, pager.getCurrentItem());
		// The first Back press stops the slideshow instead of closing the screen. The 15 seconds
		// of idling that follow show that the page no longer moves and that the activity is still
		// running.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idleFor(15000);
		assertEquals(0, pager.getCurrentItem());
		assertFalse(screen.isFinishing());
	}

	/** The stream parsers running now that the test has started, past those of earlier tests. */
	private final java.util.Set<Thread> mEarlierParsers = parsers();

	/**
	 * Scans every live thread in the JVM and keeps the HuntStreamParser instances.
	 */
	private static java.util.Set<Thread> parsers() {
		java.util.Set<Thread> parsers = new java.util.HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread instanceof HuntStreamParser) parsers.add(thread);
		return parsers;
	}

	/**
	 * Gives only the parsers started since this test began, so a count of 0 or 1 refers to this
	 * test alone.
	 */
	private long streamParsers() {
		java.util.Set<Thread> parsers = parsers();
		parsers.removeAll(mEarlierParsers);
		return parsers.size();
	}

	@Test
	public void liveViewDecodesTheStream_channelDialogSwitches_doubleTapZooms() throws Exception {
		add(site(standIn.camera.port(), true));
		add(site(standIn.plainCamera.port(), true));
		// A third camera on a closed port, marked offline by hand so that its page never connects.
		pool.addIPCam(site(closedPort(), true, "x"));
		pool.getIPCam(2).getState().setOffline();
		SingleIPCamView screen = single(0);
		// 352 is the width of the H.264 frames that standIn.camera sends, so this width shows that
		// a frame was decoded.
		waitFor("a decoded H.264 frame", () -> pictureWidth(live(screen)) == 352);
		assertEquals("Front Door", ((TextView) page(screen, R.id.single_viewpager_fragment).findViewById(R.id.ipcam_single_label)).getText().toString());

		ImageView picture = (ImageView) live(screen);
		// Zoom works through the image matrix, so the scale type must become MATRIX before the
		// matrix is read.
		waitFor("touch zoom", () -> picture.getScaleType() == ImageView.ScaleType.MATRIX);
		float[] before = new float[9];
		picture.getImageMatrix().getValues(before);
		long down = SystemClock.uptimeMillis();
		// A double tap: down at 0 ms, up at 50 ms, down again at 100 ms. The check comes before
		// the last UP, so the zoom to three times the earlier scale is applied on the second DOWN.
		touch(picture, MotionEvent.ACTION_DOWN, 100, 100, down, down);
		touch(picture, MotionEvent.ACTION_UP, 100, 100, down, down + 50);
		touch(picture, MotionEvent.ACTION_DOWN, 100, 100, down + 100, down + 100);
		float[] after = new float[9];
		picture.getImageMatrix().getValues(after);
		assertEquals(3 * before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.01);
		touch(picture, MotionEvent.ACTION_UP, 100, 100, down + 100, down + 150);

		click(screen, R.id.btn_channel);
		chooseInDialog(1);
		idleFor(1000);
		waitFor("the other camera's frame", () -> pictureWidth(live(screen)) == 352
				&& ((TextView) page(screen, R.id.single_viewpager_fragment).findViewById(R.id.ipcam_single_label)).getText().toString().equals("Garage"));
		assertEquals(1, (int) app.getChannelSelected());

		click(screen, R.id.btn_channel);
		// Item 2 is the offline camera. Its page opens no stream and the parser of the earlier
		// page stops, so the count of this test's parsers falls to zero.
		chooseInDialog(2);
		waitFor("the end of the stream on the offline camera's page", () -> streamParsers() == 0);
	}

	@Test
	public void streamStartedTwiceWithTheAudioOnOpensOnceAndKeepsPlaying() {
		add(site(standIn.camera.port(), true));
		HuntStreamManager manager = HuntStreamManager.getInstance();
		AtomicInteger frames = new AtomicInteger();
		manager.setNode(pool.getIPCam(0), 0);
		manager.setListener((channel, length, bitmap) -> frames.incrementAndGet());
		manager.setAudio(true);
		try {
			// A second start while streaming must not open another connection: exactly one new
			// parser thread is expected, and frames keep arriving.
			manager.start();
			manager.start();
			waitFor("two seconds of video with the audio on", () -> frames.get() >= 10);
			assertEquals(1, streamParsers());
		} finally {
			// HuntStreamManager is a singleton, so audio is turned off again even when the test
			// fails; otherwise later tests would begin with audio on.
			manager.setAudio(false);
		}
	}

	@Test
	public void liveViewFallsBackToMotionJpegThenJpeg_offlineCameraShowsOffline() throws Exception {
		// With the Hunt stream off, the view falls back to Motion JPEG, which arrives 640 wide.
		// The idle time lets the failed attempt time out first.
		standIn.camera.huntStream = false;
		add(site(standIn.camera.port(), true));
		SingleIPCamView screen = single(0);
		idleFor(10000);
		waitFor("a Motion JPEG frame", () -> pictureWidth(live(screen)) == 640);

		// With Motion JPEG also off, choosing a stream again leads to polled single JPEGs, 352
		// wide.
		standIn.camera.motionJpeg = false;
		click(screen, R.id.btn_stream);
		chooseInDialog(1);
		idleFor(10000);
		waitFor("a polled JPEG frame", () -> pictureWidth(live(screen)) == 352);

		pool.addIPCam(site(closedPort(), true, "x"));
		pool.getIPCam(1).getState().setOffline();
		SingleIPCamView offline = single(1);
		// An offline camera shows the 64-pixel-wide offline picture and no stream.
		waitFor("the offline picture", () -> pictureWidth(live(offline)) == 64);
	}

	@Test
	public void qualityIsSavedAndRestartsTheVideo_audioSwitchesItsIcon() {
		add(site(standIn.camera.port(), true));
		SingleIPCamView screen = single(0);
		waitFor("the high quality stream", () -> pictureWidth(live(screen)) == 352);
		click(screen, R.id.btn_stream);
		// Item 1 turns high quality off. The choice is stored on the site and the video restarts
		// with the medium stream, whose JPEG frames are 176 wide.
		chooseInDialog(1);
		assertFalse(pool.getIPCam(0).getSite().getHighQuality());
		waitFor("the medium stream's JPEG frames", () -> pictureWidth(live(screen)) == 176);
		// The restart reloads the sites, which shows that the choice was stored and not only held
		// in memory.
		restartApp();
		assertFalse(pool.getIPCam(0).getSite().getHighQuality());

		ImageView audio = (ImageView) page(screen, R.id.single_viewpager_fragment).findViewById(R.id.single_audio_state);
		// The audio button toggles the shared HuntStreamManager state and the icon colour
		// together.
		click(screen, R.id.btn_audio);
		assertTrue(HuntStreamManager.getInstance().isAudioOn());
		assertEquals(0xFF2E9E44, centreColour(audio));
		click(screen, R.id.btn_audio);
		assertFalse(HuntStreamManager.getInstance().isAudioOn());
		assertEquals(0xFF8A8A8A, centreColour(audio));
	}

	@Test
	public void ptzFlingsButtonsAndPresetsMoveTheCamera() throws Exception {
		add(site(standIn.camera.port(), true));
		SingleIPCamView screen = single(0);
		View current = page(screen, R.id.single_viewpager_fragment);
		assertTrue(current.findViewById(R.id.single_ptz).isShown());
		current.findViewById(R.id.single_ptz).performClick();
		View picture = liveView(screen);
		long down = SystemClock.uptimeMillis();
		// A fling from x=10 to x=300, with no vertical motion, moves the picture right. The camera
		// is expected to pan left (pan == -1).
		touch(picture, MotionEvent.ACTION_DOWN, 10, 100, down, down);
		touch(picture, MotionEvent.ACTION_MOVE, 150, 100, down, down + 10);
		touch(picture, MotionEvent.ACTION_UP, 300, 100, down, down + 20);
		runServices();
		waitFor("the pan (a rightward fling drags the view: Left)", () -> standIn.camera.pan == -1);

		click(screen, R.id.single_ptz_zoom_in);
		runServices();
		waitFor("the zoom", () -> standIn.camera.zoom == 2);

		// Saves the current position (pan -1, zoom 2) as preset 0. Home then resets pan to 0 and
		// zoom to 1, and loading preset 0 must bring back both values.
		shadowOf(screen).clickMenuItem(R.id.menu_save);
		chooseInDialog(0);
		runServices();
		click(screen, R.id.single_ptz_home);
		runServices();
		waitFor("home", () -> standIn.camera.pan == 0 && standIn.camera.zoom == 1);
		shadowOf(screen).clickMenuItem(R.id.menu_load);
		chooseInDialog(0);
		runServices();
		waitFor("the preset", () -> standIn.camera.pan == -1 && standIn.camera.zoom == 2);
	}

	@Test
	public void alarmAndRecordButtonsToastTheDevicesAnswer() {
		add(site(standIn.camera.port(), true));
		add(site(standIn.plainCamera.port(), true));
		SingleIPCamView screen = single(0);
		// Each button's toast repeats the device's answer. The alarm also sets alarmOut on
		// standIn.camera.
		page(screen, R.id.single_viewpager_fragment).findViewById(R.id.single_alert).performClick();
		waitFor("the alarm toast", () -> "Alarm output on".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(standIn.camera.alarmOut);
		page(screen, R.id.single_viewpager_fragment).findViewById(R.id.single_record).performClick();
		waitFor("the record toast", () -> "Recording started".equals(ShadowToast.getTextOfLatestToast()));

		// plainCamera refuses to record, so the same button shows the failure toast.
		SingleIPCamView plain = single(1);
		page(plain, R.id.single_viewpager_fragment).findViewById(R.id.single_record).performClick();
		waitFor("the failed record toast", () -> "Recording failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void snapshotIsSavedAsAJpegInTheChosenFolder() throws Exception {
		add(site(standIn.camera.port(), true));
		SingleIPCamView screen = single(0);
		page(screen, R.id.single_viewpager_fragment).findViewById(R.id.single_snapshot).performClick();
		SnapshotDialog dialog = (SnapshotDialog) ShadowDialog.getLatestDialog();
		// The focus callback is invoked by the test itself because the wait below depends on the
		// dialog's focus handling.
		dialog.onWindowFocusChanged(true);
		waitFor("the preview", () -> pictureWidth(dialog.findViewById(R.id.snapshot_dialog_snapshot)) == 352);

		File folder = Files.createTempDirectory("snapshots").toFile();
		new File(folder, "inner").mkdir();
		((TextView) dialog.findViewById(R.id.snapshot_dialog_path)).setText(folder.getParent());
		dialog.findViewById(R.id.snapshot_dialog_path_select).performClick();
		PickDirectoryDialog picker = (PickDirectoryDialog) ShadowDialog.getLatestDialog();
		ListView folders = (ListView) picker.findViewById(R.id.pick_directory_list);
		int index = -1;
		// Finds the temporary folder's row by name. If the name appears more than once, the last
		// match wins.
		for (int i = 0; i < folders.getCount(); i++) if (folders.getItemAtPosition(i).equals(folder.getName())) index = i;
		folders.performItemClick(null, index, index);
		// Clicking a folder row moves the picker into that folder, and Select copies the path back
		// to the snapshot dialog.
		assertEquals(folder.getAbsolutePath(), ((TextView) picker.findViewById(R.id.pick_directory_path)).getText().toString());
		picker.findViewById(R.id.pick_directory_select).performClick();
		assertEquals(folder.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.snapshot_dialog_path)).getText().toString());

		((EditText) dialog.findViewById(R.id.snapshot_dialog_filename)).setText("door.jpg");
		dialog.findViewById(R.id.snapshot_dialog_save).performClick();
		File saved = new File(folder, "door.jpg");
		assertEquals("Snapshot saved in " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		try (FileInputStream in = new FileInputStream(saved)) {
			// 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file begins as a JPEG.
			assertEquals(0xff, in.read());
			assertEquals(0xd8, in.read());
		}
	}
}
