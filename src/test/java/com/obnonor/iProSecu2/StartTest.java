package com.obnonor.iProSecu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.google.android.gcm.GCMRegistrar;
import com.obnonor.iProSecu2.ListIPCamView.ListIPCamView;
import com.obnonor.iProSecu2.QuadIPCamView.QuadIPCamView;
import com.obnonor.iProSecu2.setting.SettingView;
import com.obnonor.lib.utils.UidUtil;

import org.junit.Test;

/** J1 start, J2 choosing cameras or DVRs, J9 settings. */
public class StartTest extends AppTestCase {

	@Test
	public void startLoadsSavedDevicesConnectsThemAndRegistersForPush() throws Exception {
		pool.addIPCam(site(standIn.camera.port(), true));
		pool.addIPCam(site(closedPort(), true, "x"));
		pool.addDvr(site(standIn.dvr.port(), false));
		restartApp();

		// The three saved sites must come back as two cameras and one DVR, in the order they were
		// added.
		assertEquals(2, (int) pool.getIpcamSize());
		assertEquals(1, (int) pool.getDvrSize());
		// The states change in the background, so the test polls until camera 0 and the DVR are
		// online and camera 1, on the closed port, is offline.
		waitFor("the devices' states", () -> pool.getIPCam(0).getState().isOnline()
				&& pool.getIPCam(1).getState().isOffline() && pool.getDvr(0).getState().isOnline());
		assertEquals(standIn.camera.mac, pool.getIPCam(0).getSite().getMac());
		assertEquals(4, pool.getDvr(0).getState().getVideoNumber());

		runServices();
		String phone = UidUtil.getDeviceUuid().toString().replace("-", "");
		waitFor("the push registration", () -> standIn.push.registrations.containsKey(phone));
		assertEquals(GCMRegistrar.getRegistrationId(app), standIn.push.registrations.get(phone));

		iProSecuMainMenu menu = launch(iProSecuMainMenu.class);
		assertEquals("IP Cameras", text(menu, R.id.main_menu_ipcam));
	}

	@Test
	public void menuButtonsChooseTheModeAndBackReturnsToTheMenu() {
		iProSecuMainMenu menu = launch(iProSecuMainMenu.class);
		click(menu, R.id.main_menu_ipcam);
		assertTrue(app.inIPCamMode());
		ListIPCamView list = next(menu, ListIPCamView.class);
		assertEquals("IP Camera", text(list, R.id.actionbar_title));

		click(menu, R.id.main_menu_dvr);
		assertTrue(app.inDvrMode());
		ListIPCamView dvrList = next(menu, ListIPCamView.class);
		assertEquals("DVR", text(dvrList, R.id.actionbar_title));

		dvrList.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(dvrList).getNextStartedActivity();
		assertEquals(iProSecuMainMenu.class.getName(), back.getComponent().getClassName());
		// Android's FLAG_ACTIVITY_CLEAR_TOP brings back an existing menu instance and drops the
		// activities above it, so back does not stack a new menu on top.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void theChosenIntervalDrivesTheSlideshow() {
		// Five cameras give the pager a second page, so the slideshow has an item 1 to move to.
		for (int i = 0; i < 5; i++) pool.addIPCam(site(standIn.camera.port(), true));
		iProSecuMainMenu menu = launch(iProSecuMainMenu.class);
		click(menu, R.id.main_menu_setting);
		SettingView setting = next(menu, SettingView.class);
		((Spinner) setting.findViewById(R.id.setting_interval)).setSelection(2);
		// idleFor(0) lets the spinner's selection listener run on the main looper before the
		// stored value is read; spinner position 2 must store an INTERVAL of 10000 ms.
		idleFor(0);
		assertEquals(10000, app.getSharedPreferences("SETTING", 0).getLong("INTERVAL", 0));

		app.enterIPCamMode();
		app.setChannelSelected(0);
		QuadIPCamView quad = launch(QuadIPCamView.class);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) quad.findViewById(R.id.quad_viewpager_fragment);
		shadowOf(quad).clickMenuItem(R.id.menu_slide);
		// At 9000 ms the slideshow is still on item 0, and it reaches item 1 only once the full
		// 10000 ms interval has passed, so the stored interval is what times it.
		idleFor(9000);
		assertEquals(0, pager.getCurrentItem());
		idleFor(1000);
		assertEquals(1, pager.getCurrentItem());
		assertFalse(quad.isFinishing());
	}
}
