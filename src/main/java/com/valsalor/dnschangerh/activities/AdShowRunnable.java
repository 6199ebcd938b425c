/*
 * Shows the activity's interstitial at once if it has loaded and the static loaded flag is set;
 * otherwise it starts the activity's 500 ms retry loop.
 */
package com.valsalor.dnschangerh.activities;

import com.valsalor.dnschangerh.StaticStates;

class AdShowRunnable implements Runnable {
    final ChangeDNSActivity activity;

    AdShowRunnable(ChangeDNSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.mInterstitialAd.isLoaded() && StaticStates.IS_ACTIVITY_LOADED) {
            activity.mInterstitialAd.show();
        } else {
            activity.showAdWhenLoaded(0);
        }
    }
}
