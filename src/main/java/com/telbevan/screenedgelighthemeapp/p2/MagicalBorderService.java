/*
 * Each engine decodes the chosen GIF once the surface size is known. A Handler loop then draws one
 * frame, posts itself again after that frame's delay, and stops when hidden or destroyed. visible,
 * decoder and surfaceHolder gate the loop, and every place that starts it removes pending posts
 * first, so at most one frameTask is queued. Each frame is scaled to cover the whole surface.
 */
package com.telbevan.screenedgelighthemeapp.p2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.telbevan.screenedgelighthemeapp.MagicalPage;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;

import java.io.File;
import java.nio.file.Files;

/**
 * Live wallpaper that plays the GIF the user chose on MagicalPage, scaled to fill the screen,
 * frame after frame at the GIF's own pace while visible.
 */
public class MagicalBorderService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new MagicalEngine();
    }

    private class MagicalEngine extends Engine {
        /**
         * Bound to the looper of the thread that creates the engine; every frameTask runs there.
         */
        private final Handler handler = new Handler();
        private final Runnable frameTask = this::drawFrame;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private SurfaceHolder surfaceHolder;
        private GifDecoder decoder;
        private int width, height;
        private boolean visible;

        MagicalEngine() {
            // Constructed so the ScreenEdgeSettings getter in loadGif can be used; the instance is
            // not kept.
            new ScreenEdgeSettings(MagicalBorderService.this);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.width = width;
            this.height = height;
            // The file is read again on every size change, so a changed choice is picked up then.
            loadGif();
            if (visible) {
                // Removed before posting so that a size change while running does not start a
                // second loop.
                handler.removeCallbacks(frameTask);
                handler.post(frameTask);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            handler.removeCallbacks(frameTask);
            if (visible) handler.post(frameTask);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clears visible so that any frameTask still queued returns at the guard in drawFrame.
            visible = false;
            handler.removeCallbacks(frameTask);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(frameTask);
        }

        /** The picker previews MagicalPage's current choice; otherwise the stored one plays. */
        private void loadGif() {
            String path = MagicalPage.selectedWallpaperPath != null ? MagicalPage.selectedWallpaperPath : ScreenEdgeSettings.getGifWallpaper();
            // Cleared first, so a failed read leaves no decoder and drawing stops instead of going
            // on with the previous GIF.
            decoder = null;
            try {
                StandardGifDecoder gifDecoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
                // A missing or unreadable file throws and is only logged; a status other than
                // STATUS_OK leaves decoder null.
                if (gifDecoder.read(Files.readAllBytes(new File(path).toPath())) == GifDecoder.STATUS_OK) {
                    decoder = gifDecoder;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void drawFrame() {
            if (!visible || decoder == null || surfaceHolder == null) return;
            // Moves the decoder on by one frame before that frame is decoded.
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            Canvas canvas = surfaceHolder.lockCanvas();
            // A null canvas ends the loop, since nothing is posted again until visibility or size
            // changes.
            if (canvas == null) return;
            try {
                canvas.drawColor(Color.BLACK);
                if (frame != null) {
                    // Scaled to fill the surface, centred, cutting off what overflows.
                    float scale = Math.max((float) width / frame.getWidth(), (float) height / frame.getHeight());
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    matrix.postTranslate((width - frame.getWidth() * scale) / 2f, (height - frame.getHeight() * scale) / 2f);
                    canvas.drawBitmap(frame, matrix, paint);
                }
            } finally {
                // In finally, so the canvas is posted back even if drawing throws.
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            // A delay under 10 ms, including 0, is raised to 10, so the loop never reposts with no
            // wait.
            handler.postDelayed(frameTask, Math.max(decoder.getNextDelay(), 10));
        }
    }
}
