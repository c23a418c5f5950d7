/*
 * Declares Bluetooth LE on the package manager and clears the static BeaconManager instance and
 * RangingActivity's myTTS. Both happen before the application's own onCreate runs, so that setup
 * builds them again for each test's application.
 */
package org.altbeacon.beaconreference;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.altbeacon.beacon.BeaconManager;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric's stand-in device: it has Bluetooth LE; statics that outlive one test are reset. */
public class TestBeaconReferenceApplication extends BeaconReferenceApplication {
	@Override
	public void onCreate() {
		shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(RangingActivity.class, "myTTS", null);
		super.onCreate();
	}
}
