/*
 * Runs once per process before any of the app's activities or services. It stores the application
 * context in StaticContext, then prepares preferences, and builds on first request the single
 * analytics tracker that the screens share.
 */
package com.valsalor.dnschangerh;

import android.app.Application;

import com.valsalor.dnschangerh.helper.StaticContext;
import com.valsalor.dnschangerh.preferences.PreferenceManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The Application. Sets the static context and the preferences that the rest of the app relies on,
 * and holds the one analytics tracker.
 */
public class DNSChanger extends Application {
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        StaticContext.AppContext = getApplicationContext();
        PreferenceManager.preparePrefs();
    }

    /**
     * Synchronized, so two first callers cannot both see null and create two trackers.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }
}
