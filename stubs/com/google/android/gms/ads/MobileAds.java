// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
// calls. It fetches and shows nothing; loads answer at once so the app's own ad code runs.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context) {
        initialize(context, null);
    }

    /** Reports completion at once: there is no SDK to start. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) listener.onInitializationComplete(new InitializationStatus());
    }
}
