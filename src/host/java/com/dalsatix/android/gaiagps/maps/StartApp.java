/*
 * Robolectric test that drives the launch path the way a device would: it builds the splash
 * activity, takes the intent that activity started, and builds MapActivity from that intent. It
 * then advances the main looper in 100 ms steps for about three seconds so posted and delayed work
 * can run. Afterwards it walks the window's view tree for visible texts, prints the map
 * component's centre and zoom, and renders the decor view into a bitmap that it saves as PNG.
 */
package com.dalsatix.android.gaiagps.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.activity.SplashScreenActivity;
import com.nutiteq.components.WgsPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way its host would (README: the start command) and shows the map screen:
 * the launcher activity, then the activity it starts, with the main looper run past the delayed
 * setup. Prints the visible texts, centre and zoom, and saves target/map-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Set before any activity is built, so the splash activity's setup already sees mounted
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Returns the intent the splash screen passed to startActivity; the test relies on it
		// being non-null, since the println below dereferences it.
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("launcher " + splash.getLocalClassName() + " started " + next.getComponent().getClassName()
				+ (splash.isFinishing() ? " and finished" : ""));

		// Building MapActivity from the splash's own intent keeps the action and extras that a
		// real launch would deliver.
		MapActivity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
		// Thirty rounds of 100 ms: idleFor runs the looper tasks due within each window, and the
		// real sleep gives background threads wall time to post their results, about 3 s in all.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}

		View screen = map.getWindow().getDecorView();
		printTexts(screen);
		WgsPoint centre = map.getMapComponent().getMiddlePoint();
		System.out.println("map centre " + centre.getLat() + ", " + centre.getLon() + " zoom " + map.getMapComponent().getZoom());

		// Width and height come from the layout pass done by setup(); NATIVE graphics mode makes
		// draw() produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and the target directory must
		// already exist or FileOutputStream throws.
		File png = new File("target/map-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to " + png.getAbsolutePath());
	}

	/**
	 * Depth-first walk. Returning before the recursion means an invisible or gone view hides its
	 * whole subtree, and TextViews with empty text are skipped.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
