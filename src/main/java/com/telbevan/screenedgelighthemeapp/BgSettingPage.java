/*
 * Settings screen for the home and lock screen image's visibility and desaturation. Each setting
 * is a seek bar whose percent label updates while dragging, and its value is written to
 * ScreenEdgeSettings when the drag ends. The show button stops the WindowService overlay if it is
 * running and opens the system live-wallpaper picker for LEDBorderService. Through
 * onWallpaperResult, the page then either reports success or starts the overlay again. The
 * serviceRunning flag carries what was seen at tap time into that later callback, and livePreview,
 * built in initViews, is stopped in onDestroy.
 */
package com.telbevan.screenedgelighthemeapp;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.telbevan.screenedgelighthemeapp.borderdraw.ActivityLauncher;
import com.telbevan.screenedgelighthemeapp.borderdraw.LivePreview;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.borderdraw.WindowService;
import com.telbevan.screenedgelighthemeapp.p2.LEDBorderService;

public class BgSettingPage extends AppCompatActivity {

    LivePreview livePreview;
    ActivityLauncher<Intent, ActivityResult> wallpaperLauncher;
    ImageView backButton;
    LinearLayout baseLayout;
    SurfaceView liveView;
    ImageView settingsArrow;
    SeekBar visibilityHomeSeek;
    TextView visibilityHomeLabel;
    SeekBar desaturationHomeSeek;
    TextView desaturationHomeLabel;
    SeekBar visibilityLockSeek;
    TextView visibilityLockLabel;
    SeekBar desaturationLockSeek;
    TextView desaturationLockLabel;
    ImageView settingsToggle;
    ImageView showButton;
    /**
     * Snapshot of whether WindowService was running when the show button was tapped.
     * onWallpaperResult reads it to decide whether to stop or restart the overlay, so it must be
     * set before the picker is launched.
     */
    boolean serviceRunning = false;

    // Success when the picker returned OK or our service is now the live wallpaper; otherwise restore the overlay service.
    private void onWallpaperResult(ActivityResult result, int requestCode) {
        // Both picker callbacks in this class pass 102, so this check holds for every call made
        // from here.
        if (requestCode == 102) {
            WallpaperInfo wallpaperInfo = ((WallpaperManager) getSystemService(WALLPAPER_SERVICE)).getWallpaperInfo();
            // A non-OK result still counts as success when the current
            // live wallpaper is already this app's LEDBorderService.
            if (result.getResultCode() == RESULT_OK || (wallpaperInfo != null && wallpaperInfo.getServiceName().equals(getPackageName() + ".p2.LEDBorderService"))) {
                // The overlay was already stopped before the picker opened; stopping it again here
                // keeps it off once the wallpaper is set.
                if (serviceRunning) {
                    stopService(new Intent(this, WindowService.class));
                }
                Toast.makeText(this, "Set as live wallpaper success", Toast.LENGTH_SHORT).show();
                return;
            }
            // The picker was cancelled or failed, so the overlay is brought back only if it had
            // been running at tap time. From API 26 on the start goes through
            // startForegroundService, and earlier through startService.
            if (serviceRunning) {
                Intent intent = new Intent(this, WindowService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
    }

    /**
     * While the thumb moves, onProgressChanged only refreshes the matching label; the value
     * reaches ScreenEdgeSettings in onStopTrackingTouch. A progress of 40 shows as 40% and is
     * stored as 40, with no offset. Each returned listener tells the four bars apart by reference.
     */
    private SeekBar.OnSeekBarChangeListener createSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == visibilityHomeSeek) {
                    visibilityHomeLabel.setText(visibilityHomeSeek.getProgress() + "%");
                } else if (seekBar == desaturationHomeSeek) {
                    desaturationHomeLabel.setText(desaturationHomeSeek.getProgress() + "%");
                } else if (seekBar == visibilityLockSeek) {
                    visibilityLockLabel.setText(visibilityLockSeek.getProgress() + "%");
                } else if (seekBar == desaturationLockSeek) {
                    desaturationLockLabel.setText(desaturationLockSeek.getProgress() + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Reads getProgress again rather than a cached value, so the value saved is where the
            // thumb came to rest.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == visibilityHomeSeek) {
                    ScreenEdgeSettings.setImgVisibilityHome(visibilityHomeSeek.getProgress());
                    visibilityHomeLabel.setText(visibilityHomeSeek.getProgress() + "%");
                } else if (seekBar == desaturationHomeSeek) {
                    ScreenEdgeSettings.setImgDesaturationHome(desaturationHomeSeek.getProgress());
                    desaturationHomeLabel.setText(desaturationHomeSeek.getProgress() + "%");
                } else if (seekBar == visibilityLockSeek) {
                    ScreenEdgeSettings.setImgVisibilityLock(visibilityLockSeek.getProgress());
                    visibilityLockLabel.setText(visibilityLockSeek.getProgress() + "%");
                } else if (seekBar == desaturationLockSeek) {
                    ScreenEdgeSettings.setImgDesaturationLock(desaturationLockSeek.getProgress());
                    desaturationLockLabel.setText(desaturationLockSeek.getProgress() + "%");
                }
            }
        };
    }

    /**
     * One handler serves three buttons, told apart by view identity. Each call builds a fresh
     * instance, but none holds state of its own.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == backButton) {
                    onBackPressed();
                } else if (v == showButton) {
                    // Checked at tap time rather than cached from creation, so the flag reflects
                    // the overlay's state at this moment.
                    serviceRunning = ScreenEdgeSettings.isServiceRunning(BgSettingPage.this, WindowService.class);
                    if (serviceRunning) {
                        stopService(new Intent(BgSettingPage.this, WindowService.class));
                    }
                    // First asks the picker to open directly on LEDBorderService; if launching
                    // throws, it falls back to the general live wallpaper chooser.
                    try {
                        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(BgSettingPage.this, LEDBorderService.class));
                        wallpaperLauncher.launch(intent, new ActivityLauncher.ResultCallback<ActivityResult>() {
                            @Override
                            public void onResult(ActivityResult result) {
                                onWallpaperResult(result, 102);
                            }
                        });
                    } catch (Exception e) {
                        try {
                            wallpaperLauncher.launch(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), new ActivityLauncher.ResultCallback<ActivityResult>() {
                                @Override
                                public void onResult(ActivityResult result) {
                                    onWallpaperResult(result, 102);
                                }
                            });
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            // No picker at all: answer as a cancel, so the overlay comes back.
                            onWallpaperResult(new ActivityResult(RESULT_CANCELED, null), 102);
                        }
                    }
                } else if (v == settingsToggle) {
                    // Toggles the settings block and swaps the arrow icon to match: hidden shows
                    // setting_normal, and visible shows setting_press.
                    if (baseLayout.getVisibility() == View.VISIBLE) {
                        baseLayout.setVisibility(View.GONE);
                        settingsArrow.setImageResource(R.drawable.setting_normal);
                    } else {
                        baseLayout.setVisibility(View.VISIBLE);
                        settingsArrow.setImageResource(R.drawable.setting_press);
                    }
                }
            }
        };
    }

    private void initViews() {
        // The launcher is created first, before any click handler that calls launch on it is
        // attached.
        wallpaperLauncher = ActivityLauncher.forActivityResult(this);

        backButton = findViewById(R.id.ivBack);
        liveView = findViewById(R.id.liveView);
        livePreview = new LivePreview(this, liveView);
        livePreview.initDisplay();

        baseLayout = findViewById(R.id.llBase);
        showButton = findViewById(R.id.ivShow);
        settingsArrow = findViewById(R.id.ivSt);
        settingsToggle = findViewById(R.id.ivStB);
        visibilityHomeSeek = findViewById(R.id.sbVH);
        visibilityHomeLabel = findViewById(R.id.tvVH);
        desaturationHomeSeek = findViewById(R.id.sbDH);
        desaturationHomeLabel = findViewById(R.id.tvDH);
        visibilityLockSeek = findViewById(R.id.sbVL);
        visibilityLockLabel = findViewById(R.id.tvVL);
        desaturationLockSeek = findViewById(R.id.sbDL);
        desaturationLockLabel = findViewById(R.id.tvDL);

        // Progress is set before the listeners are attached below, so restoring saved values fires
        // no listener and writes nothing back; that is why the labels are filled in by hand.
        visibilityHomeSeek.setProgress(ScreenEdgeSettings.getImgVisibilityHome());
        visibilityHomeLabel.setText(visibilityHomeSeek.getProgress() + "%");

        desaturationHomeSeek.setProgress(ScreenEdgeSettings.getImgDesaturationHome());
        desaturationHomeLabel.setText(desaturationHomeSeek.getProgress() + "%");

        visibilityLockSeek.setProgress(ScreenEdgeSettings.getImgVisibilityLock());
        visibilityLockLabel.setText(visibilityLockSeek.getProgress() + "%");

        desaturationLockSeek.setProgress(ScreenEdgeSettings.getImgDesaturationLock());
        desaturationLockLabel.setText(desaturationLockSeek.getProgress() + "%");

        backButton.setOnClickListener(createClickListener());
        settingsToggle.setOnClickListener(createClickListener());
        showButton.setOnClickListener(createClickListener());

        visibilityHomeSeek.setOnSeekBarChangeListener(createSeekListener());
        desaturationHomeSeek.setOnSeekBarChangeListener(createSeekListener());
        visibilityLockSeek.setOnSeekBarChangeListener(createSeekListener());
        desaturationLockSeek.setOnSeekBarChangeListener(createSeekListener());

        // When opened with isFromSetting true, the page simulates a tap on the toggle, which flips
        // baseLayout's visibility. This must follow the listener setup above, or callOnClick would
        // find no listener.
        if (getIntent().getBooleanExtra("isFromSetting", false)) {
             settingsToggle.callOnClick();
        }

        // The preview is started only while the WindowService overlay is not running.
        if (!ScreenEdgeSettings.isServiceRunning(this, WindowService.class)) {
            livePreview.start();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MIUI only.
        if (ScreenEdgeSettings.isMiui()) {
            // The window is made full screen and, from API 28, allowed into the short-edge cutout.
            // requestWindowFeature must come before setContentView, and the order here keeps that.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        setContentView(R.layout.page_bg_setting);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the preview whether or not initViews started it.
        livePreview.stop();
    }
}
