/*
 * Shows a three-column grid of thumbnails from the "thumb" folder under
 * ScreenEdgeSettings.screenDir and, when one is tapped, picks the file at the same position in the
 * sorted "gif" folder. The tap clears this app's live wallpaper if it is active, stops the
 * WindowService overlay if it runs, and opens the system live wallpaper picker for
 * MagicalBorderService. applyWallpaperResult then either saves the GIF through ScreenEdgeSettings
 * or restores the overlay. The static selectedWallpaperPath and the serviceRunning field carry the
 * choice and the overlay state from the tap to that result callback. Banner and interstitial ads
 * load on create, and back waits one second before showing the interstitial and finishing.
 */
package com.telbevan.screenedgelighthemeapp;

import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbevan.screenedgelighthemeapp.borderdraw.ActivityLauncher;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.borderdraw.WindowService;
import com.telbevan.screenedgelighthemeapp.p2.MagicalBorderService;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MagicalPage extends AppCompatActivity {

    /**
     * Sorted absolute thumbnail paths. Its size sets the adapter's item count.
     */
    ArrayList<String> thumbPaths;
    /**
     * Sorted absolute GIF paths, paired with thumbPaths only by index, so both folders need
     * matching names in the same sort order.
     */
    ArrayList<String> gifPaths;
    ImageView backButton;
    RecyclerView magicalList;
    private AdManagerAdView bannerAd;
    private FrameLayout adContainer;

    private AdManagerInterstitialAd interstitialAd;
    String logTag = "adsLog";
    /**
     * Set on tap and read when the picker returns. Cleared on cancel and in onDestroy. Being
     * static, it is shared by every instance of this activity.
     */
    public static String selectedWallpaperPath;
    /**
     * Created in initViews during onCreate, so it exists before any tap can launch the picker.
     */
    ActivityLauncher<Intent, ActivityResult> wallpaperResultHelper;

    class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {
        PageAdapter() {}

        @Override
        public MagicalPage.PageAdapter.PageViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
            return new PageAdapter.PageViewHolder(
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_magical, null));
        }


        @Override
        public void onBindViewHolder(final PageAdapter.PageViewHolder pageViewHolder, final int pos) {

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) pageViewHolder.frameView.getLayoutParams();

            int margin;
            // Only the last cell gets an 8dp bottom margin. Others are set back to 0 explicitly
            // because recycled holders keep whatever margin they last had.
            if (pos == thumbPaths.size() - 1) {
                margin = ScreenEdgeSettings.dpToPx(8);
            }
            else {
                margin = 0;
            }
            layoutParams.bottomMargin = margin;
            Glide.with(MagicalPage.this).load(thumbPaths.get(pos)).into(pageViewHolder.thumbView);

            pageViewHolder.selectButton.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The same position indexes gifPaths, so thumbnail n maps to the nth
                            // sorted GIF.
                            selectedWallpaperPath = gifPaths.get(pos);

                            WallpaperInfo wallpaperInfo =
                                    ((WallpaperManager) getSystemService(WALLPAPER_SERVICE)).getWallpaperInfo();

                            // If this app's own wallpaper service is already active, it is cleared
                            // first. An IOException is only logged, and the flow goes on to the
                            // picker.
                            if (wallpaperInfo != null
                                    && wallpaperInfo.getServiceName()
                                            .equals(getPackageName() + ".p2.MagicalBorderService")) {
                                try {
                                    WallpaperManager.getInstance(MagicalPage.this.getApplicationContext()).clear();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The overlay state is recorded before stopping it, so
                            // applyWallpaperResult knows whether to restart it after a cancel.
                            serviceRunning = ScreenEdgeSettings.isServiceRunning(
                                    MagicalPage.this, WindowService.class);

                            if (serviceRunning) {
                                stopService(new Intent(MagicalPage.this, WindowService.class));
                            }
                            try {
                                // This picker intent preselects MagicalBorderService. If launching
                                // it throws, the catch falls back to the generic chooser.
                                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                        new ComponentName(MagicalPage.this, MagicalBorderService.class));
                                wallpaperResultHelper.launch(intent, new ActivityLauncher.ResultCallback<ActivityResult>() {
                                    @Override
                                    public void onResult(ActivityResult result) {
                                        // Passing REQ_WALLPAPER makes the request-code check in
                                        // applyWallpaperResult take effect.
                                        applyWallpaperResult(result, REQ_WALLPAPER);
                                    }
                                });
                            }
                            catch (Exception unused) {
                                // Fall back to the generic live wallpaper chooser
                                try {
                                    wallpaperResultHelper.launch(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), new ActivityLauncher.ResultCallback<ActivityResult>() {
                                        @Override
                                        public void onResult(ActivityResult result) {
                                            applyWallpaperResult(result, REQ_WALLPAPER);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // No picker at all: answer as a cancel, so the overlay comes back.
                                    applyWallpaperResult(new ActivityResult(RESULT_CANCELED, null), REQ_WALLPAPER);
                                }
                            }
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return thumbPaths.size();
        }

        class PageViewHolder extends RecyclerView.ViewHolder {
			FrameLayout frameView;
			ImageView selectButton;
			ImageView thumbView;

            PageViewHolder(View itemView) {
				super(itemView);
				this.frameView = itemView.findViewById(R.id.flA);
				this.thumbView = itemView.findViewById(R.id.ivA);
				this.selectButton = itemView.findViewById(R.id.ivB);
                // Cell width is a third of the screen less 16dp, and the height is 1.5 times that.
                // For example, on a 1080 px screen where 16dp is 44 px, 360 − 44 = 316 and 316 +
                // 158 = 474.
                int thumbWidth = (getResources().getDisplayMetrics().widthPixels / 3) - ScreenEdgeSettings.dpToPx(16);
                thumbView.getLayoutParams().height = thumbWidth + (thumbWidth / 2);
			}
		}
    }

    /**
     * The only request code applyWallpaperResult acts on. Any other code makes it do nothing.
     */
    private static final int REQ_WALLPAPER = 101;

    /**
     * Setting the wallpaper counts as done when the picker returns RESULT_OK, or when the active
     * wallpaper's service name ends in ".p2.MagicalBorderService", whatever the result code.
     */
    private void applyWallpaperResult(ActivityResult result, int requestCode) {
        if (requestCode == REQ_WALLPAPER) {
            WallpaperInfo info = ((WallpaperManager) getSystemService(WALLPAPER_SERVICE)).getWallpaperInfo();
            if (result.getResultCode() == RESULT_OK || (info != null && info.getServiceName()
                    .equals(getPackageName() + ".p2.MagicalBorderService"))) {
                // serviceRunning holds the state seen at tap time, so the overlay stays stopped
                // once this wallpaper is applied.
                if (this.serviceRunning)
                {
                    this.stopService(new Intent(MagicalPage.this, WindowService.class));
                }

                // Runs even if the picker reported a cancel, provided the active wallpaper is
                // already this app's service.
                ScreenEdgeSettings.setGifWallpaper(selectedWallpaperPath);
                Toast.makeText(this, "Set as live wallpaper success", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // On a cancel the choice is dropped, and the overlay is started again only if it
                // was running before the tap.
                selectedWallpaperPath = null;
                if (this.serviceRunning)
                {
                    Intent intent = new Intent(this, WindowService.class);
                    // From Android 8.0 the service is started with startForegroundService. Earlier
                    // versions use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        this.startForegroundService(intent);
                    }
                    else
                    {
                        this.startService(intent);
                    }
                }
            }
        }

    }

    /**
     * The dialog closes first, then the interstitial is shown if one has loaded. finish() runs
     * right after, without waiting for the ad to close.
     */
    private void dismissAndFinish(ProgressDialog progressDialog) {
        progressDialog.dismiss();
        showInterstitialAd();
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before setupBannerAd and initViews, since both look up views in
        // it.
        setContentView(R.layout.page_magical);
        setupBannerAd();
        loadInterstitialAd();
        initViews();
    }
    private void initViews() {
        wallpaperResultHelper = ActivityLauncher.forActivityResult(this);

        this.backButton = findViewById(R.id.ivBack);
        this.magicalList = findViewById(R.id.rcMagical);
        this.backButton.setOnClickListener(createBackClickListener());
        this.thumbPaths = new ArrayList<>();
        File thumbDir = new File(ScreenEdgeSettings.screenDir, "thumb");
        // Both folders must exist and be listable. The loops iterate over the arrays that
        // listFiles returns.
        for (File thumbFile : thumbDir.listFiles()) {
            this.thumbPaths.add(thumbFile.getAbsolutePath());
        }
        // Plain String.compareTo ordering, so "10" sorts before "2". The thumbnail and GIF lists
        // stay aligned only because both are sorted the same way.
        Collections.sort(this.thumbPaths, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        this.gifPaths = new ArrayList<>();
        File gifDir = new File(ScreenEdgeSettings.screenDir, "gif");
        for (File gifFile : gifDir.listFiles()) {
            this.gifPaths.add(gifFile.getAbsolutePath());
        }
        Collections.sort(this.gifPaths, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        // Three columns, which matches the width / 3 sizing in PageViewHolder.
        this.magicalList.setLayoutManager(new GridLayoutManager(this, 3));
        this.magicalList.setAdapter(new PageAdapter());
    }

    @Override
    public void onBackPressed() {
        // The non-cancelable dialog blocks input for 1000 ms. The Handler is bound to the main
        // looper, so dismissAndFinish runs on the UI thread.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ads...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dismissAndFinish(progressDialog);
            }
        }, 1000);
    }

    /**
     * The load runs asynchronously. interstitialAd stays null until onAdLoaded fires and is reset
     * to null on failure, so an early back press finds no ad.
     */
    private void loadInterstitialAd() {
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        AdManagerInterstitialAd.load(this,
                getString(R.string.ad_manager_interstitial),
                adRequest,
                new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError m) {
                Log.i(logTag, m.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(AdManagerInterstitialAd ad) {
                interstitialAd = ad;
                Log.i(logTag, "onAdLoaded");
            }
        });
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            // The callback is set right after show. onAdShowedFullScreenContent clears
            // interstitialAd, so the same ad is not shown twice.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(logTag, "The ad was dismissed.");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d(logTag, "The ad failed to show.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                    Log.d(logTag, "The ad was shown.");
                }
            });
        } else {
            Log.d(logTag, "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.75 gives 392 dp after truncation.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float widthPixels = metrics.widthPixels;

        float density = metrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadBannerAd() {
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        AdSize adSize = createAdSize();
        // The adaptive size is listed first, with the standard 320x50 BANNER as an allowed
        // alternative size.
        bannerAd.setAdSizes(adSize, AdSize.BANNER);
        bannerAd.loadAd(adRequest);
    }

    private void setupBannerAd() {
        // The SDK is initialized before the banner is built and its first request is sent.
        MobileAds.initialize(this);
        adContainer = findViewById(R.id.ad_view_container);
        bannerAd = new AdManagerAdView(this);
        bannerAd.setAdUnitId(getString(R.string.ad_manager_banner));
        adContainer.addView(bannerAd);

        loadBannerAd();
    }

    private View.OnClickListener createBackClickListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is attached only to backButton, and this check keeps it to that
                // view.
                if (view == backButton) {
                    onBackPressed();
                }
            }
        };
    }

    /**
     * Written on each tap and read in applyWallpaperResult. It stays false until the first tap.
     */
    boolean serviceRunning = false ;

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Clears the static choice so that a later instance does not start with a stale path.
        selectedWallpaperPath = null ;
	}
}
