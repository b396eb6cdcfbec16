package com.talnodor.android.beacon.detector;

import android.location.Location;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.altbeacon.beacon.Beacon;
import org.json.JSONObject;

/**
 * Client of the beacon server. Each call posts the beacon's uuid, major and minor as a form and
 * returns the response body, the error body for a non-2xx status. When the server can't be
 * reached, it returns a JSON body whose code isn't 200.
 */
class BISDetectorREST {

    /**
     * Until this is set, every post fails. "null/beacons/enter" has no protocol, so new URL throws
     * MalformedURLException, which is an IOException, and the code-0 body comes back.
     */
    private static String serverURL = null;

    public static void setServerURL(String url) {
        serverURL = url;
    }

    public static String notifyAboutBeaconEnter(Beacon b) {
        return post("/beacons/enter", formForBeacon(b));
    }

    public static String notifyAboutBeaconExit(Beacon b) {
        String form = formForBeacon(b);
        // The location stored at the beacon's enter, if there was a fix then.
        Location location = BISLocationListener.locationForBeaconId(BISDetectorManager.uniqueIdentifierForBeacon(b));
        if (location != null) {
            // Double.toString gives only digits, '.', '-' and 'E', which need no form encoding. A
            // fix at 52.5, 13.25 adds "&latitude=52.5&longitude=13.25".
            form += "&latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude();
        }
        return post("/beacons/exit", form);
    }

    private static String formForBeacon(Beacon b) {
        String[] ids = BISDetectorManager.idsForBeacon(b);
        try {
            return "uuid=" + URLEncoder.encode(ids[0], "UTF-8")
                    + "&major=" + URLEncoder.encode(ids[1], "UTF-8")
                    + "&minor=" + URLEncoder.encode(ids[2], "UTF-8");
        } catch (IOException e) {
            // Every Java platform supports UTF-8, so this UnsupportedEncodingException is not
            // expected.
            throw new IllegalStateException(e);
        }
    }

    private static String post(String path, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverURL + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream gives null when the error response has no body, hence the null check
            // in the loop.
            try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e("BIS_BEACONS_MANAGER", "Beacon server unreachable: " + e.toString());
            // JSONObject.quote escapes the exception text so this body stays valid JSON.
            return "{\"code\":0,\"message\":" + JSONObject.quote(e.toString()) + "}";
        }
    }
}
