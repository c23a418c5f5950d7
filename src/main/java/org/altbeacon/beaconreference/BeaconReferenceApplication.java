/*
 * Configures the shared BeaconManager when the process starts, with scan periods and an extra
 * beacon layout, then starts background region monitoring and a power saver. The RegionBootstrap
 * calls back into the enter, exit and state methods. These send status text to a ranging activity
 * if one has registered through its setter. Otherwise, any region entry after the first posts a
 * notification that opens that activity. The registered activity reference is the only state
 * shared between activity code and these callbacks.
 */
package org.altbeacon.beaconreference;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconReferenceApplication extends Application implements BootstrapNotifier {
	private static final String TAG = "AndroidProximityReferenceApplication";
	private RegionBootstrap regionBootstrap;
    private BackgroundPowerSaver backgroundPowerSaver;
    /**
     * Set on the first region entry after the process starts and never reset in this class, so
     * only that first entry skips both the display message and the notification.
     */
    private boolean haveDetectedBeaconsSinceBoot = false;
    private MonitoringActivity monitoringActivity = null;
    /**
     * When non-null, region callbacks write to this activity's display instead of posting a
     * notification.
     */
    private RangingActivity rangingActivity = null;
    private boolean bUsedMonitoringActivity = false;

	@Override
	public void onCreate() {
		super.onCreate();
		BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
		// Scan periods are in milliseconds: 1 s while in the foreground and 5 s in the background,
		// where the longer period saves battery.
		beaconManager.setForegroundScanPeriod(1000l);
		beaconManager.setBackgroundScanPeriod(5000l);
		
		// iBeacon layout
		beaconManager.getBeaconParsers().add(new BeaconParser()
        .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
	
		Log.d(TAG, "setting up background monitoring for beacons and power saving");

        // Null identifiers are wildcards, so this region matches every beacon that any registered
        // parser decodes; the parser is added above so monitoring recognises that layout from its
        // first scan.
        Region region = new Region("backgroundRegion", null, null, null);
        // Constructing the bootstrap starts monitoring with this object as the receiver of the
        // region callbacks, and the field keeps it referenced for the life of the application.
        regionBootstrap = new RegionBootstrap(this, region);

        // Kept in a field; the power saver follows activity lifecycle changes and switches the
        // manager between the foreground and background scan periods set above.
        backgroundPowerSaver = new BackgroundPowerSaver(this);

	}

    /**
     * The first entry only sets the flag. Every later entry goes to the registered ranging
     * activity if there is one, else to a notification. For example, enter, exit, then enter again
     * with no activity registered posts exactly one notification.
     */
    public void didEnterRegion(Region region) {
		Log.d(TAG, "did enter region.");
        if (!haveDetectedBeaconsSinceBoot) {
			Log.d(TAG, "auto launching MainActivity");
			haveDetectedBeaconsSinceBoot = true;
        } else {
            if (rangingActivity != null) {
				rangingActivity.logToDisplay("传感器状态恢复");
            } else {
				Log.d(TAG, "Sending notification.");
                sendNotification();
            }
        }
    }

    /**
     * Exits are reported only while a ranging activity is registered; otherwise they are dropped.
     */
    public void didExitRegion(Region region) {
		if (rangingActivity != null) {
			rangingActivity.logToDisplay("无法连接传感器");
        }
    }

    /**
     * The raw state constant from the library is appended to the message unchanged.
     */
    public void didDetermineStateForRegion(int state, Region region) {
		if (rangingActivity != null) {
			rangingActivity.logToDisplay("传感器状态丢失 " + state);
		}
		
    }

	/**
	 * Tapping the notification launches RangingActivity through a TaskStackBuilder back stack.
	 * Because the notification id is always 1, a new notification replaces the previous one
	 * instead of stacking. FLAG_UPDATE_CURRENT reuses the request-code-0 pending intent.
	 */
	private void sendNotification() {
		NotificationCompat.Builder builder =
			new NotificationCompat.Builder(this)
				.setContentTitle("Indoor navigation Application")
				.setContentText("Navigation.")
				.setSmallIcon(R.drawable.ic_launcher);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		Intent resultIntent = new Intent(this, RangingActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
						);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, builder.build());
	}
	
	public void setMonitoringActivity(MonitoringActivity activity) {
		this.monitoringActivity = activity;
	}
	
	/**
	 * Passing null sends later region entries back to the notification path.
	 */
	public void setRangingActivity(RangingActivity activity) {
		this.rangingActivity = activity;
	}
}
