/*
 * Pixel tests of the LED live wallpaper: each builds an LEDBorderService engine, hands it a
 * BitmapHolder and calls the engine's create, surface-size and visibility methods as the wallpaper
 * host would, then reads pixels from the frame drawn into the bitmap. Every frame() call makes a
 * fresh engine, so settings changed just before it show in that frame. The content pack is
 * unpacked before each test so that background images exist under screenDir. Native graphics mode
 * makes the drawing real, so colours and alphas can be checked.
 */
package com.telbevan.screenedgelighthemeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.p2.LEDBorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Job 8: the LED live wallpaper, driven as the wallpaper host drives an engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {
    /**
     * The surface size for every frame; pixel positions below are worked from it, e.g. the centre
     * is (160, 320).
     */
    private static final int WIDTH = 320, HEIGHT = 640;

    @Before
    public void unpack() throws Exception {
        TestSupport.unpackContent(RuntimeEnvironment.getApplication());
    }

    /** A fresh engine drawing into holder, shown, after its first frame. */
    private static WallpaperService.Engine show(TestSupport.BitmapHolder holder) {
        WallpaperService service = Robolectric.buildService(LEDBorderService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        // Calls come in the host's order: create, then the surface size, then visible.
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, 0, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        // Runs exactly one queued main-looper task, which draws the first frame; further frames
        // the engine posts stay queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
        return engine;
    }

    /** One frame of a fresh engine, drawn into a bitmap. */
    private static TestSupport.BitmapHolder frame() {
        TestSupport.BitmapHolder holder = new TestSupport.BitmapHolder(WIDTH, HEIGHT);
        // The engine is made invisible right after its first frame is drawn.
        show(holder).onVisibilityChanged(false);
        return holder;
    }

    /**
     * A new bitmap is all transparent, so alpha 0 means the frame drew nothing there.
     */
    private static int alpha(TestSupport.BitmapHolder holder, int x, int y) {
        return Color.alpha(holder.bitmap.getPixel(x, y));
    }

    @Test
    public void drawsTheBorderAlongTheEdgesAndNothingInside() {
        TestSupport.BitmapHolder holder = frame();
        // One frame means exactly one post.
        assertEquals(1, holder.posts);
        // x 3 and x 316 lie inside the left and right borders; x 40 and the centre must stay
        // empty, so the border is narrower than 40 pixels at the settings in force.
        int left = holder.bitmap.getPixel(3, HEIGHT / 2);
        int right = holder.bitmap.getPixel(WIDTH - 4, HEIGHT / 2);
        assertNotEquals(0, Color.alpha(left));
        assertNotEquals(Color.BLACK, left);
        assertNotEquals(0, Color.alpha(right));
        assertEquals(0, alpha(holder, WIDTH / 2, HEIGHT / 2));
        assertEquals(0, alpha(holder, 40, HEIGHT / 2));
    }

    @Test
    public void notchPunchHoleAndInfinityCutTheTopEdge() {
        ScreenEdgeSettings.setNotch(true);
        // Inside the notch the mask covers the screen in black.
        assertEquals(Color.BLACK, frame().bitmap.getPixel(WIDTH / 2, 30));
        // Notch type 2 also blacks out the top centre.
        ScreenEdgeSettings.setNotchType(2);
        assertEquals(Color.BLACK, frame().bitmap.getPixel(WIDTH / 2, 30));
        // The punch hole is a ring around (holeLeft, holeTop).
        ScreenEdgeSettings.setNotchType(1);
        ScreenEdgeSettings.setHoleLeft(WIDTH / 2);
        ScreenEdgeSettings.setHoleTop(100);
        TestSupport.BitmapHolder hole = frame();
        // A pixel 22 pixels beyond the hole radius above the centre is drawn and the centre is
        // not; with a radius of 30 the drawn pixel is at y 48.
        assertNotEquals(0, alpha(hole, WIDTH / 2, 100 - ScreenEdgeSettings.getHoleRadius() - 22));
        assertEquals(0, alpha(hole, WIDTH / 2, 100));
    }

    @Test
    public void backgroundImageShowsWithItsVisibility() {
        // bg/01.png comes from the unpacked pack.
        ScreenEdgeSettings.setBackgroundImagePath(new File(ScreenEdgeSettings.screenDir, "bg/01.png").getAbsolutePath());
        ScreenEdgeSettings.setBackgroundImageEnabled(true);
        // The enabled image fills the centre, which is otherwise empty.
        int full = frame().bitmap.getPixel(WIDTH / 2, HEIGHT / 2);
        assertNotEquals(0, Color.alpha(full));
        ScreenEdgeSettings.setImgVisibilityHome(50);
        ScreenEdgeSettings.setImgDesaturationHome(100);
        int dimGrey = frame().bitmap.getPixel(WIDTH / 2, HEIGHT / 2);
        // Full desaturation gives grey: the channels are equal within 2, which allows for
        // rounding; half visibility makes the pixel differ from the full one.
        assertEquals(Color.red(dimGrey), Color.green(dimGrey), 2);
        assertEquals(Color.green(dimGrey), Color.blue(dimGrey), 2);
        assertNotEquals(full, dimGrey);
    }

    @Test
    public void lockScreenUsesTheLockBorderSizeAndBackgroundValues() {
        // At border size 40 the pixel at x 40 stays empty; once the keyguard reports restricted
        // input, the lock size of 120 reaches it.
        ScreenEdgeSettings.setBorderSize(40);
        ScreenEdgeSettings.setBorderSizeLock(120);
        assertEquals(0, alpha(frame(), 40, HEIGHT / 2));
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // The shadow makes KeyguardManager report restricted input mode, which the engine treats
        // as locked.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        assertNotEquals(0, alpha(frame(), 40, HEIGHT / 2));

        // Locked, the background shows at the lock values; after the unlock, at the home ones.
        ScreenEdgeSettings.setBackgroundImagePath(new File(ScreenEdgeSettings.screenDir, "bg/01.png").getAbsolutePath());
        ScreenEdgeSettings.setBackgroundImageEnabled(true);
        ScreenEdgeSettings.setImgVisibilityLock(20);
        ScreenEdgeSettings.setImgDesaturationLock(100);
        TestSupport.BitmapHolder holder = new TestSupport.BitmapHolder(WIDTH, HEIGHT);
        // One engine keeps running across the unlock, so its next frame must pick up the new
        // keyguard state.
        WallpaperService.Engine engine = show(holder);
        int locked = holder.bitmap.getPixel(WIDTH / 2, HEIGHT / 2);
        shadowOf(keyguard).setinRestrictedInputMode(false);
        // Runs the next queued frame, now drawn at the home values over the locked one.
        shadowOf(Looper.getMainLooper()).runOneTask();
        int home = holder.bitmap.getPixel(WIDTH / 2, HEIGHT / 2);
        engine.onVisibilityChanged(false);
        int brightest = Math.max(Color.red(home), Math.max(Color.green(home), Color.blue(home)));
        assertEquals(Color.red(locked), Color.green(locked), 2);
        assertEquals(Color.green(locked), Color.blue(locked), 2);
        // Locked visibility 20 caps the grey: if the home pixel's brightest channel is 200, the
        // locked red may be at most 42.
        assertTrue(Color.red(locked) <= brightest * 0.2f + 2);
        // The home pixel keeps its colour, so the lock desaturation does not carry over.
        assertNotEquals(Color.red(home), Color.blue(home));
    }
}
