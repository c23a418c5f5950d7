/*
 * Launches RangingActivity with the main launcher intent through a full lifecycle setup, then
 * prints the log box text and the last URL the WebView loaded. Afterwards it cancels the
 * activity's timer so its task stops with the test. It asserts nothing; the printed lines are its
 * only output.
 */
package org.altbeacon.beaconreference;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does (the manifest's Application, then its launcher activity) and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		RangingActivity activity = Robolectric.buildActivity(RangingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		System.out.println("log box: " + ((EditText) activity.findViewById(R.id.rangingText)).getText());
		System.out.println("page: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
		((java.util.Timer) org.robolectric.util.ReflectionHelpers.getField(activity, "timer")).cancel();
	}
}
