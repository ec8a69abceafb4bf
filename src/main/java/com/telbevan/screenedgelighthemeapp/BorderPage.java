/*
 * Border appearance screen with four seek bars, for border size on home and lock and for the top
 * and bottom corner radius. Two five-column grids pick a border color image and a border type
 * image. Every bar move and grid tap writes straight to ScreenEdgeSettings and refreshes the
 * SurfaceView preview through LivePreview. The show button follows the same path as the background
 * page: stop the WindowService overlay, open the live-wallpaper picker for LEDBorderService, then
 * report success or restart the overlay in onWallpaperResult, with serviceRunning as the shared
 * flag. Both grid adapters share one tap debounce held in lastClickTime and hasClicked.
 */
package com.telbevan.screenedgelighthemeapp;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbevan.screenedgelighthemeapp.borderdraw.ActivityLauncher;
import com.telbevan.screenedgelighthemeapp.borderdraw.LivePreview;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.borderdraw.WindowService;
import com.telbevan.screenedgelighthemeapp.p2.LEDBorderService;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BorderPage extends AppCompatActivity {

    LivePreview livePreview;
    ActivityLauncher<Intent, ActivityResult> wallpaperLauncher;
    NestedScrollView movementView;
    ImageView backButton;
    /**
     * Debounce state shared by ColorAdapter and TypeAdapter, so a tap in one grid also blocks a
     * tap in the other for 500 ms.
     */
    private long lastClickTime = 0;
    /**
     * Stays false until the first grid tap, which lets that tap through even though lastClickTime
     * starts at 0.
     */
    private boolean hasClicked = false;
    SurfaceView liveView;
    TextView borderSizeLabel;
    SeekBar sizeSeek;
    TextView sizeLockLabel;
    SeekBar sizeLockSeek;
    TextView radiusTopLabel;
    SeekBar radiusTopSeek;
    TextView radiusBottomLabel;
    SeekBar radiusBottomSeek;
    ImageView showButton;
    /**
     * Whether WindowService was running at the moment of the show tap; onWallpaperResult reads it
     * later to choose between stopping and restarting the overlay.
     */
    boolean serviceRunning = false;

    // Success when the picker returned OK or our service is now the live wallpaper; otherwise restore the overlay service.
    private void onWallpaperResult(ActivityResult result, int requestCode) {
        // Only 101 is ever passed from this class.
        if (requestCode == 101) {
            WallpaperInfo wallpaperInfo = ((WallpaperManager) getSystemService(WALLPAPER_SERVICE)).getWallpaperInfo();
            // A non-OK result still counts when LEDBorderService is already the live wallpaper.
            if (result.getResultCode() == RESULT_OK || (wallpaperInfo != null && wallpaperInfo.getServiceName().equals(getPackageName() + ".p2.LEDBorderService"))) {
                if (serviceRunning) {
                    stopService(new Intent(this, WindowService.class));
                }
                Toast.makeText(this, "Set as live wallpaper success", Toast.LENGTH_SHORT).show();
                return;
            }
            // On cancel the overlay returns only if it had been running before the tap. It starts
            // via startForegroundService from API 26, and via startService below that.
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

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == backButton) {
                    onBackPressed();
                } else if (v == showButton) {
                    // A fresh check at tap time; the overlay is stopped before the picker opens.
                    serviceRunning = ScreenEdgeSettings.isServiceRunning(BorderPage.this, WindowService.class);
                    if (serviceRunning) {
                        stopService(new Intent(BorderPage.this, WindowService.class));
                    }
                    // The direct request for LEDBorderService comes first; if launching throws,
                    // the generic chooser is tried.
                    try {
                        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(BorderPage.this, LEDBorderService.class));
                        wallpaperLauncher.launch(intent, new ActivityLauncher.ResultCallback<ActivityResult>() {
                            @Override
                            public void onResult(ActivityResult result) {
                                onWallpaperResult(result, 101);
                            }
                        });
                    } catch (Exception e) {
                        try {
                            wallpaperLauncher.launch(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), new ActivityLauncher.ResultCallback<ActivityResult>() {
                                @Override
                                public void onResult(ActivityResult result) {
                                    onWallpaperResult(result, 101);
                                }
                            });
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            // No picker at all: answer as a cancel, so the overlay comes back.
                            onWallpaperResult(new ActivityResult(RESULT_CANCELED, null), 101);
                        }
                    }

                }
            }
        };
    }

    /**
     * Unlike the background page, this listener stores on every progress change, not at drag end,
     * including changes not made by the user. Each stored value is the bar position plus a fixed
     * minimum: a size bar at 10 stores 44, and a top radius bar at 0 stores 1.
     */
    private SeekBar.OnSeekBarChangeListener createSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Stored values are offset from the bar position by each setting's minimum
                if (seekBar == sizeSeek) {
                    ScreenEdgeSettings.setBorderSize(34 + sizeSeek.getProgress());
                    // The label maps the bar position through ScreenEdgeSettings.interpolate
                    // against the bar's max and the range 0 to 100, then truncates to int. It
                    // therefore reads the slider's travel rather than the offset value stored
                    // above.
                    borderSizeLabel.setText(((int) ScreenEdgeSettings.interpolate(sizeSeek.getMax(), sizeSeek.getProgress(), 0.0f, 100.0f)) + "%");
                } else if (seekBar == sizeLockSeek) {
                    ScreenEdgeSettings.setBorderSizeLock(34 + sizeLockSeek.getProgress());
                    sizeLockLabel.setText(((int) ScreenEdgeSettings.interpolate(sizeLockSeek.getMax(), sizeLockSeek.getProgress(), 0.0f, 100.0f)) + "%");
                } else if (seekBar == radiusBottomSeek) {
                    ScreenEdgeSettings.setBorderRadiusBottom(8 + radiusBottomSeek.getProgress());
                    radiusBottomLabel.setText(((int) ScreenEdgeSettings.interpolate(radiusBottomSeek.getMax(), radiusBottomSeek.getProgress(), 0.0f, 100.0f)) + "%");
                } else if (seekBar == radiusTopSeek) {
                    ScreenEdgeSettings.setBorderRadiusTop(1 + radiusTopSeek.getProgress());
                    radiusTopLabel.setText(((int) ScreenEdgeSettings.interpolate(radiusTopSeek.getMax(), radiusTopSeek.getProgress(), 0.0f, 100.0f)) + "%");
                }

                // The preview is refreshed with start and then initDisplay, in the same order the
                // grid taps use.
                livePreview.start();
                livePreview.initDisplay();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    RecyclerView typeList;
    RecyclerView colorList;

    private void initViews() {
        // The instance is discarded, so only its constructor's effects count; it runs before any
        // ScreenEdgeSettings value is read below.
        new ScreenEdgeSettings(this);
        wallpaperLauncher = ActivityLauncher.forActivityResult(this);

        backButton = findViewById(R.id.ivBack);
        showButton = findViewById(R.id.ivShow);
        liveView = findViewById(R.id.liveView);
        livePreview = new LivePreview(this, liveView);
        livePreview.initDisplay();

        movementView = findViewById(R.id.movementView);
        sizeSeek = findViewById(R.id.sbSize);
        borderSizeLabel = findViewById(R.id.tvBorder);

        sizeLockSeek = findViewById(R.id.sbSizeLock);
        sizeLockLabel = findViewById(R.id.tvSizeLock);

        radiusTopSeek = findViewById(R.id.sbRadiusT);
        radiusTopLabel = findViewById(R.id.tvRadiusT);

        radiusBottomSeek = findViewById(R.id.sbRadiusB);
        radiusBottomLabel = findViewById(R.id.tvRadiusB);

        colorList = findViewById(R.id.rc1);
        typeList = findViewById(R.id.rc2);

        // Inverse of the offsets in onProgressChanged: a stored border size of 44 puts the bar at
        // 10. Listeners are attached only after this, so restoring neither writes back nor
        // refreshes the preview, and the labels are set by hand.
        sizeSeek.setProgress(ScreenEdgeSettings.getBorderSize() - 34);
        borderSizeLabel.setText((int) ScreenEdgeSettings.interpolate(sizeSeek.getMax(), sizeSeek.getProgress(), 0.0f, 100.0f) + "%");
        sizeLockSeek.setProgress(ScreenEdgeSettings.getBorderSizeLock() - 34);
        sizeLockLabel.setText((int) ScreenEdgeSettings.interpolate(sizeLockSeek.getMax(), sizeLockSeek.getProgress(), 0.0f, 100.0f) + "%");
        radiusTopSeek.setProgress(ScreenEdgeSettings.getBorderRadiusTop() - 1);
        radiusTopLabel.setText((int) ScreenEdgeSettings.interpolate(radiusTopSeek.getMax(), radiusTopSeek.getProgress(), 0.0f, 100.0f) + "%");
        radiusBottomSeek.setProgress(ScreenEdgeSettings.getBorderRadiusBottom() - 8);
        radiusBottomLabel.setText((int) ScreenEdgeSettings.interpolate(radiusBottomSeek.getMax(), radiusBottomSeek.getProgress(), 0.0f, 100.0f) + "%");

        sizeSeek.setOnSeekBarChangeListener(createSeekListener());
        sizeLockSeek.setOnSeekBarChangeListener(createSeekListener());
        radiusBottomSeek.setOnSeekBarChangeListener(createSeekListener());
        radiusTopSeek.setOnSeekBarChangeListener(createSeekListener());
        backButton.setOnClickListener(createClickListener());
        showButton.setOnClickListener(createClickListener());

        // The border_color directory under ScreenEdgeSettings.screenDir must exist here, because
        // File.listFiles returns null for a missing or unreadable directory.
        colorFiles = new ArrayList<>();
        File dir = new File(ScreenEdgeSettings.screenDir, "border_color");
        for (File file : dir.listFiles()) {
            colorFiles.add(file.getAbsolutePath());
        }
        // Sorted by plain String order of the full path, so each file's index is stable across
        // launches; that index is the number stored as the border color. Lexical order puts a name
        // ending c10 before one ending c2.
        Collections.sort(colorFiles, new Comparator<String>() {
            @Override
            public int compare(String p1, String p2) {
                return p1.compareTo(p2);

            }
        });

        // Both grids are five columns wide. colorFiles is filled before the adapter is set,
        // because ColorAdapter reads it for its item count.
        colorList.setLayoutManager(new GridLayoutManager(this, 5));
        colorList.setAdapter(new ColorAdapter());

        typeList.setLayoutManager(new GridLayoutManager(this, 5));
        typeList.setAdapter(new TypeAdapter());

        // Posted so the scroll to the top runs after the pending layout, once the grids have
        // content.
        movementView.post(new Runnable() {
            public void run() {
                movementView.fullScroll(View.FOCUS_UP);
            }
        });

        // As on the background page, the preview starts here only while the overlay service is not
        // running.
        if (!ScreenEdgeSettings.isServiceRunning(this, WindowService.class)) {
            livePreview.start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ScreenEdgeSettings.isMiui()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        setContentView(R.layout.page_border);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        livePreview.stop();
    }

    /**
     * Grid of border color images from colorFiles; an item's position is the color value stored in
     * ScreenEdgeSettings.
     */
    private class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bcolor, parent, false));
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, final int position) {
            Glide.with(BorderPage.this).load(colorFiles.get(position)).into(holder.image);
            // Only the selected position gets the circle_white ring; passing 0 clears the
            // background on recycled views that had the ring.
            holder.frame.setBackgroundResource(ScreenEdgeSettings.getBorderColor() == position ? R.drawable.circle_white : 0);
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore taps within 500 ms of the previous one
                    if (SystemClock.elapsedRealtime() - lastClickTime < 500 && hasClicked) {
                        return;
                    }
                    // The time is recorded before the selection check, so tapping the already
                    // selected color still restarts the 500 ms window.
                    lastClickTime = SystemClock.elapsedRealtime();
                    hasClicked = true;
                    if (ScreenEdgeSettings.getBorderColor() == position) {
                        return;
                    }
                    // notifyDataSetChanged rebinds every item, so the ring moves from the old
                    // position to the new one.
                    ScreenEdgeSettings.setBorderColor(position);
                    livePreview.start();
                    livePreview.initDisplay();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return colorFiles.size();
        }
        private class ColorViewHolder extends RecyclerView.ViewHolder {
            FrameLayout frame;
            ImageView image;
            ImageView clickArea;

            public ColorViewHolder(View itemView) {
                super(itemView);
                frame = itemView.findViewById(R.id.flA);
                image = itemView.findViewById(R.id.ivA);
                clickArea = itemView.findViewById(R.id.ivB);
            }
        }
    }

    /**
     * Grid of border type images from ScreenEdgeSettings.borderFiles. The position is stored as
     * the border type, and these items share the color grid's debounce.
     */
    private class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.TypeViewHolder> {
        @Override
        public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TypeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_btype, parent, false));
        }

        @Override
        public void onBindViewHolder(final TypeViewHolder holder, final int position) {
            Glide.with(BorderPage.this).load(ScreenEdgeSettings.borderFiles.get(position)).into(holder.image);
            // Unselected items get circle_black, unlike the color grid, which clears the
            // background.
            holder.frame.setBackgroundResource(ScreenEdgeSettings.getBorderType() == position? R.drawable.circle_white : R.drawable.circle_black);

            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore taps within 500 ms of the previous one
                    if (SystemClock.elapsedRealtime() - lastClickTime < 500 && hasClicked) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    hasClicked = true;
                    // Repeat taps on the current type stop here without refreshing the preview,
                    // yet they have still set the debounce timer above.
                    if (ScreenEdgeSettings.getBorderType() == position) {
                        return;
                    }
                    ScreenEdgeSettings.setBorderType(position);
                    livePreview.start();
                    livePreview.initDisplay();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return ScreenEdgeSettings.borderFiles.size();
        }

        private class TypeViewHolder extends RecyclerView.ViewHolder {
            FrameLayout frame;
            ImageView image;
            ImageView clickArea;

            public TypeViewHolder(View itemView) {
                super(itemView);
                frame = itemView.findViewById(R.id.flA);
                image = itemView.findViewById(R.id.ivA);
                clickArea = itemView.findViewById(R.id.ivB);
            }
        }
    }

    /**
     * Absolute paths of the color images, filled in initViews before ColorAdapter is attached.
     */
    ArrayList<String> colorFiles;
}
