/*
 * Drives VPN start and stop end to end under Robolectric. A click or a broadcast queues
 * StartAdblockHelperActivity; startVpnService runs it and builds VPNService from the service
 * intent it produced, keeping the controller in the service field. The started and stopped
 * broadcasts may come from a worker thread, so awaitBroadcast polls for them and then idles so the
 * screen sees them. stopLeftService tears down whatever a test left running.
 */
package com.valsalor.dnschangerh.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsalor.dnschangerh.R;
import com.valsalor.dnschangerh.api.APIKeys;
import com.valsalor.dnschangerh.api.StartAdblockHelperActivity;
import com.valsalor.dnschangerh.service.ServiceManager;
import com.valsalor.dnschangerh.service.VPNService;
import com.valsalor.dnschangerh.stubs.ShadowVpnDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;

/**
 * Start and stop through the main screen and through the intent API. The test plays the host's
 * part: it opens the activity and creates the service that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsChangeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Non-null from startVpnService until the service is destroyed; stopLeftService relies on this
     * to know whether cleanup is due.
     */
    private ServiceController<VPNService> service;

    /**
     * Runs every main-looper task that is due now, so posted work such as receiver calls and view
     * updates has happened before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Package-visible for the other screen tests, and works for buttons and edit fields too, since
     * both are TextViews.
     */
    static String text(ChangeDNSActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ChangeDNSActivity mainScreen() {
        ChangeDNSActivity activity = Robolectric.buildActivity(ChangeDNSActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Takes the next started activity, which must be the helper, and runs it with that same
     * intent.
     */
    private StartAdblockHelperActivity openStartedHelper() {
        Intent helper = shadowOf(app).getNextStartedActivity();
        assertEquals(StartAdblockHelperActivity.class.getName(), helper.getComponent().getClassName());
        return Robolectric.buildActivity(StartAdblockHelperActivity.class, helper).setup().get();
    }

    /**
     * Needs a start already requested. A null prepare result means the VPN permission counts as
     * granted, so the helper starts VPNService at once; the method returns only after the started
     * broadcast.
     */
    private void startVpnService() throws InterruptedException {
        ShadowVpnService.setPrepareResult(null);
        openStartedHelper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VPNService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(VPNService.class, started).create().startCommand(0, 1);
        awaitBroadcast(APIKeys.ADBLOCK_STARTED_APIKEY);
    }

    /**
     * Checks up to 100 times at 50 ms intervals, about 5 s in all, then fails with the action as
     * the message.
     */
    private void awaitBroadcast(String action) throws InterruptedException {
        for (int i = 0; i < 100 && !broadcast(action); i++) {
            Thread.sleep(50);
        }
        assertTrue(action, broadcast(action));
        idle();
    }

    /**
     * Searches every broadcast since the test began, and the list is never cleared, so an earlier
     * broadcast of the same action also counts.
     */
    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The host destroys the service once it has stopped itself. */
    private void destroyStoppedService() throws InterruptedException {
        // The service must have called stopSelf on its own; destroying it is then the host's part,
        // and the stopped broadcast is awaited only after that.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        awaitBroadcast(APIKeys.ADBLOCK_STOPPED_APIKEY);
        assertFalse(ServiceManager.isWorking());
    }

    @After
    public void stopLeftService() throws InterruptedException {
        // Set only when a test left a running service; the idle lets the stop broadcast reach the
        // service before the stopped check.
        if (service != null) {
            ServiceManager.stop();
            idle();
            destroyStoppedService();
        }
    }

    @Test
    public void startEstablishesThePairShownAndLocksTheScreen() throws Exception {
        ChangeDNSActivity main = mainScreen();
        main.findViewById(R.id.start_stop_button).performClick();
        assertEquals(main.getString(R.string.connecting), text(main, R.id.state_text));

        startVpnService();
        // The interface got exactly the two shown addresses, dns1 first.
        assertEquals(Arrays.asList(text(main, R.id.dns1_edittext), text(main, R.id.dns2_edittext)), ShadowVpnDevice.dnsServers);
        assertEquals(main.getString(R.string.connected), text(main, R.id.state_text));
        assertEquals(main.getString(R.string.STOP), text(main, R.id.start_stop_button));
        assertFalse(main.findViewById(R.id.dns1_edittext).isEnabled());
        assertFalse(main.findViewById(R.id.dns2_edittext).isEnabled());
    }

    @Test
    public void fieldWithoutFourPartsGetsErrorAndStartsNothing() {
        ChangeDNSActivity main = mainScreen();
        EditText dns1 = main.findViewById(R.id.dns1_edittext);
        EditText dns2 = main.findViewById(R.id.dns2_edittext);
        dns1.setText("10.0.0");
        // 10.0.0 has only three parts, so dns1 is marked and no helper is queued.
        main.findViewById(R.id.start_stop_button).performClick();

        assertEquals(main.getString(R.string.dns_not_valid_message), dns1.getError().toString());
        assertNull(dns2.getError());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(main.getString(R.string.not_connected), text(main, R.id.state_text));

        // Three dots, but an empty last or middle part
        dns1.setText("10.0.0.");
        dns2.setText("10.0.0.1");
        dns2.getText().delete(5, 6);
        main.findViewById(R.id.start_stop_button).performClick();
        assertNotNull(dns2.getError());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopWhileRunningDisconnects() throws Exception {
        ChangeDNSActivity main = mainScreen();
        main.findViewById(R.id.start_stop_button).performClick();
        startVpnService();

        main.findViewById(R.id.start_stop_button).performClick();
        assertEquals(main.getString(R.string.disconnecting), text(main, R.id.state_text));
        idle();
        destroyStoppedService();
        assertEquals(main.getString(R.string.not_connected), text(main, R.id.state_text));
        assertEquals(main.getString(R.string.START), text(main, R.id.start_stop_button));
        assertTrue(main.findViewById(R.id.dns1_edittext).isEnabled());
    }

    @Test
    public void spinnerKeepsStoredChoiceWhileRunning() throws Exception {
        // A controller is kept so the screen can be destroyed at the end; until then the looper
        // never goes idle.
        ActivityController<ChangeDNSActivity> controller = Robolectric.buildActivity(ChangeDNSActivity.class).setup();
        idle();
        ChangeDNSActivity main = controller.get();
        main.findViewById(R.id.start_stop_button).performClick();
        startVpnService();
        String dns1 = text(main, R.id.dns1_edittext);

        Spinner spinner = main.findViewById(R.id.spinner);
        spinner.setSelection(3);
        // Each revert lays the spinner out again, so the looper never idles while the screen lives.
        for (int i = 0; i < 20; i++) {
            // A fixed number of tasks, since idle() would not return here.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The selection falls back to 1, the choice stored when the service started, and dns1
        // keeps the server in use.
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(dns1, text(main, R.id.dns1_edittext));
        // Ends the relayouts so that idle() in the cleanup can return.
        controller.pause().stop().destroy();
    }

    @Test
    public void intentApiStartsAndStopsTheService() throws Exception {
        app.sendBroadcast(new Intent(APIKeys.START_ADBLOCK_APIKEY));
        idle();
        startVpnService();
        assertTrue(ServiceManager.isWorking());
        // These two servers reach the interface without any screen to supply them.
        assertEquals(Arrays.asList("123.207.137.88", "223.5.5.5"), ShadowVpnDevice.dnsServers);

        app.sendBroadcast(new Intent(APIKeys.STOP_ADBLOCK_APIKEY));
        idle();
        destroyStoppedService();
    }

    @Test
    public void intentApiWithoutPermissionAsksAndStartsOnceGranted() {
        app.sendBroadcast(new Intent(APIKeys.START_ADBLOCK_APIKEY));
        idle();
        StartAdblockHelperActivity helper = openStartedHelper();

        // The helper has asked for the VPN permission and waits; it neither finishes nor starts
        // the service before an answer comes.
        ShadowActivity.IntentForResult ask = shadowOf(helper).getNextStartedActivityForResult();
        assertFalse(helper.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        // Granting with RESULT_OK makes the helper start VPNService and finish.
        shadowOf(helper).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(VPNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(helper.isFinishing());
    }

    @Test
    public void destroyWithoutStopReleasesWorkerAndReceiver() throws Exception {
        app.sendBroadcast(new Intent(APIKeys.START_ADBLOCK_APIKEY));
        idle();
        startVpnService();
        service.destroy();
        service = null;
        awaitBroadcast(APIKeys.ADBLOCK_STOPPED_APIKEY);

        // Any worker thread named DNS Changer must end within 2 s of destruction.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("DNS Changer".equals(thread.getName())) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
        // No receiver of the stop action may be VPNService or one of its inner classes, whose
        // names begin with VPNService's name.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(APIKeys.STOP_ADBLOCK_APIKEY))) {
            assertFalse(receiver.getClass().getName().startsWith(VPNService.class.getName()));
        }
    }
}
