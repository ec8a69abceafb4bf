/*
 * Runs the app's home screen: three image buttons, a native ad slot sized by screen height, and a
 * back-key flow that first asks for a rating and later asks to confirm exit. Taps on the LED and
 * magical buttons pass through a 500 ms debounce, an optional MIUI battery-saver prompt, an
 * auto-start permission check and a one-time zip download before their page opens. Settings
 * screens opened along the way report back through ActivityLauncher callbacks or onActivityResult.
 * Those handlers clear clickInProgress and replay the same button tap, so the chain resumes where
 * it stopped. ScreenEdgeSettings supplies the rate counter and the permission and unzip flags that
 * decide each branch.
 */
package com.telbevan.screenedgelighthemeapp;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telbevan.screenedgelighthemeapp.borderdraw.ActivityLauncher;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.borderdraw.ZipDownloadTask;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class MainPage extends AppCompatActivity {
    public static boolean batterySettingsOpened = false;
    ActivityLauncher<Intent, ActivityResult> activityLauncher;
    /**
     * Set when the user confirms exit. SplashPage reads it to skip its 3-second delay for as long
     * as the process lives.
     */
    public static boolean exitConfirmed = false;
    TextView nativeExitView;
    ImageView ledButton;
    ImageView magicalButton;
    ImageView optionButton;
    /**
     * The ad now on screen. showNativeAd and onDestroy destroy it, so at most one ad is held at a
     * time.
     */
    private NativeAd nativeAd;
    /**
     * Cleared by either rate-dialog button, so later back presses on this instance go straight to
     * the exit dialog.
     */
    private boolean rateDialogEnabled = true;
    /**
     * Works with lastClickTime as the debounce in handleButtonClick. Only the options path, the
     * settings callbacks and onActivityResult reset it to false.
     */
    private boolean clickInProgress = false;
    private long lastClickTime = 0;

    /**
     * Both buttons close the dialog. Rate now sets the counter to 3, the threshold onBackPressed
     * checks, and opens the store listing. Maybe later adds one to the counter, so a counter at 2
     * reaches 3 and the rate prompt stops appearing.
     */
    private void onRateDialogClick(Dialog dialog, ImageView rateNowButton, ImageView maybeLaterButton, View v) {
        this.rateDialogEnabled = false;
        dialog.dismiss();
        if (v.getId() == rateNowButton.getId()) {
            ScreenEdgeSettings.setShowRate(3);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            return;
        }
        if (v.getId() == maybeLaterButton.getId()) {
            ScreenEdgeSettings.setShowRate(ScreenEdgeSettings.getShowRate() + 1);
        }
    }

    /**
     * Used by the menu's rate dialog, which has no maybe-later button; it leaves the rate counter
     * unchanged.
     */
    private void onRateNowClick(Dialog dialog, View v) {
        dialog.dismiss();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
    }

    /**
     * Sets exitConfirmed before finishing, so a later SplashPage in the same process opens
     * MainPage at once.
     */
    private void onExitYesClick(Dialog dialog, View v) {
        dialog.dismiss();
        exitConfirmed = true;
        finish();
    }

    /**
     * Always builds the rate dialog first. If the counter has reached 3, or a rate button was
     * already used on this instance, that dialog is dropped and an exit dialog is built in its
     * place. The rate dialog ignores outside touches, but the back key can still cancel it, and
     * that leaves rateDialogEnabled set.
     */
    @Override 
    public void onBackPressed() {
        Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        // FEATURE_NO_TITLE has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        final ImageView maybeLaterButton = dialog.findViewById(R.id.ivNegative);
        final ImageView rateNowButton = dialog.findViewById(R.id.ivPositive);
        final Dialog rateDialog = dialog;
        View.OnClickListener onRateDialogClick = v -> {
            onRateDialogClick(rateDialog, rateNowButton, maybeLaterButton, v);
        };
        rateNowButton.setOnClickListener(onRateDialogClick);
        maybeLaterButton.setOnClickListener(onRateDialogClick);
        // After the rate prompt was shown enough times, ask for exit confirmation instead
        if (ScreenEdgeSettings.getShowRate() >= 3 || !rateDialogEnabled) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.exit_dialog);
            // Neither the back key nor an outside touch closes the exit dialog; only No or Yes
            // does.
            dialog.setCancelable(false);
            ImageView noButton = dialog.findViewById(R.id.no);
            ImageView yesButton = dialog.findViewById(R.id.yes);
            final Dialog exitDialog = dialog;
            noButton.setOnClickListener(v -> {
                exitDialog.dismiss();
            });
            yesButton.setOnClickListener(v -> {
                onExitYesClick(exitDialog, v);
            });
        } else {
            // Only the rate dialog gets the dimmed background.
            ScreenEdgeSettings.applyDimBackground(dialog);
        }
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.page_main);
        this.nativeExitView = findViewById(R.id.tv_nativeexit);
        loadNativeAd();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Size the native ad area by the full screen height
        int height = metrics.heightPixels + getNavBarHeight();
        // Example: heightPixels 2210 plus a 130 px bar gives 2340, above 1920, so the slot is 320
        // dp tall. A total of exactly 1280 falls through to the 250 dp case.
        if (height > 1920) {
            this.nativeExitView.getLayoutParams().height = (int) dpToPx(320.0f);
        } else if (height <= 1920 && height > 1280) {
            this.nativeExitView.getLayoutParams().height = (int) dpToPx(300.0f);
        } else {
            this.nativeExitView.getLayoutParams().height = (int) dpToPx(250.0f);
        }
        // Must follow setContentView, because it looks up the buttons in that layout.
        initViews();
    }

    @Override
    protected void onDestroy() {
        NativeAd ad = this.nativeAd;
        if (ad != null) {
            ad.destroy();
        }
        super.onDestroy();
    }

    private void initViews() {
        // The new instance is not kept; only its constructor runs before the static calls below.
        new ScreenEdgeSettings(this);
        // openBatterySettings launches through this field, so it has to be set before any button
        // tap.
        this.activityLauncher = ActivityLauncher.forActivityResult(this);
        ScreenEdgeSettings.setNotificationEnabled(this, true);
        this.optionButton = findViewById(R.id.ivOption);
        this.ledButton = findViewById(R.id.ivLed);
        this.magicalButton = findViewById(R.id.ivMagical);
        // Each button gets its own listener, and all of them call handleButtonClick, which tells
        // the buttons apart by view identity.
        this.optionButton.setOnClickListener(createClickListener());
        this.ledButton.setOnClickListener(createClickListener());
        this.magicalButton.setOnClickListener(createClickListener());
    }

    /**
     * A tap is dropped only when both hold: under 500 ms since the last accepted tap, and
     * clickInProgress still set. Example: after a LED launch at 1000 ms, a tap at 1300 ms is
     * dropped, while one at 1600 ms passes even though the flag was never cleared.
     */
    private void handleButtonClick(View v) {
        // Ignore repeated taps within 500 ms while a click is being handled
        if (SystemClock.elapsedRealtime() - this.lastClickTime < 500 && this.clickInProgress) {
            return;
        }
        this.lastClickTime = SystemClock.elapsedRealtime();
        this.clickInProgress = true;
        // The options button only opens a popup, so the flag is cleared at once.
        if (v == this.optionButton) {
            this.clickInProgress = false;
            showOptionsMenu();
            return;
        }
        Intent intent = null;
        if (v == this.ledButton) {
            // 101 and 201 tie results back to the LED button; the magical branch uses 102 and 202.
            // Each early return leaves clickInProgress set until a callback or onActivityResult
            // clears it and replays the tap; otherwise, after 500 ms, the next tap goes through.
            if (!isBatterySaverOk(101)) {
                return;
            }
            if (!ScreenEdgeSettings.requestAutoStartPermission(this, 201)) {
                return;
            }
            // Until the archive is marked unzipped, the download task runs first and its callback
            // opens the page.
            if (!ScreenEdgeSettings.isUnzipped()) {
                new ZipDownloadTask(this, "Screen.zip", "z6rt9ljvwyc1kh", () -> {
                    openLedPage();
                }).execute();
                return;
            } else {
                intent = new Intent(this, LedBorderPage.class);
            }
        } else if (v == this.magicalButton) {
            if (!isBatterySaverOk(102)) {
                return;
            }
            if (!ScreenEdgeSettings.requestAutoStartPermission(this, 202)) {
                return;
            }
            if (!ScreenEdgeSettings.isUnzipped()) {
                new ZipDownloadTask(this, "Screen.zip", "z6rt9ljvwyc1kh", () -> {
                    openMagicalPage();
                }).execute();
                return;
            } else {
                intent = new Intent(this, MagicalPage.class);
            }
        } else {
            // A tap on any other view does nothing.
            return;
        }
        startActivity(intent);
    }

    /**
     * Only on MIUI, and only until Ok has been pressed once, this shows a prompt that can't be
     * cancelled and returns false. Cancel does not set the flag, so the prompt comes back on the
     * next tap.
     */
    private boolean isBatterySaverOk(int requestCode) {
        if (ScreenEdgeSettings.isMiui() && !ScreenEdgeSettings.isPermissionChecked()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please select Battery saver->No restriction option, otherwise wallpaper movement will stop working.");
            alertDialog.setPositiveButton("Ok", (dialog, which) -> {
                openBatterySettings(requestCode, dialog, which);
            });
            alertDialog.setNegativeButton("Cancel", null);
            alertDialog.show();
            return false;
        }
        return true;
    }

    private void openBatterySettings(int requestCode, DialogInterface dialog, int which) {
        // Set before the launch, so the prompt does not appear again, whichever settings screen
        // opens and whatever the user does there.
        ScreenEdgeSettings.setPermissionChecked(true);
        try {
            batterySettingsOpened = true;
            Intent intent = new Intent();
            // If the power-keeper screen can't be launched, the catch opens this package's
            // app-details settings page instead.
            intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            intent.putExtra("package_name", getPackageName());
            intent.putExtra("package_label", getText(R.string.app_name));
            // The result code is not checked; either way the callback replays the original tap.
            activityLauncher.launch(intent, result -> {
                onBatteryResult(requestCode, result);
            });
        } catch (Exception e) {
            batterySettingsOpened = true;
            Intent detailsIntent = new Intent();
            detailsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            detailsIntent.setData(Uri.fromParts("package", getPackageName(), null));
            activityLauncher.launch(detailsIntent, detailsResult -> {
                onSettingsResult(requestCode, detailsResult);
            });
        }
    }

    private void onBatteryResult(int requestCode, ActivityResult result) {
        triggerClickForRequest(result, requestCode);
    }

    private void onSettingsResult(int requestCode, ActivityResult result) {
        triggerClickForRequest(result, requestCode);
    }

    /**
     * Clears the debounce flag so the replayed tap is not dropped, then re-clicks the button that
     * matches the request code. Because the permission flag is now set, isBatterySaverOk lets the
     * replayed tap through.
     */
    private void triggerClickForRequest(ActivityResult result, int requestCode) {
        this.clickInProgress = false;
        if (requestCode == 101) {
            this.ledButton.callOnClick();
        } else if (requestCode == 102) {
            this.magicalButton.callOnClick();
        }
    }

    /**
     * Called from the download callback. It marks the archive as unzipped, so later taps skip the
     * download.
     */
    private void openLedPage() {
        ScreenEdgeSettings.setUnzipped();
        startActivity(new Intent(this, LedBorderPage.class));
    }

    private void openMagicalPage() {
        ScreenEdgeSettings.setUnzipped();
        startActivity(new Intent(this, MagicalPage.class));
    }

    /**
     * onPopupItemClick matches items by title, so these strings must match the ones it checks.
     */
    private void showOptionsMenu() {
        PopupMenu popup = new PopupMenu(this, this.optionButton);
        popup.getMenu().add("Rate app");
        popup.getMenu().add("Share app");
        popup.getMenu().add("Privacy policy");
        popup.setOnMenuItemClickListener(item -> onPopupItemClick(item));
        popup.show();
    }

    /**
     * Returns false for every item. Any title other than the first two opens the privacy page.
     */
    private boolean onPopupItemClick(MenuItem item) {
        if (item.getTitle().equals("Rate app")) {
            Dialog dialog = new Dialog(this);
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_rate);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // GONE hides "maybe later", leaving only the rate-now image.
            dialog.findViewById(R.id.ivNegative).setVisibility(View.GONE);
            ImageView rateNowButton = dialog.findViewById(R.id.ivPositive);
            rateNowButton.setImageResource(R.drawable.ratenow);
            rateNowButton.setOnClickListener(v -> {
                onRateNowClick(dialog, v);
            });
            ScreenEdgeSettings.applyDimBackground(dialog);
            dialog.show();
        } else {
            Intent intent;
            if (item.getTitle().equals("Share app")) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, "Using this amazing app you can set rainbow colors live wallpaper. Tap to link download now.\n" + ("http://play.google.com/store/apps/details?id=" + getPackageName()));
                share.setType("text/plain");
                intent = share;
            } else {
                intent = new Intent(this, PrivacyPage.class);
            }
            startActivity(intent);
        }
        return false;
    }

    /**
     * Runs when an ad arrives. The fallback text view is hidden first in every case. If the
     * activity is finishing, destroyed or being recreated, the new ad is destroyed and not shown.
     * Otherwise the previous ad is destroyed before the new one is kept.
     */
    private void showNativeAd(NativeAd ad) {
        this.nativeExitView.setVisibility(View.GONE);
        if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
            ad.destroy();
            return;
        }
        NativeAd previousAd = this.nativeAd;
        if (previousAd != null) {
            previousAd.destroy();
        }
        this.nativeAd = ad;
        FrameLayout adPlaceholder = findViewById(R.id.fl_adplaceholder);
        // Inflated without a parent, so it can be added to the placeholder once the placeholder's
        // old children are removed.
        NativeAdView nativeAdView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
        populateNativeAdView(ad, nativeAdView);
        adPlaceholder.removeAllViews();
        adPlaceholder.addView(nativeAdView);
    }

    /**
     * Registers every asset view, then fills them. A null optional asset is set INVISIBLE,
     * which keeps its slot; a missing icon is set GONE, which collapses it.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }
        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // Called last, after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Videos in the ad start muted. When loading fails, showNativeAd never runs, so the fallback
     * text view stays visible.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.ad_manager_native));
        builder.forNativeAd(ad -> {
            showNativeAd(ad);
        });
        VideoOptions.Builder videoBuilder = new VideoOptions.Builder();
        videoBuilder.setStartMuted(true);
        VideoOptions videoOptions = videoBuilder.build();
        NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder();
        adOptionsBuilder.setVideoOptions(videoOptions);
        builder.withNativeAdOptions(adOptionsBuilder.build());
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String error = String.format("domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
            }
        });
        AdLoader adLoader = builder.build();
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adLoader.loadAd(adRequestBuilder.build());
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline. At 480 dpi, 320 dp becomes 3.0 × 320 = 960
     * px.
     */
    public float dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().densityDpi / 160.0f;
        return dp * scale;
    }

    // Navigation bar height: difference between the real and the usable display height
    private int getNavBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        // Returns 0 when the real height is not larger than the usable height.
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        }
        return 0;
    }

    /**
     * Handles auto-start requests 201 and 202 from handleButtonClick: it clears the debounce flag
     * and replays the matching button tap. Other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 201) {
            this.clickInProgress = false;
            this.ledButton.callOnClick();
        } else if (requestCode == 202) {
            this.clickInProgress = false;
            this.magicalButton.callOnClick();
        }
    }

    private View.OnClickListener createClickListener() {
        return v -> {
            handleButtonClick(v);
        };
    }
}
