/*
 * Ranges beacons with the AltBeacon library for each configured UUID, keeps a per-UUID list of the
 * beacons judged to be in range across ranging callbacks, and reports each enter or exit to a REST
 * call on a new thread before passing the returned beacon id to a static delegate.
 * setContextAndInit must run first, because it creates the manager, registers the parsers and
 * binds; binding leads to onBeaconServiceConnect, which starts one region per UUID. The three
 * static collections and the delegate are shared by all instances. startRanging unbinds and
 * rebinds, so a fresh connect callback ranges whatever UUIDs updateUUIDs last stored.
 */
package com.talnodor.android.beacon.detector;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

class BISDetectorManager implements BeaconConsumer {

    /**
     * Static, so one delegate serves every instance; it is read from the worker threads started by
     * handleBeaconEnter and handleBeaconExit.
     */
    static BISDetectorInternalDelegate delegate = null;
    /**
     * 30 000 ms that a known beacon must stay unseen before it counts as exited.
     */
    private static final Long BEACON_EXIT_THRESHOLD = 1000l * 30l;
    private static final ArrayList<Region> regionsBeingRanged = new ArrayList<>();
    /**
     * Maps a key from uniqueIdentifierForBeacon to the last time, in milliseconds, that the beacon
     * was seen in a ranging callback.
     */
    private static final ConcurrentHashMap<String, Long> beaconsInRangeMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the region's first identifier string; each list holds the beacons currently treated
     * as in range for that UUID.
     */
    private static final ConcurrentHashMap<String, ArrayList<Beacon>> beaconsInRangeByUUID = new ConcurrentHashMap<>();

    public static void setDelegate(BISDetectorInternalDelegate _delegate) {
        delegate = _delegate;
    }

    Context context = null;
    BeaconManager beaconManager = null;
    /**
     * Read only when the service connects, so a change reaches ranging only after a rebind.
     */
    public ArrayList<String> uuids = new ArrayList<>();

    /**
     * Returns false only for a null context. A later call with a manager already created just
     * swaps the context, with no second parser registration or bind.
     */
    public boolean setContextAndInit(Context ctx) {
        if (ctx == null) {
            Log.e("BIS_BEACONS_MANAGER", "Context is null");
            return false;
        }
        context = ctx;

        if (beaconManager == null) {

            beaconManager = BeaconManager.getInstanceForApplication(context);

            // iBeacon layout
            String iBeaconLayout = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
            // In the AltBeacon layout syntax, the m: field matches fixed bytes, i: fields become
            // identifiers one to three, p: is the power byte and d: is a data field.
            beaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout(iBeaconLayout));

            // AltBeacon layout
            String altBeaconLayout = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";
            beaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout(altBeaconLayout));

            // Runs once, at first initialization, together with the parser setup.
            BISLocationListener.requestLocationUpdates(context);

            doBind();

        }

        return true;
    }

    public void updateUUIDs(ArrayList<String> _uuids) {
        // The copy keeps later changes to the caller's list from reaching this manager.
        uuids = new ArrayList<>(_uuids);
    }

    public void startRanging() {
        // Stopping first unbinds, so the following bind triggers a new onBeaconServiceConnect with
        // the current UUIDs.
        stopRanging();
        doBind();
    }

    public void stopRanging() {
        try {
            // regionsBeingRanged is not cleared here; onBeaconServiceConnect clears it before
            // building new regions.
            for(Region region : regionsBeingRanged) {
                beaconManager.stopRangingBeaconsInRegion(region);
            }
            undoBind();
        } catch (RemoteException e) {
            Log.e("BIS_BEACONS_MANAGER", "RemoteException: " + e.toString());
        }
    }

    public void doBind() {
        // The isBound check avoids binding the same consumer twice; undoBind mirrors it.
        if(beaconManager != null && !beaconManager.isBound(this)) {
            beaconManager.bind(this);
        }
    }

    public void undoBind() {
        if(beaconManager != null && beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }
    }

    @Override
    public void onBeaconServiceConnect() {

        // The notifier is installed again on every connect.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                // Regions here are always built with a UUID as the first identifier, and each UUID
                // gets its own tracked list.
                String uuidRegion = region.getId1().toString();
                ArrayList<Beacon> beaconsInRange = beaconsInRangeByUUID.get(uuidRegion);

                if(beaconsInRange == null) {
                    beaconsInRange = new ArrayList<>();
                    beaconsInRangeByUUID.put(uuidRegion, beaconsInRange);
                }

                // Works from snapshots, because the loops below remove from and add to the live
                // list they iterate against.
                ArrayList<Beacon> _beaconsInRange = new ArrayList<>(beaconsInRange);
                ArrayList<Beacon> _collection = new ArrayList<>(collection);

                // check if any of the already know beacons in range are still in range
                for (Beacon beaconInRange : _beaconsInRange) {

                    // First pass: beacons already tracked are either refreshed or aged toward
                    // exit.
                    String uidBeaconInRange = BISDetectorManager.uniqueIdentifierForBeacon(beaconInRange);

                    boolean isFound = false;
                    Beacon foundBeacon = null;

                    for (Beacon beaconInCollection : _collection) {
                        String uidBeaconInCollection = BISDetectorManager.uniqueIdentifierForBeacon(beaconInCollection);
                        if (uidBeaconInRange.equalsIgnoreCase(uidBeaconInCollection)) {
                            isFound = true;
                            foundBeacon = beaconInRange;
                            break;
                        }
                    }

                    // foundBeacon is set only together with isFound, so both conditions hold or
                    // fail together.
                    if (isFound && foundBeacon != null) {
                        Log.d("BIS_BEACONS_MANAGER", "beaconInRange :: " + uidBeaconInRange);
                        beaconsInRangeMap.put(uidBeaconInRange, System.currentTimeMillis());
                    } else {

                        // Not seen in this callback: the gap since the last sighting decides
                        // whether it has exited.
                        Long timeout = beaconsInRangeMap.get(uidBeaconInRange);

                        long diff = 0;

                        if(timeout > 0) {
                            diff = System.currentTimeMillis() - timeout;
                        }

                        Log.d("BIS_BEACONS_MANAGER", "beaconOutOfRange: " + uidBeaconInRange + " ::: " + diff);

                        // For example, last seen at 100 000 ms and now 131 000 ms gives a diff of
                        // 31 000, which exits. A diff of 20 000 keeps the beacon listed until a
                        // later callback.
                        if(diff >= BEACON_EXIT_THRESHOLD) {
                            // Removes from the live list, not the snapshot, so the current pass
                            // still sees the old entries.
                            beaconsInRange.remove(beaconInRange);
                            beaconsInRangeMap.remove(uidBeaconInRange);
                            handleBeaconExit(beaconInRange);
                        }
                    }

                }

                // Second pass: beacons in the callback that are not yet tracked are added and
                // reported as entered.
                for (Beacon beaconInCollection : _collection) {
                    String uidBeaconInCollection = BISDetectorManager.uniqueIdentifierForBeacon(beaconInCollection);
                    boolean isKnown = false;
                    for (Beacon beaconInRange : _beaconsInRange) {
                        String uidBeaconInRange = BISDetectorManager.uniqueIdentifierForBeacon(beaconInRange);
                        if (uidBeaconInCollection.equalsIgnoreCase(uidBeaconInRange)) {
                            isKnown = true;
                            break;
                        }
                    }
                    if (!isKnown) {
                        beaconsInRange.add(beaconInCollection);
                        // Refreshes the snapshot so that a duplicate of the same beacon later in
                        // this collection is seen as known and not entered twice.
                        _beaconsInRange = new ArrayList<>(beaconsInRange);

                        beaconsInRangeMap.put(uidBeaconInCollection, System.currentTimeMillis());

                        handleBeaconEnter(beaconInCollection);
                    }
                }

            }
        });
        // Region monitoring callbacks are empty; presence is decided only by the ranging logic
        // above.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {

            }

            @Override
            public void didExitRegion(Region region) {

            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {

            }
        });

        // With no UUIDs nothing is ranged, and the previous region list is kept.
        if(uuids.size() > 0) {

            regionsBeingRanged.clear();

            try {
                for(int n = 0; n < uuids.size(); n++) {
                    String uuid = uuids.get(n);
                    // A unique id per index, such as BISDetector0, plus the lowercased UUID. Null
                    // major and minor make the region match every beacon with that UUID.
                    Region region = new Region("BISDetector" + n, Identifier.parse(uuid.toLowerCase()), null, null);
                    regionsBeingRanged.add(region);
                    beaconManager.startRangingBeaconsInRegion(region);
                }

            } catch (RemoteException e) {
                Log.e("BIS_BEACONS_MANAGER", "RemoteException: " + e.toString());
            }
        }
    }

    /**
     * The REST call and JSON handling run on a new thread, so the ranging callback returns without
     * waiting.
     */
    private void handleBeaconEnter(final Beacon b) {
        Thread thread = new Thread() {
            @Override public void run() {
                String jsonDataString = BISDetectorREST.notifyAboutBeaconEnter(b);
                String beaconId  = null;
                try {
                    JSONObject jsonDataObject = new JSONObject(jsonDataString);
                    // A code other than 200 returns early, so the delegate hears nothing. A parse
                    // failure leaves beaconId null, which also skips the delegate.
                    if (jsonDataObject.getInt("code") != 200) {
                        Log.e("BIS_BEACONS_MANAGER", "Unsuccessful API Response occurred" + jsonDataString);
                        return;
                    } else {
                        beaconId = jsonDataObject.getJSONObject("data").getString("beaconId");
                    }
                } catch (JSONException ex) {
                    Log.e("BIS_BEACONS_MANAGER", "Failed to parse JSON" + ex.getMessage());
                }

                if (delegate != null && beaconId != null) {
                    // The location step uses the local unique key, not the server's beaconId, and
                    // happens only on enter after a successful response.
                    BISLocationListener.assignLocationToBeaconId(BISDetectorManager.uniqueIdentifierForBeacon(b));
                    delegate.onBeaconEnter(beaconId);
                }
            }
        };
        thread.start();
    }

    /**
     * Mirrors handleBeaconEnter, with no location step.
     */
    private void handleBeaconExit(final Beacon b) {
        Thread thread = new Thread() {
            @Override public void run() {
                String jsonDataString = BISDetectorREST.notifyAboutBeaconExit(b);

                String beaconId  = null;
                try {
                    JSONObject jsonDataObject = new JSONObject(jsonDataString);
                    if (jsonDataObject.getInt("code") != 200) {
                        Log.e("BIS_BEACONS_MANAGER", "Unsuccessful API Response occurred" + jsonDataString);
                        return;
                    } else {
                        beaconId = jsonDataObject.getJSONObject("data").getString("beaconId");
                    }
                } catch (JSONException ex) {
                    Log.e("BIS_BEACONS_MANAGER", "Failed to parse JSON" + ex.getMessage());
                }

                if (delegate != null && beaconId != null) {
                    delegate.onBeaconExit(beaconId);
                }
            }
        };
        thread.start();
    }

    /**
     * Always returns three strings, with an empty string for each missing identifier; for example,
     * a beacon with only one identifier gives {uuid, "", ""}, and a null beacon gives three empty
     * strings.
     */
    public static String[] idsForBeacon(final Beacon beacon) {

        String[] result = null;

        if(beacon == null) {
            result = new String[] {"", "", ""};
        } else {
            Identifier id1 = beacon.getIdentifiers().size() > 0 ? beacon.getId1() : null;
            Identifier id2 = beacon.getIdentifiers().size() > 1 ? beacon.getId2() : null;
            Identifier id3 = beacon.getIdentifiers().size() > 2 ? beacon.getId3() : null;

            String uuid = id1 != null ? id1.toString() : "";
            String major = id2 != null ? id2.toString() : "";
            String minor = id3 != null ? id3.toString() : "";

            result = new String[] {uuid, major, minor};
        }

        return result;
    }

    /**
     * Builds the key used in beaconsInRangeMap and in both ranging passes. A beacon with UUID u,
     * major 1 and minor 2 gives u + ":" + the hashCode of "u_1_2".
     */
    public static String uniqueIdentifierForBeacon(final Beacon beacon) {

        String result = "";

        if(beacon == null) {
            result = "";
        } else {

            String[] strings = BISDetectorManager.idsForBeacon(beacon);

            String uuid = strings[0];
            String major = strings[1];
            String minor = strings[2];

            // Here we remove the "0x" if its present
            if (uuid.contains("0x")) {
                uuid = uuid.replace("0x", "");
            }

            if (major.contains("0x")) {
                major = major.replace("0x", "");
            }

            if (minor.contains("0x")) {
                minor = minor.replace("0x", "");
            }

            // The key is the uuid plus the hash code of uuid_major_minor
            String uniqueId = uuid + "_" + major + "_" + minor;
            // String.hashCode is an int and may be negative, so the key can contain a minus sign.
            int uniqueIdHash = uniqueId.hashCode();

            result = uuid + ":" + uniqueIdHash;
        }


        return result;
    }

    /**
     * The library calls these three BeaconConsumer methods during bind and unbind; each uses
     * whatever context setContextAndInit stored last.
     */
    @Override
    public Context getApplicationContext() {
        return this.context;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        this.context.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return this.context.bindService(intent, serviceConnection, flags);
    }
}
