/*
 * Announces state changes as implicit broadcasts with no extras. VPNService sends the started
 * action once its interface is established and the stopped action from onDestroy.
 * StaticContext.AppContext must be set before either call.
 */
package com.valsalor.dnschangerh.api;

import android.content.Intent;

import com.valsalor.dnschangerh.helper.StaticContext;

/**
 * Class to send intent-actions to broadcast to the system.
 */
public class IntentActionSender {
    public static void sendIntentAdblockStarted() {
        Intent intentAction = new Intent(APIKeys.ADBLOCK_STARTED_APIKEY);
        StaticContext.AppContext.sendBroadcast(intentAction);
    }

    public static void sendIntentAdblockStopped() {
        Intent intentAction = new Intent(APIKeys.ADBLOCK_STOPPED_APIKEY);
        StaticContext.AppContext.sendBroadcast(intentAction);
    }
}
