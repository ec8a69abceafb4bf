/*
 * Draws an animated glowing border around the screen edges onto a SurfaceView and paints
 * everything outside a rounded outline black; the outline can carry a teardrop-style top cutout, a
 * ring around a punch hole, or an infinity-style cutout. The expected call order is the
 * constructor, then initDisplay (sizes, paints, gradients), then start (preference listener,
 * buildPaths, loadBackgroundImage, first frame). Each frame, drawFrame clears the surface, draws
 * the prepared background bitmap, moves the gradient, strokes borderPath and holePath, and fills
 * the inverse mask, then re-posts itself on the handler. Cached tile bitmaps are rebuilt only when
 * the border size changes, the lock state flips, or a preference change resets the cached sizes.
 * Preference changes re-run initDisplay, buildPaths or loadBackgroundImage according to the key.
 */
package com.telbevan.screenedgelighthemeapp.borderdraw;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.telbevan.screenedgelighthemeapp.R;

import java.io.File;

public class LivePreview {
    /**
     * drawFrame returns at once when this is false; the constructor sets it to true.
     */
    private boolean running;
    private SurfaceHolder holder;
    private Path mask;
    private Paint maskPaint;
    private Paint strokePaint;
    private Paint bgPaint;
    private ColorMatrix mSaturation;
    private ColorMatrix mScale;
    private ColorMatrixColorFilter filter;
    private SweepGradient sweep;
    private LinearGradient linear;
    private int width, height;
    /**
     * When true, drawFrame skips the background bitmap even if one is loaded and enabled.
     */
    public boolean hideBackground;
    /**
     * A width×height bitmap built by loadBackgroundImage with the colour filter already applied,
     * or null when the configured file does not exist.
     */
    private Bitmap backgroundImage;
    /**
     * Last lock state seen by updateKeyguardState; it picks the lock-screen or home border size
     * and pins the transition progress at 0.
     */
    private boolean keyguardLocked;
    /**
     * getTransitionProgress compares this with transitionStartTime to choose a 120 ms or a 500 ms
     * ramp.
     */
    private long lastTransitionTime = 0;
    private long transitionStartTime = 0;

    /**
     * Only stores the context and the surface holder; nothing can be drawn until initDisplay and
     * start have run.
     */
    public LivePreview(Context context, SurfaceView surfaceView) {
        this.context = context;
        holder = surfaceView.getHolder();
        running = true;
    }

    /**
     * Linear interpolation: f = 0 gives a, f = 1 gives b; for example lerp(0.2, 0.8, 0.5) returns
     * 0.5.
     */
    private float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    /**
     * Polled once per frame. Only a change of lock state acts: the cached border sizes drop to 0
     * and shaderDirty is set, so the next frame re-stamps the tile bitmaps at the size for the new
     * state. On unlock it also records the start of the fade.
     */
    @SuppressLint("WrongConstant")
    private void updateKeyguardState() {
        try {
            KeyguardManager km = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);

            boolean locked = km.inKeyguardRestrictedInputMode();
            if (locked) {
                if (!keyguardLocked) {
                    lastBorderSize = 0;
                    lastNotchBorderSize = 0;
                    shaderDirty = true;
                }
                keyguardLocked = true;
            } else if (keyguardLocked) {
                lastBorderSize = 0;
                lastNotchBorderSize = 0;
                shaderDirty = true;
                keyguardLocked = false;
                transitionStartTime = System.nanoTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while locked and 1 once unlocked is set; otherwise it is the number of
     * milliseconds since unlock divided by the ramp length, capped at 1. For example, 250 ms into
     * a 500 ms ramp gives 0.5.
     */
    private float getTransitionProgress() {
        try {
            if (keyguardLocked) return 0f;
            if (unlocked) return 1f;
            else
            {
                // 200000000 ns is 200 ms; a short gap between the two timestamps selects the
                // faster 120 ms ramp.
                if (transitionStartTime - lastTransitionTime < 200000000L)
                {
                    return Math.min(1f, (System.nanoTime() - transitionStartTime) / 1000000L / 120f);
                }
                else
                {
                    return Math.min(1f, (System.nanoTime() - transitionStartTime) / 1000000L / 500f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above.
        return 0f;
    }

    /**
     * Renders one frame and schedules the next. Keyguard polling runs first because it decides the
     * border size and can invalidate the cached tile bitmaps before they are used.
     */
    private void drawFrame() {
        try {
            if (!running) return;
            updateKeyguardState();
            if (holder == null) return;
            Canvas c = holder.lockCanvas();
            // Returning here happens before the handler.post at the end, so the frame loop pauses
            // until surfaceCreated or start posts frameRunnable again.
            if (c == null) return;
            // The matrix maps a drawing point (x, y) to (y, width − x), so the landscape-sized
            // drawing, with the long side on x, lands with its long side on the surface's vertical
            // axis.
            if (this.landscape) {
                Matrix m = new Matrix();
                m.preRotate(-90);
                m.postTranslate(0, width);
                c.setMatrix(m);
            }
            int borderSize = keyguardLocked ? ScreenEdgeSettings.getBorderSizeLock() : ScreenEdgeSettings.getBorderSize();
            // Clears to transparent so nothing from the previous frame remains under the new one.
            c.drawColor(0, PorterDuff.Mode.CLEAR);
            if (this.backgroundImage != null && !this.hideBackground && ScreenEdgeSettings.isBackgroundImageEnabled()) {
                // The bitmap is created at width×height, so this offset is zero unless the sizes
                // changed after it was built.
                float cx = (width - this.backgroundImage.getWidth()) / 2;
                float cy = (height - this.backgroundImage.getHeight()) / 2;
                c.drawBitmap(this.backgroundImage, cx, cy, null);
            }
            long cur = System.currentTimeMillis();
            // On the first frame dt comes out as 0, so the animation does not jump.
            if (lastFrameTime == 0) lastFrameTime = cur;
            float dt = (cur - lastFrameTime) / 1000f;
            lastFrameTime = cur;
            Matrix transform = new Matrix();
            boolean useSweep = ScreenEdgeSettings.isSweep();
            // Scroll is in degrees for the sweep gradient and in pixels for the linear one. For
            // example, speed 4 and dt 0.05 s add 3 degrees or 20 pixels.
            scroll += Math.round(ScreenEdgeSettings.getCyclingSpeed() * dt * (useSweep ? 15f : 100f));
            if (useSweep) {
                if (ScreenEdgeSettings.isReverse())
                    transform.preRotate(-scroll % 360, width / 2, height / 2);
                else transform.preRotate(scroll % 360, width / 2, height / 2);
            } else {
                // Folds scroll back into 0..height−1 before it can overflow an int.
                if (scroll > 2147400000) scroll = scroll % height;
                // Linear modes 0 and 1 scroll the gradient down; the other modes scroll it up.
                if (ScreenEdgeSettings.getLinear() == 0 || ScreenEdgeSettings.getLinear() == 1) transform.setTranslate(0, scroll);
                else transform.setTranslate(0, -scroll);
            }
            // The local matrix is set on the shared gradient object, which the ComposeShader below
            // wraps, so the motion carries into tiled borders too.
            if (ScreenEdgeSettings.isSweep())
                sweep.setLocalMatrix(transform);
            else linear.setLocalMatrix(transform);
            if (ScreenEdgeSettings.getBorderType() != 0) {
                // Stamping tiles along the whole path is costly, so the full-screen bitmap is
                // rebuilt only when it has been invalidated or the size has changed.
                if (shaderDirty || lastBorderSize != borderSize){
                    lastBorderSize = borderSize;
                    shaderDirty = false;
                    borderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    drawBorderAlongPath(new Canvas(borderBitmap), borderPath, lastBorderSize);
                }
                if (borderBitmap != null) {
                    BitmapShader bitmapShader = new BitmapShader(borderBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    // With DST_IN, the gradient colour is kept only where the stamped tile bitmap
                    // has alpha, so the moving colours show through the tile shapes.
                    if (ScreenEdgeSettings.isSweep())
                        strokePaint.setShader(new ComposeShader(sweep, bitmapShader, PorterDuff.Mode.DST_IN));
                    else strokePaint.setShader(new ComposeShader(linear, bitmapShader, PorterDuff.Mode.DST_IN));
                }
            } else {
                if (ScreenEdgeSettings.isSweep())
                    strokePaint.setShader(sweep);
                else strokePaint.setShader(linear);
            }
            // The stroke is centred on the path, which lies 1 px outside the screen, so roughly
            // half of it falls outside the screen and the mask covers it.
            strokePaint.setStrokeWidth(borderSize);
            if (borderSize > 0.001f) c.drawPath(borderPath, strokePaint);
            // Notch type 1 means a punch hole; its ring is drawn around holePath with the same
            // shader.
            if (holePath != null && ScreenEdgeSettings.getNotchType() == 1) {
                if (ScreenEdgeSettings.getBorderType() != 0) {
                    // The cache is keyed only on size; buildPaths and the preference listener
                    // reset lastNotchBorderSize to 0 so that a moved hole is re-stamped.
                    if (borderSize != lastNotchBorderSize){
                        lastNotchBorderSize = borderSize;
                        notchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        drawBorderAlongPath(new Canvas(notchBitmap), holePath, lastNotchBorderSize);
                    }
                    if (notchBitmap != null) {
                        BitmapShader bitmapShader = new BitmapShader(notchBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        if (ScreenEdgeSettings.isSweep())
                            strokePaint.setShader(new ComposeShader(sweep, bitmapShader, PorterDuff.Mode.DST_IN));
                        else strokePaint.setShader(new ComposeShader(linear, bitmapShader, PorterDuff.Mode.DST_IN));
                    }
                } else strokePaint.setStrokeWidth(borderSize / 2);
                c.drawPath(holePath, strokePaint);
            }
            // The mask uses inverse fill, so this paints black everything outside the outline,
            // including the rounded corners.
            c.drawPath(mask, maskPaint);
            holder.unlockCanvasAndPost(c);
            // Re-posting makes each frame schedule the next one; stop breaks the loop by removing
            // the pending runnable.
            handler.post(this.frameRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accumulated gradient offset, in degrees or pixels depending on the gradient in use.
     */
    int scroll = 0;
    /**
     * 0 means no frame has been drawn yet.
     */
    long lastFrameTime;
    /**
     * Set to force the border tile bitmap to be rebuilt on the next frame, even when the size is
     * unchanged.
     */
    boolean shaderDirty;
    private boolean landscape;
    Context context;
    private SharedPreferences prefs;
    /**
     * @param canvas Draw on this
     * @param path   Draw along this path
     * @param bsize  Size of created border
     */
    public void drawBorderAlongPath(Canvas canvas, Path path, int bsize) {
        // With size 0 the bitmap stays transparent, so the DST_IN compose shows nothing along this
        // path.
        if (bsize == 0) return;
        // Decodes the dot image for the current border type from disk on every call.
        Bitmap dotImage = BitmapFactory.decodeFile(ScreenEdgeSettings.borderFiles.get(ScreenEdgeSettings.getBorderType()));
        // The tile is a square of bsize/2. For example, bsize 40 gives a 20×20 tile with the dot
        // scaled to 16×16 and drawn at (2, 2), leaving a 2 px transparent margin.
        Bitmap tile = Bitmap.createBitmap(bsize / 2, bsize / 2, dotImage.getConfig());
        Bitmap scaledDot = ScreenEdgeSettings.scaleCenterCrop(dotImage, bsize / 2 - 4, bsize / 2 - 4);
        new Canvas(tile).drawBitmap(scaledDot, 2, 2, null);

        float half = tile.getWidth() / 2f;
        float h = tile.getHeight();
        PathMeasure pm = new PathMeasure(path, false);
        boolean first = true, checkSpacing = true;
        // The walk advances dist along the path length. Each sample either skips ahead or stamps a
        // tile and then moves a quarter tile on.
        float dist = 0, total_dist = pm.getLength(), dx, dy, lx = 0, ly = 0, current_len;
        float[] pos = new float[2], tan = new float[2];
        while (dist < total_dist) {
            pm.getPosTan(dist, pos, tan);
            canvas.save();
            // offset the tile sideways from the path by half its size
            float dfx = tan[1], dfy = -tan[0];
            // (tan[1], −tan[0]) is the tangent turned by 90°. For borderPath, which runs left
            // along the top, down the left side, right along the bottom and up the right side, it
            // points into the screen. For the clockwise holePath it points away from the hole.
            float x = pos[0] - half + dfx * half, y = pos[1] - half + dfy * half;
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            // rx and by are the tile centre. A centre within about half a tile of a screen edge
            // would be clipped, so the walk jumps ahead by the overshoot plus 1. For example, with
            // half 10 and rx 5, skip is 5 and dist grows by 6.
            float edge = half - 1;
            float rx = x + half, by = y + half;
            if (rx < edge || rx > width - edge || by < edge || by > height - edge) {
                float skip = 0;
                if (rx < edge)
                    //Moving beyond left side of screen
                    skip = half - rx;
                if (rx > width - edge)
                    //Moving beyond right side of screen
                    skip = Math.max(width - rx, skip);
                if (by < edge)
                    //Moving beyond top side of screen
                    skip = Math.max(half - by, skip);
                if (by > height - edge)
                    //Moving beyond bottom side of screen
                    skip = Math.max(height - by, skip);
                dist += 1 + skip;

                continue;
            }
            // The first placed tile has no predecessor, so it is stamped without a spacing check.
            if (first){
                first = false;
            } else {
                // Squared distances are compared first to avoid a sqrt. If the last centre is
                // nearer than 2h, the walk jumps by the shortfall and the next sample is stamped
                // without checking again. For example, with h 20 and a gap of 25, it advances 15.
                if (checkSpacing) {
                    dx = Math.abs(rx - lx);
                    dy = Math.abs(by - ly);
                    current_len = dx * dx + dy * dy;
                    if (current_len < h * 2 * (h * 2)) {
                        dist += h * 2 - (float)Math.sqrt(current_len);
                        checkSpacing = false;
                        continue;
                    }
                }
                // Stops within 2h of the path end, so the last tile does not crowd the first one
                // near the point where the closed path meets itself.
                if (dist > total_dist - h * 2) break;
            }
            checkSpacing = true;
            canvas.translate(x,y);
            canvas.drawBitmap(tile, 0, 0, strokePaint);
            canvas.restore();
            // Moving only a quarter tile between samples keeps the spacing check fine-grained.
            dist += half / 2;
            lx = rx;
            ly = by;
        }
    }

    /**
     * The colour filter is fixed when this method runs, using the transition progress at that
     * moment; it is not reapplied per frame. For example, lock desaturation 100 gives saturation 0
     * (grey), and home visibility 60 scales RGB by 0.6.
     */
    public void loadBackgroundImage() {
        String imgLoc = ScreenEdgeSettings.getBackgroundImagePath();
        if (!new File(imgLoc).exists()) {
            backgroundImage = null;
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imgLoc);
        bitmap = ScreenEdgeSettings.scaleCenterInside(bitmap, width, height);
        backgroundImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(backgroundImage);
        float saturationLock = 1 - (ScreenEdgeSettings.getImgDesaturationLock()/100f);
        float saturationHome = 1 - (ScreenEdgeSettings.getImgDesaturationHome()/100f);
        float imgVisibilityLock = ScreenEdgeSettings.getImgVisibilityLock()/100f;
        float imgVisibilityHome = ScreenEdgeSettings.getImgVisibilityHome()/100f;
        float imgVisibility = lerp(imgVisibilityLock, imgVisibilityHome, getTransitionProgress());
        float saturation = lerp(saturationLock, saturationHome, getTransitionProgress());
        // setSaturation resets the whole matrix, so repeated loads do not compound the scale
        // concatenated on the next line.
        mSaturation.setSaturation(saturation);
        mScale.setScale(imgVisibility, imgVisibility, imgVisibility, 1);
        // postConcat applies the brightness scale after the saturation change.
        mSaturation.postConcat(new ColorMatrix(mScale));
        bgPaint.setColorFilter(new ColorMatrixColorFilter(mSaturation));
        c.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f, bgPaint);
    }

    /**
     * When true, getTransitionProgress reports a finished transition.
     */
    private boolean unlocked;
    public Handler handler = new Handler();
    public Runnable frameRunnable = new FrameRunner();

    /**
     * Cached tile bitmap for the punch-hole ring, rebuilt when lastNotchBorderSize no longer
     * matches the border size.
     */
    Bitmap notchBitmap;
    /**
     * Must run before start, because buildPaths, loadBackgroundImage and drawFrame use the sizes,
     * paints and colour matrices created here. Re-running it replaces the stroke paint and
     * gradients and zeroes the cached sizes.
     */
    public void initDisplay() {
        new ScreenEdgeSettings(context);
        WindowManager wm;
        wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        // getRealSize includes areas covered by system bars; older releases fall back to getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            display.getRealSize(screenSize);
        else display.getSize(screenSize);
        // Long and short sides are taken from the raw size, whatever the current rotation, and
        // then assigned by orientation below.
        if (screenSize.y > screenSize.x) {
            shortSide = screenSize.x;
            longSide = screenSize.y;
        } else {
            longSide = screenSize.x;
            shortSide = screenSize.y;
        }
        // Width is always the long side in landscape.
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = longSide;
            height = shortSide;
            landscape = true;
        } else {
            width = shortSide;
            height = longSide;
            landscape = false;
        }
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.BLACK);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setAntiAlias(true);
        bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);
        mSaturation = new ColorMatrix();
        mScale = new ColorMatrix();
        mSaturation.postConcat(mScale);
        filter = new ColorMatrixColorFilter(mSaturation);
        bgPaint.setColorFilter(filter);
        // The sweep is centred on the screen; null positions spread the palette colours evenly
        // around it.
        sweep = new SweepGradient(width / 2, height / 2, ScreenEdgeSettings.colorPalettes.get(ScreenEdgeSettings.getBorderColor()), null);
        // Linear modes 1 and 2 run the gradient from top-right to bottom-left, and modes 0 and 3
        // from top-left to bottom-right. REPEAT keeps the area filled while the gradient is
        // translated.
        linear = ScreenEdgeSettings.getLinear() != 0 && ScreenEdgeSettings.getLinear() != 3 ? new LinearGradient(width, 0, 0, height, ScreenEdgeSettings.colorPalettes.get(ScreenEdgeSettings.getBorderColor()), null, Shader.TileMode.REPEAT) : new LinearGradient(0, 0, width, height, ScreenEdgeSettings.colorPalettes.get(ScreenEdgeSettings.getBorderColor()), null, Shader.TileMode.REPEAT);
        if (ScreenEdgeSettings.isSweep())
            strokePaint.setShader(sweep);
        else strokePaint.setShader(linear);
        // Zero sizes make the next frame rebuild the tile bitmaps with the new paint.
        lastBorderSize = 0;
        lastNotchBorderSize = 0;
    }

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly.
     */
    private PrefsChangeListener listener;

    int longSide;
    int shortSide;
    public void start() {
        prefs = this.context.getSharedPreferences(this.context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Removing the previous listener before registering a new one keeps repeated start calls
        // from stacking listeners.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        listener = new PrefsChangeListener();
        prefs.registerOnSharedPreferenceChangeListener(listener);
        buildPaths();
        loadBackgroundImage();
        // Clearing any pending frame before posting keeps a second frame loop from starting.
        handler.removeCallbacks(frameRunnable);
        // If the surface does not exist yet, surfaceCreated posts the first frame instead.
        if (surfaceReady) handler.post(frameRunnable);
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                surfaceReady = true;
                handler.post(frameRunnable);
            }

            @Override
            public void surfaceChanged(
                    SurfaceHolder surfaceHolder,
                    int format,
                    int newWidth,
                    int newHeight) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
    }

    /**
     * The catch also covers stop being called before start, when prefs is still null.
     */
    public void stop() {
        handler.removeCallbacks(frameRunnable);
        try {
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        } catch (Exception e) {
        }
    }

    Bitmap borderBitmap;
    private Path borderPath;
    Path holePath;
    /**
     * Builds the closed outline 1 px outside every screen edge (sw = width + 2). It starts at the
     * top-right corner, runs left along the top, with an optional cutout, down the left side,
     * right along the bottom and back up, with quadratic corners. For example, width 1080 and
     * radiusTop 50 give a straight top of 1082 − 100 = 982.
     */
    public void buildPaths() {
        float radiusTop = ScreenEdgeSettings.getBorderRadiusTop();
        float radiusBottom = ScreenEdgeSettings.getBorderRadiusBottom();
        float sw = width + 2;
        float sh = height + 2;
        float swcw = sw - (radiusTop * 2);
        borderPath = new Path();
        holePath = null;
        borderPath.moveTo(sw - 1, radiusTop - 1);
        borderPath.rQuadTo(0, -radiusTop, -radiusTop, -radiusTop);
        // Cutouts are drawn only in portrait with the notch setting on.
        boolean plainTop = landscape || !ScreenEdgeSettings.isNotch();
        if(plainTop)
            borderPath.rLineTo(-swcw, 0);
        else
            if(ScreenEdgeSettings.getNotchType()==0) {
                // The notch is a tapered cutout: w and h include 30 px of padding, tr and br round
                // its top and bottom corners, and fullness is the width of its flat bottom.
                float w = ScreenEdgeSettings.getNotchWidth() * 2 + 30;
                float h = ScreenEdgeSettings.getNotchHeight() + 30;
                float tr = ScreenEdgeSettings.getNotchRadiusTop();
                float br = ScreenEdgeSettings.getNotchRadiusBottom();
                float fullness = 0;
                float s = (swcw - w) / 2.0f;
                // Since h = notchHeight + 30, this plain top is used only when notchHeight is −30
                // or less.
                if (h <= 0) {
                    borderPath.rLineTo(-swcw, 0);
                } else {
                    float maxR = h * 0.5f;
                    if (tr > maxR) {
                        tr = maxR;
                    }
                    // Fullness is at least the given percentage of w and at least min(2·br, w); br
                    // is clamped to half the fullness and half the height, repeating until the two
                    // agree.
                    for (int i = 0; i < 5; i++) {
                        fullness = ScreenEdgeSettings.getNotchBottomFullness() * w * 0.01f;
                        fullness = Math.max(fullness, Math.min(br * 2, w));
                        maxR = Math.min(fullness * 0.5f, h * 0.5f);
                        if (br > maxR) {
                            br = maxR;
                        }
                    }
                    float bl = br * 0.100000024f;
                    borderPath.rLineTo(-s + tr, 0);
                    // ts is the horizontal run of each slanted side. tsgf and bsgf are the parts
                    // of it taken by the top and bottom curves in proportion to tr/h and br/h. For
                    // example, w 200, fullness 120, h 100, tr 20 and br 30 give ts 40, tsgf 8,
                    // bsgf 12 and slope 0.5.
                    float ts = (w - fullness) * 0.5f;
                    float tsgf = h == 0 ? 0 : (ts * tr) / h;
                    borderPath.rQuadTo(-tr, 0, -tr - tsgf, tr);
                    float slope = h == 0 ? 0 : 1 - ((tr + br) / h);
                    borderPath.rLineTo(-slope * ts, h - tr - br);
                    float bsgf = h == 0 ? 0 : (ts * br) / h;
                    borderPath.rQuadTo(-bl - bsgf, br - bl, -br - bsgf, br);
                    borderPath.rLineTo(-fullness + br + br,
                            0);
                    borderPath.rQuadTo(bl - br, -bl, -br - bsgf, -br);
                    borderPath.rLineTo(-slope * ts, -h + tr + br);
                    borderPath.rQuadTo(-tsgf, -tr, -tr - tsgf, -tr);
                    // The segments add up to −swcw horizontally and 0 vertically, so the rest of
                    // the outline joins exactly as with a plain top.
                    borderPath.rLineTo(-s + tr, 0);
                }
            }else if(ScreenEdgeSettings.getNotchType()==1) {
                borderPath.rLineTo(-swcw,0);
                // The hole is a separate path stroked as a ring. A circle is centred at (holeLeft,
                // holeTop) with 22 px added to the radius; the pill shape has its top-left there,
                // padded by 95 and 50, with corner radius h/2.
                holePath = new Path();
                if (ScreenEdgeSettings.getHoleType() == 0)
                    holePath.addCircle(ScreenEdgeSettings.getHoleLeft(), ScreenEdgeSettings.getHoleTop(), ScreenEdgeSettings.getHoleRadius() + 22, Path.Direction.CW);
                else {
                    float w = ScreenEdgeSettings.getHoleWidth() + 95, h = ScreenEdgeSettings.getHoleHeight() + 50;
                    // The float-argument addRoundRect overload requires API 21; older releases
                    // take a RectF.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        holePath.addRoundRect(ScreenEdgeSettings.getHoleLeft(), ScreenEdgeSettings.getHoleTop(), ScreenEdgeSettings.getHoleLeft() + w, ScreenEdgeSettings.getHoleTop() + h, h / 2, h / 2, Path.Direction.CW);
                    else
                        holePath.addRoundRect(new RectF(ScreenEdgeSettings.getHoleLeft(), ScreenEdgeSettings.getHoleTop(), ScreenEdgeSettings.getHoleLeft() + w, ScreenEdgeSettings.getHoleTop() + ScreenEdgeSettings.getHoleHeight()), h / 2, h / 2, Path.Direction.CW);
                }
            }else if(ScreenEdgeSettings.getNotchType()==2) {
                // Infinity type 0 has vertical sides and a bottom radius of 60, clamped to half
                // the width and half the height; its segments also sum to −swcw horizontally and 0
                // vertically.
                if(ScreenEdgeSettings.getInfinityType()==0) {
                    float w = ScreenEdgeSettings.getInfinityWidth() * 2 + 30;
                    float h = ScreenEdgeSettings.getInfinityHeight() + 30;
                    float tr = ScreenEdgeSettings.getInfinityTopRadius();
                    float br = 60;
                    float s = (swcw - w) / 2.0f;
                    float maxR = h * 0.5f;
                    if (tr > maxR) {
                        tr = maxR;
                    }
                    maxR = Math.min(w * 0.5f, h * 0.5f);
                    if (br > maxR) {
                        br = maxR;
                    }
                    float bl = br * 0.100000024f;
                    borderPath.rLineTo(-s + tr, 0);
                    borderPath.rQuadTo(-tr, 0, -tr, tr);
                    borderPath.rLineTo(0, h - tr - br);
                    borderPath.rQuadTo(-bl, br - bl, -br, br);
                    borderPath.rLineTo(-w + br + br,
                            0);
                    borderPath.rQuadTo(bl - br, -bl, -br, -br);
                    borderPath.rLineTo(0, -h + tr + br);
                    borderPath.rQuadTo(0, -tr, -tr, -tr);
                    borderPath.rLineTo(-s + tr, 0);
                }else {
                    float w = ScreenEdgeSettings.getInfinityWidth() * 2 + 30;
                    float h = ScreenEdgeSettings.getInfinityHeight() + 30;
                    float tr = ScreenEdgeSettings.getInfinityTopRadius();
                    float br = ScreenEdgeSettings.getInfinityBottomRadius() + 1;
                    float fullness = 0;
                    float s = (swcw - w) / 2.0f;
                    float maxR = h * 0.5f;
                    if (tr > maxR) {
                        tr = maxR;
                    }
                    for (int i = 0; i < 5; i++) {
                        // The percentage term is always 0 here, so fullness becomes min(2·br, w)
                        // and the flat bottom is as wide as the bottom corners need.
                        fullness = w * 0.0f * 0.01f;
                        fullness = Math.max(fullness, Math.min(br * 2, w));
                        maxR = Math.min(fullness * 0.5f, h * 0.5f);
                        if (br > maxR) {
                            br = maxR;
                        }
                    }
                    float bl = br * 0.100000024f;
                    borderPath.rLineTo(-s + tr, 0);
                    float ts = (w - fullness) * 0.5f;
                    float tsgf = h == 0 ? 0 : (ts * tr) / h;
                    borderPath.rQuadTo(-tr, 0, -tr - tsgf, tr);
                    float slope = h == 0 ? 0 : 1 - ((tr + br) / h);
                    borderPath.rLineTo(-slope * ts, h - tr - br);
                    float bsgf = h == 0 ? 0 : (ts * br) / h;
                    borderPath.rQuadTo(-bl - bsgf, br - bl, -br - bsgf, br);
                    borderPath.rLineTo(-fullness + br + br,
                            0);
                    borderPath.rQuadTo(bl - br, -bl, -br - bsgf, -br);
                    borderPath.rLineTo(-slope * ts, -h + tr + br);
                    borderPath.rQuadTo(-tsgf, -tr, -tr - tsgf, -tr);
                    borderPath.rLineTo(-s + tr, 0);
                }
            } else
                borderPath.rLineTo(-swcw, 0);
        borderPath.rQuadTo(-radiusTop, 0, -radiusTop, radiusTop);
        // swch is the straight length of each side. For example, height 2340, radiusTop 50 and
        // radiusBottom 60 give 2342 − 110 = 2232.
        float swch = sh - (radiusTop + radiusBottom);
        borderPath.rLineTo(0, swch);
        borderPath.rQuadTo(0, radiusBottom, radiusBottom, radiusBottom);
        borderPath.rLineTo(sw - (radiusBottom + radiusBottom), 0);
        borderPath.rQuadTo(radiusBottom, 0, radiusBottom, -radiusBottom);
        borderPath.rLineTo(0, -swch);
        borderPath.close();
        // The mask is a copy with inverse winding, so filling it covers only the area outside the
        // outline.
        mask = new Path(borderPath);
        mask.setFillType(Path.FillType.INVERSE_WINDING);
        // Zeroed sizes force the tiles to be re-stamped along the new path on the next frame.
        lastBorderSize = 0;
        lastNotchBorderSize = 0;
    }

    /**
     * Set by surfaceCreated; start posts the first frame directly only when it is already true.
     */
    boolean surfaceReady = false;
    /**
     * Sizes the cached tile bitmaps were built for; 0 forces a rebuild for any positive border
     * size.
     */
    int lastBorderSize = 0;
    int lastNotchBorderSize = 0;
    class FrameRunner implements Runnable {
        @Override
        public void run() {
            try {
                drawFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Preference keys fall into three groups: colour, type and direction rebuild paints and
     * gradients, shape keys rebuild paths, and image keys redraw the background bitmap.
     */
    class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (key.equals("borderColor") || key.equals("borderType") || key.equals("linear")) {
                synchronized (this) {
                    initDisplay();
                }
            }
            else if (key.equals("borderRadiusTop") || key.equals("borderRadiusBottom") || key.equals("notch") || key.equals("notchType") || key.equals("notchWidth") || key.equals("notchHeight") || key.equals("notchRadiusTop") || key.equals("notchRadiusBottom") || key.equals("notchBottomFullness") || key.equals("holeType") || key.equals("holeLeft") || key.equals("holeTop") || key.equals("holeRadius") || key.equals("holeWidth") || key.equals("holeHeight") || key.equals("infinityType") || key.equals("infinityWidth") || key.equals("infinityHeight") || key.equals("infinityTopRadius") || key.equals("infinityBottomRadius")) {
                synchronized (this) {
                    lastNotchBorderSize = 0;
                    buildPaths();
                }
            }
            else if (key.equals("hasNewImage")) {
                // hasNewImage works as a one-shot signal. Writing false back fires this listener
                // again, and that call does nothing because the value is now false.
                if (prefs.getBoolean("hasNewImage", false))
                {
                    prefs.edit().putBoolean("hasNewImage", false).apply();
                    loadBackgroundImage();
                }
            }
            else if (key.equals("backgroudImage") || key.equals("bgImg") || key.equals("imgVisibilityHome") || key.equals("imgDesaturationHome")) {
                synchronized (this) {
                    loadBackgroundImage();
                }
            }
        }
    }
}
