// Stand-in for Google Mobile Ads, which Maven Central does not serve: only the members the app calls.
package com.google.android.gms.ads;

/**
 * Told of an interstitial's events.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
