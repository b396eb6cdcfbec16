/*
 * Drives BISDetectorManager against a BISServer started locally from stubs/beacons.txt, with
 * BISDetectorExample's scan and locationFix acting as the device. Delegate calls land in
 * delegateEvents and the server's event lines in serverEvents, so each test can check both the app
 * side and the server side of an enter or exit. setUp builds a fresh manager, server and delegate
 * per test, and tearDown stops ranging and the server so the next test starts unbound.
 */
package com.talnodor.android.beacon.detector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talnodor.android.beacon.detector.BISDetectorExample.locationFix;
import static com.talnodor.android.beacon.detector.BISDetectorExample.scan;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import bis.BISServer;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talnodor.android.beacon.detector")
public class BISDetectorManagerTest {

    // The manager's beacon lists and the latest fix are shared by all instances, so each test
    // scans beacons of its own, and only theExitCarriesTheLocationOfTheEnter gives a fix.
    private static final String UUID = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";
    private static final String OTHER_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    private static final String LOBBY_UUID = "fda50693-a4e2-4fb1-afcf-c6eb07647825";

    /**
     * A blocking queue lets a test wait, with a timeout, for a delegate call that may come after
     * scan returns; a null from poll means no call came.
     */
    private final BlockingQueue<String> delegateEvents = new LinkedBlockingQueue<>();
    /**
     * The server's handlers run on its own dispatcher thread, not the test thread, hence the
     * synchronized list.
     */
    private final List<String> serverEvents = Collections.synchronizedList(new ArrayList<>());
    private Context context;
    private HttpServer server;
    private BISDetectorManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Port 0 takes a free port, read back on the next line; the registry path is resolved
        // against the working directory.
        server = BISServer.start(0, Path.of("stubs/beacons.txt"), serverEvents::add);
        BISDetectorREST.setServerURL("http://localhost:" + server.getAddress().getPort());
        BISDetectorManager.setDelegate(new BISDetectorInternalDelegate() {
            @Override public void onBeaconEnter(String beaconId) { delegateEvents.add("enter " + beaconId); }
            @Override public void onBeaconExit(String beaconId) { delegateEvents.add("exit " + beaconId); }
        });
        manager = new BISDetectorManager();
    }

    @After
    public void tearDown() {
        manager.stopRanging();
        server.stop(0);
    }

    private void startRanging(String... uuids) {
        assertTrue(manager.setContextAndInit(context));
        manager.updateUUIDs(new ArrayList<>(Arrays.asList(uuids)));
        manager.startRanging();
    }

    private static Beacon beacon(String uuid, String major, String minor) {
        return new Beacon.Builder().setId1(uuid).setId2(major).setId3(minor).build();
    }

    private String nextDelegateEvent() throws InterruptedException {
        return delegateEvents.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void initialiseStartAndStopRanging() {
        // A null context must make init fail; the parser count is taken only after this call.
        assertFalse(manager.setContextAndInit(null));
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        int parsers = beaconManager.getBeaconParsers().size();
        assertTrue(manager.setContextAndInit(context));
        assertTrue(manager.setContextAndInit(context));
        // Counting first lets the test check that the two inits together added exactly two
        // parsers.
        assertEquals(parsers + 2, beaconManager.getBeaconParsers().size());
        assertTrue(beaconManager.isBound(manager));

        manager.updateUUIDs(new ArrayList<>(Arrays.asList(UUID, OTHER_UUID)));
        manager.startRanging();
        List<String> regions = beaconManager.getRangedRegions().stream()
                .map(region -> region.getUniqueId() + " " + region.getId1() + " " + region.getId2() + " " + region.getId3())
                .sorted().collect(Collectors.toList());
        // Regions are sorted before comparing; the uppercase UUID comes back lowercased, and null
        // major and minor leave the region open to any of them.
        assertEquals(Arrays.asList("BISDetector0 " + UUID.toLowerCase() + " null null",
                "BISDetector1 " + OTHER_UUID + " null null"), regions);

        manager.stopRanging();
        assertTrue(beaconManager.getRangedRegions().isEmpty());
        assertFalse(beaconManager.isBound(manager));
    }

    @Test
    public void enterOnceThenExitAfterThirtySeconds() throws Exception {
        startRanging(UUID);
        Beacon entrance = beacon(UUID, "1", "2");
        // The same beacon twice in one scan must still give just one enter.
        scan(context, entrance, entrance);
        assertEquals("enter entrance", nextDelegateEvent());
        scan(context, beacon(UUID, "1", "2"));
        assertNull(delegateEvents.poll(1, TimeUnit.SECONDS));

        // The last sighting was at 0 s: a scan at 29 s keeps the beacon, one at 31 s exits it, and
        // theExitCarriesTheLocationOfTheEnter shows exactly 30 s is enough.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        scan(context);
        assertNull(delegateEvents.poll(1, TimeUnit.SECONDS));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        scan(context);
        assertEquals("exit entrance", nextDelegateEvent());
    }

    @Test
    public void noDelegateCallForAnUnknownBeaconABadBodyOrAnUnreachableServer() throws Exception {
        // Three failing paths: a 404 for an unregistered beacon, a path the server has no context
        // for, and a stopped server; each uses a different major or minor so every scan shows a
        // beacon this test hasn't seen yet.
        startRanging(LOBBY_UUID);
        scan(context, beacon(LOBBY_UUID, "5", "5"));
        assertNull(delegateEvents.poll(1, TimeUnit.SECONDS));
        BISDetectorREST.setServerURL("http://localhost:" + server.getAddress().getPort() + "/nothing");
        scan(context, beacon(LOBBY_UUID, "10", "1"));
        assertNull(delegateEvents.poll(1, TimeUnit.SECONDS));
        server.stop(0);
        scan(context, beacon(LOBBY_UUID, "10", "2"));
        assertNull(delegateEvents.poll(1, TimeUnit.SECONDS));
        // The server records events only for beacons it answered with 200, so an empty list shows
        // none of the three posts was accepted.
        assertTrue(serverEvents.isEmpty());
    }

    @Test
    public void theExitCarriesTheLocationOfTheEnter() throws Exception {
        startRanging(UUID, OTHER_UUID);
        scan(context, beacon(UUID, "1", "3"));
        assertEquals("enter checkout", nextDelegateEvent());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        scan(context);
        assertEquals("exit checkout", nextDelegateEvent());

        // The fix comes only after checkout's enter, so checkout stores no location and only
        // parking's exit carries one.
        locationFix(context, 52.5, 13.25);
        scan(context, beacon(OTHER_UUID, "7", "9"));
        assertEquals("enter parking", nextDelegateEvent());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        scan(context);
        assertEquals("exit parking", nextDelegateEvent());
        // The server prints the latitude and longitude form values as sent, 52.5 and 13.25 giving
        // "52.5,13.25".
        assertEquals(Arrays.asList("enter checkout", "exit checkout", "enter parking", "exit parking 52.5,13.25"),
                serverEvents);
    }

    @Test
    public void beaconKeys() {
        Beacon beacon = beacon(UUID, "1", "2");
        assertArrayEquals(new String[] {UUID.toLowerCase(), "1", "2"}, BISDetectorManager.idsForBeacon(beacon));
        // A null beacon yields three empty strings and an empty key.
        assertArrayEquals(new String[] {"", "", ""}, BISDetectorManager.idsForBeacon(null));
        assertEquals("", BISDetectorManager.uniqueIdentifierForBeacon(null));
        Beacon hex = new Beacon.Builder().setId1("0x0102030405").build();
        // Traced: the 0x prefix is dropped, the missing id2 and id3 leave "0102030405__" to hash,
        // and the key is the plain id1, a colon, then that hash.
        assertEquals("0102030405:" + "0102030405__".hashCode(), BISDetectorManager.uniqueIdentifierForBeacon(hex));
    }
}
