/*
 * Checks the main screen apart from the VPN itself: spinner presets and their persistence, the
 * address input filter, the rate popup, outbound links, sharing, the launcher shortcut,
 * interstitial ads and analytics hits. It reuses the idle, mainScreen and text helpers from
 * DnsChangeTest. Results are read from what Robolectric records: started activities, broadcasts,
 * dialogs, toasts, and the log lines written under the Tracker and InterstitialAd tags.
 */
package com.valsalor.dnschangerh.activities;

import static com.valsalor.dnschangerh.activities.DnsChangeTest.idle;
import static com.valsalor.dnschangerh.activities.DnsChangeTest.mainScreen;
import static com.valsalor.dnschangerh.activities.DnsChangeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Spinner;

import com.valsalor.dnschangerh.R;
import com.valsalor.dnschangerh.api.StartAdblockHelperActivity;
import com.valsalor.dnschangerh.preferences.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the messages logged under the tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The spinner reports a new selection through a posted callback, so the idle is what makes the
     * screen react.
     */
    private static void choose(ChangeDNSActivity main, int position) {
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(position);
        idle();
    }

    @Test
    public void presetsFillReadOnlyFieldsAndChoiceIsRestored() {
        ActivityController<ChangeDNSActivity> controller = Robolectric.buildActivity(ChangeDNSActivity.class).setup();
        idle();
        ChangeDNSActivity main = controller.get();
        EditText dns1 = main.findViewById(R.id.dns1_edittext);
        // Position 3 is a preset: it fills both fields and uses TYPE_NULL to make dns1 take no
        // typing.
        choose(main, 3);
        assertEquals("180.76.76.76", dns1.getText().toString());
        assertEquals("223.5.5.5", text(main, R.id.dns2_edittext));
        assertEquals(InputType.TYPE_NULL, dns1.getInputType());

        choose(main, 0);
        // Position 0 is the typed choice, with a phone keypad.
        assertEquals(InputType.TYPE_CLASS_PHONE, dns1.getInputType());
        dns1.setText("9.9.9.9");
        // Typing into the field does not change the stored position.
        assertEquals(0, PreferenceManager.getSpinner());
        controller.pause().stop().destroy();

        // A fresh screen restores position 0, the typed dns1, and the dns2 left over from preset
        // 3.
        ChangeDNSActivity resumed = mainScreen();
        assertEquals(0, ((Spinner) resumed.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("9.9.9.9", text(resumed, R.id.dns1_edittext));
        assertEquals("223.5.5.5", text(resumed, R.id.dns2_edittext));
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) resumed.findViewById(R.id.dns1_edittext)).getInputType());
    }

    @Test
    public void fieldsTakeOnlyTheBeginningOfAnIpv4Address() {
        EditText dns1 = mainScreen().findViewById(R.id.dns1_edittext);
        // Each pair is the typed text and what the field keeps. A valid start such as 10.0.
        // survives, while 256 (over 255), a doubled dot or a leading dot is refused outright.
        String[][] cases = {{"10.0.", "10.0."}, {"255.255.255.255", "255.255.255.255"}, {"256", ""}, {"10..0", ""}, {".1", ""}};
        for (String[] c : cases) {
            dns1.setText("");
            // append feeds the text through the field's input filters as typing would, into a
            // field emptied each time.
            dns1.append(c[0]);
            // The typed text serves as the failure message.
            assertEquals(c[0], c[1], dns1.getText().toString());
        }
    }

    @Test
    public void ratePopupAtThirdStartUntilRated() {
        // Two earlier starts are recorded, so this screen's first click counts as the third.
        PreferenceManager.increaseStartCount();
        PreferenceManager.increaseStartCount();
        ChangeDNSActivity main = mainScreen();

        main.findViewById(R.id.start_stop_button).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The popup takes the place of the start, so no helper is launched.
        assertNull(shadowOf(app).getNextStartedActivity());
        popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(popup.isShowing());
        // Cancelling leaves rating undone, so the popup returns on the next click, and it sends a
        // tracker event.
        assertFalse(PreferenceManager.getRateCompleted());
        assertTrue(logs("Tracker").toString().contains("Rate popup canceled"));

        main.findViewById(R.id.start_stop_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferenceManager.getRateCompleted());

        // Drops whatever the popup's buttons launched, so the next activity read is the one the
        // start launched.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.start_stop_button).performClick();
        assertEquals(StartAdblockHelperActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // That is 2 from setup plus 1 for this start; the two clicks that showed the popup added
        // nothing.
        assertEquals(3, PreferenceManager.getStartCount());
    }

    @Test
    public void rateUsShowsToastAndOpensAppPage() {
        ChangeDNSActivity main = mainScreen();
        main.findViewById(R.id.rate_us_button).performClick();
        // The toast and the page open come from the same click.
        assertEquals(main.getString(R.string.give_us_stars), ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://app.example/like", view.getDataString());
    }

    @Test
    public void likeOpensAppUriWhenHandledElseWebPage() {
        ChangeDNSActivity main = mainScreen();
        main.findViewById(R.id.like_facebook_buttons).performClick();
        // No app handles the page's app URI yet, so the web address opens.
        assertEquals("http://page.example", shadowOf(app).getNextStartedActivity().getDataString());

        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "page.app";
        handler.activityInfo.name = "PageActivity";
        Intent appUri = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
        // Registering a handler for that exact intent makes the app URI resolvable, so the same
        // click now opens it instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(appUri, handler);
        main.findViewById(R.id.like_facebook_buttons).performClick();
        assertEquals(appUri.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void shareSendsText() {
        ChangeDNSActivity main = mainScreen();
        // Fires the options-menu item as a tap would; true means it was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shortcutRequestedOnce() {
        ActivityController<ChangeDNSActivity> controller = Robolectric.buildActivity(ChangeDNSActivity.class).setup();
        // A second resume must not send a second request, since the first one is remembered in
        // preferences.
        controller.pause().resume();
        int requests = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // This is the launcher action for adding a home-screen shortcut; its extras carry the
            // target intent and the label.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                requests++;
                Intent shortcut = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                assertEquals(ChangeDNSActivity.class.getName(), shortcut.getComponent().getClassName());
                assertEquals(app.getString(R.string.app_name), intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            }
        }
        assertEquals(1, requests);
        assertTrue(PreferenceManager.getShortcutAdded());
    }

    @Test
    public void interstitialShownOnceAfterStateBroadcastsAndReloaded() {
        ActivityController<ChangeDNSActivity> controller = Robolectric.buildActivity(ChangeDNSActivity.class).setup();
        idle();
        ChangeDNSActivity main = controller.get();
        // A state broadcast schedules the ad 1000 ms later: nothing shows at 999 ms, and one ad
        // shows at 1000 ms.
        app.sendBroadcast(new Intent("DNS_CHANGER_STOPPED"));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(logs("InterstitialAd").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, logs("InterstitialAd").size());
        // A fresh ad is loaded right after showing, ready for the next broadcast.
        assertTrue(main.mInterstitialAd.isLoaded());

        // Two broadcasts before the ad shows give one ad; none shows after the screen is gone
        app.sendBroadcast(new Intent("DNS_CHANGER_STARTED"));
        app.sendBroadcast(new Intent("DNS_CHANGER_STOPPED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, logs("InterstitialAd").size());
        app.sendBroadcast(new Intent("DNS_CHANGER_STOPPED"));
        idle();
        // The show for this third broadcast is still pending when the screen goes, and it never
        // happens.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, logs("InterstitialAd").size());
    }

    @Test
    public void screenViewsAndButtonEventsGoToTracker() {
        ChangeDNSActivity main = mainScreen();
        main.findViewById(R.id.start_stop_button).performClick();
        List<String> hits = logs("Tracker");
        // The first hit is the screen view sent as the screen opened, carrying the screen name;
        // the click adds an event after it.
        assertTrue(hits.get(0).contains("screenview") && hits.get(0).contains("CHANGE DNS ACTIVITY"));
        assertTrue(hits.get(1).contains("Start button pressed"));
    }
}
