package com.talnodor.android.beacon.detector;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the phone's latest location, and ties it to a beacon's uniqueIdentifierForBeacon key when
 * the beacon enters, so the exit report of that beacon can carry it to the server.
 */
class BISLocationListener implements LocationListener {

    private static volatile Location latestLocation = null;
    private static final ConcurrentHashMap<String, Location> locationsByBeaconId = new ConcurrentHashMap<>();

    public static void requestLocationUpdates(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Zero time and zero distance ask for every GPS fix. Updates come on the calling thread's
        // Looper, which that thread must have.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new BISLocationListener());
    }

    public static void assignLocationToBeaconId(String beaconId) {
        Location location = latestLocation;
        if (location != null) {
            // With no fix yet nothing is stored, and an earlier fix kept for this key stays.
            locationsByBeaconId.put(beaconId, location);
        }
    }

    public static Location locationForBeaconId(String beaconId) {
        return locationsByBeaconId.get(beaconId);
    }

    @Override
    public void onLocationChanged(Location location) {
        latestLocation = location;
    }
}
