/*
 * Runs a live wallpaper that draws an animated gradient border around the screen edges. The border
 * can bend around a notch or circle a punch hole, sits over an optional background image, and
 * everything outside the border shape is blacked out. The engine gets its sizes in
 * onSurfaceChanged, where setupPaints builds the paints, gradients, border and mask paths, dot
 * bitmap and baked background, and registers a preference listener that rebuilds whatever a
 * changed setting affects. Once visible, a posted task calls drawFrame, which posts the same task
 * again after each frame, so frames keep coming until the wallpaper is hidden or a frame throws.
 * Each frame checks the keyguard, blends the background between its lock and home look, moves the
 * gradient, and strokes the border through it, masked by image dots when a border image type is
 * chosen.
 */
package com.telbevan.screenedgelighthemeapp.p2;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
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
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.telbevan.screenedgelighthemeapp.R;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;

import java.io.File;

public class LEDBorderService extends WallpaperService {


    @Override
    public Engine onCreateEngine() {

        // Each call returns a fresh engine with its own paths, bitmaps, timers and preference
        // listener; only the static settings are shared between engines.
        return new LedBorderEngine();

    }

    /**
     * All drawing state lives here. width and height always hold portrait-oriented sizes (swapped
     * in landscape), and every path and bitmap is built in that orientation.
     */
    private class LedBorderEngine extends Engine {
        /**
         * rotationOffset accumulates the gradient motion: degrees for the sweep gradient, pixels
         * of translation for the linear one.
         */
        private int width, height, rotationOffset = 0;
        /**
         * Wall-clock milliseconds of the previous frame; 0 means no frame yet, which makes the
         * first step 0. It keeps its value while hidden, so the step after showing again spans the
         * hidden time.
         */
        private long lastFrameTime;
        /**
         * keyguardLocked follows the keyguard as last seen by updateKeyguardState. justUnlocked
         * records whether it was locked when the wallpaper last became visible.
         */
        private boolean keyguardLocked;
        private boolean justUnlocked;
        private boolean visible;
        private Paint fillPaint, strokePaint;
        private Paint imagePaint;
        private ColorMatrix saturationMatrix;
        private ColorMatrix scaleMatrix;

        /**
         * Screen-sized bitmap holding the scaled, colour-filtered image; null when the image file
         * does not exist.
         */
        private Bitmap backgroundImage;
        /**
         * Screen-sized dot pattern used as an alpha mask for the border stroke; null when border
         * type 0, a plain gradient stroke, is selected.
         */
        Bitmap strokeBitmap;
        /**
         * Same kind of dot pattern for the punch-hole outline, rebuilt by drawFrame when its width
         * changes.
         */
        Bitmap holeBitmap;
        private ColorMatrixColorFilter colorFilter;
        private SurfaceHolder surfaceHolder;
        private SharedPreferences prefs;
        private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
        private LinearGradient linearGradient;
        private SweepGradient sweepGradient;
        private boolean landscape;
        private Runnable redrawTask = new BorderRedrawTask();
        /**
         * Handler() binds to the looper of the thread that constructs the engine; redrawTask is
         * posted on it both to start and to continue the frame loop.
         */
        private Handler handler = new Handler();
        /**
         * borderPath is the closed outline one pixel outside the screen and maskPath is its
         * inverse fill. holePath is set only for punch-hole notches.
         */
        private Path borderPath;
        private Path maskPath;
        Path holePath;
        /**
         * visibleStartTime and unlockTime are System.nanoTime values that getUnlockProgress
         * compares to choose the length of the unlock fade.
         */
        private long visibleStartTime = 0;

        private long unlockTime = 0;
        // The unlock progress the baked background was last built with.
        private float backgroundProgress;
        /**
         * Widths the cached dot bitmaps were last drawn at. Setting them to 0 makes drawFrame
         * redraw the bitmaps on its next frame, since any nonzero width then differs.
         */
        int lastBorderWidth = 0;
        int lastHoleWidth = 0;
        /**
         * Forces the border bitmap to be redrawn even when the width is unchanged; set on each
         * keyguard transition and cleared once drawFrame redraws.
         */
        boolean needsRedraw = false;


        LedBorderEngine() {


            // The instance is not stored; every later settings read in this engine goes through
            // ScreenEdgeSettings's static methods.
            new ScreenEdgeSettings(LEDBorderService.this);


        }

        /**
         * Linear blend: f = 0 gives a, f = 1 gives b, and f = 0.25 between 0.2 and 1.0 gives 0.8 *
         * 0.25 + 0.2 = 0.4.
         */
        private float lerp(float a, float b, float f) {
            return (b - a) * f + a;
        }

        /**
         * Only transitions do work. Locking or unlocking zeroes the cached widths and sets
         * needsRedraw, because the lock and home screens use different border sizes, and unlocking
         * also stamps unlockTime to start the fade. Repeated calls in the same state change
         * nothing, and any exception is only printed.
         */
        @SuppressLint("WrongConstant")
        private void updateKeyguardState() {
            try {
                KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    if (!keyguardLocked) {
                        lastBorderWidth = 0;
                        lastHoleWidth = 0;
                        needsRedraw = true;
                    }
                    keyguardLocked = true;
                } else if (keyguardLocked) {
                    lastBorderWidth = 0;
                    lastHoleWidth = 0;
                    needsRedraw = true;
                    keyguardLocked = false;
                    unlockTime = System.nanoTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Position between the lock look (0) and the home look (1), used to blend background
         * saturation and brightness. The keyguard check comes first, so justUnlocked forces 1 only
         * once the keyguard is gone. It stays set until the next visibility change, so an unlock
         * that follows a locked start skips the fade.
         */
        private float getUnlockProgress() {
            try {


                if (keyguardLocked) {
                    return 0;
                }
                if (justUnlocked) {
                    return 1;
                }
                // since is the gap between becoming visible and the unlock. Under 200 ms the fade
                // lasts 120 ms, otherwise 500 ms, counted in whole milliseconds: 60 ms after
                // unlock gives 0.5 or 0.12.
                long since = unlockTime - visibleStartTime;
                if (since < 200000000L) {
                    return Math.min(1, ((System.nanoTime() - unlockTime) / 1000000L / 120f));
                } else {
                    return Math.min(1, ((System.nanoTime() - unlockTime) / 1000000L / 500f));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Rebuilds backgroundImage from the stored image path, baked with the saturation and
         * brightness for the current unlock progress, so drawFrame only copies one bitmap. Needs
         * width, height, imagePaint and the colour matrices from setupPaints.
         */
        private void loadBackground() {


            // Recorded before the file check, so a missing file still stores the progress
            // drawFrame compares against, and no reload follows until the progress changes.
            backgroundProgress = getUnlockProgress();
            String backgroundImagePath = ScreenEdgeSettings.getBackgroundImagePath();
            File file = new File(backgroundImagePath);

            if (!file.exists()) {
                backgroundImage = null;
                return;
            }
            Bitmap original = BitmapFactory.decodeFile(backgroundImagePath);
            Bitmap scaled = ScreenEdgeSettings.scaleCenterInside(original, width, height);
            backgroundImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas backgroundDrawer = new Canvas(backgroundImage);

            // Settings are percentages. Desaturation 100 gives saturation 0 (grey) and 0 leaves
            // colours unchanged; visibility 40 scales each colour channel to 0.4 while alpha stays
            // 1.
            float saturationLock = 1.0f - (ScreenEdgeSettings.getImgDesaturationLock() / 100.0f);
            float saturationHome = 1.0f - (ScreenEdgeSettings.getImgDesaturationHome() / 100.0f);

            float visibilityLock = ScreenEdgeSettings.getImgVisibilityLock() / 100.0f;
            float visibilityHome = ScreenEdgeSettings.getImgVisibilityHome() / 100.0f;

            // Halfway through the unlock, with lock visibility 0.2 and home 1.0, the image is
            // drawn at 0.6 brightness.
            float visibility = lerp(visibilityLock, visibilityHome, backgroundProgress);
            // setSaturation replaces the whole matrix, so any earlier scale is dropped and the
            // brightness scale is applied after saturation each time. drawFrame runs this again
            // whenever the unlock progress moves away from the blend baked here.
            saturationMatrix.setSaturation(lerp(saturationLock, saturationHome, backgroundProgress));
            scaleMatrix.setScale(visibility, visibility, visibility, 1.0f);
            saturationMatrix.postConcat(new ColorMatrix(scaleMatrix));
            imagePaint.setColorFilter(new ColorMatrixColorFilter(saturationMatrix));
            // Offsets use the scaled size, so an image narrower or shorter than the screen is
            // centred on the transparent screen-sized bitmap.
            backgroundDrawer.drawBitmap(scaled, (width - scaled.getWidth()) / 2f, (height - scaled.getHeight()) / 2f, imagePaint);
        }

        /**
         * Builds everything that depends on the surface size or on the colour, border type, sweep
         * and linear settings. It runs on each surface change and when the listener sees one of
         * those keys, and it ends by rebuilding the path and background, which use the paints and
         * matrices created here.
         */
        private void setupPaints() {

            // Create all paint objects
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            // Opaque black fill used for the mask, covering whatever lies outside the border
            // shape.
            fillPaint.setColor(Color.BLACK);

            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            // White base colour; the gradient shader set below supplies the visible colours.
            strokePaint.setColor(Color.WHITE);


            imagePaint = new Paint();
            imagePaint.setColor(Color.WHITE);

            saturationMatrix = new ColorMatrix();

            scaleMatrix = new ColorMatrix();

            // Both matrices are identity here, so this first filter changes nothing;
            // loadBackground replaces it with the real one.
            saturationMatrix.postConcat(scaleMatrix);
            colorFilter = new ColorMatrixColorFilter(saturationMatrix);

            imagePaint.setColorFilter(colorFilter);


            // Create gradients
            sweepGradient = new SweepGradient(width / 2, height / 2, ScreenEdgeSettings.colorPalettes.get(ScreenEdgeSettings.getBorderColor()), null);
            // The sweep gradient is centred on the screen using integer halves. The linear one
            // runs corner to corner: top-left to bottom-right for linear modes 0 and 3, top-right
            // to bottom-left otherwise. Both use the palette picked by borderColor with evenly
            // spaced colours, as no positions are passed.
            if (ScreenEdgeSettings.getLinear() == 0 || ScreenEdgeSettings.getLinear() == 3) {
                linearGradient = new LinearGradient(0, 0, width, height, ScreenEdgeSettings.colorPalettes.get(ScreenEdgeSettings.getBorderColor()), null, Shader.TileMode.REPEAT);
            } else {
                linearGradient = new LinearGradient(width, 0, 0, height, ScreenEdgeSettings.colorPalettes.get(ScreenEdgeSettings.getBorderColor()), null, Shader.TileMode.REPEAT);
            }
            // Plain gradient stroke; drawFrame swaps in a composed shader when a dot pattern is
            // used.
            if (ScreenEdgeSettings.isSweep()) {
                strokePaint.setShader(sweepGradient);
            } else {
                strokePaint.setShader(linearGradient);
            }

            prefs = LEDBorderService.this.getSharedPreferences(LEDBorderService.this.getString(R.string.app_name), MODE_PRIVATE);
            // Unregistering the previous listener keeps one registration per engine, since
            // setupPaints runs again on every surface change and on some preference changes.
            if (preferenceListener != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            }
            preferenceListener = new PrefsChangeListener();
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

            // Build border path
            buildBorderPath();
            // loadBackground runs on every call, so a border colour or type change also rereads
            // the image file.
            loadBackground();
        }

        /**
         * Traces a closed rounded rectangle from (-1, -1) to (width + 1, height + 1): right to
         * left across the top, down the left side, left to right along the bottom, then up the
         * right side. drawDottedPath depends on this direction, since its normal offset then
         * points into the screen. The method also resets holePath and rebuilds the mask and dot
         * bitmap, so it needs width, height, keyguardLocked and strokePaint already set.
         */
        private void buildBorderPath() {
            // The border extends slightly past the screen edges
            float borderRadiusTop = ScreenEdgeSettings.getBorderRadiusTop();
            float borderRadiusBottom = ScreenEdgeSettings.getBorderRadiusBottom();
            // rightOffset and bottomOffset are the full width and height of that rectangle. With
            // width 1080 and a top radius of 50, the straight top edge is 1082 - 100 = 982.
            float rightOffset = width + 2;
            float bottomOffset = height + 2;
            float topEdgeLength = rightOffset - (borderRadiusTop + borderRadiusTop);

            borderPath = new Path();

            holePath = null;

            // Start point (width + 1, topRadius - 1): where the top-right corner meets the right
            // side.
            borderPath.moveTo(rightOffset - 1, -1 + borderRadiusTop);

            // Top right corner
            borderPath.rQuadTo(0, -borderRadiusTop, -borderRadiusTop, -borderRadiusTop);

            // Top edge with potential notch
            if (!landscape && ScreenEdgeSettings.isNotch()) {
                // Only reached in portrait with the notch setting on; in landscape the top edge
                // stays straight. Type 0 is a notch cut down into the top edge whose sides may
                // taper toward a flat bottom.
                if (ScreenEdgeSettings.getNotchType() == 0) {

                    // Sizes are offsets from the settings: a width setting of 100 gives a notch
                    // 230 wide, and a height setting of 70 gives one 100 high.
                    float notchHeight = ScreenEdgeSettings.getNotchHeight() + 30;
                    float notchWidth = ScreenEdgeSettings.getNotchWidth() * 2 + 30;
                    float topRadius = ScreenEdgeSettings.getNotchRadiusTop();
                    float bottomRadius = ScreenEdgeSettings.getNotchRadiusBottom();
                    // Centres the notch on the top edge. With topEdgeLength 982 and notchWidth
                    // 230, 982 - 230 = 752, so notchStart is 376.
                    float notchStart = (topEdgeLength - notchWidth) / 2;
                    float bottomFlatWidth = 0;
                    if (notchHeight > 0) {
                        // Fix notch radius if needed
                        float buffer = notchHeight * 0.5f;
                        // The top corner radius may be at most half the notch height, so both
                        // corner curves and the side fit vertically.
                        if (topRadius > buffer) {
                            topRadius = buffer;
                        }

                        // Calculate bottom flat width
                        for (int i = 0; i < 5; i++) {
                            // Repeated because clamping bottomRadius shrinks the flat width
                            // computed from it, which can tighten the clamp again. With height
                            // 100, width 230, bottomRadius 80 and fullness 50, pass one gives flat
                            // max(115, 160) = 160 and clamps the radius to 50; pass two gives
                            // max(115, 100) = 115 and the radius stays 50.
                            bottomFlatWidth = Math.max(ScreenEdgeSettings.getNotchBottomFullness() * notchWidth * 0.01f, Math.min(bottomRadius * 2, notchWidth));
                            buffer = Math.min(bottomFlatWidth * 0.5f, buffer);
                            if (bottomRadius > buffer) {
                                bottomRadius = buffer;
                            }
                        }

                        // bottomIndent, proportional to bottomRadius, moves the control points of
                        // the two bottom curves inward.
                        float bottomIndent = 0.100000024f * bottomRadius;

                        // The notch's horizontal moves add up to -topEdgeLength, the same as the
                        // plain top edge, and its vertical moves cancel, so the left corner below starts
                        // where it would without a notch. The taper (notchWidth - bottomFlatWidth)
                        // / 2 is shared between the curves and the straight sides in proportion to
                        // their height.
                        borderPath.rLineTo(-notchStart + topRadius, 0);
                        borderPath.rQuadTo(-topRadius, 0, -topRadius - (notchHeight == 0 ? 0 : (notchWidth - bottomFlatWidth) * 0.5f * topRadius / notchHeight), topRadius);
                        borderPath.rLineTo(0 - (notchHeight == 0 ? 0 : (notchWidth - bottomFlatWidth) * 0.5f * (1 - (notchHeight == 0 ? 0 : (topRadius + bottomRadius) / notchHeight))), notchHeight - topRadius - bottomRadius);
                        borderPath.rQuadTo(-bottomIndent - (notchHeight == 0 ? 0 : (notchWidth - bottomFlatWidth) * 0.5f * bottomRadius / notchHeight), bottomRadius - bottomIndent, -bottomRadius - (notchHeight == 0 ? 0 : (notchWidth - bottomFlatWidth) * 0.5f * bottomRadius / notchHeight), bottomRadius);
                        borderPath.rLineTo(-bottomFlatWidth + bottomRadius + bottomRadius, 0);
                        borderPath.rQuadTo(-bottomRadius + bottomIndent, -bottomIndent, -bottomRadius - (notchHeight == 0 ? 0 : (notchWidth - bottomFlatWidth) * 0.5f * bottomRadius / notchHeight), -bottomRadius);
                        borderPath.rLineTo(0 - (notchHeight == 0 ? 0 : (notchWidth - bottomFlatWidth) * 0.5f * (1 - (notchHeight == 0 ? 0 : (topRadius + bottomRadius) / notchHeight))), -notchHeight + topRadius + bottomRadius);
                        borderPath.rQuadTo(0 - (notchHeight == 0 ? 0 : (notchWidth - bottomFlatWidth) * 0.5f * topRadius / notchHeight), -topRadius, -topRadius - (notchHeight == 0 ? 0 : (notchWidth - bottomFlatWidth) * 0.5f * topRadius / notchHeight), -topRadius);
                        borderPath.rLineTo(-notchStart + topRadius, 0);
                    } else {
                        // A notch height of zero or less leaves the top edge plain.
                        borderPath.rLineTo(-topEdgeLength, 0);
                    }
                } else if (ScreenEdgeSettings.getNotchType() == 1) {
                    borderPath.rLineTo(-topEdgeLength, 0);

                    // Create hole path for punch-hole notch
                    holePath = new Path();
                    // Punch hole: the top edge stays plain and the hole is a separate closed path,
                    // stroked by drawFrame but not part of the mask.
                    if (ScreenEdgeSettings.getHoleType() == 0) {
                        // Circle centred on (holeLeft, holeTop), with 22 added to the stored
                        // radius.
                        holePath.addCircle(ScreenEdgeSettings.getHoleLeft(), ScreenEdgeSettings.getHoleTop(), ScreenEdgeSettings.getHoleRadius() + 22, Path.Direction.CW);
                    } else {

                        // Pill shape whose top-left corner is (holeLeft, holeTop). Corner radii of
                        // half the height make both ends fully round, so width 5 and height 0 give
                        // a 100 by 50 pill with radius 25.
                        float w = ScreenEdgeSettings.getHoleWidth() + 95;
                        float h = ScreenEdgeSettings.getHoleHeight() + 50;

                        // The float-coordinate addRoundRect exists only from API 21; older devices
                        // go through a RectF with the same bounds.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holePath.addRoundRect(ScreenEdgeSettings.getHoleLeft(), ScreenEdgeSettings.getHoleTop(), ScreenEdgeSettings.getHoleLeft() + w, ScreenEdgeSettings.getHoleTop() + h, h / 2f, h / 2f, Path.Direction.CW);
                        } else {
                            RectF hole = new RectF(ScreenEdgeSettings.getHoleLeft(), ScreenEdgeSettings.getHoleTop(), ScreenEdgeSettings.getHoleLeft() + w, ScreenEdgeSettings.getHoleTop() + h);
                            holePath.addRoundRect(hole, h / 2f, h / 2f, Path.Direction.CW);
                        }
                    }
                    lastHoleWidth = 0; // Force regeneration
                } else if (ScreenEdgeSettings.getNotchType() == 2) {
                    // Infinity notch. The local width and height below shadow the engine's screen
                    // size for the rest of this branch. Type 0 has vertical sides and a fixed
                    // bottom radius of 60, clamped to half the notch width and half its height.
                    if (ScreenEdgeSettings.getInfinityType() == 0) {
                        float height = ScreenEdgeSettings.getInfinityHeight() + 30;
                        float width = ScreenEdgeSettings.getInfinityWidth() * 2 + 30;
                        float topRadius = ScreenEdgeSettings.getInfinityTopRadius();
                        float bottomRadius = 60;
                        float notchStart = (topEdgeLength - width) / 2;
                        float buffer = height * 0.5f;
                        if (topRadius > buffer)
                            topRadius = buffer;
                        buffer = Math.min(width * 0.5f, buffer);
                        if (bottomRadius > buffer) {
                            bottomRadius = buffer;
                        }

                        float bottomIndent = 0.100000024f * bottomRadius;

                        // Horizontal moves total 2 * notchStart + width, which equals
                        // topEdgeLength, so the left corner starts where it would without a notch.
                        borderPath.rLineTo(-notchStart + topRadius, 0);
                        borderPath.rQuadTo(-topRadius, 0, -topRadius, topRadius);
                        borderPath.rLineTo(0, height - topRadius - bottomRadius);
                        borderPath.rQuadTo(-bottomIndent, bottomRadius - bottomIndent, -bottomRadius, bottomRadius);
                        borderPath.rLineTo(-width + bottomRadius + bottomRadius, 0);
                        borderPath.rQuadTo(-bottomRadius + bottomIndent, -bottomIndent, -bottomRadius, -bottomRadius);
                        borderPath.rLineTo(0, -height + topRadius + bottomRadius);
                        borderPath.rQuadTo(0, -topRadius, -topRadius, -topRadius);
                        borderPath.rLineTo(-notchStart + topRadius, 0);
                    } else {
                        float height = ScreenEdgeSettings.getInfinityHeight() + 30;
                        float width = ScreenEdgeSettings.getInfinityWidth() * 2 + 30;
                        float topRadius = ScreenEdgeSettings.getInfinityTopRadius();
                        // Type 1 tapers like notch type 0. The fullness term in the loop below is
                        // multiplied by 0, so the flat bottom is min(2 * bottomRadius, width) and
                        // shrinks with the clamped radius.
                        float bottomRadius = ScreenEdgeSettings.getInfinityBottomRadius() + 1;
                        float notchStart = (topEdgeLength - width) / 2;
                        float buffer = height * 0.5f;
                        if (topRadius > buffer)
                            topRadius = buffer;
                        float bottomFlatWidth = 0.0f;
                        for (int i = 0; i < 5; i++) {
                            bottomFlatWidth = Math.max(width * 0.0f * 0.01f, Math.min(bottomRadius * 2, width));
                            buffer = Math.min(bottomFlatWidth * 0.5f, buffer);
                            if (bottomRadius > buffer) {
                                bottomRadius = buffer;
                            }
                        }

                        float bottomIndent = 0.100000024f * bottomRadius;

                        borderPath.rLineTo(-notchStart + topRadius, 0);
                        borderPath.rQuadTo(-topRadius, 0, -topRadius - (height == 0 ? 0 : (width - bottomFlatWidth) * 0.5f * topRadius / height), topRadius);
                        borderPath.rLineTo(0 - (height == 0 ? 0 : (width - bottomFlatWidth) * 0.5f * (1 - (height == 0 ? 0 : (topRadius + bottomRadius) / height))), height - topRadius - bottomRadius);
                        borderPath.rQuadTo(-bottomIndent - (height == 0 ? 0 : (width - bottomFlatWidth) * 0.5f * bottomRadius / height), bottomRadius - bottomIndent, -bottomRadius - (height == 0 ? 0 : (width - bottomFlatWidth) * 0.5f * bottomRadius / height), bottomRadius);
                        borderPath.rLineTo(-bottomFlatWidth + bottomRadius + bottomRadius, 0);
                        borderPath.rQuadTo(-bottomRadius + bottomIndent, -bottomIndent, -bottomRadius - (height == 0 ? 0 : (width - bottomFlatWidth) * 0.5f * bottomRadius / height), -bottomRadius);
                        borderPath.rLineTo(0 - (height == 0 ? 0 : (width - bottomFlatWidth) * 0.5f * (1 - (height == 0 ? 0 : (topRadius + bottomRadius) / height))), -height + topRadius + bottomRadius);
                        borderPath.rQuadTo(0 - (height == 0 ? 0 : (width - bottomFlatWidth) * 0.5f * topRadius / height), -topRadius, -topRadius - (height == 0 ? 0 : (width - bottomFlatWidth) * 0.5f * topRadius / height), -topRadius);
                        borderPath.rLineTo(-notchStart + topRadius, 0);
                    }
                } else {
                    borderPath.rLineTo(-topEdgeLength, 0);
                }
            } else {
                borderPath.rLineTo(-topEdgeLength, 0);
            }

            // Rest of the path
            borderPath.rQuadTo(-borderRadiusTop, 0, -borderRadiusTop, borderRadiusTop);
            // The vertical runs subtract both corner radii and the bottom run subtracts two bottom
            // radii, so the path returns exactly to its start before close.
            borderPath.rLineTo(0, bottomOffset - (borderRadiusTop + borderRadiusBottom));
            borderPath.rQuadTo(0, borderRadiusBottom, borderRadiusBottom, borderRadiusBottom);
            borderPath.rLineTo(rightOffset - (borderRadiusBottom + borderRadiusBottom), 0);
            borderPath.rQuadTo(borderRadiusBottom, 0, borderRadiusBottom, -borderRadiusBottom);
            borderPath.rLineTo(0, -bottomOffset + (borderRadiusTop + borderRadiusBottom));
            borderPath.close();


            // Mask covering everything outside the border shape
            maskPath = new Path(borderPath);
            // The inverse fill covers everything outside the border shape, including the notch
            // cut-out, so painting it black after the strokes hides any stroke or background
            // there.
            maskPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

            // Border type 0 needs no dot bitmap. Other types draw the pattern at the lock or home
            // width matching the current keyguard state.
            if (ScreenEdgeSettings.getBorderType() == 0) {
                strokeBitmap = null;
            } else {
                strokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(strokeBitmap);
                int lineWidth = keyguardLocked ? ScreenEdgeSettings.getBorderSizeLock() : ScreenEdgeSettings.getBorderSize();

                drawDottedPath(canvas, borderPath, lineWidth);
            }


        }


        /**
         * Draws one frame and posts the next. Keyguard state comes first because it decides the
         * border width and unlock progress. Then come the background, the gradient border, the
         * punch-hole outline, and the black mask last so it covers anything drawn outside the
         * shape.
         */
        private void drawFrame() {
            try {

                if (!visible) return;

                // Update keyguard state
                updateKeyguardState();
                // Rebakes the background whenever the progress differs from the baked value, which
                // is every frame of the unlock fade; once progress settles at 0 or 1 the reloads
                // stop.
                if (getUnlockProgress() != backgroundProgress) {
                    loadBackground();
                }

                // Get canvas to draw on
                SurfaceHolder holder = surfaceHolder;

                if (holder == null) return;

                // The canvas must be released through unlockCanvasAndPost below for the frame to
                // appear.
                Canvas canvas = holder.lockCanvas();

                // Paths and bitmaps are in portrait coordinates. Rotating by -90 degrees and then
                // shifting down by width maps portrait (x, y) to (y, width - x), so portrait (0,
                // 0) lands at the bottom-left of the landscape surface.
                if (landscape) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(-90);
                    matrix.postTranslate(0, width);
                    canvas.setMatrix(matrix);
                }

                // Get current border width
                int borderWidth = keyguardLocked ? ScreenEdgeSettings.getBorderSizeLock() : ScreenEdgeSettings.getBorderSize();


                // Clear canvas with proper blend mode
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // Apply background image first
                if (backgroundImage != null && ScreenEdgeSettings.isBackgroundImageEnabled()) {


                    // backgroundImage is built at width by height, so these offsets are 0 for a
                    // bitmap baked at the current size.
                    float left = (width - backgroundImage.getWidth()) / 2;
                    float top = (height - backgroundImage.getHeight()) / 2;

                    canvas.drawBitmap(backgroundImage, left, top, null);
                }


                long currentTime = System.currentTimeMillis();
                // The first frame the engine draws gets a step of 0, so the gradient does not
                // jump.
                if (lastFrameTime == 0) lastFrameTime = currentTime;

                float frameTimeSecs = (currentTime - lastFrameTime) / 1000.0f;
                lastFrameTime = currentTime;

                // Calculate rotation/translation for gradient
                Matrix matrix = new Matrix();

                // Sweep mode turns the gradient about the screen centre: speed 10 with a 0.05 s
                // step adds round(7.5) = 8 degrees. Only the applied angle is reduced modulo 360;
                // rotationOffset keeps growing.
                if (ScreenEdgeSettings.isSweep()) {
                    rotationOffset += Math.round(ScreenEdgeSettings.getCyclingSpeed() * frameTimeSecs * 15.0f);
                    if (ScreenEdgeSettings.isReverse()) {
                        matrix.preRotate(-rotationOffset % 360, width / 2, height / 2);
                    } else {
                        matrix.preRotate((rotationOffset % 360), width / 2, height / 2);
                    }
                } else {

                    // Linear mode slides the gradient by speed * step * 100 pixels, for example 10
                    // * 0.05 * 100 = 50. REPEAT tiling keeps colours filling the screen at any
                    // offset, and the offset is folded modulo height before it can overflow int.
                    rotationOffset += Math.round(ScreenEdgeSettings.getCyclingSpeed() * frameTimeSecs * 100.0f);
                    if (rotationOffset > 2147400000) {
                        rotationOffset = rotationOffset % height;
                    }
                    // Modes 0 and 1 move the gradient down the screen; other modes move it up.
                    if (ScreenEdgeSettings.getLinear() == 0 || ScreenEdgeSettings.getLinear() == 1) {
                        matrix.setTranslate(0, rotationOffset);
                    } else {
                        matrix.setTranslate(0, -rotationOffset);
                    }
                }

                // setLocalMatrix moves the gradient without rebuilding it, and the stroke paint
                // holds this gradient either directly or inside a ComposeShader.
                if (ScreenEdgeSettings.isSweep()) {
                    sweepGradient.setLocalMatrix(matrix);
                } else {
                    linearGradient.setLocalMatrix(matrix);
                }

                // Configure stroke paint with gradient
                if (ScreenEdgeSettings.getBorderType() != 0 && strokeBitmap != null) {

                    // Rebuilt after a keyguard change or a width change. Widths of 2 or less keep
                    // the old bitmap, since the dot tile would be 1 pixel or smaller.
                    if (needsRedraw || borderWidth != lastBorderWidth) {
                        lastBorderWidth = borderWidth;
                        needsRedraw = false;

                        if (borderWidth > 2) {
                            strokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            drawDottedPath(new Canvas(strokeBitmap), borderPath, borderWidth);
                        }

                    }


                    // The bitmap spans the whole portrait drawing area, so CLAMP never has to
                    // stretch its edges over the border.
                    BitmapShader shader = new BitmapShader(strokeBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                    // DST_IN keeps the first shader, the gradient, scaled by the second shader's
                    // alpha, so the stroke shows gradient colour only where a dot is opaque; the
                    // stroke width still limits where anything is drawn.
                    if (ScreenEdgeSettings.isSweep()) {
                        strokePaint.setShader(new ComposeShader(sweepGradient, shader, PorterDuff.Mode.DST_IN));
                    } else {
                        strokePaint.setShader(new ComposeShader(linearGradient, shader, PorterDuff.Mode.DST_IN));
                    }


                }


                // Set every frame, which also restores the full width after a solid punch-hole
                // outline halved it on the previous frame.
                strokePaint.setStrokeWidth(borderWidth);

                // Draw the border
                if (borderWidth > 0.001f) {
                    // Stroke width 0 would draw a hairline, so a zero border is skipped entirely.
                    canvas.drawPath(borderPath, strokePaint);
                }


                // Draw the border around the punch hole if it exists
                if (holePath != null && ScreenEdgeSettings.getNotchType() == 1) {


                    // Punch-hole outline, drawn with the same paint after the border so it shares
                    // the current gradient position.
                    if (ScreenEdgeSettings.getBorderType() != 0) {
                        // Unlike the border bitmap there is no lower width limit here;
                        // drawDottedPath draws nothing for width 0, leaving an empty bitmap.
                        if (borderWidth != lastHoleWidth) {
                            lastHoleWidth = borderWidth;

                            holeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            drawDottedPath(new Canvas(holeBitmap), holePath, lastHoleWidth);
                        }

                        // This composed shader replaces the border's one on the paint; drawFrame
                        // sets the border's again on the next frame.
                        if (holeBitmap != null) {
                            BitmapShader holeShader = new BitmapShader(holeBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                            if (ScreenEdgeSettings.isSweep()) {
                                strokePaint.setShader(new ComposeShader(sweepGradient, holeShader, PorterDuff.Mode.DST_IN));
                            } else {
                                strokePaint.setShader(new ComposeShader(linearGradient, holeShader, PorterDuff.Mode.DST_IN));
                            }
                        }

                    } else {
                        // Solid outline at half the border width with integer division, so a width
                        // of 5 gives 2.
                        strokePaint.setStrokeWidth(borderWidth / 2);

                    }

                    canvas.drawPath(holePath, strokePaint);
                }


                // Black out everything outside the border shape
                canvas.drawPath(maskPath, fillPaint);

                // Unlock canvas and show it
                holder.unlockCanvasAndPost(canvas);

                // Schedule the next draw
                handler.post(redrawTask);

            } catch (Exception e) {
                // An exception anywhere before the post at the end of the try ends the frame loop
                // until onVisibilityChanged posts the task again.
                e.printStackTrace();
            }
        }

        /**
         * Stamps copies of the border image along path onto canvas, producing the alpha pattern
         * drawFrame composes with the gradient. Each dot is a square tile lineWidth / 2 wide,
         * holding the image cropped 4 pixels smaller inside a 2-pixel clear margin: lineWidth 40
         * gives 20-pixel tiles with a 16-pixel image. Dots sit half a tile inside the path, stay
         * on screen, and are spaced about lineWidth apart on straight runs.
         */
        public void drawDottedPath(Canvas canvas, Path path, int lineWidth) {


            // createBitmap rejects a zero-sized tile, so width 0 draws nothing.
            if (lineWidth == 0) {
                return;
            }


            float tileSize = lineWidth / 2f;
            // The image for the current border type is decoded again on every call.
            Bitmap dot = BitmapFactory.decodeFile(ScreenEdgeSettings.borderFiles.get(ScreenEdgeSettings.getBorderType()));

            Bitmap tile = Bitmap.createBitmap((int) tileSize, (int) tileSize, dot.getConfig());

            dot = ScreenEdgeSettings.scaleCenterCrop(dot, (int) tileSize - 4, (int) tileSize - 4);

            Canvas tileCanvas = new Canvas(tile);
            int borderImgOffset = 2;
            tileCanvas.drawBitmap(dot, borderImgOffset, borderImgOffset, null);

            dot = tile;


            // spacing is half the tile: the offset from tile corner to centre, and also how far
            // each dot is pushed off the path.
            float spacing = dot.getWidth() / 2f;
            float dotHeight = dot.getHeight();

            // PathMeasure to get positions along the path
            PathMeasure pathMeasure = new PathMeasure(path, false);

            float[] pos = new float[2];
            float[] tan = new float[2];

            float pathLength = pathMeasure.getLength();

            float distance = 0f;
            boolean firstDot = true;
            boolean checkSpacing = true;
            float lastDrawnX = 0, lastDrawnY = 0;

            while (distance < pathLength) {
                pathMeasure.getPosTan(distance, pos, tan);

                // Save canvas state
                canvas.save();

                // Top-left corner of the dot, shifted along the path normal
                float x = pos[0] - spacing + tan[1] * spacing;
                // On the top edge, walked right to left, the tangent is (-1, 0), so the shift
                // (tan[1], -tan[0]) * spacing points straight down into the screen.
                float y = pos[1] - spacing + -tan[0] * spacing;

                // Negative corners are clamped to 0, pulling dots near the top or left edge fully
                // onto the screen.
                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }

                // A dot counts as on screen when its centre is at least spacing - 1 from every
                // edge.
                float margin = spacing - 1;
                float centerX = x + spacing;
                float centerY = y + spacing;

                if (!(centerX < margin) && !(centerX > width - margin) && !(centerY < margin) && !(centerY > height - margin)) {
                    // The first on-screen dot is drawn without spacing checks and fixes where the
                    // pattern starts.
                    if (firstDot) {
                        firstDot = false;
                    } else {
                        // targetDistance is two tile heights, which equals lineWidth for the
                        // square tile.
                        float targetDistance = dotHeight * 2;

                        if (checkSpacing) {
                            // Check distance from last drawn dot
                            float dx = Math.abs(centerX - lastDrawnX);
                            float dy = Math.abs(centerY - lastDrawnY);
                            float distanceFromLastDot = dx * dx + dy * dy;

                            // Too close: jump ahead along the path by the shortfall and draw there
                            // without checking again. On a straight run, a try 5 pixels after the
                            // last dot with a 40-pixel target skips 35 more.
                            if (distanceFromLastDot < (targetDistance * targetDistance)) {
                                distance += targetDistance - (float) Math.sqrt(distanceFromLastDot);
                                checkSpacing = false;
                                continue;
                            }
                        }

                        // Near the end of the closed path the next dot would crowd the first one,
                        // so drawing stops here.
                        if (distance > pathLength - targetDistance) {
                            return;
                        }
                    }

                    canvas.translate(x, y);
                    canvas.drawBitmap(dot, 0, 0, strokePaint);
                    canvas.restore();

                    // A short step; the next pass measures the straight-line gap and jumps the
                    // rest of the way.
                    distance += spacing / 2;
                    lastDrawnX = centerX;
                    lastDrawnY = centerY;
                    checkSpacing = true;
                    continue;
                }

                // Move along the path while the dot would fall off the screen
                float distanceAdjust;
                // Off-screen positions advance by the largest overshoot found, which is never
                // negative, plus 1. The walk therefore moves at least one pixel each time and the
                // loop ends.
                if (centerX < margin) {
                    distanceAdjust = spacing - centerX;
                } else {
                    distanceAdjust = 0;
                }

                if (centerX > width - margin) {
                    distanceAdjust = Math.max(width - centerX, distanceAdjust);
                }

                if (centerY < margin) {
                    distanceAdjust = Math.max(spacing - centerY, distanceAdjust);
                }

                if (centerY > height - margin) {
                    distanceAdjust = Math.max(height - centerY, distanceAdjust);
                }

                distance += distanceAdjust + 1;
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // The holder is kept for drawFrame; sizes arrive later in onSurfaceChanged.
            super.onCreate(surfaceHolder);
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void onDestroy() {
            // Stops the frame loop and the preference listener, so neither reaches the engine
            // after destruction.
            super.onDestroy();
            handler.removeCallbacks(redrawTask);
            if (preferenceListener != null) prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int swidth, int sheight) {
            super.onSurfaceChanged(holder, format, swidth, sheight);
            // In landscape the surface sizes are swapped, so width and height keep the portrait
            // meaning the paths are built in, and drawFrame rotates the canvas to match. A 2400 by
            // 1080 landscape surface gives width 1080 and height 2400.
            boolean isLandscape = LEDBorderService.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                width = sheight;
                height = swidth;
            } else {
                width = swidth;
                height = sheight;
            }
            landscape = isLandscape;

            // Initialize paints, gradients and paths
            setupPaints();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Showing the wallpaper records the start time and keyguard state, then posts a frame
            // to start the loop.
            this.visible = visible;
            if (visible) {
                visibleStartTime = System.nanoTime();
                updateKeyguardState();
                justUnlocked = keyguardLocked;
                if (justUnlocked) {
                    // Clearing unlockTime keeps an earlier unlock from carrying into this visible
                    // period.
                    unlockTime = 0;
                }

                // Force redraw
                handler.post(redrawTask);
            } else {
                // Hiding cancels any pending frame; drawFrame also returns without posting while
                // not visible.
                handler.removeCallbacks(redrawTask);
            }
        }

        /**
         * drawFrame posts this same task after each frame, so a single post keeps the loop going.
         */
        class BorderRedrawTask implements Runnable {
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
         * Maps each changed key to a rebuild: colour, border type and gradient keys rebuild
         * paints, path and background; borderSize only invalidates the dot bitmaps; shape keys
         * rebuild the path and mask; image keys reload the background.
         */
        class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                if (key.equals("borderColor") || key.equals("borderType") || key.equals("sweep") || key.equals("linear")) {
                    synchronized (this) {
                        setupPaints();
                    }
                }

                // Zeroing the cached widths makes the next frame redraw both dot bitmaps at the
                // new size.
                if (key.equals("borderSize")) {
                    synchronized (this) {
                        lastBorderWidth = 0;
                        lastHoleWidth = 0;
                    }
                }

                if (key.equals("borderRadiusTop") ||
                        key.equals("borderRadiusBottom") ||
                        key.equals("notch") ||
                        key.equals("notchType") ||
                        key.equals("notchWidth") ||
                        key.equals("notchHeight") ||
                        key.equals("notchRadiusTop") ||
                        key.equals("notchRadiusBottom") ||
                        key.equals("notchBottomFullness") ||
                        key.equals("holeType") ||
                        key.equals("holeLeft") ||
                        key.equals("holeTop") ||
                        key.equals("holeRadius") ||
                        key.equals("holeWidth") ||
                        key.equals("holeHeight") ||
                        key.equals("infinityType") ||
                        key.equals("infinityWidth") ||
                        key.equals("infinityHeight") ||
                        key.equals("infinityTopRadius") ||
                        key.equals("infinityBottomRadius")) {
                    synchronized (this) {
                        lastBorderWidth = 0;
                        lastHoleWidth = 0;
                        // Rebuild path for border shape changes
                        buildBorderPath();
                    }
                }

                // The flag is cleared before loading. That write fires this listener again with
                // the same key, but the flag then reads false, so it does not loop.
                if (key.equals("hasNewImage")) {
                    if (prefs.getBoolean("hasNewImage", false)) {
                        prefs.edit().putBoolean("hasNewImage", false).apply();
                        loadBackground();
                    }
                }

                // Rebaking uses the current unlock progress, so the change shows at once in
                // whichever look is active.
                if (key.equals("backgroudImage") ||
                        key.equals("bgImg") ||
                        key.equals("imgVisibilityHome") ||
                        key.equals("imgDesaturationHome")) {
                    // Reload background for image or opacity/saturation changes
                    synchronized (this) {
                        loadBackground();
                    }
                }

            }
        }
    }
}
