/*
 * Splash screen that hides the action bar and slides the icon and app name in. After 2000 ms it
 * opens ChangeDNSActivity and finishes itself, so it never stays in the back stack. Back presses
 * are swallowed, so the timer is the only way out of this screen. It sends a screen-view analytics
 * hit on each resume.
 */
package com.valsalor.dnschangerh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsalor.dnschangerh.DNSChanger;
import com.valsalor.dnschangerh.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SplashActivity extends AppCompatActivity {

    private ImageView mComodoIcon;
    private TextView mAppName;
    private Tracker mTracker;

    private Animation animSlideDown, animSlideUp, animSlideDownLogoText;

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Loads the slide animations from resources. playAnims starts two of them on the icon and the
     * name.
     */
    private void initAnims() {
        animSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        animSlideDownLogoText= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_logo_text);
        animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
    }

    private void initViews() {
        mComodoIcon = findViewById(R.id.splash_comodo_icon);
        mAppName = findViewById(R.id.splash_app_name_text);
    }

    private void playAnims() {
        mComodoIcon.startAnimation(animSlideDown);
        mAppName.startAnimation(animSlideDownLogoText);

        // The handler is bound to the looper of the thread running onCreate. The 2000 ms delay
        // starts at the same time as the slide animations.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startChangeDNSActivity();
            }
        }, 2000);
    }

    /**
     * Empty body, so the back key does nothing here and the user cannot leave before the timer
     * fires.
     */
    public void onBackPressed() {

    }


    private void startChangeDNSActivity() {
        Intent intent = new Intent(this, ChangeDNSActivity.class);
        startActivity(intent);
        // Finishing the splash means Back on the main screen does not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((DNSChanger) getApplication()).getDefaultTracker();
        setContentView(R.layout.activity_splash);
        hideActionBar();
        initViews();
        initAnims();
        playAnims();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("SPLASH SCREEN");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
