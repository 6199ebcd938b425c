// Stand-in for Google Analytics, which Maven Central does not serve: only the members the app calls.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Sends hits: each one is written to the log with the tracker's current screen name, and sent
 * nowhere else.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        // Only logged; the real Tracker sends hits to Google Analytics.
        Log.i(TAG, trackingId + " " + hit);
    }
}
