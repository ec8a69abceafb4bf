/*
 * Settings screen for an edge-lighting effect: the user picks a sweep or linear animation with
 * four directions, a reverse toggle, a cycling speed, notch drawing and a background image, and a
 * SurfaceView preview driven by LivePreview shows the result. Three switches choose how the effect
 * is shown (as this app's live wallpaper, as the WindowService overlay, or with a background
 * image), and their listeners switch the other modes off when one is turned on. Choices are read
 * and written through static ScreenEdgeSettings calls. The overlay-permission screen and the
 * wallpaper picker are opened through ActivityLauncher, and their results come back to
 * handleActivityResult under request codes 105 and 103. Switch tags "0"/"1" and the
 * suppressBackground flag mark changes made by code, so the listeners can skip side effects. An
 * interstitial ad is loaded in onCreate and shown when the user leaves through back.
 */
package com.telbevan.screenedgelighthemeapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.telbevan.screenedgelighthemeapp.borderdraw.ActivityLauncher;
import com.telbevan.screenedgelighthemeapp.borderdraw.LivePreview;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.borderdraw.WindowService;
import com.telbevan.screenedgelighthemeapp.p2.LEDBorderService;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import java.io.File;
import java.io.IOException;

public class LedBorderPage extends AppCompatActivity {
    /**
     * Preview surface: hidden and stopped while the overlay switch is on, shown and restarted when
     * it goes off.
     */
    SurfaceView liveView;
    ScrollView scrollView;
    /**
     * Written only by the load callbacks and cleared once the ad is shown; null means there is
     * nothing to show.
     */
    private AdManagerInterstitialAd interstitialAd;
    /**
     * Created in initViews; every external screen goes through it, and each launch supplies a
     * lambda that routes the result to handleActivityResult with its request code.
     */
    ActivityLauncher<Intent, ActivityResult> launcher;
    /**
     * Resets all four direction icons, then highlights the one for ScreenEdgeSettings.getLinear().
     * Values 0, 1 and 2 map to tlbr, trbl and bltr, and any other value, including 3, highlights
     * brtl.
     */
    private void updateReverseIcons() {
        tlbrImage.setImageResource(R.drawable.ic_reverse_normal);
        trblImage.setImageResource(R.drawable.ic_reverse_normal);
        bltrImage.setImageResource(R.drawable.ic_reverse_normal);
        brtlImage.setImageResource(R.drawable.ic_reverse_normal);

        ImageView active = (ScreenEdgeSettings.getLinear() == 0) ? tlbrImage :
                (ScreenEdgeSettings.getLinear() == 1) ? trblImage :
                        (ScreenEdgeSettings.getLinear() == 2) ? bltrImage :
                                brtlImage;
        active.setImageResource(R.drawable.ic_reverse_press);
    }

    /**
     * Draws into liveView; initDisplay is rerun whenever the notch setting changes so the preview
     * matches it.
     */
    LivePreview liveController;
    boolean pendingWallpaper;

    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())
            );
           launcher.launch(intent, result -> handleActivityResult(result, 105));
        }
    }


    /**
     * Clears the wallpaper only when the active live wallpaper is one of this app's services
     * (LEDBorderService or MagicalBorderService). The switch is still unchecked if clear() throws,
     * because the IOException is only logged.
     */
    private void resetEnableSwitch() {
        try {
            WallpaperManager wm = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
            WallpaperInfo wi = wm.getWallpaperInfo();
            // There is a live wallpaper enabled.
            if (wi != null && (wi.getServiceName().equals(getPackageName() + ".p2.LEDBorderService") || wi.getServiceName().equals(getPackageName() + ".p2.MagicalBorderService"))) { // our app is enable as wallpaper, disable it
                WallpaperManager.getInstance(getApplicationContext()).clear();
            }
        } catch (IOException e) { // clear wall-er failure
            e.printStackTrace();
        }
        if (enableSwitch.isChecked()) {
            // tag "0" makes the switch listener skip this programmatic change
            enableSwitch.setTag("0");
            enableSwitch.setChecked(false); // turn off live wallpaper switch
            enableSwitch.setTag("1");
        }
    }

    /**
     * Dismissing the dialog before finish() keeps the activity from leaking its window; the ad is
     * asked to show before the activity finishes.
     */
    private void finishAfterAd(ProgressDialog p) {
        p.dismiss();
        showInterstitialAd();
        finish();
    }

    /**
     * onAdShowedFullScreenContent() nulls the field, so each loaded ad is shown at most once.
     * Later calls log "not ready" until loadInterstitialAd stores a new one.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(logTag, "The ad was dismissed.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                    Log.d(logTag, "The ad was shown.");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d(logTag, "The ad failed to show.");
                }

            });
        } else {
            Log.d(logTag, "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * The result arrives through callbacks: onAdLoaded() stores the ad and onAdFailedToLoad()
     * logs the error and clears it. Until onAdLoaded() runs, showInterstitialAd sees null.
     */
    private void loadInterstitialAd() {
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        // The ad unit id comes from a string resource; the call returns at once and the callbacks
        // below run later.
        AdManagerInterstitialAd.load(this,
                getString(R.string.ad_manager_interstitial),
                adRequest,
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i(logTag, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(logTag, loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Holds whether the overlay was on when the wallpaper picker opened; the 103 result uses it to
     * keep the overlay off on success or turn it back on otherwise, then resets it to false.
     */
    boolean restoreOverlay = false;
    private void initViews() {
        // Constructed before any other ScreenEdgeSettings call in this class and before the
        // LivePreview; the instance is not kept, so only what its constructor sets up matters
        // here.
        new ScreenEdgeSettings(this);
        launcher = ActivityLauncher.forActivityResult(this); // register before onResume()
        scrollView = findViewById(R.id.movementView);
        liveView = findViewById(R.id.liveView); // after initial settings
        liveController = new LivePreview(this, liveView);
        liveController.initDisplay();
        backImage = findViewById(R.id.ivBack);
        enableSwitch = findViewById(R.id.sEnable);
        overlaySwitch = findViewById(R.id.sOver);
        borderImage = findViewById(R.id.ivBorder);
        notchImage = findViewById(R.id.ivNotch);
        speedBar = findViewById(R.id.sbSpeed);
        speedText = findViewById(R.id.tvSpeed);
        notchSwitch = findViewById(R.id.sNotch);
        backgroundSwitch = findViewById(R.id.sBackground);
        showImage = findViewById(R.id.ivShow);
        settingImage = findViewById(R.id.ivSetting);
        LinearLayout styleLayout = findViewById(R.id.llStyle);
        sweepImage = findViewById(R.id.ivSwip);
        sweepImage2 = findViewById(R.id.ivSwip2);
        sweepLayout = findViewById(R.id.llSwip);
        reverseLayout = findViewById(R.id.llReverse);
        reverseImage = findViewById(R.id.ivReverse);
        linearImage = findViewById(R.id.ivLeenear);
        linearImage2 = findViewById(R.id.ivLeenear2);
        linearLayout = findViewById(R.id.llLeenear);
        tlbrLayout = findViewById(R.id.lltlbr);
        tlbrImage = findViewById(R.id.ivtlbr);
        trblLayout = findViewById(R.id.lltrbl);
        trblImage = findViewById(R.id.ivtrbl);
        bltrLayout = findViewById(R.id.llbltr);
        bltrImage = findViewById(R.id.ivbltr);
        brtlLayout = findViewById(R.id.llbrtl);
        brtlImage = findViewById(R.id.ivbrtl);

        // Each view gets its own listener instance, but they all run the same code, which decides
        // what to do by comparing the clicked view against the fields.
        backImage.setOnClickListener(createClickListener());
        borderImage.setOnClickListener(createClickListener());
        notchImage.setOnClickListener(createClickListener());
        showImage.setOnClickListener(createClickListener());
        settingImage.setOnClickListener(createClickListener());
        sweepImage2.setOnClickListener(createClickListener());
        linearImage2.setOnClickListener(createClickListener());
        reverseLayout.setOnClickListener(createClickListener());
        tlbrLayout.setOnClickListener(createClickListener());
        trblLayout.setOnClickListener(createClickListener());
        bltrLayout.setOnClickListener(createClickListener());
        brtlLayout.setOnClickListener(createClickListener());
        // set listeners
        speedBar.setProgress(ScreenEdgeSettings.getCyclingSpeedPer());
        speedText.setText(ScreenEdgeSettings.getCyclingSpeedPer() + "%");
        speedBar.setOnSeekBarChangeListener(createSpeedListener());
        enableSwitch.setOnCheckedChangeListener(createSwitchListener());
        overlaySwitch.setOnCheckedChangeListener(createSwitchListener());
        notchSwitch.setOnCheckedChangeListener(createSwitchListener());
        backgroundSwitch.setOnCheckedChangeListener(createSwitchListener());

        // The switch listeners are already attached, so if this changes the notch switch, the
        // notch branch runs, writes the same value back and reinitializes the preview.
        notchSwitch.setChecked(ScreenEdgeSettings.isNotch());
        notchImage.setVisibility(ScreenEdgeSettings.isNotch() ? View.VISIBLE : View.GONE);
        settingImage.setVisibility(!ScreenEdgeSettings.isBackgroundImageEnabled() ? View.GONE : View.VISIBLE);

        reverseImage.setImageResource(ScreenEdgeSettings.isReverse() ? R.drawable.ic_reverse_press : R.drawable.ic_reverse_normal);
        updateReverseIcons();

        // When the saved style is linear, a simulated click on linearImage2 switches the layout.
        // Tag "0" tells the click handler to skip the scroll to the bottom and set the tag back to
        // "1".
        if (!ScreenEdgeSettings.isSweep()) {
            linearImage2.setTag("0");
            linearImage2.callOnClick();
        }
        // init live preview if necessary
        if (!ScreenEdgeSettings.isServiceRunning(this, WindowService.class)) {
            liveController.start();
        }
    }

    ImageView backImage;
    ImageView borderImage;
    ImageView notchImage;
    ImageView showImage;
    ImageView settingImage;
    ImageView sweepImage;
    ImageView sweepImage2;
    ImageView linearImage2;
    ImageView linearImage;
    ImageView reverseImage;
    ImageView tlbrImage;
    ImageView trblImage;
    ImageView bltrImage;
    ImageView brtlImage;
    LinearLayout reverseLayout;
    LinearLayout sweepLayout;
    LinearLayout linearLayout;
    LinearLayout tlbrLayout;
    LinearLayout trblLayout;
    LinearLayout bltrLayout;
    LinearLayout brtlLayout;
    SeekBar speedBar;
    TextView speedText;
    Switch enableSwitch;
    Switch overlaySwitch;
    Switch notchSwitch;
    Switch backgroundSwitch;
    String logTag = "adsLog";

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called; the activity is closed by finishAfterAd instead.
        // The dialog cannot be cancelled, and the 1000 ms delay lets a load started in onCreate
        // finish first. If it has not, showInterstitialAd only logs and the activity still
        // finishes.
        ProgressDialog p = new ProgressDialog(this);
        p.setMessage("Loading ads...");
        p.setCancelable(false);
        p.show();
        // A Handler built with no arguments uses the current thread's looper, here the main
        // thread, so finishAfterAd runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(() -> finishAfterAd(p), 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On MIUI the window is made full screen with no title and no layout limits, and on
        // Android P and later it may also draw into the display cutout on short edges.
        if (ScreenEdgeSettings.isMiui()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                // The attributes object is changed in place and not passed back through
                // setAttributes; the setFlags calls that follow apply the window's attributes.
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // requestWindowFeature only works before content is added, so it has to stay ahead of
            // setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

// Set the window to be in full-screen mode
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.
                    LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        setContentView(R.layout.page_led_border);
        // Loading starts before the views are set up, so an ad may already be stored by the time
        // the user presses back.
        loadInterstitialAd();
        // UI setup
        initViews();

    }

    @Override
    protected void onDestroy() {
        // The preview is stopped after the superclass teardown; liveController is set in
        // initViews, which onCreate always reaches.
        super.onDestroy();
        // stop live preview
        liveController.stop();
    }

    boolean suppressBackground = false;
    @Override
    protected void onResume() {
        super.onResume();


        // Switches are resynced with system state on every resume, because the wallpaper picker,
        // the permission screen or the other pages may have changed it while this screen was
        // hidden.
        WallpaperInfo wallpaperInfo = ((WallpaperManager) getSystemService(WALLPAPER_SERVICE)).getWallpaperInfo();
            // If the checked state does not actually change, no callback fires and the "0" tag is
            // never used up; setting "1" right after keeps a later real tap from being skipped.
            enableSwitch.setTag("0");
            enableSwitch.setChecked(wallpaperInfo != null  && (wallpaperInfo.getServiceName().equals(getPackageName() + ".p2.LEDBorderService") || wallpaperInfo.getServiceName().equals(getPackageName() + ".p2.MagicalBorderService")));
            enableSwitch.setTag("1");

        // The flag makes the background listener return early, without checking the image file or
        // switching the overlay off, when this restore checks the switch. It is cleared after the
        // call in case no callback ran.
        suppressBackground = ScreenEdgeSettings.isBackgroundImageEnabled();
        backgroundSwitch.setChecked(ScreenEdgeSettings.isBackgroundImageEnabled());
        settingImage.setVisibility(ScreenEdgeSettings.isBackgroundImageEnabled() ? View.VISIBLE : View.GONE);
        suppressBackground = false;

        // This change is not suppressed: if it unchecks the switch, the overlay branch runs
        // stopService and restarts the preview; if it checks it, the service is already running,
        // so the listener only hides the preview.
        overlaySwitch.setChecked(ScreenEdgeSettings.isServiceRunning(this, WindowService.class));
        // Static flag held false while this screen is in the foreground; onPause sets it back to
        // true.
        ScreenEdgeSettings.enabled = false;

        // Only LEDBorderService counts here; when it is the active wallpaper the overlay is turned
        // off, which through the listener stops WindowService.
        if (wallpaperInfo != null  && wallpaperInfo.getServiceName().equals(this.getPackageName() + ".p2.LEDBorderService"))
        {
            overlaySwitch.setChecked(false);
        }

        // Overlay and background image are not left on together; if both came back checked, the
        // overlay gives way.
        if (overlaySwitch.isChecked() && backgroundSwitch.isChecked()) {
            overlaySwitch.setChecked(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScreenEdgeSettings.enabled = true;
    }

    /**
     * Code 103 is the result of the live-wallpaper preview or picker, and 105 the return from the
     * overlay-permission screen; any other code is ignored.
     */
    private void handleActivityResult(ActivityResult result, int requestCode) {
        switch (requestCode) {
            case 103:
                // Display a message
                WallpaperInfo wallpaperInfo = ((WallpaperManager) getSystemService(WALLPAPER_SERVICE)).getWallpaperInfo();
                // This counts as success when the result equals RESULT_OK, or when
                // LEDBorderService is the active wallpaper whatever the result.
                // MagicalBorderService does not count here.
                if (result.getResultCode() == RESULT_OK || (wallpaperInfo != null && wallpaperInfo.getServiceName().equals(getPackageName() + ".p2.LEDBorderService"))) {
                    // The overlay was switched off when the picker opened. On success it is kept
                    // off; on failure the else branch rechecks it, which through the listener
                    // restarts WindowService.
                    if (restoreOverlay) {

                        overlaySwitch.setChecked(false);
                    }
                    Toast.makeText(LedBorderPage.this,"Set as live wallpaper success", Toast.LENGTH_SHORT).show();
                } else {
                    if (restoreOverlay){
                        overlaySwitch.setChecked(true);
                    }
                }

                // Cleared so a later picker result does not act on an overlay state from an
                // earlier attempt.
                restoreOverlay = false;
                break;
            case 105: {
                // Below Android M no permission screen is opened, so this result has nothing to do
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        // The listener is detached so that unchecking the switch here does not
                        // stop a service that never started. A new listener instance is attached
                        // afterwards, and the preview it hid when the switch went on comes back.
                        overlaySwitch.setOnCheckedChangeListener(null);
                        overlaySwitch.setChecked(false);
                        overlaySwitch.setOnCheckedChangeListener(createSwitchListener());
                        liveView.setVisibility(View.VISIBLE);
                        liveController.start();
                    }
                    else {
                        // Permission granted: the same start sequence as the overlay switch uses,
                        // so starting the service also turns off the background image and the
                        // live-wallpaper switch.
                        Intent intent = new Intent(LedBorderPage.this, WindowService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
                        else startService(intent);
                        // turn off background image
                        if (backgroundSwitch.isChecked()) backgroundSwitch.setChecked(false);
                        // reset enable button
                        resetEnableSwitch();
                    }
                }
                break;
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener createSpeedListener() {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean change) {
                // The speed bar is the only one given this listener; the identity check leaves
                // other bars without effect.
                if (seekBar == speedBar) {
                    ScreenEdgeSettings.setCyclingSpeedPer(progress);
                    // Both values are stored: the percentage, which is shown in the text and
                    // restored into the bar in initViews, and a speed derived from it by
                    // ScreenEdgeSettings.interpolate with the arguments shown.
                    ScreenEdgeSettings.setCyclingSpeed((int) ScreenEdgeSettings.interpolate(100, progress, 5.0f, 20.0f));
                    speedText.setText(ScreenEdgeSettings.getCyclingSpeedPer() + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener createSwitchListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One listener body serves all four switches and picks its branch by comparing
                // view ids.
                if (buttonView.getId() == enableSwitch.getId()) {
                    // tag "0" marks a programmatic change: skip it once
                    if (enableSwitch.getTag().toString().equals("0")) {
                        enableSwitch.setTag("1");
                        return;
                    }
                    if (isChecked) {
                        // start selection dialog to set live wallpaper
                        pendingWallpaper = false;
                        // Checking the switch runs the same flow as tapping showImage; the switch
                        // is left checked until onResume resyncs it with the wallpaper that is
                        // actually active.
                        showImage.callOnClick();
                    } else {
                        try {
                            // Unlike resetEnableSwitch, this clears the current wallpaper without
                            // checking which service is active.
                            WallpaperManager.getInstance(getApplicationContext()).clear(); // cancel active wallpaper
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (buttonView.getId() == overlaySwitch.getId()) {
                    Activity activity = LedBorderPage.this;
                    if (isChecked) {
                        // If the service is already running, checking only hides and stops the
                        // preview in the block below.
                        if (!ScreenEdgeSettings.isServiceRunning(activity, WindowService.class)) {
                            // show overlay
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(LedBorderPage.this)) {
                                    // The switch stays checked while the permission screen is
                                    // open; the 105 result unchecks it if the permission is still
                                    // missing.
                                    requestOverlayPermission();
                                } else {
                                    Intent intent = new Intent(LedBorderPage.this, WindowService.class);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
                                    else startService(intent);
                                    // turn off background image
                                    if (backgroundSwitch.isChecked()) backgroundSwitch.setChecked(false);
                                    // reset enable button
                                    resetEnableSwitch();
                                }
                            } else {
                                Intent intent = new Intent(LedBorderPage.this, WindowService.class);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
                                else startService(intent);
                                // turn off background image
                                if (backgroundSwitch.isChecked()) backgroundSwitch.setChecked(false);
                                // reset enable button
                                resetEnableSwitch();
                            }
                        }
                    } else {
                        // Unchecking always asks the service to stop; stopService on a service
                        // that is not running does nothing.
                        activity.stopService(new Intent(LedBorderPage.this, WindowService
                                .class));
                    }
                    // The preview follows the switch's current state, so it is also hidden while a
                    // permission request is pending, and handleActivityResult brings it back if
                    // that request fails.
                    if (overlaySwitch.isChecked()) {
                        // close live preview
                        liveView.setVisibility(View.GONE);
                        liveController.stop();
                    } else {
                        // open live preview
                        liveView.setVisibility(View.VISIBLE);
                        liveController.start();
                    }
                } else if (buttonView.getId() == notchSwitch.getId()) {
                    ScreenEdgeSettings.setNotch(notchSwitch.isChecked());
                    notchImage.setVisibility(ScreenEdgeSettings.isNotch() ? View.VISIBLE : View.GONE);
                    // The preview is rebuilt so the notch change shows at once.
                    liveController.initDisplay();
                } else if (buttonView.getId() == backgroundSwitch.getId()) {
                    if (backgroundSwitch.isChecked()) {
                        // Set by onResume around its own setChecked: the flag is used up once and
                        // the restore is skipped.
                        if (suppressBackground) {
                            suppressBackground = false;
                            return;
                        }
                        // Turning this on needs the saved image file to exist; otherwise the
                        // switch goes back off and BackgroundPage opens so an image can be chosen.
                        File file = new File(ScreenEdgeSettings.getBackgroundImagePath());
                        if (file.exists()) {
                            ScreenEdgeSettings.setBackgroundImageEnabled(backgroundSwitch.isChecked());
                            settingImage.setVisibility(ScreenEdgeSettings.isBackgroundImageEnabled() ? View.VISIBLE : View.GONE);
                        } else {
                            // Unchecking here runs this listener again through the else branch,
                            // which stores false and hides the settings icon.
                            backgroundSwitch.setChecked(false);
                            settingImage.callOnClick();
                        }
                        // This sits outside the file check, so the overlay is turned off even when
                        // the image is missing and the switch has just gone back off.
                        if (overlaySwitch.isChecked())
                            overlaySwitch.setChecked(false);
                    } else {
                        ScreenEdgeSettings.setBackgroundImageEnabled(backgroundSwitch.isChecked());
                        settingImage.setVisibility(ScreenEdgeSettings.isBackgroundImageEnabled() ? View.VISIBLE : View.GONE);
                    }
                }
            }
        };

    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the border, notch and settings branches leave a value here; every other
                // branch returns before startActivity.
                Intent intent = null;
                if (view == backImage) {
                    onBackPressed();
                    return;
                }
                if (view == borderImage) {
                    intent = new Intent(LedBorderPage.this, BorderPage.class);
                } else if (view == notchImage) {
                    intent = new Intent(LedBorderPage.this, NotchPage.class);
                } else if (view == settingImage) {
                    intent = new Intent(LedBorderPage.this, BackgroundPage.class);
                } else if (view == showImage) {
                    // Read before the switch is unchecked below, so the 103 result knows whether
                    // to turn the overlay back on.
                    restoreOverlay = overlaySwitch.isChecked(); // set live wallpaper will cause onResume() ^_^
                    if (overlaySwitch.isChecked()) {
                        overlaySwitch.setChecked(false);
                    }
                    try {// show System Live Wallpaper Preview
                        // Live wallpaper might not exit in user's device
                        intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                new ComponentName(LedBorderPage.this, LEDBorderService.class));
                        // The intent asks the system to preview LEDBorderService directly; if
                        // launching throws, the code falls back to the general live-wallpaper
                        // chooser. Both routes report under 103.
                        launcher.launch(intent, result -> handleActivityResult(result, 103));
                        return;
                    }
                    catch (Exception e)
                    {
                        //ignore and show system wallpaper chooser instead
                    }
                    try {

                        // show system wallpaper chooser to let user choose live wallpaper
                        launcher.launch(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), result -> handleActivityResult(result, 103));

                    } catch (Exception e2) {
                        e2.printStackTrace();
                        // No picker at all: answer as a cancel, so the overlay comes back.
                        handleActivityResult(new ActivityResult(RESULT_CANCELED, null), 103);
                    }
                    return;

                } else if (view == sweepImage2 || view == linearImage2) {
                    // Sweep and linear each show their own options panel and mark their own icon
                    // as pressed; the scroll is posted so it runs after the newly shown panel has
                    // been laid out.
                    if (view == sweepImage2) {
                        ScreenEdgeSettings.setSweep(true);
                        linearLayout.setVisibility(View.GONE);
                        sweepLayout.setVisibility(View.VISIBLE);
                        sweepImage.setImageResource(R.drawable.sweep_press);
                        linearImage.setImageResource(R.drawable.linear_normal);
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    } else {
                        ScreenEdgeSettings.setSweep(false);
                        sweepLayout.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.VISIBLE);
                        sweepImage.setImageResource(R.drawable.sweep_normal);
                        linearImage.setImageResource(R.drawable.linear_press);
                        // Tag "0" comes only from the simulated click in initViews, so the
                        // start-up switch to linear does not scroll the page.
                        if (linearImage2.getTag().equals("0")) {
                            linearImage2.setTag("1");
                            return;
                        } else {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }

                    }
                    return;
                } else if (view == reverseLayout) {
                    // Flips the saved reverse flag and updates its icon to match; the preview is
                    // not restarted here.
                    ScreenEdgeSettings.setReverse(!ScreenEdgeSettings.isReverse());
                    reverseImage.setImageResource(ScreenEdgeSettings.isReverse() ? R.drawable.ic_reverse_press : R.drawable.ic_reverse_normal);
                    return;
                } else {
                    if (view == tlbrLayout) {
                        // These values 0 to 3 follow the same order updateReverseIcons uses to
                        // pick the icon to highlight.
                        ScreenEdgeSettings.setLinear(0);
                    } else if (view == trblLayout) {
                        ScreenEdgeSettings.setLinear(1);
                    } else if (view == bltrLayout) {
                        ScreenEdgeSettings.setLinear(2);
                    } else if (view == brtlLayout) {
                        ScreenEdgeSettings.setLinear(3);
                    } else return;
                    updateReverseIcons();
                    return;
                }

                // Reached only for the border, notch and background-settings icons, which open
                // their own pages.
                startActivity(intent);
            }

        };
    }

}
