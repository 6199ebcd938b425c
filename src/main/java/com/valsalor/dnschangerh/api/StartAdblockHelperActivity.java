/*
 * Obtains VPN consent and then starts VPNService. VpnService.prepare returns an intent only while
 * the user has not yet approved this app; in that case onCreate shows the consent dialog, and
 * onActivityResult starts the service if the user approves. Otherwise onCreate calls
 * onActivityResult directly with RESULT_OK. In both cases the activity finishes afterwards.
 */
package com.valsalor.dnschangerh.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valsalor.dnschangerh.service.VPNService;

/**
 * API for other programs to start the adblock.
 * Calls VpnService.prepare and asks for the VPN permission if it is needed.
 */
public class StartAdblockHelperActivity extends AppCompatActivity {
    private Intent vpnServiceIntent;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            startService(vpnServiceIntent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnServiceIntent = new Intent(this, VPNService.class);
        Intent prepareVpnService = VpnService.prepare(getApplicationContext());
        if (prepareVpnService != null) {
            // Finishes in onActivityResult, once the user has answered
            startActivityForResult(prepareVpnService, 0);
        } else {
            // The request code and data are ignored, so this direct call with RESULT_OK is enough.
            onActivityResult(0, Activity.RESULT_OK, null);
        }
    }
}
