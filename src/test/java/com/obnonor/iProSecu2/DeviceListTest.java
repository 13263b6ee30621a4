/*
 * Exercises the device list, deletion in edit mode, the add and edit form with its probe, kind
 * warning and push registration, and the discovery screen, against devices on standIn ports. row
 * and rowText build a fresh row from the adapter and so show the adapter's current data. shown
 * reads the child view the ListView has laid out, so it only changes once the list redraws. Tests
 * register sites in the pool, launch a screen, and then wait on texts, toasts or dialogs, because
 * probing and snapshots finish off the main thread.
 */
package com.obnonor.iProSecu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.obnonor.iProSecu2.ListIPCamView.ListIPCamView;
import com.obnonor.iProSecu2.ListNodeEditView.ListNodeEditView;
import com.obnonor.iProSecu2.ListNodeEditView.TestConnectDialog;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.iProSecu2.QuadDvrView.QuadDvrView;
import com.obnonor.iProSecu2.SingleIPCamView.SingleIPCamView;
import com.obnonor.lib.utils.UidUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** J3 device list, J4 edit and delete, J5 add / edit a device, J6 find devices. */
public class DeviceListTest extends AppTestCase {

	/**
	 * getView with a null convertView always builds a new row from the adapter's current data,
	 * whether or not the position is on screen.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** A text of the row as the list shows it now. */
	private static String shown(ListView list, int position, int id) {
		// Turns the adapter position into a child index by subtracting the first visible position.
		// It returns "" when that row isn't laid out, so the waitFor conditions stay false instead
		// of throwing.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void tap(ListView list, int position) {
		// Passes a freshly built row as the clicked view, so the click handler sees the adapter's
		// current data.
		list.performItemClick(row(list, position), position, position);
	}

	private NodeSite named(String name, int port) {
		NodeSite site = site(port, true);
		site.setName(name);
		return site;
	}

	@Test
	public void cameraRowsShowStateAndSnapshot_sortTabs_tapsOpenOrReload() throws Exception {
		add(named("Yard", standIn.camera.port()));
		// Garage is added to the pool directly and marked offline, while Yard goes through add and
		// is expected online.
		pool.addIPCam(named("Garage", standIn.plainCamera.port()));
		pool.getIPCam(1).getState().setOffline();
		app.enterIPCamMode();
		ListIPCamView screen = launch(ListIPCamView.class);
		ListView list = (ListView) screen.findViewById(R.id.ipcam_list_view);

		// Sorted by title, Garage comes before Yard.
		waitFor("the list sorted by title", () -> shown(list, 0, R.id.IPCamName).equals("Garage"));
		assertEquals("Offline", shown(list, 0, R.id.IPCamStatus));
		assertEquals("localhost:" + standIn.camera.port(), shown(list, 1, R.id.IPCamInfo));
		assertEquals("Online", shown(list, 1, R.id.IPCamStatus));
		waitFor("the snapshot", () -> pictureWidth(row(list, 1).findViewById(R.id.IPCamImageView)) == 352);

		click(screen, R.id.list_sort_by_status);
		// Sorted by status, the online Yard moves to the top and the offline Garage to row 1.
		waitFor("the sort by status", () -> shown(list, 0, R.id.IPCamName).equals("Yard"));

		// Tapping an offline row starts a reload and shows Loading. A second tap during the reload
		// only shows a toast, and the row turns Online after the services run.
		tap(list, 1);
		assertEquals("Loading", rowText(list, 1, R.id.IPCamStatus));
		tap(list, 1);
		assertEquals("Garage is still loading", ShadowToast.getTextOfLatestToast());
		runServices();
		waitFor("the reloaded row", () -> shown(list, 1, R.id.IPCamStatus).equals("Online"));

		tap(list, 0);
		Intent single = shadowOf(screen).getNextStartedActivity();
		assertEquals(SingleIPCamView.class.getName(), single.getComponent().getClassName());
		assertEquals(1, single.getIntExtra("cam_view_mode", 0));
		// The selected channel is the pool index of the tapped camera, not its row position in the
		// sorted list.
		assertEquals("Yard", pool.getIPCam(app.getChannelSelected()).getSite().getName());
	}

	@Test
	public void dvrRowsComeOnlineWhenTheirConnectionEnds_tapOpensTheChannels() throws Exception {
		pool.addDvr(site(closedPort(), false, StandIn.PASSWORD));
		pool.addDvr(site(standIn.dvr.port(), false));
		restartApp();
		app.enterDvrMode();
		ListIPCamView screen = launch(ListIPCamView.class);
		ListView list = (ListView) screen.findViewById(R.id.ipcam_list_view);
		waitFor("the DVR online in its row", () -> (shown(list, 0, R.id.IPCamStatus) + shown(list, 1, R.id.IPCamStatus)).contains("Online")
				&& (shown(list, 0, R.id.IPCamName) + shown(list, 1, R.id.IPCamName)).contains("Warehouse"));
		// The row order of the two DVRs isn't fixed, so the test finds whichever row came online
		// and taps that one.
		int online = shown(list, 0, R.id.IPCamStatus).equals("Online") ? 0 : 1;

		tap(list, online);
		next(screen, QuadDvrView.class);
	}

	@Test
	public void editModeDeletesADeviceFromDatabasePoolFavoritesAndPush() throws Exception {
		NodeSite pushed = named("Front Door", standIn.camera.port());
		pushed.setPush(1);
		add(pushed);
		pool.getIPCam(0).setPush();
		// The phone's id as the device records it: the device UUID without dashes. setPush must
		// have registered it before the deletion.
		String phone = UidUtil.getDeviceUuid().toString().replace("-", "");
		assertTrue(standIn.camera.phones.contains(phone));
		add(named("Garage", standIn.plainCamera.port()));
		pool.addFavoriteList("Outside");
		// A favourite list holding the camera about to be deleted, so the test can check that the
		// deletion also clears the favourite.
		pool.addIPCamFavorite(0, pool.getIPCam(0).getSite().getId());
		pool.setFavoriteIPCamList(0);

		app.enterIPCamMode();
		ListIPCamView screen = launch(ListIPCamView.class);
		ListView list = (ListView) screen.findViewById(R.id.ipcam_list_view);
		shadowOf(screen).clickMenuItem(R.id.menu_edit);
		// Edit mode hides the tab buttons and shows a delete button on each row.
		assertEquals(View.GONE, screen.findViewById(R.id.list_tab_button).getVisibility());
		View delete = row(list, 0).findViewById(R.id.IPCamDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this device?", shadowOf(confirm).getTitle().toString());
		click(confirm, DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, (int) pool.getIpcamSize());
		// After the deletion Garage moves down to index 0.
		assertEquals("Garage", pool.getIPCam(0).getSite().getName());
		assertEquals(0, pool.getAllFavoriteIpcamName().length);
		pool.setFavoriteIPCamList(0);
		assertTrue(pool.getFavoriteIPCamList().isEmpty());
		// Deleting the device also removes the phone from the device's push list, which happens
		// off the main thread.
		waitFor("the phone leaving the device", () -> !standIn.camera.phones.contains(phone));
		// The count survives a restart, so the row was also removed from the stored data.
		restartApp();
		assertEquals(1, (int) pool.getIpcamSize());

		// Home leaves edit mode and brings the tab buttons back.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.list_tab_button).getVisibility());
	}

	private ListNodeEditView editor(String ip, String port, String account, String password) {
		// With no camera and no DVR selected, the editor opens for a new device. The fields are
		// filled after the launch.
		app.setChannelSelected(-1);
		app.setDvrSelected(-1);
		ListNodeEditView editor = launch(ListNodeEditView.class);
		((EditText) editor.findViewById(R.id.site_setting_ip_edit)).setText(ip);
		((EditText) editor.findViewById(R.id.site_setting_port_edit)).setText(port);
		((EditText) editor.findViewById(R.id.site_setting_account_edit)).setText(account);
		((EditText) editor.findViewById(R.id.site_setting_password_edit)).setText(password);
		return editor;
	}

	@Test
	public void editorProbesSavesAndRegistersPush() throws Exception {
		app.enterIPCamMode();
		ListNodeEditView empty = editor("", "", "", "");
		shadowOf(empty).clickMenuItem(R.id.menu_save);
		// Each empty field adds its own line, and all the lines appear in one alert.
		assertEquals("Please enter the IP address.\nPlease enter the port.\nPlease enter the account.\nPlease enter the password.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// 99999 is above the highest TCP port, 65535. The test only waits for the probe dialog to
		// close.
		ListNodeEditView outOfRange = editor("localhost", "99999", StandIn.ACCOUNT, StandIn.PASSWORD);
		shadowOf(outOfRange).clickMenuItem(R.id.menu_save);
		waitFor("the end of the probe", () -> !ShadowDialog.getLatestDialog().isShowing());

		ListNodeEditView editor = editor("localhost", Integer.toString(standIn.camera.port()), StandIn.ACCOUNT, StandIn.PASSWORD);
		((ToggleButton) editor.findViewById(R.id.checkbox_push)).setChecked(true);
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		waitFor("the saved camera", editor::isFinishing);
		assertEquals(1, (int) pool.getIpcamSize());
		// The name, the MAC address and the online state come from the probe of the device, not
		// from the form.
		assertEquals("Front Door", pool.getIPCam(0).getSite().getName());
		assertEquals(standIn.camera.mac, pool.getIPCam(0).getSite().getMac());
		assertTrue(pool.getIPCam(0).getState().isOnline());
		assertTrue(standIn.camera.phones.contains(UidUtil.getDeviceUuid().toString().replace("-", "")));
		restartApp();
		assertEquals("Front Door", pool.getIPCam(0).getSite().getName());
	}

	@Test
	public void editorWarnsOfWrongAccountAndKind_testShowsSnapshotOrSuccess() throws Exception {
		app.enterIPCamMode();
		ListNodeEditView wrong = editor("localhost", Integer.toString(standIn.camera.port()), StandIn.ACCOUNT, "wrong");
		shadowOf(wrong).clickMenuItem(R.id.menu_save);
		waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "The account or password is wrong.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		// A DVR address entered in IP camera mode triggers the kind warning. Its neutral button
		// saves the device into the DVR list instead.
		ListNodeEditView dvr = editor("localhost", Integer.toString(standIn.dvr.port()), StandIn.ACCOUNT, StandIn.PASSWORD);
		shadowOf(dvr).clickMenuItem(R.id.menu_save);
		waitFor("the kind warning", () -> "This device is not an IP camera.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save as DVR", warning.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		click(warning, DialogInterface.BUTTON_NEUTRAL);
		waitFor("the DVR saved", dvr::isFinishing);
		assertEquals(1, (int) pool.getDvrSize());
		assertEquals(0, (int) pool.getIpcamSize());
		pool.addIPCam(site(standIn.dvr.port(), true));
		app.setChannelSelected(0);
		ListNodeEditView edited = launch(ListNodeEditView.class);
		shadowOf(edited).clickMenuItem(R.id.menu_save);
		// The dialog must be a new one, not the earlier warning, which is still the last alert
		// until the new probe ends.
		waitFor("the kind warning of the edited camera", () -> ShadowAlertDialog.getLatestAlertDialog() != warning
				&& "This device is not an IP camera.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		waitFor("the edited camera saved as a DVR", edited::isFinishing);
		assertEquals(2, (int) pool.getDvrSize());
		assertEquals(0, (int) pool.getIpcamSize());

		// Test only connects and shows a snapshot; it saves nothing, so the camera count stays at
		// 0.
		ListNodeEditView test = editor("localhost", Integer.toString(standIn.camera.port()), StandIn.ACCOUNT, StandIn.PASSWORD);
		click(test, R.id.site_setting_test_button);
		waitFor("the test dialog", () -> ShadowDialog.getLatestDialog() instanceof TestConnectDialog);
		TestConnectDialog dialog = (TestConnectDialog) ShadowDialog.getLatestDialog();
		dialog.onWindowFocusChanged(true);
		waitFor("the snapshot", () -> pictureWidth(dialog.findViewById(R.id.snapshot_dialog_snapshot)) == 352);
		assertEquals(0, (int) pool.getIpcamSize());

		app.enterDvrMode();
		ListNodeEditView testDvr = editor("localhost", Integer.toString(standIn.dvr.port()), StandIn.ACCOUNT, StandIn.PASSWORD);
		click(testDvr, R.id.site_setting_test_button);
		// In DVR mode a successful test shows a titled alert instead of a snapshot dialog.
		waitFor("the success message", () -> "Connection successful".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}

	@Test
	public void discoveryListsTheDevicesOfTheModeAndFillsTheEditor() {
		add(named("Front Door", standIn.camera.port()));
		HuntAutoDiscovery discovery = launch(HuntAutoDiscovery.class,
				new Intent(app, HuntAutoDiscovery.class).putExtra("IPCAM_OR_DVR", true));
		ListView list = (ListView) discovery.findViewById(R.id.discovery_list);
		waitFor("the search", () -> discovery.findViewById(R.id.discovery_progress).getVisibility() == View.GONE);
		assertEquals(2, list.getCount());
		View first = row(list, 0);
		assertEquals("StandIn IPCAM-" + standIn.camera.port(), ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
		// A device that is already in the pool is marked "(added)" after its address.
		assertEquals("localhost:" + standIn.camera.port() + " (added)", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
		assertFalse(((TextView) row(list, 1).findViewById(android.R.id.text2)).getText().toString().contains("added"));

		list.performItemClick(row(list, 1), 1, 1);
		ListNodeEditView editor = next(discovery, ListNodeEditView.class);
		assertEquals("localhost", ((EditText) editor.findViewById(R.id.site_setting_ip_edit)).getText().toString());
		assertEquals(Integer.toString(standIn.plainCamera.port()), ((EditText) editor.findViewById(R.id.site_setting_port_edit)).getText().toString());
		// Tapping a discovered device opens the editor with its address and port filled in and no
		// channel selected, so saving it adds a new device.
		assertEquals(-1, (int) app.getChannelSelected());
		assertNotNull(((EditText) editor.findViewById(R.id.site_setting_name_edit)).getText());
	}
}
