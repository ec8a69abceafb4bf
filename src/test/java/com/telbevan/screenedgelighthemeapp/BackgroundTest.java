/*
 * Drives BackgroundPage and BgCropPage through the gallery pick, camera capture, crop, flip,
 * rotate, grid selection and permission-denial paths. openPage unpacks test content, runs
 * AsyncTasks inline and opens a fresh page before each test. The flows chain pickFromGallery or
 * the camera steps into cropAtTheTopLeft. The page then receives the crop result, and
 * assertSavedAsBackground checks the stored path, the flag and the BgSettingPage launch. Pictures
 * are blue with a red top-left block, so where a crop landed can be read from pixel colours.
 */
package com.telbevan.screenedgelighthemeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.crop.CropBg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;

/** Jobs 12 and 13: choosing, taking and cropping a background image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {
    /**
     * Granted in the pick and camera flows; left ungranted in the denial test so the request
     * dialog path runs.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private BackgroundPage page;

    @Before
    public void openPage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.unpackContent(app);
        // AsyncTasks run on the calling thread, so idling the main looper is enough for the page's
        // background work to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reset here because Gallery's fields are static and one test switches the column.
        Gallery.column = MediaStore.Images.Media.DATA;
        page = Robolectric.buildActivity(BackgroundPage.class).setup().get();
    }

    @After
    public void finishGlide() {
        // Drains work still queued on the main looper, such as image-load callbacks, so it does
        // not run into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A gallery app's provider, as a picker's result names it: it serves one picture. */
    public static class Gallery extends ContentProvider {
        static File picture;
        /** The one column that its rows hold. */
        static String column;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query answers this single row, whatever the URI, projection or selection.
            MatrixCursor row = new MatrixCursor(new String[]{column});
            row.addRow(new Object[]{picture.getAbsolutePath()});
            return row;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A blue picture whose top left corner, up to (redWidth, redHeight), is red. */
    private static Bitmap picture(int width, int height, int redWidth, int redHeight) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The red block covers x in [0, redWidth) and y in [0, redHeight); everything else stays
        // blue.
        for (int x = 0; x < redWidth; x++) {
            for (int y = 0; y < redHeight; y++) picture.setPixel(x, y, Color.RED);
        }
        return picture;
    }

    private static File save(Bitmap picture, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void chooseInDialog(int buttonId) {
        page.findViewById(R.id.ivBL).performClick();
        // ivBL opens the source dialog; the button is looked up in that latest dialog rather than
        // in the page.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    /** Runs the crop page on its intent, drags the frame up and left as far as it goes and finishes. */
    private BgCropPage cropAtTheTopLeft(Intent crop) {
        BgCropPage cropPage = Robolectric.buildActivity(BgCropPage.class, crop).setup().get();
        // Advances the main looper 10 ms so the crop page's posted work runs before the view's
        // size is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        CropBg cropView = cropPage.findViewById(R.id.cropBg);
        long now = SystemClock.uptimeMillis();
        float cx = cropView.getWidth() / 2f, cy = cropView.getHeight() / 2f;
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx, cy, 0));
        // Moving -1000 on both axes is past any image edge, so the clamp in CropBg leaves the
        // frame at the image's top-left.
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, cx - 1000, cy - 1000, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cx - 1000, cy - 1000, 0));
        cropPage.findViewById(R.id.ivFinish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropPage).getResultCode());
        assertTrue(cropPage.isFinishing());
        return cropPage;
    }

    /** The saved crop becomes the background and BgSettingPage opens on it; answers the saved image. */
    private Bitmap assertSavedAsBackground() {
        // The crop is expected at bg/00.png whatever the picked file was called.
        File saved = new File(ScreenEdgeSettings.screenDir, "bg/00.png");
        Bitmap background = BitmapFactory.decodeFile(saved.getAbsolutePath());
        assertEquals(saved.getAbsolutePath(), ScreenEdgeSettings.getBackgroundImagePath());
        assertTrue(ScreenEdgeSettings.isBackgroundImageEnabled());
        // getNextStartedActivity consumes started intents in order, so the crop intent must
        // already have been taken.
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(BgSettingPage.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("isFromSetting", false));
        return background;
    }

    /** Picks a picture from the gallery and answers the crop page's intent that follows. */
    private Intent pickFromGallery() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        chooseInDialog(R.id.ivGl);
        Intent pick = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // 800x400 with its left half red.
        Gallery.picture = save(picture(800, 400, 400, 400), new File(app.getCacheDir(), "picked.png"));
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // The result names the Gallery provider, registered just above under the authority
        // gallery.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/pictures/1")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent crop = shadowOf(page).getNextStartedActivity();
        assertEquals(BgCropPage.class.getName(), crop.getComponent().getClassName());
        return crop;
    }

    @Test
    public void galleryPickIsCroppedAndSavedAsTheBackground() throws Exception {
        Intent crop = pickFromGallery();
        // Robolectric's media store decodes every picture as a blank square, so only the path is checked.
        BgCropPage cropPage = cropAtTheTopLeft(crop);
        Bitmap result = BgCropPage.croppedBitmap;
        // Screen-sized, give or take the pixel that the page's scaling truncates.
        assertEquals(cropPage.screenWidth, result.getWidth(), 1);
        assertEquals(cropPage.screenHeight, result.getHeight(), 1);
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSavedAsBackground();
    }

    @Test
    public void aPickWithNoFilePathAndAnEmptyFolderStillEndsAsTheBackground() throws Exception {
        // A provider whose rows hold no file path, as many gallery apps answer.
        Gallery.column = MediaStore.Images.Media.DISPLAY_NAME;
        // Empties the bg folder, yet the result is still expected as bg/00.png.
        for (File old : new File(ScreenEdgeSettings.screenDir, "bg").listFiles()) old.delete();
        page = Robolectric.buildActivity(BackgroundPage.class).setup().get();
        // Hands the crop intent straight back as a successful result without running the crop
        // page.
        shadowOf(page).receiveResult(pickFromGallery(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSavedAsBackground();
    }

    @Test
    public void cameraCaptureGoesThroughTheCropToo() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric keeps the public folders apart from the storage root; Android nests them.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Makes Pictures' parent the storage root, so the path the page builds and the file
        // written below are the same.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        chooseInDialog(R.id.ivCm);
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(102, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(page.getPackageName() + ".provider", output.getAuthority());

        // tempStamp is read from the page so the photo sits where the page expects its camera
        // output.
        File photo = new File(pictures, "temp" + page.tempStamp + ".jpg");
        // Red above 40 % of the height: only a frame moved to the top has red at its centre.
        save(picture(400, 800, 400, 320), photo);
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The page deletes the camera file once it has handed the picture on.
        assertFalse(photo.exists());
        Intent crop = shadowOf(page).getNextStartedActivity();
        BgCropPage cropPage = cropAtTheTopLeft(crop);
        float ratio = (float) cropPage.screenHeight / cropPage.screenWidth;
        Bitmap result = BgCropPage.croppedBitmap;
        // 0.02 absorbs rounding of the frame to whole pixels.
        assertEquals(ratio, (float) result.getHeight() / result.getWidth(), 0.02f);
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap background = assertSavedAsBackground();
        assertEquals(Color.RED, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
        assertEquals(Color.BLUE, background.getPixel(background.getWidth() / 2, background.getHeight() - 2));
        // Scaled to the screen with no transparent column or row left at its edges.
        int w = background.getWidth() - 1, h = background.getHeight() - 1;
        // One walk along both axes covers all four edges. For example, a 100x200 image runs i to
        // 199 while x stops at 99.
        for (int i = 0; i <= Math.max(w, h); i++) {
            int x = Math.min(i, w), y = Math.min(i, h);
            int[] edges = {background.getPixel(x, 0), background.getPixel(x, h), background.getPixel(0, y), background.getPixel(w, y)};
            for (int pixel : edges) assertEquals(255, Color.alpha(pixel));
        }
    }

    @Test
    public void flipMirrorsAndRotateTurnsTheShownPicture() {
        // Set before the page is built; the page works on this static bitmap, and each button
        // replaces it.
        BgCropPage.croppedBitmap = picture(800, 400, 400, 400);
        BgCropPage cropPage = Robolectric.buildActivity(BgCropPage.class).setup().get();
        Bitmap before = BgCropPage.croppedBitmap;
        cropPage.findViewById(R.id.ivFl).performClick();
        Bitmap flipped = BgCropPage.croppedBitmap;
        // A horizontal mirror moves the red top-left pixel to the top-right, leaving blue at the
        // left.
        assertEquals(before.getPixel(0, 0), flipped.getPixel(flipped.getWidth() - 1, 0));
        assertEquals(Color.BLUE, flipped.getPixel(0, 0));
        cropPage.findViewById(R.id.ivRt).performClick();
        Bitmap turned = BgCropPage.croppedBitmap;
        assertEquals(flipped.getWidth(), turned.getHeight());
        assertEquals(flipped.getHeight(), turned.getWidth());
        // A quarter turn clockwise brings the blue left side to the top.
        assertEquals(Color.BLUE, turned.getPixel(turned.getWidth() / 2, 0));
    }

    @Test
    public void tappingAGridImageSelectsItAndTappingAgainClearsIt() {
        RecyclerView grid = page.findViewById(R.id.rcBg);
        // The second grid cell is expected to hold bg/02.png.
        View cell = grid.getChildAt(1);
        String second = new File(ScreenEdgeSettings.screenDir, "bg/02.png").getAbsolutePath();
        cell.findViewById(R.id.ivC).performClick();
        assertEquals(second, ScreenEdgeSettings.getBackgroundImagePath());
        assertTrue(ScreenEdgeSettings.isBackgroundImageEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivTL).getVisibility());
        assertEquals(BgSettingPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // A second tap on the selected image clears the path to an empty string and turns the flag
        // off.
        grid.getChildAt(1).findViewById(R.id.ivC).performClick();
        assertEquals("", ScreenEdgeSettings.getBackgroundImagePath());
        assertFalse(ScreenEdgeSettings.isBackgroundImageEnabled());
        assertEquals(View.GONE, page.findViewById(R.id.ivTL).getVisibility());
    }

    @Test
    public void deniedPermissionOffersARetryOrTheSettings() {
        chooseInDialog(R.id.ivGl);
        // 201 is the request code for the gallery's storage request.
        assertEquals(201, shadowOf(page).getLastRequestedPermission().requestCode);
        String[] permissions = {STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // With the rationale allowed, the page shows a retry dialog whose positive button asks
        // again with code 201.
        page.onRequestPermissionsResult(201, permissions, denied);
        androidx.appcompat.app.AlertDialog retry = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        retry.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(201, shadowOf(page).getLastRequestedPermission().requestCode);

        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // Without the rationale, the page shows a platform AlertDialog pointing to the settings,
        // which is found through ShadowAlertDialog.
        page.onRequestPermissionsResult(202, permissions, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(settings);
        assertTrue(settings.isShowing());
        assertTrue(shadowOf(settings).getMessage().toString().startsWith("You have disabled the permissions"));
    }
}
