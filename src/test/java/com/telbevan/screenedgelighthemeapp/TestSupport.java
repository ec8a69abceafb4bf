/*
 * Shared test helpers: unpackContent repeats the main page's first-tap unpacking without the page,
 * and drawPreview and drawPreviewFrame run one LivePreview frame into a bitmap. The drawing
 * helpers swap the preview's private holder for a BitmapHolder, whose canvases all draw into one
 * bitmap and which counts every post.
 */
package com.telbevan.screenedgelighthemeapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.telbevan.screenedgelighthemeapp.borderdraw.LivePreview;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;

import net.lingala.zip4j.ZipFile;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** What several tests share: the unpacked content pack, and a surface that draws into a bitmap. */
final class TestSupport {
    /**
     * Passed to zip4j to extract Screen.zip.
     */
    static final String PACK_PASSWORD = "z6rt9ljvwyc1kh";

    private TestSupport() {
    }

    /** Unpacks assets/Screen.zip into files/Screen, as a first tap on the main page does. */
    static void unpackContent(Context context) throws Exception {
        // zip4j reads a File, and assets are reachable only as a stream, so the archive is first
        // copied to the cache; REPLACE_EXISTING lets repeated calls overwrite it.
        File copy = new File(context.getCacheDir(), "Screen.zip");
        try (InputStream in = context.getAssets().open("Screen.zip")) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        new ZipFile(copy, PACK_PASSWORD.toCharArray()).extractAll(context.getFilesDir().getPath());
        // Built for its effect with this context, before the static setter below; the instance
        // itself is dropped.
        new ScreenEdgeSettings(context);
        ScreenEdgeSettings.setUnzipped();
    }

    /**
     * Draws one preview frame into a bitmap and answers two pixels: the middle of the left edge
     * and the centre of the screen.
     */
    static int[] drawPreview(LivePreview preview, int width, int height) {
        Bitmap frame = drawPreviewFrame(preview, width, height);
        // For a 320 by 640 frame the pixels read are (3, 320), inside the left border, and (160,
        // 320).
        return new int[]{frame.getPixel(3, height / 2), frame.getPixel(width / 2, height / 2)};
    }

    /** Draws one preview frame into a bitmap of the given size. */
    static Bitmap drawPreviewFrame(LivePreview preview, int width, int height) {
        BitmapHolder holder = new BitmapHolder(width, height);
        // The field name must match LivePreview's private holder.
        ReflectionHelpers.setField(preview, "holder", holder);
        // Runs the frame on the calling thread, without posting it.
        preview.frameRunnable.run();
        return holder.bitmap;
    }

    /** A surface holder whose canvas draws into {@link #bitmap}; posts are counted. */
    static class BitmapHolder implements SurfaceHolder {
        final Bitmap bitmap;
        int posts;

        BitmapHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * Each lock gives a new Canvas on the same bitmap, which is never cleared, so a later
         * frame draws over an earlier one.
         */
        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { posts++; }
        /**
         * Posts made through the surface are counted in the same field.
         */
        @Override public Surface getSurface() {
            return new Surface() {
                @Override public void unlockCanvasAndPost(Canvas canvas) { posts++; }
            };
        }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        /**
         * Callbacks are not kept, so surface events never fire; the tests call the engine's
         * methods themselves.
         */
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
