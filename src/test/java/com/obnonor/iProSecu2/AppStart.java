/*
 * Starts StandIn on StandIn.DEFAULT_PORTS, launches iProSecuMainMenu under Robolectric, and idles
 * the main looper so posted work has run. It then lays the window out at 480 by 800, draws it into
 * a bitmap saved as a PNG, and prints every visible non-empty text. StandIn is stopped in a
 * finally block even when a step throws.
 */
package com.obnonor.iProSecu2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * Starts the program: the stand-ins on their default loopback ports, then the app from its
 * launcher activity. Saves target/screenshot.png and prints the texts on the screen. Run with
 * mvn -q test -Dtest=AppStart (it is left out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		int[] ports = StandIn.DEFAULT_PORTS;
		StandIn standIn = StandIn.start(ports[0], ports[1], ports[2], ports[3]);
		try {
			Activity screen = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
			// Runs what setup posted to the main thread before the screen is captured.
			shadowOf(Looper.getMainLooper()).idle();
			View root = screen.getWindow().getDecorView();
			// The decor view is measured and laid out by hand to exactly 480x800, so the bitmap
			// and the layout share one known size.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			// The NATIVE graphics mode set on the class lets this draw real pixels into the
			// bitmap.
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
				// PNG is lossless, so the quality of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen " + screen.getClass().getSimpleName() + " (target/screenshot.png):");
			printTexts(root);
		} finally {
			standIn.stop();
		}
	}

	private static void printTexts(View view) {
		// A hidden or gone view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			// Depth first, in each group's child order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
