package com.talnodor.android.beacon.detector;

/**
 * Told by BISDetectorManager of each beacon enter and exit that the beacon server confirmed, with
 * the server's beaconId. The app implements it and hands it in through setDelegate.
 */
interface BISDetectorInternalDelegate {

    /**
     * beaconId is the server's name for the beacon, such as "entrance", not its uuid.
     */
    void onBeaconEnter(String beaconId);

    void onBeaconExit(String beaconId);
}
