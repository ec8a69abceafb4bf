/*
 * Keeps one preloaded app-open ad and shows it when the count of started activities goes from zero
 * to one. The constructor registers the lifecycle callbacks and starts the first load. The load
 * callback stores the ad in appOpenAd, and showAd takes the ad and clears the field. The ad's
 * full-screen callback then starts the next load, whether the ad was dismissed or failed to show.
 * If no ad has loaded by the time the app comes forward, that foreground passes without an ad.
 */
package com.telbevan.screenedgelighthemeapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an app-open ad each time the app comes to the foreground, that is when one of its
 * activities starts while none was started. The next ad is loaded once the shown one is dismissed.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private AppOpenAd appOpenAd;
    /**
     * Counts activities between onActivityStarted and onActivityStopped; zero means none of the
     * app's activities is started.
     */
    private int startedActivities = 0;
    String logTag = "adsLog";

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        // Later loads are started only from the full-screen callback set in showAd.
        loadAd();
    }

    private void loadAd() {
        AppOpenAd.load(application, application.getString(R.string.ad_manager_app_open), new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(logTag, loadAdError.getMessage());
                        appOpenAd = null;
                    }
                });
    }

    private void showAd(Activity activity) {
        AppOpenAd ad = appOpenAd;
        if (ad == null) {
            return;
        }
        // Cleared first, so the same ad is never shown twice.
        appOpenAd = null;
        // Both outcomes reload, because appOpenAd was cleared above and nothing else refills it.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                loadAd();
            }
        });
        ad.show(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count. From nothing started, 0 == 0 shows the ad and
        // the count becomes 1. A second activity starting then sees 1 and shows nothing.
        if (startedActivities++ == 0) {
            showAd(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
