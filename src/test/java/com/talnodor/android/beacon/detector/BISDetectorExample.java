package com.talnodor.android.beacon.detector;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The example: what an app does with the library, run under Robolectric, its Android host here.
 * It also plays the device: Bluetooth LE present, one location fix, one scan showing the given
 * beacons and, once the manager's clock has moved past 30 s, an empty scan.
 *
 *     java stubs/bis/BISServer.java 8080 stubs/beacons.txt
 *     mvn test -Dtest=BISDetectorExample -Dbis.server=http://localhost:8080 \
 *         -Dbis.beacons=UUID:MAJOR:MINOR,UUID:MAJOR:MINOR -Dbis.location=LAT,LNG
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talnodor.android.beacon.detector")
public class BISDetectorExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's package manager reports a feature only once it is set, so Bluetooth LE is
        // turned on first.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // The app's part.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The delegate is static and set before ranging starts, so no event is missed. The queue
        // takes calls from any thread.
        BISDetectorManager.setDelegate(new BISDetectorInternalDelegate() {
            @Override public void onBeaconEnter(String beaconId) { events.add("enter " + beaconId); }
            @Override public void onBeaconExit(String beaconId) { events.add("exit " + beaconId); }
        });
        BISDetectorREST.setServerURL(System.getProperty("bis.server"));
        BISDetectorManager manager = new BISDetectorManager();
        manager.setContextAndInit(context);
        List<Beacon> beacons = new ArrayList<>();
        // One entry per uuid, as the manager ranges one region per listed uuid.
        ArrayList<String> uuids = new ArrayList<>();
        for (String beacon : System.getProperty("bis.beacons").split(",")) {
            String[] ids = beacon.split(":");
            beacons.add(new Beacon.Builder().setId1(ids[0]).setId2(ids[1]).setId3(ids[2]).build());
            if (!uuids.contains(ids[0])) {
                uuids.add(ids[0]);
            }
        }
        manager.updateUUIDs(uuids);
        manager.startRanging();

        // The device's part.
        String[] latitudeAndLongitude = System.getProperty("bis.location").split(",");
        // The fix comes before the scan so the enter ties it to the beacons and their exits carry
        // it.
        locationFix(context, Double.parseDouble(latitudeAndLongitude[0]), Double.parseDouble(latitudeAndLongitude[1]));
        scan(context, beacons.toArray(new Beacon[0]));
        printEvents(events);
        // This moves past the manager's 30 s on Robolectric's clock. The empty scan after it lets
        // the exits show.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        scan(context);
        printEvents(events);

        manager.stopRanging();
    }

    /** Prints the delegate's events until none has come for two seconds. */
    private static void printEvents(BlockingQueue<String> events) throws InterruptedException {
        for (String event; (event = events.poll(2, TimeUnit.SECONDS)) != null; ) {
            System.out.println(event);
        }
    }

    /** Gives the location manager a GPS fix, as the device does. */
    static void locationFix(Context context, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the main Looper so the listener gets the fix before the next scan.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a scan to the range notifiers, as the library does after a real scan. */
    static void scan(Context context, Beacon... beacons) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        for (Region region : beaconManager.getRangedRegions()) {
            // A region with only a uuid matches any major and minor, so each region gets only
            // beacons of its uuid.
            List<Beacon> inRegion = Arrays.stream(beacons).filter(region::matchesBeacon).collect(Collectors.toList());
            for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
                // Empty lists are delivered too, which is how the manager learns a beacon is gone.
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
    }
}
