/*
 * A static front for the VPN service that needs no activity of its own: start launches a helper
 * activity from the application context, stop sends a broadcast, and isWorking reads VPNService's
 * static flag.
 */
package com.valsalor.dnschangerh.service;

import android.content.Intent;

import com.valsalor.dnschangerh.api.APIKeys;
import com.valsalor.dnschangerh.api.StartAdblockHelperActivity;
import com.valsalor.dnschangerh.helper.StaticContext;

/**
 * Starts and stops VPNService and tells whether it runs.
 */
public class ServiceManager {
    /**
     * Goes through StartAdblockHelperActivity, which asks for the VPN permission where needed.
     */
    public static void start() {
        Intent startAdblockActivity = new Intent(StaticContext.AppContext, StartAdblockHelperActivity.class);
        // Required when an activity is started from a non-activity context such as this one.
        startAdblockActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StaticContext.AppContext.startActivity(startAdblockActivity);
    }

    public static void stop() {
        StaticContext.AppContext.sendBroadcast(new Intent(APIKeys.STOP_ADBLOCK_APIKEY));
    }

    public static boolean isWorking() {
        return VPNService.isRunning;
    }
}
