/*
 * Shows an animated logo, then opens MainPage and finishes itself. On screens whose height plus
 * navigation bar is above 1920 px, the logo gets a 50 dp top margin. The wait is 3 seconds,
 * skipped when MainPage.exitConfirmed is set.
 */
package com.telbevan.screenedgelighthemeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;

public class SplashPage extends Activity {
    private void setupSplashScreen() {
        ImageView logo = findViewById(R.id.ivA);
        logo.setAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_anim));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int totalHeight = metrics.heightPixels + ScreenEdgeSettings.getNavigationBarHeight(this);
        if (totalHeight > 1920) {
            ((RelativeLayout.LayoutParams) logo.getLayoutParams()).topMargin = ScreenEdgeSettings.dpToPx(50);
        }
        // Skip the splash delay when coming back after exiting from the main page
        if (MainPage.exitConfirmed) {
            navigateToMain();
        } else {
            // The no-argument Handler posts to the looper of the thread running onCreate, the main
            // thread.
            new Handler().postDelayed(() -> {
                navigateToMain();
            }, 3000);
        }
    }

    private void navigateToMain() {
        startActivity(new Intent(this, MainPage.class));
        // Finishing keeps the splash off the back stack, so back from MainPage does not return
        // here.
        finish();
    }

    @Override 
    public void onBackPressed() {
        // Ends the whole process with status 1 instead of just finishing this activity.
        System.exit(1);
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_splash);
        setupSplashScreen();
    }
}
