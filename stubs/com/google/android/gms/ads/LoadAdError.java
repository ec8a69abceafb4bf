// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
// calls. It fetches and shows nothing; loads answer at once so the app's own ad code runs.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
