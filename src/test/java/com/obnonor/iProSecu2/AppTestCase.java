/*
 * Base class for end-to-end tests. Before each test it starts StandIn on ports the system picks,
 * points the push server and discovery preferences at them on localhost, and empties the camera
 * pool. Tests then add devices, run the services the app started, and open screens by following
 * the intents each screen starts. Helpers click, touch, read texts and inspect pictures, idling
 * the main looper after acting so that posted work runs. After each test every opened activity is
 * torn down newest first, then the stream manager and StandIn are stopped.
 */
package com.obnonor.iProSecu2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.iProSecu2.SingleIPCamView.SingleIPCamView;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

/**
 * Runs the app under Robolectric against the stand-ins, started on free loopback ports, the way a
 * user drives it: screens are opened from the intents the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
	protected StandIn standIn;
	protected IPCamApplication app;
	protected IPCamPool pool;
	/**
	 * Every controller from launch, kept so stopAll can tear them down.
	 */
	private final List<ActivityController<?>> mActivities = new ArrayList<>();

	@Before
	public void startStandIns() throws IOException {
		// Port 0 lets the system choose free ports, so tests do not clash with each other or with
		// AppStart's fixed ports.
		standIn = StandIn.start(0, 0, 0, 0);
		app = (IPCamApplication) RuntimeEnvironment.getApplication();
		// Written before the pool is fetched, and commit writes synchronously. The discovery value
		// lists host:port entries separated by commas for the camera, the DVR and the plain
		// camera.
		app.getSharedPreferences("SETTING", 0).edit()
				.putString(PushServer.PREF_PUSH_SERVER, "http://localhost:" + standIn.push.port())
				.putString(HuntAutoDiscovery.PREF_DISCOVERY, "localhost:" + standIn.camera.port() + ",localhost:"
						+ standIn.dvr.port() + ",localhost:" + standIn.plainCamera.port())
				.commit();
		pool = app.getIPCamPool();
		clearPool();
	}

	@After
	public void stopAll() {
		// Newest first, so a screen is destroyed before the one that opened it. An activity the
		// app already finished throws on these lifecycle calls and is skipped.
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			try {
				mActivities.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// Already finished.
			}
		}
		// Streams are stopped before the servers they read from are closed.
		HuntStreamManager.getInstance().stop();
		standIn.stop();
	}

	/** The pool's lists are static, so a new start of the app would still see the last test's devices. */
	private void clearPool() {
		pool.getIPCamList().clear();
		pool.getDvrList().clear();
		pool.getFavoriteIPCamList().clear();
	}

	/** The app starting again: its devices come from the database. */
	protected void restartApp() {
		clearPool();
		// Forgets the services started so far, so runServices later sees only those the new
		// onCreate starts.
		shadowOf(app).clearStartedServices();
		// onCreate is called again on the same application object with the lists emptied, and the
		// pool is then fetched afresh.
		app.onCreate();
		pool = app.getIPCamPool();
	}

	/**
	 * Empty name, host localhost and StandIn.ACCOUNT; the password and a port string are given, so
	 * closedPort's result or a wrong password can be used.
	 */
	protected static NodeSite site(String port, boolean ipcam, String password) {
		NodeSite site = new NodeSite("", "localhost", port, StandIn.ACCOUNT, password, false, true);
		// The kind is stored as 1 for a camera and 0 otherwise.
		site.setIpcam(ipcam ? 1 : 0);
		return site;
	}

	protected static NodeSite site(int port, boolean ipcam) {
		// The int form always uses StandIn.PASSWORD.
		return site(Integer.toString(port), ipcam, StandIn.PASSWORD);
	}

	protected static String closedPort() throws IOException {
		// Binds a free port and releases it when the try block ends, giving a port number nothing
		// was listening on a moment ago.
		try (ServerSocket socket = new ServerSocket(0)) {
			return Integer.toString(socket.getLocalPort());
		}
	}

	/** Adds a camera or DVR as the editor does, and connects it. */
	protected void add(NodeSite site) {
		if (site.isIpcam()) {
			pool.addIPCam(site);
			// The new device is the last in its list, so it is fetched by size - 1 and connected.
			pool.getIPCam(pool.getIpcamSize() - 1).connect();
		} else {
			pool.addDvr(site);
			pool.getDvr(pool.getDvrSize() - 1).connect();
		}
	}

	/** Runs the services the app has started, as Android would, one after the other. */
	protected void runServices() throws ClassNotFoundException {
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		// Drains the started-service queue; a service that starts another adds to it, and the loop
		// picks that up too.
		while ((intent = shadow.getNextStartedService()) != null) {
			// The class is loaded by the name in the intent's component and must be a Service
			// subclass, or asSubclass throws.
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// create, then one startCommand with flags 0 and start id 1.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Idles every other live looper so work a service posted to its own threads runs
				// before the next service starts.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
			}
		}
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Uses real time, not the looper's clock, because the condition may depend on other
		// threads or on the StandIn sockets. Each round idles the main looper, checks, and sleeps
		// 50 ms.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// Checked after the condition, so a condition that holds on the last round still
			// passes.
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Moves the main looper's clock on, running what falls due. */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
		// setup runs create, start, postCreate, resume and visible before the activity is
		// returned.
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		mActivities.add(controller);
		return controller.get();
	}

	protected <T extends Activity> T launch(Class<T> activity) {
		return launch(activity, new Intent(app, activity));
	}

	/** Opens the screen the activity has just started, and checks it is of that class. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		// Takes the next recorded activity start and removes it from the queue, so repeated calls
		// step through the screens in order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was opened", intent);
		if (!intent.getComponent().getClassName().equals(expected.getName())) {
			fail("opened " + intent.getComponent().getClassName() + " instead of " + expected.getName());
		}
		// The recorded intent is reused, so the new screen gets the extras the app put in it.
		return launch(expected, intent);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing id fails with the resource's entry name rather than a NullPointerException.
		assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
		view.performClick();
		// Idling after the click lets anything the handler posted to the main thread run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a dialog's button and lets its handler run. */
	protected static void click(android.app.Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The width of the picture an ImageView shows, 0 for none. */
	protected static int pictureWidth(View view) {
		android.graphics.drawable.Drawable drawable = ((android.widget.ImageView) view).getDrawable();
		// Anything but a BitmapDrawable, null included, counts as 0.
		return drawable instanceof android.graphics.drawable.BitmapDrawable
				? ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap().getWidth() : 0;
	}

	/** The page the pager shows now, once a page change's scrolling has run its time. */
	protected static View page(Activity screen, int pagerId) {
		ViewPager pager = (ViewPager) screen.findViewById(pagerId);
		// computeScroll applies the scroller's current position. The page is the child whose left
		// edge equals the scroll position; the PagerTabStrip is a child too and is skipped.
		pager.computeScroll();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (!(child instanceof android.support.v4.view.PagerTabStrip) && child.getLeft() == pager.getScrollX()) return child;
		}
		throw new AssertionError("no page shown");
	}

	protected static ViewGroup liveView(SingleIPCamView screen) {
		return (ViewGroup) page(screen, R.id.single_viewpager_fragment).findViewById(R.id.ipcam_single_image);
	}

	/** The picture the current page's NodeLiveView shows. */
	protected static View live(SingleIPCamView screen) {
		return liveView(screen).getChildAt(0);
	}

	protected static int centreColour(ImageView view) {
		// Assumes a BitmapDrawable; the pixel at (width / 2, height / 2) is returned as an ARGB
		// int.
		android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	protected static void chooseInDialog(int position) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks row position of the latest AlertDialog's list, with no row view and the position
		// as the id.
		dialog.getListView().performItemClick(null, position, position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected static void touch(View view, int action, float x, float y, long down, long at) {
		// One event with metaState 0. down and at are event times, so a gesture is a DOWN, then
		// MOVEs and an UP that share the same down time.
		MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Recycled right after dispatch, so views must not keep the event.
		event.recycle();
	}

	protected static String text(Activity activity, int id) {
		// The view must be a TextView; its text is returned as a plain String.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
