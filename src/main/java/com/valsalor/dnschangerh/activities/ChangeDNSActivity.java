/*
 * Main screen where the user picks a preset or types two IPv4 DNS addresses, then starts or stops
 * the DNS service through ServiceManager and sees whether it is connected. Every edit and spinner
 * choice is written to PreferenceManager as it happens, and onResume reads them back. The
 * service's start and stop broadcasts reach this screen only between onResume and onPause; each
 * one recolours the UI from ServiceManager.isWorking() and schedules an interstitial ad. onCreate
 * must run initViews before setSpinner, editTextListener and setClickListeners, because those use
 * the view fields it fills. Start presses are counted, and the third press shows a rating popup in
 * place of starting until rating is marked done.
 */
package com.valsalor.dnschangerh.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsalor.dnschangerh.DNSChanger;
import com.valsalor.dnschangerh.R;
import com.valsalor.dnschangerh.api.APIKeys;
import com.valsalor.dnschangerh.preferences.PreferenceManager;
import com.valsalor.dnschangerh.service.ServiceManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import fr.ganfra.materialspinner.MaterialSpinner;

import info.hoang8f.widget.FButton;

public class ChangeDNSActivity extends AppCompatActivity {

    private FButton mStartStopButton, mRateUsButton, mLikeFacebookButton;
    private LinearLayout mDNSChangerLinearLayout;

    private EditText mDNS1, mDNS2;

    /**
     * Package-private so AdShowRunnable can reach it. It is created in loadAds and reloaded after
     * each close, so every show after the first has a fresh ad waiting.
     */
    InterstitialAd mInterstitialAd;
    private MaterialSpinner mSpinner;

    private TextView mStateText;
    /**
     * Filled at the end of initViews. setUIEnabled and setUIDisabled use it only on API 21 and up,
     * to colour the status bar.
     */
    private Window window;
    /**
     * Stays null when the theme has no support action bar, which is why both UI-state methods
     * check it before recolouring.
     */
    private ActionBar actionBar;
    private Tracker mTracker;
    /**
     * All ad retries go through this one handler, so removeCallbacksAndMessages(null) can clear
     * every pending check at once. It is bound to the looper of the thread that constructs the
     * activity.
     */
    private final Handler mAdHandler = new Handler();

    private void addShortcut() {
        // addShortcut runs on every resume, but this flag limits the install broadcast to one
        // send.
        if (!PreferenceManager.getShortcutAdded()) {
            createShortcutIcon();
        }
    }

    private void createShortcutIcon() {
        Intent shortcutIntent = new Intent(this, ChangeDNSActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher));
        // Launcher install-shortcut broadcast. sendBroadcast does not report whether any launcher
        // handled it, so the flag on the next lines is set regardless.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        this.sendBroadcast(addIntent);
        PreferenceManager.setShortcutCompleted();
    }

    private void editTextListener() {
        mDNS1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This also fires for setText calls made by loadLastState and setDNSEditText, so
                // preset addresses are stored the same way as typed ones.
                PreferenceManager.setDNS1(mDNS1.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mDNS2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                PreferenceManager.setDNS2(mDNS2.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initViews() {
        mStartStopButton = findViewById(R.id.start_stop_button);
        mRateUsButton = findViewById(R.id.rate_us_button);
        mLikeFacebookButton = findViewById(R.id.like_facebook_buttons);
        mDNSChangerLinearLayout = findViewById(R.id.dnschanger_linear_layout);
        mSpinner = findViewById(R.id.spinner);
        mDNS1 = findViewById(R.id.dns1_edittext);
        mDNS2 = findViewById(R.id.dns2_edittext);
        mStateText = findViewById(R.id.state_text);

        // Only allow (partial) IPv4 addresses whose parts do not exceed 255
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only insertions are checked. A deletion has an empty source range and returns
                // null, which accepts it, so the user can always erase.
                if (end > start) {
                    String destTxt = dest.toString();
                    // source holds only the inserted fragment, so the filter rebuilds the text the
                    // field would contain after the edit and checks that instead.
                    String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                    // The pattern allows one to four dot-separated groups of 1 to 3 digits, with
                    // an optional trailing dot. For example "10." passes, while ".1" and
                    // "1.2.3.4.5" are rejected. Returning "" drops the insertion.
                    if (!resultingTxt.matches("^\\d{1,3}(\\." +
                            "(\\d{1,3}(\\." +
                            "(\\d{1,3}(\\." +
                            "(\\d{1,3})?)?)?)?)?)?")) {
                        return "";
                    } else {
                        // Java's split drops trailing empty strings, so "10." yields only "10" and
                        // Integer.valueOf never receives "". Typing "6" after "25" gives "256",
                        // which is over 255 and is rejected, while "192.168.15" passes.
                        String[] splits = resultingTxt.split("\\.");
                        for (String split : splits) {
                            if (Integer.valueOf(split) > 255) {
                                return "";
                            }
                        }
                    }
                }
                return null;
            }
        };
        // The filter keeps no state of its own, so one instance serves both fields.
        mDNS1.setFilters(filters);
        mDNS2.setFilters(filters);

        window = getWindow();
    }

    private void loadAds() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloads after each close so the next show has an ad ready.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    private void loadLastState() {
        // Restores the spinner and both addresses. The setText calls fire the text watchers, which
        // write the same values back to preferences.
        mSpinner.setSelection(PreferenceManager.getSpinner());
        mDNS1.setText(PreferenceManager.getDNS1());
        mDNS2.setText(PreferenceManager.getDNS2());
    }

    private void openMarket() {
        Toast.makeText(this, R.string.give_us_stars, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://app.example/like"));
        startActivity(intent);
    }

    /**
     * Listens for the actions the service broadcasts. Registration failures are ignored.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        // Only these two service actions wake UIUpdateReceiver. Registration here is paired with
        // unRegisterBroadcast in onPause.
        filter.addAction(APIKeys.ADBLOCK_STARTED_APIKEY);
        filter.addAction(APIKeys.ADBLOCK_STOPPED_APIKEY);

        try {
            this.registerReceiver(UIUpdateReceiver, filter);
        } catch (Exception e) {
        }
    }

    private void requestNewInterstitial() {
        // The two listed test devices receive test ads rather than live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("TEST_DEVICE_ID_1")
                .addTestDevice("TEST_DEVICE_ID_2")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void setActionBar() {
        if (getSupportActionBar() != null) {
            actionBar = getSupportActionBar();
            actionBar.setElevation(4);
        }
    }

    private void setClickListeners() {
        mStartStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopButtonPressed();
            }
        });

        mRateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket();
            }
        });

        mLikeFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchFacebook();
            }
        });
    }

    private void setDNSEditText(String dns1, String dns2) {
        mDNS1.setText(dns1);
        mDNS2.setText(dns2);
        // TYPE_NULL stops typing into a field that holds a preset. The default branch of the
        // spinner listener restores a phone-style keypad when the custom entry is chosen.
        mDNS1.setInputType(InputType.TYPE_NULL);
        mDNS2.setInputType(InputType.TYPE_NULL);
    }

    private void setSpinner() {
        String[] items = new String[]{
                getString(R.string.custom_dns),
                "Google DNS",
                "Open DNS",
                "Yandex DNS",
                "Level3 DNS"
        };
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While the service runs, any new choice is reverted to the stored position, so
                // the addresses in use cannot change mid-session. The position is saved only when
                // the service is stopped.
                if (ServiceManager.isWorking()) {
                    mSpinner.setSelection(PreferenceManager.getSpinner());
                } else {
                    PreferenceManager.setSpinner(position);
                    // The switch matches on the item's label, not its position. Entry 0 is the
                    // localised custom label, so it reaches the default branch and makes both
                    // fields editable again without changing their text.
                    switch (parent.getItemAtPosition(position).toString()) {
                        case "Google DNS":
                            setDNSEditText("203.0.113.88", "202.141.176.93");
                            break;
                        case "Open DNS":
                            setDNSEditText("202.141.176.93", "202.141.162.123");
                            break;
                        case "Yandex DNS":
                            setDNSEditText("180.76.76.76", "223.5.5.5");
                            break;
                        case "Level3 DNS":
                            setDNSEditText("223.5.5.5", "180.76.76.76");
                            break;
                        case "Comodo Secure DNS":
                            setDNSEditText("8.26.56.26", "8.20.247.20");
                            break;
                        default:
                            mDNS1.setInputType(InputType.TYPE_CLASS_PHONE);
                            mDNS2.setInputType(InputType.TYPE_CLASS_PHONE);
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Stopped-state look: primary colours and the START label. It re-enables the start button that
     * startStopButtonPressed disabled while waiting for the service, and unlocks both address
     * fields.
     */
    private void setUIDisabled() {
        mDNSChangerLinearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        mRateUsButton.setButtonColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        mLikeFacebookButton.setButtonColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        mStartStopButton.setButtonColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        mStartStopButton.setText(getString(R.string.START));
        mStateText.setText(R.string.not_connected);
        mStartStopButton.setEnabled(true);
        mDNS1.setEnabled(true);
        mDNS2.setEnabled(true);

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        }

        // Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * Running-state look, mirroring setUIDisabled with the stop colours and STOP label. Both
     * address fields are locked so the addresses cannot be edited while the service uses them.
     */
    private void setUIEnabled() {
        mDNSChangerLinearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.stopLightColor));
        mRateUsButton.setButtonColor(ContextCompat.getColor(this, R.color.stopButtonColor));
        mLikeFacebookButton.setButtonColor(ContextCompat.getColor(this, R.color.stopButtonColor));
        mStartStopButton.setButtonColor(ContextCompat.getColor(this, R.color.stopButtonColor));
        mStartStopButton.setText(getString(R.string.STOP));
        mStateText.setText(R.string.connected);
        mDNS1.setEnabled(false);
        mDNS2.setEnabled(false);
        mStartStopButton.setEnabled(true);

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.stopLightColor)));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.stopLightColor));
        }
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        startActivity(intent);
    }

    // Retries until the interstitial has loaded, then shows it
    void showAdWhenLoaded(int time) {
        // Each failed check calls showAdWhenLoaded(0) again, which polls every 500 ms with no
        // limit until the ad loads or onDestroy clears the handler.
        final Runnable r = new Runnable() {
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    showAdWhenLoaded(0);
                }
            }
        };
        // One wait at a time: a newer broadcast replaces the pending one
        mAdHandler.removeCallbacksAndMessages(null);
        // The delay is time plus 500 ms. A call with 0 waits 500 ms, and the receiver's call with
        // 500 waits 1000 ms.
        mAdHandler.postDelayed(r, time + 500);
    }

    private void showRatePopup() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.rate_to_use_popup_message))
                .setPositiveButton(getString(R.string.rate_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(""));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                        // Rating is marked done once the button is pressed, whether or not an
                        // activity opened, because a failed start is swallowed just above.
                        PreferenceManager.setRateCompleted();
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Rate popup accepted")
                                .build());
                    }
                })
                .setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining leaves the start count at 2 and rating unset, so every later
                        // start press shows this popup again.
                        dialog.cancel();
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Rate popup canceled")
                                .build());
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void startStopButtonPressed() {
        // The button stays disabled and the text shows a transitional state until the service's
        // broadcast arrives and updateUI resets both.
        if (ServiceManager.isWorking()) {
            ServiceManager.stop();
            mStartStopButton.setEnabled(false);
            mStateText.setText(R.string.disconnecting);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Stop button pressed")
                    .build());
        } else {
            if (isDNSValid()) {
                // The count rises only on real starts. With counts 0 and 1 the service starts, and
                // the third press, at count 2, shows the popup instead. Neither popup button
                // starts the service, so the user must press start again.
                if (PreferenceManager.getStartCount() == 2 && !PreferenceManager.getRateCompleted()) {
                    showRatePopup();
                } else {
                    ServiceManager.start();
                    mStartStopButton.setEnabled(false);
                    mStateText.setText(R.string.connecting);
                    PreferenceManager.increaseStartCount();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Start button pressed")
                            .build());
                }
            }
        }
    }

    private void unRegisterBroadcast() {
        try {
            // unregisterReceiver throws if the receiver is not registered, for example after a
            // failed registration. That exception is swallowed here.
            this.unregisterReceiver(UIUpdateReceiver);
        } catch (Exception e) {
        }
    }

    private void updateUI() {
        // The state is read from ServiceManager, not from the broadcast's action. That makes this
        // usable both from the receiver and from onResume, which covers broadcasts missed while
        // paused.
        if (ServiceManager.isWorking()) {
            setUIEnabled();
        } else {
            setUIDisabled();
        }
    }

    public boolean isDNSValid() {
        // Four parts of 1-3 digits; the input filter keeps each part within 255
        boolean dns1Valid = mDNS1.getText().toString().matches("\\d{1,3}(\\.\\d{1,3}){3}");
        boolean dns2Valid = mDNS2.getText().toString().matches("\\d{1,3}(\\.\\d{1,3}){3}");

        // Both fields are checked before returning, so errors appear on both at once instead of
        // stopping at the first.
        if (!dns1Valid) {
            mDNS1.setError(getString(R.string.dns_not_valid_message));
        }

        if (!dns2Valid) {
            mDNS2.setError("Please enter a valid DNS!");
        }

        return dns1Valid && dns2Valid;
    }

    public final void launchFacebook() {
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        String facebookUrl = "fb://page/000000000000000";
        facebookIntent.setData(Uri.parse(facebookUrl));

        final PackageManager packageManager = getPackageManager();
        // Checks whether any installed app can open the app-specific page URI. If none can, the
        // intent is switched to the web page address before launching.
        List<ResolveInfo> list = packageManager.queryIntentActivities(facebookIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) {
            facebookUrl = "http://page.example";
            facebookIntent.setData(Uri.parse(facebookUrl));
        }

        startActivity(facebookIntent);
    }

    private final BroadcastReceiver UIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either action triggers the same refresh, followed by an ad check after 1000 ms.
            updateUI();
            showAdWhenLoaded(500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics tracker comes from the application class and is needed before any button
        // press or resume sends hits.
        mTracker = ((DNSChanger) getApplication()).getDefaultTracker();
        setContentView(R.layout.activity_main);
        setActionBar();
        initViews();
        setSpinner();
        editTextListener();
        setClickListeners();
        // Must run before any broadcast can call showAdWhenLoaded, because the retry loop reads
        // mInterstitialAd. It is safe here since the receiver is registered only in onResume.
        loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the wait for the interstitial, which would otherwise keep this screen alive
        mAdHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every return, since service broadcasts sent while paused were never
        // received.
        updateUI();
        loadLastState();
        registerBroadcast();
        // A screen-view hit is sent on each resume, not only on first creation.
        addShortcut();

        mTracker.setScreenName("CHANGE DNS ACTIVITY");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
