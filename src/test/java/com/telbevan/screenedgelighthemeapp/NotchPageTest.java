/*
 * Opens NotchPage from the LED page's notch button, then clicks each notch, hole and infinity
 * choice and moves its seek bars, checking that every change lands in ScreenEdgeSettings and
 * alters the live preview. The preview is compared through outline, which reads its private border
 * and hole paths by reflection and measures them; six captured outlines must all differ. Native
 * graphics mode is needed so that Path and PathMeasure compute real lengths.
 */
package com.telbevan.screenedgelighthemeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Job 11: the notch page, opened from the LED page's notch button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotchPageTest {
    /**
     * A null path counts as 0; PathMeasure without nextContour measures only the path's first
     * contour.
     */
    private static float length(Path path) {
        return path == null ? 0 : new PathMeasure(path, false).getLength();
    }

    /** The border and hole outlines of the preview, measured. */
    private static String outline(NotchPage page) {
        // The names must match LivePreview's private fields, or ReflectionHelpers fails the test.
        Path border = ReflectionHelpers.getField(page.livePreview, "borderPath");
        Path hole = ReflectionHelpers.getField(page.livePreview, "holePath");
        // Lengths are rounded and joined, so a border of 2000.4 with no hole gives 2000+0.
        return Math.round(length(border)) + "+" + Math.round(length(hole));
    }

    @Test
    public void notchTypesAndBarsAreStoredAndReshapeThePreview() throws Exception {
        // Content is unpacked first, as the main page's first tap would do, because the LED page
        // is opened directly here.
        TestSupport.unpackContent(RuntimeEnvironment.getApplication());
        LedBorderPage led = Robolectric.buildActivity(LedBorderPage.class).setup().get();
        ((Switch) led.findViewById(R.id.sNotch)).setChecked(true);
        led.findViewById(R.id.ivNotch).performClick();
        Intent open = shadowOf(led).getNextStartedActivity();
        assertEquals(NotchPage.class.getName(), open.getComponent().getClassName());
        // Robolectric only records the start, so the notch page is built from the captured intent;
        // the controller is kept to destroy the page at the end.
        ActivityController<NotchPage> controller = Robolectric.buildActivity(NotchPage.class, open).setup();
        NotchPage page = controller.get();

        String notch = outline(page);
        // Choosing the hole stores type 1 and swaps the notch controls for the hole controls.
        page.findViewById(R.id.tvHole).performClick();
        assertEquals(1, ScreenEdgeSettings.getNotchType());
        assertEquals(View.VISIBLE, page.findViewById(R.id.llHole).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.llNotch).getVisibility());
        String hole = outline(page);
        page.findViewById(R.id.tvPill).performClick();
        assertEquals(1, ScreenEdgeSettings.getHoleType());
        String pill = outline(page);
        page.findViewById(R.id.tvInfinity).performClick();
        assertEquals(2, ScreenEdgeSettings.getNotchType());
        String infinity = outline(page);
        page.findViewById(R.id.tvInfinityV).performClick();
        assertEquals(1, ScreenEdgeSettings.getInfinityType());

        SeekBar width = page.findViewById(R.id.sbInfinityWidth);
        assertEquals(ScreenEdgeSettings.getInfinityWidth(), width.getProgress());
        // setProgress calls the page's listener with fromUser false, so the page stores and labels
        // the value whether or not a user moved the bar.
        width.setProgress(120);
        assertEquals(120, ScreenEdgeSettings.getInfinityWidth());
        assertEquals("120", ((TextView) page.findViewById(R.id.tvInfinityWidth)).getText().toString());
        String wider = outline(page);

        page.findViewById(R.id.tvNotch).performClick();
        ((SeekBar) page.findViewById(R.id.sbNotchHeight)).setProgress(100);
        assertEquals(100, ScreenEdgeSettings.getNotchHeight());
        ((SeekBar) page.findViewById(R.id.sbHoleRadius)).setProgress(80);
        assertEquals(80, ScreenEdgeSettings.getHoleRadius());

        // Notch is turned off through the settings alone, and the preview still drops its hole
        // path, so the preview follows setting changes made outside the page.
        ScreenEdgeSettings.setNotch(false);
        String plain = outline(page);
        assertNull(ReflectionHelpers.getField(page.livePreview, "holePath"));
        String[] shapes = {plain, notch, hole, pill, infinity, wider};
        // Six outlines give 15 pairs; the message names the two indexes that matched.
        for (int i = 0; i < shapes.length; i++) {
            for (int j = i + 1; j < shapes.length; j++) {
                assertNotEquals(i + " and " + j, shapes[i], shapes[j]);
            }
        }
        controller.destroy();
    }
}
