/*
 * Turns the start action from another program into a launch of StartAdblockHelperActivity; the
 * stop action is handled by the receiver that VPNService registers while it runs.
 */
package com.valsalor.dnschangerh.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsalor.dnschangerh.helper.StaticContext;

/**
 * Class to listen for API-Broadcasts of the DNS Changer.
 */

public class APIBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case APIKeys.START_ADBLOCK_APIKEY:
                Intent startAdblockActivity = new Intent(StaticContext.AppContext, StartAdblockHelperActivity.class);
                // Starting an activity from the application context requires
                // FLAG_ACTIVITY_NEW_TASK; the other flags keep the helper out of history, recents
                // and transitions.
                startAdblockActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                StaticContext.AppContext.startActivity(startAdblockActivity);
                break;
            case APIKeys.STOP_ADBLOCK_APIKEY:
                break;
        }
    }
}
