/*
 * Runs once when the process starts: it initialises the Mobile Ads SDK with a completion callback
 * that does nothing, then creates an AppOpenManager bound to this application.
 */
package com.telbevan.screenedgelighthemeapp;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, new OnInitializationCompleteListener() { 
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });
        new AppOpenManager(this);
    }
}
