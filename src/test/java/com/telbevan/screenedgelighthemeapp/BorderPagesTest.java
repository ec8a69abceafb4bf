/*
 * Drives the border page and the background settings page under Robolectric with native graphics.
 * It checks that each control writes its value into ScreenEdgeSettings and that the live preview
 * actually paints pixels. The @Before step unpacks the bundled content and points the background
 * at bg/01.png with the image enabled, so both pages open with an image set. Each test stores its
 * page's LivePreview in the shared field, which the @After step then stops before it drains the
 * main looper.
 */
package com.telbevan.screenedgelighthemeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telbevan.screenedgelighthemeapp.borderdraw.LivePreview;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/** Jobs 10 and 14: the border page and the background settings page, both with an image set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BorderPagesTest {
    @Before
    public void chooseABackground() throws Exception {
        // Content is unpacked before screenDir is used, so the bg/01.png path built next and the
        // folder listings the grids are counted against refer to files on disk.
        TestSupport.unpackContent(RuntimeEnvironment.getApplication());
        ScreenEdgeSettings.setBackgroundImagePath(new File(ScreenEdgeSettings.screenDir, "bg/01.png").getAbsolutePath());
        ScreenEdgeSettings.setBackgroundImageEnabled(true);
    }

    /**
     * Every test must assign this from the page it opens, because the teardown calls stop() on it
     * unconditionally.
     */
    private LivePreview preview;

    /** The preview redraws without pause, so it stops before the looper runs Glide's loads out. */
    @After
    public void finishGlide() {
        preview.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the current text of the view with this id under any root; the cast fails if the id
     * names a view that is not a TextView.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void tapCell(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition returns null for a cell that is not laid out, so only
        // positions already on screen can be tapped this way.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivB).performClick();
        // Past the grids' 500 ms debounce.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void borderPageStoresSizesRadiiColourAndTypeAndPreviewsTheBorder() {
        // setup() takes the activity from create through to visible and laid out, so the seek
        // bars, grids and preview surface exist and have sizes before they are touched.
        BorderPage page = Robolectric.buildActivity(BorderPage.class).setup().get();
        preview = page.livePreview;
        View root = page.getWindow().getDecorView();
        ((SeekBar) page.findViewById(R.id.sbSize)).setProgress(10);
        // The page converts bar progress before storing it. Progress 10 is stored as size 44 while
        // the label shows 15%, so this pins both the stored value and the displayed percent.
        assertEquals(44, ScreenEdgeSettings.getBorderSize());
        assertEquals("15%", text(root, R.id.tvBorder));
        ((SeekBar) page.findViewById(R.id.sbSizeLock)).setProgress(20);
        assertEquals(54, ScreenEdgeSettings.getBorderSizeLock());
        ((SeekBar) page.findViewById(R.id.sbRadiusT)).setProgress(30);
        assertEquals(31, ScreenEdgeSettings.getBorderRadiusTop());
        ((SeekBar) page.findViewById(R.id.sbRadiusB)).setProgress(30);
        // The same progress of 30 stores 31 for the top radius and 38 for the bottom, so each
        // radius bar keeps its own conversion.
        assertEquals(38, ScreenEdgeSettings.getBorderRadiusBottom());

        RecyclerView colours = page.findViewById(R.id.rc1);
        // The colour grid has one cell per palette entry, and tapping cell 3 stores the index 3
        // rather than a colour value.
        assertEquals(ScreenEdgeSettings.colorPalettes.size(), colours.getAdapter().getItemCount());
        tapCell(colours, 3);
        assertEquals(3, ScreenEdgeSettings.getBorderColor());
        RecyclerView types = page.findViewById(R.id.rc2);
        // The expected count follows the border_type folder listing, so adding or removing a file
        // there changes it.
        assertEquals(new File(ScreenEdgeSettings.screenDir, "border_type").list().length, types.getAdapter().getItemCount());
        tapCell(types, 2);
        assertEquals(2, ScreenEdgeSettings.getBorderType());

        // The preview fills the window from its top-left corner, so the border shows all four edges.
        SurfaceView live = page.findViewById(R.id.liveView);
        int[] corner = new int[2];
        live.getLocationInWindow(corner);
        assertArrayEquals(new int[]{0, 0}, corner);
        assertEquals(root.getWidth(), live.getWidth());
        assertEquals(root.getHeight(), live.getHeight());
        int w = live.getWidth(), h = live.getHeight();
        Bitmap frame = TestSupport.drawPreviewFrame(page.livePreview, w, h);
        // Samples one pixel three pixels in from the middle of each edge: left (3, h/2), right
        // (w-4, h/2), top (w/2, 3) and bottom (w/2, h-4). w-4 is three columns in because the last
        // column is w-1.
        int[] edges = {frame.getPixel(3, h / 2), frame.getPixel(w - 4, h / 2), frame.getPixel(w / 2, 3), frame.getPixel(w / 2, h - 4)};
        // Any edge left fully transparent fails, so all four sides of the border must be drawn.
        for (int pixel : edges) assertNotEquals(0, Color.alpha(pixel));
    }

    @Test
    public void backgroundSettingsStoreOnReleaseAndPreviewTheImage() {
        // With isFromSetting set to true, the page opens with llBase visible, as the next
        // assertion requires.
        Intent fromSetting = new Intent(RuntimeEnvironment.getApplication(), BgSettingPage.class).putExtra("isFromSetting", true);
        BgSettingPage page = Robolectric.buildActivity(BgSettingPage.class, fromSetting).setup().get();
        preview = page.livePreview;
        assertEquals(View.VISIBLE, page.findViewById(R.id.llBase).getVisibility());
        int[] bars = {R.id.sbVH, R.id.sbDH, R.id.sbVL, R.id.sbDL};
        int[] values = {40, 30, 20, 10};
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = page.findViewById(bars[i]);
            bar.setProgress(values[i]);
            // The page saves on release, and a programmatic setProgress never calls
            // onStopTrackingTouch, so the test invokes the listener itself after each bar.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        // Unlike the border bars, these progress values are stored unchanged: 40 stays 40.
        assertEquals(40, ScreenEdgeSettings.getImgVisibilityHome());
        assertEquals(30, ScreenEdgeSettings.getImgDesaturationHome());
        assertEquals(20, ScreenEdgeSettings.getImgVisibilityLock());
        assertEquals(10, ScreenEdgeSettings.getImgDesaturationLock());
        assertEquals("40%", text(page.getWindow().getDecorView(), R.id.tvVH));

        // Tapping ivStB hides llBase and switches the ivSt icon to setting_normal.
        page.findViewById(R.id.ivStB).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.llBase).getVisibility());
        assertEquals(R.drawable.setting_normal,
                shadowOf(((ImageView) page.findViewById(R.id.ivSt)).getDrawable()).getCreatedFromResId());

        // Both samples must be painted here. On the LED page without a background the second
        // sample stays transparent, so its alpha shows that the image is being drawn.
        int[] pixels = TestSupport.drawPreview(page.livePreview, 320, 470);
        assertNotEquals(0, Color.alpha(pixels[0]));
        assertNotEquals(0, Color.alpha(pixels[1]));
    }
}
