/*
 * Lets the user flip, rotate and crop the bitmap that BackgroundPage put in the static
 * croppedBitmap, locked to the aspect ratio of the full physical screen. On entry, the bitmap is
 * scaled and centre-cropped to the screen size and shown in CropBg. Flip and rotate replace the
 * static bitmap and show it again. Finish writes the scaled crop back to the same field and
 * returns RESULT_OK, which BackgroundPage handles as request 103.
 */
package com.telbevan.screenedgelighthemeapp;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.crop.CropBg;

public class BgCropPage extends AppCompatActivity {
    /**
     * Hands bitmaps between this page and BackgroundPage; it must be set before the page starts
     * and holds the result after finish.
     */
    public static Bitmap croppedBitmap;
    ImageView backButton, flipButton, rotateButton, finishButton;
    CropBg cropView;
    int screenWidth, screenHeight;

    private View.OnClickListener createToolbarListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == backButton) {
                    onBackPressed();
                } else if (v == flipButton) {
                    croppedBitmap = ScreenEdgeSettings.flipBitmap(croppedBitmap, true, false);
                    cropView.setImageBitmap(croppedBitmap);
                } else if (v == rotateButton) {
                    croppedBitmap = ScreenEdgeSettings.rotateBitmap(croppedBitmap, 90.0f);
                    cropView.setImageBitmap(croppedBitmap);
                } else if (v == finishButton) {
                    // The crop is scaled to the screen size, so the saved image matches the
                    // screen's dimensions.
                    croppedBitmap = cropView.getCroppedImage();

                    croppedBitmap = ScreenEdgeSettings.scaleCenterCrop(croppedBitmap, screenWidth, screenHeight);

                    // Only this path returns RESULT_OK; leaving through back returns no OK, so
                    // BackgroundPage saves nothing.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
    }

    private void initViews() {
        backButton = findViewById(R.id.ivBack);
        flipButton = findViewById(R.id.ivFl);
        rotateButton = findViewById(R.id.ivRt);
        finishButton = findViewById(R.id.ivFinish);
        cropView = findViewById(R.id.cropBg);

        backButton.setOnClickListener(createToolbarListener());
        flipButton.setOnClickListener(createToolbarListener());
        rotateButton.setOnClickListener(createToolbarListener());
        finishButton.setOnClickListener(createToolbarListener());

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The navigation bar height is added, and on Android P and later also the status bar
        // height, so the target covers the whole physical screen.
        screenHeight = getResources().getDisplayMetrics().heightPixels + ScreenEdgeSettings.getNavigationBarHeight(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            screenHeight += ScreenEdgeSettings.getStatusBarHeight(this);
        }
        croppedBitmap = ScreenEdgeSettings.scaleCenterCrop(croppedBitmap, screenWidth, screenHeight);
        cropView.setImageBitmap(croppedBitmap);
        // For example, 1080x2400 gives a ratio of about 2.22, so the crop frame is 1 wide by 2.22
        // high.
        float aspectRatio = (float) screenHeight / screenWidth;
        cropView.setAspectRatio(1.0f, aspectRatio);
        cropView.setFixedAspectRatio(true);

        // Apply the ratio again once the view has been laid out
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cropView.setAspectRatio(1.0f, aspectRatio);
                cropView.setFixedAspectRatio(true);
            }
        }, 10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_bg_crop);
        initViews();
    }
}
