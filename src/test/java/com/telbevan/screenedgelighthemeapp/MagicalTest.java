/*
 * Covers MagicalPage and MagicalBorderService. The page shows one thumbnail per file in the thumb
 * folder plus a banner ad. Tapping a cell sets MagicalPage.selectedWallpaperPath to the matching
 * gif (cell 1 gives gif/02.gif) and opens the live wallpaper chooser for MagicalBorderService. The
 * picker's result decides whether the choice is saved to ScreenEdgeSettings, and an overlay
 * WindowService that was stopped for the picker is restarted on cancel. The last test drives the
 * wallpaper engine by hand against TestSupport.BitmapHolder and counts the frames it posts.
 */
package com.telbevan.screenedgelighthemeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.borderdraw.WindowService;
import com.telbevan.screenedgelighthemeapp.p2.MagicalBorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

/** Jobs 15 and 16: the magical page and the GIF live wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagicalTest {
    private Application app;

    @Before
    public void unpack() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.unpackContent(app);
    }

    @After
    public void finishGlide() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the absolute path of a gif under screenDir, the form in which the page and the
     * settings store it, so the string comparisons match exactly.
     */
    private static String gif(String name) {
        return new File(ScreenEdgeSettings.screenDir, "gif/" + name).getAbsolutePath();
    }

    private static Intent tapCell(MagicalPage page, int position) {
        RecyclerView grid = page.findViewById(R.id.rcMagical);
        // getChildAt indexes laid-out children, which match adapter positions only while the grid
        // sits at its first rows.
        grid.getChildAt(position).findViewById(R.id.ivB).performClick();
        Intent picker = shadowOf(page).getNextStartedActivity();
        // The action and extra names are written literally and match the WallpaperManager
        // constants the LED test uses.
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", picker.getAction());
        ComponentName service = picker.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT");
        assertEquals(MagicalBorderService.class.getName(), service.getClassName());
        return picker;
    }

    @Test
    public void tappingAThumbnailOffersItsGifAsTheWallpaper() {
        MagicalPage page = Robolectric.buildActivity(MagicalPage.class).setup().get();
        RecyclerView grid = page.findViewById(R.id.rcMagical);
        assertEquals(new File(ScreenEdgeSettings.screenDir, "thumb").list().length, grid.getAdapter().getItemCount());
        assertTrue(((FrameLayout) page.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdManagerAdView);

        Intent picker = tapCell(page, 1);
        // The path is set by the tap itself, before any result arrives.
        assertEquals(gif("02.gif"), MagicalPage.selectedWallpaperPath);
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, null);
        // RESULT_OK copies the chosen path into the settings and shows the success toast.
        assertEquals(gif("02.gif"), ScreenEdgeSettings.getGifWallpaper());
        assertEquals("Set as live wallpaper success", ShadowToast.getTextOfLatestToast());

        // A picker that answers no OK still counts once the magical wallpaper is the one set.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, MagicalBorderService.class));
        // Once the magical wallpaper is the component that is set, a cancelled result still stores
        // the new choice, 01.gif.
        picker = tapCell(page, 0);
        shadowOf(page).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(gif("01.gif"), ScreenEdgeSettings.getGifWallpaper());
    }

    @Test
    public void cancelledPickerClearsTheChoiceAndRestoresTheOverlay() {
        // Fakes a running WindowService in ActivityManager's service list, so the page treats the
        // overlay as on and stops it before opening the picker.
        ActivityManager.RunningServiceInfo overlay = new ActivityManager.RunningServiceInfo();
        overlay.service = new ComponentName(app, WindowService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(overlay));
        MagicalPage page = Robolectric.buildActivity(MagicalPage.class).setup().get();

        Intent picker = tapCell(page, 0);
        assertEquals(WindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(page).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // Cancelling while another wallpaper is set clears the static choice, empties the stored
        // gif and starts WindowService again.
        assertNull(MagicalPage.selectedWallpaperPath);
        assertEquals("", ScreenEdgeSettings.getGifWallpaper());
        assertEquals(WindowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backFinishesAfterTheInterstitial() {
        MagicalPage page = Robolectric.buildActivity(MagicalPage.class).setup().get();
        // Only the finish is checked here: back must finish the page within one second of looper
        // time.
        page.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.isFinishing());
    }

    @Test
    public void gifWallpaperPlaysTheChosenGifFrameByFrame() {
        // Set before the service is created, so the engine plays this gif.
        ScreenEdgeSettings.setGifWallpaper(gif("01.gif"));
        WallpaperService service = Robolectric.buildService(MagicalBorderService.class).create().get();
        // The engine is driven by hand: created on the holder, sized to 240x480, then made
        // visible.
        WallpaperService.Engine engine = service.onCreateEngine();
        TestSupport.BitmapHolder holder = new TestSupport.BitmapHolder(240, 480);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, 0, 240, 480);
        engine.onVisibilityChanged(true);
        // Running one task draws the first frame, which is sampled at the centre (120, 240) and
        // near the corner (2, 2).
        shadowOf(Looper.getMainLooper()).runOneTask();
        int first = holder.bitmap.getPixel(120, 240);
        int corner = holder.bitmap.getPixel(2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After 200 ms the holder has seen two posts, and both sampled pixels have changed, so a
        // different frame replaced the first rather than the same one being drawn again.
        assertEquals(2, holder.posts);
        assertNotEquals(first, holder.bitmap.getPixel(120, 240));
        assertNotEquals(corner, holder.bitmap.getPixel(2, 2));

        // Hidden, it posts no more frames.
        engine.onVisibilityChanged(false);
        // A full second passes while hidden, and the count staying at two shows that no further
        // frames were scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, holder.posts);
    }
}
