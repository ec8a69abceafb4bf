/*
 * Follows the app's start the way the launcher does. The first test confirms the application
 * registered AppOpenManager as a lifecycle callback, resolves the launch intent to SplashPage, and
 * checks that the splash starts MainPage only after a delay and then finishes. It also renders
 * MainPage's root view to target/start.png. The second test shows that the splash opens MainPage
 * at once when MainPage.exitConfirmed is set; since that field is static, @After resets it so it
 * cannot leak into other tests.
 */
package com.telbevan.screenedgelighthemeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** Job 1: the launcher intent through MyApplication and the splash to MainPage. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void resetExit() {
        MainPage.exitConfirmed = false;
    }

    /** The README's start: launches as Android does and saves target/start.png of MainPage. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp")
    public void launcherIntentReachesMainPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Application offers no getter for its registered lifecycle callbacks, so the private list
        // is read by reflection.
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertTrue(callbacks.stream().anyMatch(c -> c instanceof AppOpenManager));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashPage> splash = Robolectric.buildActivity(SplashPage.class, launch).setup();
        assertEquals(SplashPage.class.getName(), launch.getComponent().getClassName());
        // Nothing has started right after setup, which shows the hand-off is delayed rather than
        // done during creation.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Three seconds of looper time covers the splash delay; only that the delay ends within
        // three seconds is pinned, not its exact length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainPage.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MainPage main = Robolectric.buildActivity(MainPage.class, next).setup().get();
        View root = main.getWindow().getDecorView();
        // The root view's size comes from the w360dp-h760dp qualifier, and drawing it into an
        // ARGB_8888 bitmap relies on native graphics mode.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }

    @Test
    public void afterConfirmedExitSplashOpensMainPageAtOnce() {
        MainPage.exitConfirmed = true;
        SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        // No looper time passes here, so the start request is already queued when setup returns.
        assertEquals(MainPage.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
