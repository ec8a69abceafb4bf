// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
// calls. It fetches and shows nothing; loads answer at once so the app's own ad code runs.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdManagerInterstitialAd extends InterstitialAd {
    /** Answers at once with a loaded ad. */
    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        // The SDK calls back later; this does before load returns.
        callback.onAdLoaded(new AdManagerInterstitialAd());
    }
}
