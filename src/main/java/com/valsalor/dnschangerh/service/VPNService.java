/*
 * Runs a VPN interface that applies the two DNS servers stored in PreferenceManager.
 * onStartCommand registers a receiver for the stop action and starts a worker thread. That thread
 * establishes the interface, announces the start, opens a protected local datagram channel and
 * then idles until shouldRun turns false. stopThisService ends the service, and onDestroy
 * announces the stop, calling stopThisService itself if it has not run yet.
 */
package com.valsalor.dnschangerh.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.valsalor.dnschangerh.R;
import com.valsalor.dnschangerh.api.APIKeys;
import com.valsalor.dnschangerh.api.IntentActionSender;
import com.valsalor.dnschangerh.preferences.PreferenceManager;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class VPNService extends VpnService {
    /**
     * Set true when the worker thread is created and false in onDestroy; the flag is static, so
     * all instances share it.
     */
    static boolean isRunning;
    private Thread mThread;
    private ParcelFileDescriptor mInterface;
    private Builder builder = new Builder();
    /**
     * Serves as the loop condition of the worker thread, and also tells onDestroy whether
     * stopThisService has already run.
     */
    private boolean shouldRun = true;
    private DatagramChannel tunnel;

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(APIKeys.STOP_ADBLOCK_APIKEY);
        try {
            // Registration failures are swallowed, so the service still starts even without the
            // stop receiver.
            registerReceiver(stopServiceReceiver, intentFilter);
        } catch (Exception e) {
        }
    }

    private void stopThisService() {
        shouldRun = false;
        try {
            tunnel.close();
            mInterface.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mThread != null) {
            // Interrupting wakes the thread from its 100 ms sleep at once instead of waiting for
            // the next check of shouldRun.
            mThread.interrupt();
        }
        try {
            // This throws if the receiver was never registered; the exception is ignored, so
            // stopping always reaches stopSelf.
            unregisterReceiver(stopServiceReceiver);
        } catch (Exception e) {
        }
        stopSelf();
    }

    private final BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String apiKey = intent.getAction();
            if (apiKey.equals(APIKeys.STOP_ADBLOCK_APIKEY)) {
                stopThisService();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start keeps the running thread and interface
        if (mThread != null) {
            return START_STICKY;
        }
        isRunning = true;
        registerBroadcast();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // establish returns the tun descriptor for an interface with one address in a
                    // /24 and both stored DNS servers; the servers are read here, at start time.
                    mInterface = builder.setSession(getText(R.string.app_name).toString()).addAddress("192.168.0.1", 24).addDnsServer(PreferenceManager.getDNS1()).addDnsServer(PreferenceManager.getDNS2()).establish();
                    IntentActionSender.sendIntentAdblockStarted();

                    tunnel = DatagramChannel.open();
                    tunnel.connect(new InetSocketAddress("127.0.0.1", 8087));
                    // protect keeps this socket's traffic outside the VPN, so it is not routed
                    // back into the interface.
                    protect(tunnel.socket());

                    while (shouldRun) {
                        // The thread does no packet work; it only polls every 100 ms and keeps the
                        // interface open until a stop.
                        Thread.sleep(100);
                    }
                } catch (InterruptedException interruptedException) {
                    try {
                        if (mInterface != null) {
                            mInterface.close();
                            mInterface = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } catch (Exception normalException) {
                    try {
                        if (mInterface != null) {
                            mInterface.close();
                            mInterface = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // No VPN: onDestroy releases the rest and announces the stop
                    stopSelf();
                    return;
                } catch (Throwable throwable) {
                    try {
                        if (mInterface != null) {
                            mInterface.close();
                            mInterface = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Errors are rethrown only after the interface has been closed, so the
                    // descriptor is released even when the thread dies.
                    throw throwable;
                }
                try {
                    if (mInterface != null) {
                        mInterface.close();
                        mInterface = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "DNS Changer");
        mThread.start();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // Destroyed without the stop broadcast, e.g. when the VPN is revoked
        if (shouldRun) {
            stopThisService();
        }
        // Sent on every destroy, including after the worker thread failed to establish the VPN.
        IntentActionSender.sendIntentAdblockStopped();
    }
}
