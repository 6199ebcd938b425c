/*
 * Follows the launcher path into the app and pins the splash hand-off to the exact millisecond.
 * This works because Robolectric's clock moves only when the test idles the looper.
 */
package com.valsalor.dnschangerh.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.valsalor.dnschangerh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Starts the app as the launcher does: SplashActivity, then after 2000 ms the main screen.
     */
    @Test
    public void launcherStartsSplashThenMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Finds the manifest's launcher activity; asSubclass fails the test unless that activity
        // is SplashActivity or a subclass.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends SplashActivity> launcherActivity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(SplashActivity.class);
        ActivityController<? extends SplashActivity> splash = Robolectric.buildActivity(launcherActivity, launch).create();
        // Taken before start; the clock stands still until it is idled, so the hand-off falls due
        // at this moment.
        long handOff = SystemClock.uptimeMillis() + 2000;
        splash.start().resume().visible();
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("SPLASH SCREEN"));

        // Back neither ends the splash early nor cancels the pending hand-off.
        splash.get().onBackPressed();
        // Runs the clock to 1 ms before the deadline, and nothing has happened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(handOff - 1 - SystemClock.uptimeMillis()));
        assertFalse(splash.get().isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The last millisecond fires the hand-off: the splash finishes and has started the main
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChangeDNSActivity.class.getName(), next.getComponent().getClassName());

        // The main screen opens idle: not connected, with the start button shown.
        ChangeDNSActivity main = Robolectric.buildActivity(ChangeDNSActivity.class, next).setup().get();
        assertEquals(main.getString(R.string.not_connected), DnsChangeTest.text(main, R.id.state_text));
        assertTrue(main.findViewById(R.id.start_stop_button).isShown());
    }
}
