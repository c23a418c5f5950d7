/*
 * Declares an activity with no code of its own, only Activity's inherited behaviour.
 */
package org.altbeacon.beaconreference;

import android.app.Activity;

public class MonitoringActivity extends Activity {
}
