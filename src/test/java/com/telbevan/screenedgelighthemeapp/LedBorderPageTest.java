/*
 * Exercises LedBorderPage: the speed, style, direction, reverse and notch controls that write
 * ScreenEdgeSettings, the background switch, the preview, the interstitial shown on back, the live
 * wallpaper picker and the overlay switch backed by WindowService. @Before unpacks the content and
 * builds a fresh page for each test. Service requests are read from the application shadow with
 * getNextStartedService and getNextStoppedService, and each call consumes one entry, so they are
 * read in the order the page issued them. The final test runs WindowService directly and checks
 * that its overlay view is added to the WindowManager and removed again.
 */
package com.telbevan.screenedgelighthemeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.telbevan.screenedgelighthemeapp.borderdraw.LivePreview;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.borderdraw.WindowService;
import com.telbevan.screenedgelighthemeapp.p2.LEDBorderService;
import com.telbevan.screenedgelighthemeapp.p2.MagicalBorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Jobs 6, 7 and 9: the LED page's controls and preview, the wallpaper picker and the overlay. */
@RunWith(RobolectricTestRunner.class)
public class LedBorderPageTest {
    private Application app;
    /**
     * Built fresh before every test. Tests that need the page opened under other settings build a
     * second activity instead of reusing this one.
     */
    private ActivityController<LedBorderPage> controller;
    private LedBorderPage page;

    @Before
    public void openPage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.unpackContent(app);
        controller = Robolectric.buildActivity(LedBorderPage.class).setup();
        page = controller.get();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, read through its shadow,
     * so icon state can be compared against R.drawable ids.
     */
    private int imageRes(int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Pops the next service start request the application recorded; it returns null once none is
     * left.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void speedStyleDirectionReverseAndNotchControlsStoreTheirSettings() {
        ((SeekBar) page.findViewById(R.id.sbSpeed)).setProgress(50);
        assertEquals(50, ScreenEdgeSettings.getCyclingSpeedPer());
        // The bar's 50 is kept as a percent and also converted into a separate speed value, 12
        // here, and both are stored.
        assertEquals(12, ScreenEdgeSettings.getCyclingSpeed());
        assertEquals("50%", ((TextView) page.findViewById(R.id.tvSpeed)).getText().toString());

        // ivLeenear2 selects linear mode: sweep turns off, the linear panel shows and the sweep
        // panel hides.
        page.findViewById(R.id.ivLeenear2).performClick();
        assertFalse(ScreenEdgeSettings.isSweep());
        assertEquals(View.VISIBLE, page.findViewById(R.id.llLeenear).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.llSwip).getVisibility());
        int[] layouts = {R.id.lltlbr, R.id.lltrbl, R.id.llbltr, R.id.llbrtl};
        int[] icons = {R.id.ivtlbr, R.id.ivtrbl, R.id.ivbltr, R.id.ivbrtl};
        // Layout i stores i as the linear index and makes only its own icon the pressed one. The
        // inner loop checks that the other three icons return to normal, so stepping i from 0 to 3
        // also tests deselection.
        for (int i = 0; i < 4; i++) {
            page.findViewById(layouts[i]).performClick();
            assertEquals(i, ScreenEdgeSettings.getLinear());
            for (int j = 0; j < 4; j++) {
                assertEquals(i == j ? R.drawable.ic_reverse_press : R.drawable.ic_reverse_normal, imageRes(icons[j]));
            }
        }

        // Switching back to sweep sets isSweep and marks the sweep icon as pressed.
        page.findViewById(R.id.ivSwip2).performClick();
        assertTrue(ScreenEdgeSettings.isSweep());
        assertEquals(R.drawable.sweep_press, imageRes(R.id.ivSwip));
        page.findViewById(R.id.llReverse).performClick();
        assertTrue(ScreenEdgeSettings.isReverse());
        assertEquals(R.drawable.ic_reverse_press, imageRes(R.id.ivReverse));

        ((Switch) page.findViewById(R.id.sNotch)).setChecked(true);
        assertTrue(ScreenEdgeSettings.isNotch());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivNotch).getVisibility());
    }

    @Test
    public void backgroundSwitchWithoutAnImageOpensTheBackgroundPage() {
        Switch background = page.findViewById(R.id.sBackground);
        // setChecked fires the switch's change listener as a user toggle would.
        background.setChecked(true);
        // With no background image set, turning the switch on is undone: it reads unchecked again,
        // the setting stays off, and BackgroundPage is started instead.
        assertFalse(background.isChecked());
        assertFalse(ScreenEdgeSettings.isBackgroundImageEnabled());
        assertEquals(BackgroundPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linearModeIsRestoredWhenThePageOpens() {
        // The settings are written before the second page is built, so its restore reads linear
        // index 2. In the layout order that is bl-tr, whose icon ivbltr must show as pressed.
        ScreenEdgeSettings.setSweep(false);
        ScreenEdgeSettings.setLinear(2);
        LedBorderPage again = Robolectric.buildActivity(LedBorderPage.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.llLeenear).getVisibility());
        assertEquals(R.drawable.ic_reverse_press,
                shadowOf(((ImageView) again.findViewById(R.id.ivbltr)).getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewDrawsTheBorder() {
        // Two samples are taken: the first must be painted and the second must stay transparent,
        // because no background image is set in this test.
        int[] pixels = TestSupport.drawPreview(page.liveController, 320, 470);
        assertNotEquals(0, Color.alpha(pixels[0]));
        assertEquals(0, Color.alpha(pixels[1]));
    }

    @Test
    public void backShowsTheLoadedInterstitialAndFinishesAfterOneSecond() {
        // The ad was loaded during setup, so back shows it instead of finishing at once.
        assertNotNull(ReflectionHelpers.getField(page, "interstitialAd"));
        page.onBackPressed();
        assertFalse(page.isFinishing());
        // One second of looper time lets the delayed finish run, after which the interstitial
        // field has been cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.isFinishing());
        assertNull(ReflectionHelpers.getField(page, "interstitialAd"));
    }

    /**
     * Taps ivShow and checks that the started activity is the live wallpaper chooser aimed at
     * LEDBorderService. It returns the intent so a result can be delivered back to the page for
     * that request.
     */
    private Intent openPicker() {
        page.findViewById(R.id.ivShow).performClick();
        Intent picker = shadowOf(page).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        ComponentName service = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(LEDBorderService.class.getName(), service.getClassName());
        return picker;
    }

    @Test
    public void pickerSuccessShowsTheToast() {
        Intent picker = openPicker();
        // receiveResult matches the intent to the page's pending request and hands RESULT_OK to
        // its onActivityResult.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("Set as live wallpaper success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enableSwitchOpensThePicker() {
        ((Switch) page.findViewById(R.id.sEnable)).setChecked(true);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void cancelledPickerRestoresTheOverlayThatRan() {
        // The overlay permission is granted first, so checking sOver starts WindowService directly
        // with no settings request.
        ShadowSettings.setCanDrawOverlays(true);
        ((Switch) page.findViewById(R.id.sOver)).setChecked(true);
        assertEquals(WindowService.class.getName(), nextService().getComponent().getClassName());

        // Opening the picker turns the overlay off, with the switch unchecked and the service
        // stopped. Cancelling the picker brings both back.
        Intent picker = openPicker();
        assertFalse(((Switch) page.findViewById(R.id.sOver)).isChecked());
        assertEquals(WindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(page).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(((Switch) page.findViewById(R.id.sOver)).isChecked());
        assertEquals(WindowService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void magicalWallpaperCountsAsThisAppsWallpaper() throws Exception {
        // Robolectric's WallpaperManager requires this permission before setWallpaperComponent
        // succeeds.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, MagicalBorderService.class));
        LedBorderPage again = Robolectric.buildActivity(LedBorderPage.class).setup().get();
        // A page opened while MagicalBorderService is the wallpaper also shows sEnable checked, so
        // either of the app's wallpaper services counts.
        assertTrue(((Switch) again.findViewById(R.id.sEnable)).isChecked());
    }

    @Test
    public void overlaySwitchAsksForThePermissionFirst() {
        ShadowSettings.setCanDrawOverlays(false);
        Switch overlay = page.findViewById(R.id.sOver);
        overlay.setChecked(true);
        // Without the permission, checking the switch first sends the user to the overlay
        // permission screen.
        Intent request = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        shadowOf(page).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(overlay.isChecked());
        // Refused, the preview that the switch hid shows again.
        assertEquals(View.VISIBLE, page.findViewById(R.id.liveView).getVisibility());

        overlay.setChecked(true);
        request = shadowOf(page).getNextStartedActivity();
        // The grant is set before the OK result is delivered, so the permission is in place when
        // the page handles that result and starts WindowService.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(WindowService.class.getName(), nextService().getComponent().getClassName());

        // Unchecking stops WindowService and shows the preview again.
        overlay.setChecked(false);
        assertEquals(WindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, page.findViewById(R.id.liveView).getVisibility());
    }

    /**
     * True when any view the window manager holds contains the surfaceView id, which marks
     * WindowService's overlay as attached.
     */
    private static boolean hasOverlay(WindowManager windowManager) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        return views.stream().anyMatch(view -> view.findViewById(R.id.surfaceView) != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayServiceDrawsTheBorderWithoutTheBackground() {
        // An image is set and enabled here to show that the overlay leaves the background out: the
        // second sample still comes back transparent.
        File image = new File(ScreenEdgeSettings.screenDir, "bg/01.png");
        ScreenEdgeSettings.setBackgroundImagePath(image.getAbsolutePath());
        ScreenEdgeSettings.setBackgroundImageEnabled(true);
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, after create has
        // run.
        ServiceController<WindowService> service = Robolectric.buildService(WindowService.class).create().startCommand(0, 1);
        WindowManager windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        assertTrue(hasOverlay(windowManager));
        // Pins the id of the foreground notification the service posts when it starts.
        assertEquals(1122, shadowOf(service.get()).getLastForegroundNotificationId());

        // The service keeps its preview in a private field, so it is read by reflection in order
        // to draw it.
        LivePreview preview = ReflectionHelpers.getField(service.get(), "livePreview");
        int[] pixels = TestSupport.drawPreview(preview, 320, 470);
        assertNotEquals(0, Color.alpha(pixels[0]));
        assertEquals(0, Color.alpha(pixels[1]));

        service.destroy();
        // Destroying the service removes the overlay view from the window manager.
        assertFalse(hasOverlay(windowManager));
    }
}
