// Stand-in for Google Mobile Ads, which Maven Central does not serve: only the members the app calls.
package com.google.android.gms.ads;

/**
 * A request for an ad. Nothing is fetched: the stand-in has no ad server.
 */
public class AdRequest {
    public static class Builder {
        /**
         * Drops the id; the real builder keeps it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
