/*
 * Robolectric tests that drive MainPage through its ad slot, options menu, back-button dialogs and
 * the LED and Magical buttons, checking the intents it starts, the dialogs it shows and the values
 * it leaves in ScreenEdgeSettings. Every test starts from a page built and resumed by
 * openMainPage. Started activities are read through nextStarted, which removes each intent from
 * Robolectric's queue, so the next call sees the following one. Dialogs are read as the latest one
 * shown, so each step must open its dialog before reading it. Tests that need work the page posts
 * to the main looper idle the looper themselves.
 */
package com.telbevan.screenedgelighthemeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

/** Jobs 2 to 5 and the main page's native ad (18). */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    /**
     * A fresh, resumed page for each test; the tests click its views and read its shadow.
     */
    private MainPage page;

    @Before
    public void openMainPage() {
        // Makes any AsyncTask the page starts run its background work at once on the test thread,
        // so unpacking finishes inside the click instead of on a pool thread the test cannot wait
        // for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the page through create, start, resume and visible, so the ad slot and
        // option views are in place before a test clicks them.
        page = Robolectric.buildActivity(MainPage.class).setup().get();
    }

    @After
    public void resetExit() {
        // exitConfirmed is static and the back-button test sets it; clearing it after every test
        // keeps it from carrying into later ones.
        MainPage.exitConfirmed = false;
    }

    /**
     * Removes and returns the oldest intent the page started, or null when there is none, so
     * consecutive calls walk through the started activities in order.
     */
    private Intent nextStarted() {
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * Opens the options popup and fires the handler of the item whose title equals the given text,
     * calling the popup's listener directly instead of clicking a menu view.
     */
    private void clickMenu(String title) {
        page.findViewById(R.id.ivOption).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        // Reached only when no item title matches, so a renamed menu entry fails the test here.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void nativeAdTakesThePlaceholder() {
        // The native ad is loaded during setup; the ad loader used in these tests answers at once
        // with an ad whose assets are all null, so the slot holds exactly one NativeAdView.
        FrameLayout slot = page.findViewById(R.id.fl_adplaceholder);
        assertEquals(1, slot.getChildCount());
        NativeAdView adView = (NativeAdView) slot.getChildAt(0);
        // The tv_nativeexit view is hidden once the ad has been placed.
        assertEquals(View.GONE, page.findViewById(R.id.tv_nativeexit).getVisibility());
        // The stand-in's ad has no assets: optional slots keep their place, the icon collapses.
        assertEquals(View.INVISIBLE, adView.getBodyView().getVisibility());
        assertEquals(View.GONE, adView.getIconView().getVisibility());
    }

    @Test
    public void optionsMenuRatesSharesAndShowsPrivacy() {
        // The rate dialog opened from the menu hides its negative button; its positive button
        // closes the dialog and opens the store page for this package.
        clickMenu("Rate app");
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, rate.findViewById(R.id.ivNegative).getVisibility());
        rate.findViewById(R.id.ivPositive).performClick();
        assertFalse(rate.isShowing());
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + page.getPackageName(), store.getDataString());

        // Sharing sends plain text that ends in the same store path with the package name.
        clickMenu("Share app");
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + page.getPackageName()));

        // Robolectric records startActivity without launching anything, so the privacy page is
        // built below from the captured intent to check which asset its WebView loads.
        clickMenu("Privacy policy");
        Intent privacy = nextStarted();
        assertEquals(PrivacyPage.class.getName(), privacy.getComponent().getClassName());
        PrivacyPage policy = Robolectric.buildActivity(PrivacyPage.class, privacy).setup().get();
        WebView web = policy.findViewById(R.id.webPrivacy);
        assertEquals("file:///android_asset/ExampleStudio_Privacy_Policy.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backAsksForARatingThenForExit() {
        // Here back first shows the rate dialog; its negative button records 1 in showRate.
        page.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate.findViewById(R.id.ivNegative));
        rate.findViewById(R.id.ivNegative).performClick();
        assertEquals(1, ScreenEdgeSettings.getShowRate());

        // Once a rate dialog was answered, this page goes straight to the exit dialog.
        page.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        // No closes the exit dialog and leaves the page running.
        exit.findViewById(R.id.no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(page.isFinishing());

        // Each back press opens a new exit dialog, read again as the latest; yes sets the static
        // exitConfirmed and finishes the page.
        page.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(MainPage.exitConfirmed);
        assertTrue(page.isFinishing());
    }

    @Test
    public void rateNowRetiresTheRatePrompt() {
        page.onBackPressed();
        // Rating now records 3 in showRate and opens the store page.
        ShadowDialog.getLatestDialog().findViewById(R.id.ivPositive).performClick();
        assertEquals(3, ScreenEdgeSettings.getShowRate());
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // A new page instance, with showRate at 3, shows the exit dialog at once.
        MainPage again = Robolectric.buildActivity(MainPage.class).setup().get();
        again.onBackPressed();
        // The exit dialog is recognised by its yes button.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.yes));
    }

    /**
     * Clicks, then runs every task already due on the main looper, so work the click posts is done
     * before the test looks; delayed tasks stay queued.
     */
    private void tapAndFinish(int buttonId) {
        page.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLedTapUnpacksTheContentPackThenOpensTheLedPage() {
        // The unpacked flag starts false, so this first tap must do the unpacking.
        assertFalse(ScreenEdgeSettings.isUnzipped());
        tapAndFinish(R.id.ivLed);
        File screen = new File(page.getFilesDir(), "Screen");
        // Each content folder must exist with files in it; list() returns null for a missing
        // folder, which fails the test with a NullPointerException rather than with this message.
        for (String dir : new String[]{"bg", "border_color", "border_type", "thumb", "gif"}) {
            assertTrue(dir, new File(screen, dir).list().length > 0);
        }
        assertTrue(ScreenEdgeSettings.isUnzipped());
        assertEquals(LedBorderPage.class.getName(), nextStarted().getComponent().getClassName());

        // A second tap, past the page's 500 ms debounce, opens the page without unpacking again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Any archive copy in the files folder is removed, so its absence after the tap shows this
        // tap did not unpack again.
        new File(page.getFilesDir(), "Screen.zip").delete();
        page.findViewById(R.id.ivLed).performClick();
        assertEquals(LedBorderPage.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(new File(page.getFilesDir(), "Screen.zip").exists());
    }

    @Test
    public void firstMagicalTapUnpacksTheContentPackThenOpensTheMagicalPage() {
        // The same first-tap unpacking as the LED button, checked here by the gif folder and the
        // flag.
        tapAndFinish(R.id.ivMagical);
        assertTrue(new File(page.getFilesDir(), "Screen/gif").isDirectory());
        assertTrue(ScreenEdgeSettings.isUnzipped());
        assertEquals(MagicalPage.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void autoStartGateHoldsTheTapUntilItsResultReplaysIt() {
        // With this brand set and that package installed, the first LED tap shows an AlertDialog
        // and starts nothing until the dialog is answered.
        ShadowBuild.setBrand("xiaomi");
        PackageInfo security = new PackageInfo();
        security.packageName = "com.miui.securitycenter";
        shadowOf(page.getPackageManager()).installPackage(security);

        page.findViewById(R.id.ivLed).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(nextStarted());

        // The positive button starts the auto-start settings screen for a result, with request
        // code 201.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult forResult = shadowOf(page).getNextStartedActivityForResult();
        Intent autoStart = forResult.intent;
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", autoStart.getComponent().getClassName());
        assertEquals(201, forResult.requestCode);
        // Robolectric also records a for-result start in the plain started queue, so that copy is
        // drained here before the LedBorderPage intent is read.
        nextStarted();

        // Even a cancelled result makes the page replay the held tap, which opens the LED page
        // once the looper is idled.
        shadowOf(page).receiveResult(autoStart, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LedBorderPage.class.getName(), nextStarted().getComponent().getClassName());
    }
}
