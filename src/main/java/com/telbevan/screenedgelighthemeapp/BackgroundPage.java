/*
 * Lets the user pick a lock-screen background from the gallery or the camera, crop it and store
 * it, and lists the stored backgrounds in a two-column grid where tapping one selects or clears
 * it. A gallery pick (request 101) or a camera shot (102) is decoded off the UI thread into the
 * static BgCropPage.croppedBitmap. Then BgCropPage is launched, and its result comes back here as
 * request 103. That result is shrunk to the screen if needed, written to bg/00.png and made the
 * current background before BgSettingPage opens. Gallery and camera actions first pass a storage
 * permission check, whose answer returns through onRequestPermissionsResult under codes 201 and
 * 202.
 */
package com.telbevan.screenedgelighthemeapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbevan.screenedgelighthemeapp.borderdraw.ActivityLauncher;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class BackgroundPage extends AppCompatActivity {
    /**
     * The camera's output file, created in launchCamera and deleted once loadRotatedTempImage has
     * decoded it.
     */
    private File tempFile;
    /**
     * Shared launcher for the gallery picker and for every crop page launch; each launch passes
     * its own callback.
     */
    ActivityLauncher<Intent, ActivityResult> pickLauncher;
    ImageView backButton, settingsButton, selectButton;
    RecyclerView bgList;
    ArrayList<String> imagePaths;
    BackgroundAdapter adapter;
    /**
     * Millisecond timestamp that names the camera file; loadRotatedTempImage rebuilds the same
     * file name from it, so it must stay unchanged between launchCamera and the result.
     */
    String tempStamp;
    private AdManagerAdView adView;
    private FrameLayout adContainer;

    @SuppressLint("StaticFieldLeak")
    private void handlePickResult(ActivityResult result, final int requestCode) {
        // Any result other than RESULT_OK is ignored, so backing out of the picker or the crop
        // page changes nothing.
        if (result.getResultCode() == RESULT_OK) {
            if (requestCode == 101) {
                final Uri uri = result.getData().getData();
                new AsyncTask<Void, Void, Void>() {
                    Bitmap bitmap;
                    ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(BackgroundPage.this);
                        progressDialog.setMessage("Please wait");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... unused) {
                        try {
                            // The first attempt decodes at full size; an exception or an
                            // OutOfMemoryError falls back to the reduced decode below.
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        } catch (Exception | OutOfMemoryError e) {
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 8 decodes every eighth pixel in each direction,
                                // so a 4000x3000 photo becomes 500x375.
                                options.inSampleSize = 8;
                                bitmap = ScreenEdgeSettings.decodeBitmapFromUri(getContentResolver(), uri, options);
                            } catch (Exception exception) {
                                // Leaving null here makes onPostExecute show "Invalid image"
                                // instead of opening the crop page.
                                bitmap = null;
                            }
                        }
                        // The orientation fix is only attempted when the Uri resolves to a file
                        // path; otherwise the decoded bitmap is kept as it is.
                        if (ScreenEdgeSettings.getRealPathFromUri(BackgroundPage.this, uri) != null) {
                            try {
                                bitmap = ScreenEdgeSettings.fixImageOrientation(BackgroundPage.this, bitmap, uri);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        progressDialog.dismiss();
                        if (bitmap == null) {
                            Toast.makeText(BackgroundPage.this, "Invalid image", Toast.LENGTH_SHORT).show();
                        } else {
                            // The crop page reads its input from this static field, so it must be
                            // set before the launch below.
                            BgCropPage.croppedBitmap = bitmap.copy(bitmap.getConfig(), false);
                            Intent intent = new Intent(BackgroundPage.this, BgCropPage.class);
                            // The crop page's result is fed back into handlePickResult as request
                            // 103.
                            pickLauncher.launch(intent, cropResult -> relaunchPicker(cropResult));
                        }
                    }

                    private void relaunchPicker(ActivityResult result) {
                        handlePickResult(result, 103);
                    }
                }.execute();
            } else if (requestCode == 102) {
                // Same handling as the camera result that arrives through onActivityResult.
                loadRotatedTempImage();
            } else if (requestCode == 103) {
                // Result of the crop page: store the cropped bitmap as the current background
                new AsyncTask<Void, Void, Boolean>() {
                    Bitmap bitmap;
                    ProgressDialog progressDialog;
                    File outputFile;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(BackgroundPage.this);
                        progressDialog.setMessage("Please wait");
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                        // The crop page leaves its output in this static field before finishing.
                        bitmap = BgCropPage.croppedBitmap;
                    }

                    @Override
                    protected Boolean doInBackground(Void... unused) {
                        // Every crop is written to the same file, so a new crop replaces the
                        // previous one.
                        outputFile = new File(ScreenEdgeSettings.screenDir, "bg/00.png");
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        Point size = new Point();
                        // getRealSize includes the system bars, so the limit is the full physical
                        // screen.
                        getWindowManager().getDefaultDisplay().getRealSize(size);
                        int screenWidth = size.x;
                        int screenHeight = size.y;
                        // The image is only reduced when it is larger than the screen in either
                        // direction. extractThumbnail then scales and centre-crops it to exactly
                        // the screen size; for example, 1200x2400 on a 1080x2400 screen becomes
                        // 1080x2400.
                        if (screenWidth < bitmap.getWidth() || screenHeight < bitmap.getHeight()) {
                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, screenWidth, screenHeight);
                        }
                        try {
                            FileOutputStream out = new FileOutputStream(outputFile);
                            // PNG is lossless, so the quality value of 100 has no effect.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean isSuccess) {
                        super.onPostExecute(isSuccess);
                        if (isSuccess) {
                            // If the first entry is already bg/00.png, the list keeps a single
                            // entry for it; otherwise the path is inserted at the front so it
                            // becomes position 0.
                            if (!imagePaths.isEmpty() && imagePaths.get(0).equals(outputFile.getAbsolutePath())) {
                                imagePaths.set(0, outputFile.getAbsolutePath());
                            } else {
                                imagePaths.add(0, outputFile.getAbsolutePath());
                            }
                            // The flag is switched off and then on again before the path is set,
                            // so it ends up enabled with the new file as the background.
                            ScreenEdgeSettings.setBackgroundImageEnabled(false);
                            ScreenEdgeSettings.setBackgroundImageEnabled(true);
                            ScreenEdgeSettings.setBackgroundImagePath(imagePaths.get(0));
                            adapter.notifyDataSetChanged();
                            // The settings button is shown only while a background image is
                            // enabled; this is the same rule used in initViews and onItemClicked.
                            settingsButton.setVisibility(!ScreenEdgeSettings.isBackgroundImageEnabled() ? View.GONE : View.VISIBLE);
                            Intent intent = new Intent(BackgroundPage.this, BgSettingPage.class);
                            intent.putExtra("isFromSetting", true);
                            startActivity(intent);
                        } else {
                            Toast.makeText(BackgroundPage.this, "Please select another image", Toast.LENGTH_SHORT).show();
                        }
                        progressDialog.dismiss();
                    }
                }.execute();
            }
        }
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The banner width is passed in dp, which is pixels divided by density; for example, 1080
        // px at density 2.75 gives 392 dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (outMetrics.widthPixels / outMetrics.density));
    }

    private void setupAds() {
        MobileAds.initialize(this);
        adContainer = findViewById(R.id.ad_view_container);
        adView = new AdManagerAdView(this);
        adView.setAdUnitId(getString(R.string.ad_manager_banner));
        adContainer.addView(adView);
        loadAd();
    }

    private void loadAd() {
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // The adaptive size is offered together with the standard banner size, so either can fill
        // the slot.
        adView.setAdSizes(adSize, AdSize.BANNER);
        adView.loadAd(adRequest);
    }

    private void showSelectDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ImageView dismissButton = dialog.findViewById(R.id.ivDismiss);
        ImageView galleryButton = dialog.findViewById(R.id.ivGl);
        ImageView cameraButton = dialog.findViewById(R.id.ivCm);
        // One listener serves all three buttons and tells them apart by comparing view identity.
        final View.OnClickListener listener = v -> onDialogOptionClick(galleryButton, cameraButton, dialog, v);
        dismissButton.setOnClickListener(listener);
        cameraButton.setOnClickListener(listener);
        galleryButton.setOnClickListener(listener);
        ScreenEdgeSettings.applyDimBackground(dialog);
        dialog.show();
    }

    private void onDialogOptionClick(ImageView galleryButton, ImageView cameraButton, Dialog dialog, View v) {
        if (v == galleryButton) {
            // If the check returns true, the picker opens at once; otherwise the answer to the
            // request arrives in onRequestPermissionsResult under code 201.
            if (ScreenEdgeSettings.checkAndRequestPermissions(BackgroundPage.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201)) {
                launchGalleryPicker();
            }
        } else if (v == cameraButton && ScreenEdgeSettings.checkAndRequestPermissions(BackgroundPage.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 202)) {
            launchCamera();
        }
        // The dialog closes after any of the three buttons, including when permission still has to
        // be asked.
        dialog.dismiss();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadRotatedTempImage() {
        new AsyncTask<Void, Void, Void>() {
            int bitmapHeight;
            int bitmapWidth;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Clearing the shared bitmap first means a failed decode below is reported as
                // "Invalid image".
                BgCropPage.croppedBitmap = null;
            }

            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    // Rebuilds the path that launchCamera gave the camera, using the saved
                    // tempStamp.
                    File imageFile = new File(storageDir, "temp" + tempStamp + ".jpg");
                    BgCropPage.croppedBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    // If decoding fails, the rotation step throws. The catch below then leaves
                    // croppedBitmap null, or applyExifRotation returns null on an IOException.
                    BgCropPage.croppedBitmap = applyExifRotation(imageFile, BgCropPage.croppedBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                if (BgCropPage.croppedBitmap == null) {
                    Toast.makeText(BackgroundPage.this, "Invalid image", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(BackgroundPage.this, BgCropPage.class);
                    pickLauncher.launch(intent, cropResult -> relaunchCrop(cropResult));
                }
                // The camera file is removed whether or not decoding worked, and the field is
                // cleared so a later shot creates a fresh file.
                if (tempFile != null) {
                    tempFile.delete();
                }
                tempFile = null;
            }

            private void relaunchCrop(ActivityResult result) {
                handlePickResult(result, 103);
            }

            // Reads the EXIF orientation of the file and rotates the bitmap to match. It returns a
            // mutable ARGB_8888 copy, or null if the EXIF data cannot be read.
            public Bitmap applyExifRotation(File file, Bitmap bitmap) {
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    // The three rotations map to their angles and normal orientation to the marker
                    // 1. Missing tags and mirrored values leave the image unrotated.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    int rotationAngle = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotationAngle = 180;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotationAngle = 90;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotationAngle = 270;
                    } else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                        rotationAngle = 1;
                    }
                    Matrix matrix = new Matrix();
                    bitmapWidth = bitmap.getWidth();
                    bitmapHeight = bitmap.getHeight();
                    // Only real rotations (not the normal-orientation marker 1) need a new bitmap
                    if (rotationAngle > 1) {
                        matrix.preRotate(rotationAngle);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
                    }
                    // Unrotated images are copied too, so the result is always a separate mutable
                    // bitmap.
                    return bitmap.copy(Bitmap.Config.ARGB_8888, true);
                } catch (IOException e) {
                    return null;
                }
            }
        }.execute();
    }

    private void onGalleryResult(ActivityResult result) {
        handlePickResult(result, 101);
    }

    /**
     * Shared click handler for the three toolbar buttons, dispatching on view identity.
     */
    private void onButtonClick(View v) {
        if (v == backButton) {
            onBackPressed();
        } else if (v == settingsButton) {
            startActivity(new Intent(BackgroundPage.this, BgSettingPage.class));
        } else if (v == selectButton) {
            showSelectDialog();
        }
    }

    private View.OnClickListener createClickListener() {
        return BackgroundPage.this::onButtonClick;
    }

    private class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.ItemHolder> {
        /**
         * Tapping the currently selected image clears the background and disables it. Tapping any
         * other image makes it the background and opens BgSettingPage.
         */
        private void onItemClicked(int position, View v) {
            // Selection is tracked only by the stored path, so the comparison is an exact string
            // match against the list entry.
            boolean isSelected = ScreenEdgeSettings.getBackgroundImagePath().equals(imagePaths.get(position));
            if (isSelected) {
                ScreenEdgeSettings.setBackgroundImageEnabled(false);
                ScreenEdgeSettings.setBackgroundImagePath("");
            } else {
                ScreenEdgeSettings.setBackgroundImageEnabled(true);
                ScreenEdgeSettings.setBackgroundImagePath(imagePaths.get(position));
                Intent intent = new Intent(BackgroundPage.this, BgSettingPage.class);
                intent.putExtra("isFromSetting", true);
                startActivity(intent);
            }
            settingsButton.setVisibility(!ScreenEdgeSettings.isBackgroundImageEnabled() ? View.GONE : View.VISIBLE);
            // A full rebind moves the selected mark to the new choice and removes it from the old
            // one.
            notifyDataSetChanged();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_background, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, final int position) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemFrame.getLayoutParams();
            // Only the last item gets an 8 dp bottom margin, so the grid ends with a gap; every
            // other item has none.
            params.bottomMargin = position == imagePaths.size() - 1 ? ScreenEdgeSettings.dpToPx(8) : 0;

            // Both Glide caches are skipped so that bg/00.png, which is rewritten in place, shows
            // its new content instead of a cached image for the same path.
            Glide.with(BackgroundPage.this)
                    .load(imagePaths.get(position))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(holder.itemImage);
            holder.selectedMark.setVisibility(ScreenEdgeSettings.getBackgroundImagePath().equals(imagePaths.get(position)) ? View.VISIBLE : View.GONE);
            // The position is captured when the item is bound, and notifyDataSetChanged rebinds
            // all items after every change.
            holder.clickArea.setOnClickListener(v -> onItemClicked(position, v));
        }

        @Override
        public int getItemCount() {
            return imagePaths.size();
        }

        private class ItemHolder extends RecyclerView.ViewHolder {
            FrameLayout itemFrame;
            ImageView itemImage;
            ImageView selectedMark;
            ImageView clickArea;

            public ItemHolder(View itemView) {
                super(itemView);
                itemFrame = itemView.findViewById(R.id.flA);
                itemImage = itemView.findViewById(R.id.ivA);
                selectedMark = itemView.findViewById(R.id.ivB);
                clickArea = itemView.findViewById(R.id.ivC);
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // Two thumbnails share the screen width minus 16 dp each. On a 1080 px screen
                // where 16 dp is 48 px, the width is 492 and the height below is 738.
                int imageWidth = (screenWidth / 2) - ScreenEdgeSettings.dpToPx(16);
                // Thumbnail is one and a half times as tall as it is wide
                int imageHeight = imageWidth + imageWidth / 2;
                itemImage.getLayoutParams().height = imageHeight;
            }
        }
    }

    private void launchGalleryPicker() {
        // The MainPage flag is set before leaving for another app's picker.
        MainPage.batterySettingsOpened = true;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickLauncher.launch(intent, BackgroundPage.this::onGalleryResult);
    }

    private void initViews() {
        // Created before any ScreenEdgeSettings member is read in this method.
        new ScreenEdgeSettings(this);
        // Replaces the VM policy with one that has no checks enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        pickLauncher = ActivityLauncher.forActivityResult(this);
        backButton = findViewById(R.id.ivBack);
        settingsButton = findViewById(R.id.ivTL);
        selectButton = findViewById(R.id.ivBL);
        bgList = findViewById(R.id.rcBg);
        backButton.setOnClickListener(createClickListener());
        settingsButton.setOnClickListener(createClickListener());
        selectButton.setOnClickListener(createClickListener());
        imagePaths = new ArrayList<>();
        // The grid shows every file in the bg folder, sorted by full path as plain strings.
        for (File file : new File(ScreenEdgeSettings.screenDir, "bg").listFiles()) {
            imagePaths.add(file.getAbsolutePath());
        }
        Collections.sort(imagePaths, String::compareTo);
        bgList.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new BackgroundAdapter();
        bgList.setAdapter(adapter);
        settingsButton.setVisibility(!ScreenEdgeSettings.isBackgroundImageEnabled() ? View.GONE : View.VISIBLE);
    }

    /**
     * The retry repeats the request with the original code, so a grant still opens the gallery or
     * the camera as first chosen.
     */
    private void onRetryClicked(final int requestCode, DialogInterface dialog, int which) {
        dialog.dismiss();
        ScreenEdgeSettings.checkAndRequestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera is started with startActivityForResult, so its result arrives here with code
        // 102 instead of through pickLauncher.
        if (resultCode == RESULT_OK && requestCode == 102) {
            loadRotatedTempImage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_background);
        // Ads are set up before the views and the background list are built.
        setupAds();
        initViews();
    }

    private void launchCamera() {
        MainPage.batterySettingsOpened = true;
        // The timestamp makes each camera file name unique and is kept for loadRotatedTempImage.
        tempStamp = String.valueOf(System.currentTimeMillis());
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        tempFile = new File(mediaStorageDir, "temp" + tempStamp + ".jpg");
        try {
            // The empty file gives FileProvider an existing file to build the Uri from; a failure
            // is only logged.
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match the FileProvider declared for this package, which is the
        // package name plus ".provider".
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", tempFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Grants the camera app access to the Uri it writes the photo to.
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(cameraIntent, 102);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = false;
        String deniedPermission = "";
        boolean denied = false;
        // granted ends up reflecting only the last entry, while denied becomes true if any entry
        // was denied, and deniedPermission keeps the last denied name.
        for (int i = 0; i < grantResults.length; i++) {
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedPermission = permissions[i];
                denied = true;
            }
        }
        if (denied) {
            // When the system will not show a rationale, such as after the user chose not to be
            // asked again, the app's own denied dialog is shown. Otherwise an explanation with a
            // retry button is offered.
            if (!shouldShowRequestPermissionRationale(deniedPermission)) {
                ScreenEdgeSettings.showPermissionDeniedDialog(this);
            } else {
                // Code 202 gets the camera wording, and every other code gets the gallery wording.
                String message = requestCode == 202 ? "Without this permission the app is unable to open camera" : "Without this permission the app is unable to access photo from gallery";
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission Denied");
                builder.setMessage(message);
                builder.setPositiveButton("RE-TRY", (d, which) -> onRetryClicked(requestCode, d, which));
                builder.show();
            }
        }
        // After a grant, the action that triggered the request is resumed by its code.
        if (granted) {
            if (requestCode == 201) {
                launchGalleryPicker();
            } else if (requestCode == 202) {
                launchCamera();
            }
        }
    }
}
