// Stand-in for Google Analytics, which Maven Central does not serve: only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out trackers. Hits go to the log and nowhere else.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /**
     * Ignores the context, which the real library uses.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
