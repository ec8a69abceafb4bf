/*
 * Stores the app's border settings in one SharedPreferences file and groups image, screen-size and
 * auto-start helpers as static methods. The constructor has to run before anything else. It binds
 * the preferences and a single shared editor to static fields, points screenDir at the app's files
 * directory, rebuilds the palette list and reads the sorted border file list. Every static getter
 * and setter then goes through those fields; each setter puts one key and commits at once, and
 * each getter supplies its own default when the key is absent. requestAutoStartPermission chooses
 * a prompt method by Build.BRAND; that method checks for a package, shows a confirmation dialog
 * and, on Allow, has startAutoStartActivity try one or more explicit settings screens in order.
 */
package com.telbevan.screenedgelighthemeapp.borderdraw;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telbevan.screenedgelighthemeapp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScreenEdgeSettings {

    /**
     * One editor instance serves every setter, and commit() writes everything put on it so far, so
     * each setter's put and commit must stay paired.
     */
    static SharedPreferences.Editor prefsEditor;
    /**
     * Null until the constructor runs; every getter dereferences it, so a getter called earlier
     * throws NullPointerException.
     */
    static SharedPreferences prefs;
    /**
     * Resolved as the files directory plus "Screen"; the constructor reads border files from its
     * border_type subdirectory.
     */
    public static File screenDir;


    /**
     * Twenty-five palettes of three to seven colors; in each one the last color repeats the first,
     * so a gradient spread across the array starts and ends on the same color.
     */
    public static ArrayList<int[]> colorPalettes;
    /**
     * Absolute paths, sorted as plain strings by the constructor.
     */
    public static ArrayList<String> borderFiles;
    public static boolean enabled = true;
    /**
     * The package and activity name pairs below are passed as explicit components to
     * startAutoStartActivity, and each prompt method first checks that its package is installed.
     */
    private static String miuiSecurityPackage = "com.miui.securitycenter";
    private static String miuiAutoStartActivity = "com.miui.permcenter.autostart.AutoStartManagementActivity";

    private static String letvSafePackage = "com.letv.android.letvsafe";
    private static String letvAutobootActivity = "com.letv.android.letvsafe.AutobootManageActivity";

    private static String asusMobileManagerPackage = "com.asus.mobilemanager";
    private static String asusPowerSaverActivity = "com.asus.mobilemanager.powersaver.PowerSaverSettings";

    private static String huaweiSystemManagerPackage = "com.huawei.systemmanager";
    private static String huaweiProtectActivity = "com.huawei.systemmanager.optimize.process.ProtectActivity";

    private static String colorOsSafeCenterPackage = "com.coloros.safecenter";
    private static String oppoSafePackage = "com.oppo.safe";

    private static String colorOsStartupActivity = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
    private static String oppoStartupActivity = "com.oppo.safe.permission.startup.StartupAppListActivity";

    private static String colorOsStartupAppActivity = "com.coloros.safecenter.startupapp.StartupAppListActivity";

    private static String iqooSecurePackage = "com.iqoo.secure";
    private static String vivoPermissionManagerPackage = "com.vivo.permissionmanager";

    private static String iqooWhiteListActivity = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
    private static String vivoBgStartUpActivity = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
    private static String iqooBgStartUpManager = "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager";

    private static String evenwellPowerSavingPackage = "com.evenwell.powersaving.g3";
    private static String evenwellPowerSaverExceptionActivity = "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity";


    /**
     * Every construction reassigns all the static state, so the most recent instance's context
     * decides the preferences and directory that every static method uses.
     */
    public ScreenEdgeSettings(Context context) {
        // The preferences file is named after the app_name string resource, so a different string
        // means a different, empty store where every getter returns its default.
        String prefsName = context.getString(R.string.app_name);
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        screenDir = new File(context.getFilesDir(), "Screen");

        // A fresh list is created each time, so constructing twice does not append the palettes
        // twice.
        colorPalettes = new ArrayList<>();
        colorPalettes.add(new int[]{Color.parseColor("#fdf032"), Color.parseColor("#b1ee6c"), Color.parseColor("#23cfe3"), Color.parseColor("#f47e70"), Color.parseColor("#fdf032")});
        colorPalettes.add(new int[]{Color.parseColor("#fdf262"), Color.parseColor("#68ad02"), Color.parseColor("#fdf262")});
        colorPalettes.add(new int[]{Color.parseColor("#f5debf"), Color.parseColor("#df4384"), Color.parseColor("#1741b1"), Color.parseColor("#01d89d"), Color.parseColor("#c47bfe"), Color.parseColor("#f5debf")});
        colorPalettes.add(new int[]{Color.parseColor("#d3e7ff"), Color.parseColor("#c380f1"), Color.parseColor("#e4f9b4"), Color.parseColor("#f6f5a2"), Color.parseColor("#d3e7ff")});
        colorPalettes.add(new int[]{Color.parseColor("#ffff95"), Color.parseColor("#ddac17"), Color.parseColor("#fffa8a"), Color.parseColor("#ecc440"), Color.parseColor("#ffff95")});
        colorPalettes.add(new int[]{Color.parseColor("#32e300"), Color.parseColor("#ccff02"), Color.parseColor("#32e300")});
        colorPalettes.add(new int[]{Color.parseColor("#ff0e12"), Color.parseColor("#fcff00"), Color.parseColor("#10f60b"), Color.parseColor("#02faf8"), Color.parseColor("#0005fe"), Color.parseColor("#f502f6"), Color.parseColor("#ff0e12")});
        colorPalettes.add(new int[]{Color.parseColor("#ff00fc"), Color.parseColor("#fcff00"), Color.parseColor("#00fffc"), Color.parseColor("#ff00fc")});
        colorPalettes.add(new int[]{Color.parseColor("#ff0e12"), Color.parseColor("#fcff00"), Color.parseColor("#f502f6"), Color.parseColor("#ff0e12")});
        colorPalettes.add(new int[]{Color.parseColor("#0086ff"), Color.parseColor("#f82f2f"), Color.parseColor("#34fefe"), Color.parseColor("#0086ff")});
        colorPalettes.add(new int[]{Color.parseColor("#09d6ff"), Color.parseColor("#f2006c"), Color.parseColor("#fb8000"), Color.parseColor("#0023fb"), Color.parseColor("#09d6ff")});
        colorPalettes.add(new int[]{Color.parseColor("#e5005d"), Color.parseColor("#a02cff"), Color.parseColor("#02b8d0"), Color.parseColor("#f6b803"), Color.parseColor("#e5005d")});
        colorPalettes.add(new int[]{Color.parseColor("#707afe"), Color.parseColor("#f0a67f"), Color.parseColor("#f19181"), Color.parseColor("#707afe")});
        colorPalettes.add(new int[]{Color.parseColor("#3fe3fc"), Color.parseColor("#7523c3"), Color.parseColor("#b6229c"), Color.parseColor("#592ed3"), Color.parseColor("#3fe3fc")});
        colorPalettes.add(new int[]{Color.parseColor("#004e90"), Color.parseColor("#96b8d2"), Color.parseColor("#e3b694"), Color.parseColor("#ff9f00"), Color.parseColor("#004e90")});
        colorPalettes.add(new int[]{Color.parseColor("#56d085"), Color.parseColor("#65d2bf"), Color.parseColor("#daf777"), Color.parseColor("#87e668"), Color.parseColor("#dff878"), Color.parseColor("#56d085")});
        colorPalettes.add(new int[]{Color.parseColor("#fc83a6"), Color.parseColor("#7cbcf9"), Color.parseColor("#f2e07c"), Color.parseColor("#fc83a6")});
        colorPalettes.add(new int[]{Color.parseColor("#fe0a52"), Color.parseColor("#ad03e2"), Color.parseColor("#3c84e8"), Color.parseColor("#04eae8"), Color.parseColor("#4254d2"), Color.parseColor("#fe0a52")});
        colorPalettes.add(new int[]{Color.parseColor("#fd00d7"), Color.parseColor("#7600e0"), Color.parseColor("#fd00d7")});
        colorPalettes.add(new int[]{Color.parseColor("#f1c00c"), Color.parseColor("#076dfe"), Color.parseColor("#f10492"), Color.parseColor("#f1c00c")});
        colorPalettes.add(new int[]{Color.parseColor("#ffc102"), Color.parseColor("#0be410"), Color.parseColor("#fe189f"), Color.parseColor("#ffc102")});
        colorPalettes.add(new int[]{Color.parseColor("#b6229c"), Color.parseColor("#ff6600"), Color.parseColor("#3baf04"), Color.parseColor("#b6229c")});
        colorPalettes.add(new int[]{Color.parseColor("#f19181"), Color.parseColor("#b6229c"), Color.parseColor("#f19181")});
        colorPalettes.add(new int[]{Color.parseColor("#f38b66"), Color.parseColor("#f2c673"), Color.parseColor("#f51666"), Color.parseColor("#f38b66")});
        colorPalettes.add(new int[]{Color.parseColor("#65bd60"), Color.parseColor("#5ac1a8"), Color.parseColor("#3ec6ed"), Color.parseColor("#b7ddb7"), Color.parseColor("#fef381"), Color.parseColor("#65bd60")});

        borderFiles = new ArrayList<>();
        // Only the direct entries of border_type are listed, not nested files; a missing directory
        // leaves borderFiles empty.
        File path = new File(screenDir, "border_type");
        if (path.exists()) {
            File[] files = path.listFiles();
            for (File file : files) {
                borderFiles.add(file.getAbsolutePath());
            }
        }

        // Natural String order compares character by character, so a path ending "/10.png" sorts
        // before one ending "/2.png" because '1' is less than '2'.
        Collections.sort(borderFiles, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

    }

    /**
     * Reached for the "vivo" brand. If either package is installed, a dialog is shown whose Allow
     * button walks three settings screens in order and stops at the first one that starts;
     * otherwise only a toast appears.
     */
    public static void promptIqooAutoStart(Activity activity, int requestCode) {
        if (isPackageInstalled(activity, iqooSecurePackage) || isPackageInstalled(activity, vivoPermissionManagerPackage)) {
            showAutoStartDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // startAutoStartActivity rethrows, so a missing or blocked component lands in
                    // the catch and the next candidate is tried; the toast appears only when all
                    // three fail.
                    try {
                        startAutoStartActivity(activity, iqooSecurePackage, iqooWhiteListActivity, requestCode);
                    } catch (Exception firstException) {
                        firstException.printStackTrace();
                        try {
                            startAutoStartActivity(activity, vivoPermissionManagerPackage, vivoBgStartUpActivity, requestCode);
                        } catch (Exception secondException) {
                            secondException.printStackTrace();
                            try {
                                startAutoStartActivity(activity, iqooSecurePackage, iqooBgStartUpManager, requestCode);
                            } catch (Exception thirdException) {
                                Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                                thirdException.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else {
            Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the flag written by setPermissionChecked; it stays false until that setter stores
     * true.
     */
    public static boolean isPermissionChecked() {
        return prefs.getBoolean("checkPer", false);
    }

    /**
     * Acts only for the "xiaomi" and "POCO" brands, compared case-insensitively; any other brand
     * passes both checks and nothing is shown.
     */
    public static void promptXiaomiAutoStart(Activity activity, int requestCode) {
        String deviceBrand = Build.BRAND;
        // The Mi A1, A2 and A3 models return here silently, with no dialog and no toast.
        if (deviceBrand.equalsIgnoreCase("xiaomi") &&
                (Build.MODEL.equalsIgnoreCase("Mi A1") ||
                        Build.MODEL.equalsIgnoreCase("Mi A2") ||
                        Build.MODEL.equalsIgnoreCase("Mi A3"))) {
            return;
        }
        if (deviceBrand.equalsIgnoreCase("xiaomi") || deviceBrand.equalsIgnoreCase("POCO")) {
            if (isPackageInstalled(activity, miuiSecurityPackage)) {
                showAutoStartDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startAutoStartActivity(activity, miuiSecurityPackage, miuiAutoStartActivity, requestCode);
                        } catch (Exception e) {
                            Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * getSystemProperty yields null on IOException, and TextUtils.isEmpty treats null like "", so
     * a failed lookup counts as false.
     */
    public static boolean isMiui() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true without checking. From
     * API 23 on, the first missing permission triggers one request for the whole array and returns
     * false; the answer arrives in the activity's onRequestPermissionsResult with requestCode. The
     * context must be an Activity, or the cast throws ClassCastException.
     */
    public static boolean checkAndRequestPermissions(Context context, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Matches services by fully qualified class name. From API 26, getRunningServices reports only
     * the caller's own services, so on those versions this can detect only this app's services.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the whole source scaled uniformly into a bitmap that fits inside newWidth by
     * newHeight, with one side equal to the target; no pixels are cut off, and the result can be
     * smaller than the target box.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
        float sourceWidth = source.getWidth();
        float targetWidth = newWidth;
        float sourceHeight = source.getHeight();
        float targetHeight = newHeight;

        // Shrink one side of the target so the source keeps its aspect ratio
        if (sourceWidth / targetWidth >= sourceHeight / targetHeight) {
            // Case where the source is relatively wider: 1000x500 into 400x400 gives 2.5 >= 1.25,
            // so newHeight = 400 / 1000 * 500 = 200 and the result is 400x200. The int cast
            // truncates, so a 1000x1 source gives 0 here and createBitmap then throws
            // IllegalArgumentException.
            newHeight = (int) (targetWidth / source.getWidth() * source.getHeight());
        } else {
            // Case where the source is relatively taller: 500x1000 into 400x400 gives newWidth =
            // 400 / 1000 * 500 = 200, a 200x400 result.
            newWidth = (int) (targetHeight / source.getHeight() * source.getWidth());
        }

        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float scaledWidth = newWidth;
        float xScale = scaledWidth / source.getWidth();
        float scaledHeight = newHeight;
        float yScale = scaledHeight / source.getHeight();
        float centerX = scaledWidth / 2.0F;
        float centerY = scaledHeight / 2.0F;

        Matrix matrix = new Matrix();
        // Scaling about the canvas center, together with drawing the source centered on that same
        // point, maps the source exactly onto the destination. For 1000x500 into 400x200, the draw
        // origin (-300, -150) scales by 0.4 about (200, 100) to (0, 0).
        matrix.setScale(xScale, yScale, centerX, centerY);

        Canvas canvas = new Canvas(dest);
        canvas.setMatrix(matrix);
        // FILTER_BITMAP_FLAG turns on bilinear filtering while the bitmap is shrunk or enlarged.
        canvas.drawBitmap(source, centerX - source.getWidth() / 2.0F, centerY - source.getHeight() / 2.0F, new Paint(Paint.FILTER_BITMAP_FLAG));
        return dest;

    }

    /**
     * Scans every installed application and compares package names exactly; the boxed Boolean
     * returned is never null. From API 30, the list holds only packages visible to this app under
     * the package-visibility rules.
     */
    public static Boolean isPackageInstalled(Context context, String packageName) {

        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : applicationInfoList) {
            if (packageInfo.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    /**
     * Draws the same way as scaleCenterCrop, but with the branch test reversed, so the result
     * covers the target box: one side equals the target and the other is equal or larger.
     */
    public static Bitmap scaleCenterInside(Bitmap source, int newWidth, int newHeight) {
        float sourceWidth = source.getWidth();
        float targetWidth = newWidth;
        float sourceHeight = source.getHeight();
        float targetHeight = newHeight;

        // Grow one side of the target so the source keeps its aspect ratio
        if (sourceWidth / targetWidth <= sourceHeight / targetHeight) {
            // Case where the source is relatively taller: 500x1000 into 400x400 gives 1.25 <= 2.5,
            // so newHeight = 400 / 500 * 1000 = 800 and the result is 400x800.
            newHeight = (int) (targetWidth / source.getWidth() * source.getHeight());
        } else {
            // Case where the source is relatively wider: 1000x500 into 400x400 gives newWidth =
            // 400 / 500 * 1000 = 800, an 800x400 result.
            newWidth = (int) (targetHeight / source.getHeight() * source.getWidth());
        }

        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float scaledWidth = newWidth;
        float xScale = scaledWidth / source.getWidth();
        float scaledHeight = newHeight;
        float yScale = scaledHeight / source.getHeight();
        float centerX = scaledWidth / 2.0F;
        float centerY = scaledHeight / 2.0F;

        Matrix matrix = new Matrix();
        matrix.setScale(xScale, yScale, centerX, centerY);

        Canvas canvas = new Canvas(dest);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(source, centerX - source.getWidth() / 2.0F, centerY - source.getHeight() / 2.0F, new Paint(Paint.FILTER_BITMAP_FLAG));

        return dest;
    }

    /**
     * Becomes true only through setUnzipped, and no method here sets it back to false.
     */
    public static boolean isUnzipped() {
        return prefs.getBoolean("isUnzip", false);
    }

    /**
     * Uses the system display density rather than a context's, and truncates: 10 dp at density
     * 2.75 is 27.5, returned as 27.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * OK opens this package's application details screen, where the user can grant permissions; a
     * tap outside closes the dialog without navigating.
     */
    public static void showPermissionDeniedDialog(final Context context) {
        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage("You have disabled the permissions,\nTo enable the permissions please go to Settings" +
                        " -> Permissions and enable the required Permissions,\npressing OK you will be navigated to Settings screen.")
                .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI built from the current package name selects which app's
                        // details page opens.
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        context.startActivity(intent);
                        dialog.cancel();
                    }
                })
                .show()
                .setCanceledOnTouchOutside(true);

    }

    /**
     * A scale of -1 on an axis mirrors that axis. createBitmap applies the matrix and shifts the
     * result back into positive coordinates, so the size stays the same, and passing false for
     * both flags applies no mirroring.
     */
    public static Bitmap flipBitmap(Bitmap bitmap, boolean horizontal, boolean vertical) {
        float cx = 1, cy = 1;
        if (horizontal)
            cx = -1;
        if (vertical)
            cy = -1;
        Matrix matrix = new Matrix();
        matrix.preScale(cx, cy);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * createBitmap sizes the output to the rotated bounding box, so 90 or 270 degrees swaps the
     * sides: a 400x200 bitmap becomes 200x400.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotateAngle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateAngle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The key must match the one in setBackgroundImageEnabled character for character; otherwise
     * this always returns its default, false.
     */
    public static boolean isBackgroundImageEnabled() {
        return prefs.getBoolean("backgroudImage", false);
    }

    /**
     * Maps the three pure EXIF rotations to rotateBitmap; mirrored or transposed orientations, and
     * a missing tag, return the input bitmap unchanged.
     */
    public static Bitmap fixImageOrientation(Context context, Bitmap bitmap, Uri imageUri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(imageUri);

        ExifInterface ei;
        // Above API 23 the metadata is read from the content stream; on API 23 and below it is
        // read from the Uri's path string as a file path, and the opened stream is only closed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            ei = new ExifInterface(input);
        else
            ei = new ExifInterface(imageUri.getPath());
        // ExifInterface parses the metadata in its constructor, so the stream can be closed before
        // the attribute is read.
        if (input != null) input.close();

        // A missing orientation tag yields ORIENTATION_NORMAL, which reaches the unchanged return.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return bitmap;
        }
    }

    /**
     * Returns the empty string when no path has been stored.
     */
    public static String getBackgroundImagePath() {
        return prefs.getString("bgImg", "");
    }

    /**
     * Written by requestAutoStartPermission after it shows a prompt, and read by
     * isAutoStartEnabled.
     */
    public static void setAutoStart(boolean value) {
        prefsEditor.putBoolean("autoStart", value);
        prefsEditor.commit();
    }

    /**
     * When options.inJustDecodeBounds is set, BitmapFactory fills outWidth and outHeight and
     * returns null instead of a bitmap.
     */
    public static Bitmap decodeBitmapFromUri(ContentResolver contentResolver, Uri imageUri, BitmapFactory.Options options) throws IOException {
        InputStream input = contentResolver.openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        input.close();
        return bitmap;
    }

    public static void setBackgroundImageEnabled(boolean value) {
        prefsEditor.putBoolean("backgroudImage", value);
        prefsEditor.commit();
    }

    /**
     * As an ARGB int, the default 0 is fully transparent black.
     */
    public static int getBorderColor() {
        return prefs.getInt("borderColor", 0);
    }

    public static void setBackgroundImagePath(String value) {
        prefsEditor.putString("bgImg", value);
        prefsEditor.commit();
    }

    /**
     * Each getter and setter pair shares one literal key; if the two spellings ever differ, the
     * getter keeps returning its default.
     */
    public static int getBorderRadiusBottom() {
        return prefs.getInt("borderRadiusBottom", 50);
    }

    public static void setBorderColor(int value) {
        prefsEditor.putInt("borderColor", value);
        prefsEditor.commit();
    }

    public static int getBorderRadiusTop() {
        return prefs.getInt("borderRadiusTop", 50);
    }

    public static void setBorderRadiusBottom(int value) {
        prefsEditor.putInt("borderRadiusBottom", value);
        prefsEditor.commit();
    }

    /**
     * borderSize and borderSizeLock are separate keys with the same default of 40, so the two
     * sizes are stored and changed independently.
     */
    public static int getBorderSize() {
        return prefs.getInt("borderSize", 40);
    }

    public static void setBorderRadiusTop(int value) {
        prefsEditor.putInt("borderRadiusTop", value);
        prefsEditor.commit();
    }

    public static int getBorderSizeLock() {
        return prefs.getInt("borderSizeLock", 40);
    }

    public static void setBorderSize(int value) {
        prefsEditor.putInt("borderSize", value);
        prefsEditor.commit();
    }

    public static int getBorderType() {
        return prefs.getInt("borderType", 0);
    }

    public static void setBorderSizeLock(int value) {
        prefsEditor.putInt("borderSizeLock", value);
        prefsEditor.commit();
    }

    /**
     * cyclingSpeed and cyclingSpeedPer are separate keys with different defaults, 10 and 34.
     */
    public static int getCyclingSpeed() {
        return prefs.getInt("cyclingSpeed", 10);
    }

    public static void setBorderType(int value) {
        prefsEditor.putInt("borderType", value);
        prefsEditor.commit();
    }

    public static int getCyclingSpeedPer() {
        return prefs.getInt("cyclingSpeedPer", 34);
    }

    /**
     * The only writer of "checkPer", which isPermissionChecked reads.
     */
    public static void setPermissionChecked(boolean value) {
        prefsEditor.putBoolean("checkPer", value);
        prefsEditor.commit();
    }

    /**
     * Returns the MediaStore DATA column of the first row, or null when the query yields no
     * cursor, no row or no such column.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(proj[0]);
            String result = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            // The cursor is closed on every path that obtains one, including when the query
            // returns no rows.
            cursor.close();
            return result;
        }
        return null;
    }

    public static void setCyclingSpeed(int value) {
        prefsEditor.putInt("cyclingSpeed", value);
        prefsEditor.commit();
    }

    /**
     * Returns the empty string when nothing has been stored.
     */
    public static String getGifWallpaper() {
        return prefs.getString("gifWallpaper", "");
    }


    public static void setCyclingSpeedPer(int value) {
        prefsEditor.putInt("cyclingSpeedPer", value);
        prefsEditor.commit();
    }

    public static int getHoleHeight() {
        return prefs.getInt("holeHeight", 100);
    }

    public static void setGifWallpaper(String value) {
        prefsEditor.putString("gifWallpaper", value);
        prefsEditor.commit();
    }

    public static int getHoleLeft() {
        return prefs.getInt("holeLeft", 50);
    }

    public static void setHoleHeight(int value) {
        prefsEditor.putInt("holeHeight", value);
        prefsEditor.commit();
    }

    public static int getHoleRadius() {
        return prefs.getInt("holeRadius", 50);
    }

    public static void setHoleLeft(int value) {
        prefsEditor.putInt("holeLeft", value);
        prefsEditor.commit();
    }

    public static int getHoleTop() {
        return prefs.getInt("holeTop", 50);
    }

    public static void setHoleRadius(int value) {
        prefsEditor.putInt("holeRadius", value);
        prefsEditor.commit();
    }

    /**
     * holeType, notchType and infinityType all default to 0, so index 0 applies until a setter
     * stores another value.
     */
    public static int getHoleType() {
        return prefs.getInt("holeType", 0);
    }

    public static void setHoleTop(int value) {
        prefsEditor.putInt("holeTop", value);
        prefsEditor.commit();
    }

    public static int getHoleWidth() {
        return prefs.getInt("holeWidth", 200);
    }

    public static void setHoleType(int value) {
        prefsEditor.putInt("holeType", value);
        prefsEditor.commit();
    }

    /**
     * Home and lock screen keep separate desaturation and visibility keys; desaturation defaults
     * to 0 and visibility to 100.
     */
    public static int getImgDesaturationHome() {
        return prefs.getInt("imgDesaturationHome", 0);
    }

    public static void setHoleWidth(int value) {
        prefsEditor.putInt("holeWidth", value);
        prefsEditor.commit();
    }

    public static int getImgDesaturationLock() {
        return prefs.getInt("imgDesaturationLock", 0);
    }

    public static void setImgDesaturationHome(int value) {
        prefsEditor.putInt("imgDesaturationHome", value);
        prefsEditor.commit();
    }


    public static int getImgVisibilityHome() {
        return prefs.getInt("imgVisibilityHome", 100);
    }

    public static void setImgDesaturationLock(int value) {
        prefsEditor.putInt("imgDesaturationLock", value);
        prefsEditor.commit();
    }

    public static int getImgVisibilityLock() {
        return prefs.getInt("imgVisibilityLock", 100);
    }

    public static void setImgVisibilityHome(int value) {
        prefsEditor.putInt("imgVisibilityHome", value);
        prefsEditor.commit();
    }

    public static int getInfinityBottomRadius() {
        return prefs.getInt("infinityBottomRadius", 10);
    }

    public static void setImgVisibilityLock(int value) {
        prefsEditor.putInt("imgVisibilityLock", value);
        prefsEditor.commit();
    }

    public static int getInfinityHeight() {
        return prefs.getInt("infinityHeight", 50);
    }

    public static void setInfinityBottomRadius(int value) {
        prefsEditor.putInt("infinityBottomRadius", value);
        prefsEditor.commit();
    }

    public static int getInfinityTopRadius() {
        return prefs.getInt("infinityTopRadius", 25);
    }

    public static void setInfinityHeight(int value) {
        prefsEditor.putInt("infinityHeight", value);
        prefsEditor.commit();
    }

    public static int getInfinityType() {
        return prefs.getInt("infinityType", 0);
    }

    public static void setInfinityTopRadius(int value) {
        prefsEditor.putInt("infinityTopRadius", value);
        prefsEditor.commit();
    }

    public static int getInfinityWidth() {
        return prefs.getInt("infinityWidth", 40);
    }

    public static void setInfinityType(int value) {
        prefsEditor.putInt("infinityType", value);
        prefsEditor.commit();
    }

    public static int getLinear() {
        return prefs.getInt("linear", 0);
    }

    public static void setInfinityWidth(int value) {
        prefsEditor.putInt("infinityWidth", value);
        prefsEditor.commit();
    }

    /**
     * Returns the navigation bar's size in pixels from the system dimen resources, or 0.
     */
    public static int getNavigationBarHeight(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // A permanent menu key or a hardware back key is taken to mean there is no on-screen bar,
        // and 0 is returned.
        if (!hasMenuKey && !hasBackKey) {
            Resources resources = context.getResources();
            int orientation = resources.getConfiguration().orientation;
            // Portrait reads the system's navigation_bar_height; every other orientation reads
            // navigation_bar_width.
            String resourceName =
                    orientation == Configuration.ORIENTATION_PORTRAIT ?
                            "navigation_bar_height" :
                            "navigation_bar_width";
            int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
            // getIdentifier returns 0 when the dimen does not exist, which leads to the final
            // return 0.
            if (resourceId > 0)
                return resources.getDimensionPixelSize(resourceId);
        } else
            return 0;

        return 0;
    }

    public static void setLinear(int value) {
        prefsEditor.putInt("linear", value);
        prefsEditor.commit();
    }

    public static boolean isNotch() {
        return prefs.getBoolean("notch", false);
    }

    public static void setNotch(boolean value) {
        prefsEditor.putBoolean("notch", value);
        prefsEditor.commit();
    }

    public static int getNotchBottomFullness() {
        return prefs.getInt("notchBottomFullness", 50);
    }

    public static void setNotchBottomFullness(int value) {
        prefsEditor.putInt("notchBottomFullness", value);
        prefsEditor.commit();
    }

    public static int getNotchHeight() {
        return prefs.getInt("notchHeight", 50);
    }

    public static void setNotchHeight(int value) {
        prefsEditor.putInt("notchHeight", value);
        prefsEditor.commit();
    }

    public static int getNotchRadiusBottom() {
        return prefs.getInt("notchRadiusBottom", 5);
    }

    public static void setNotchRadiusBottom(int value) {
        prefsEditor.putInt("notchRadiusBottom", value);
        prefsEditor.commit();
    }

    public static int getNotchRadiusTop() {
        return prefs.getInt("notchRadiusTop", 10);
    }

    public static void setNotchRadiusTop(int value) {
        prefsEditor.putInt("notchRadiusTop", value);
        prefsEditor.commit();
    }

    public static int getNotchType() {
        return prefs.getInt("notchType", 0);
    }

    public static void setNotchType(int value) {
        prefsEditor.putInt("notchType", value);
        prefsEditor.commit();
    }

    public static int getNotchWidth() {
        return prefs.getInt("notchWidth", 100);
    }

    public static void setNotchWidth(int value) {
        prefsEditor.putInt("notchWidth", value);
        prefsEditor.commit();
    }

    public static boolean isNotificationEnabled() {
        return prefs.getBoolean("noti", false);
    }

    /**
     * When value is true, schedules a daily broadcast to DailyPopup before storing the flag; the
     * flag is stored for both values.
     */
    public static void setNotificationEnabled(Context context, boolean value) {
        if (value) {
            Calendar calendar = Calendar.getInstance();
            // The first trigger is 09:00:00 on the current day. Milliseconds keep their current
            // value.
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each call,
            // and AlarmManager replaces an alarm set with an equal PendingIntent, so enabling
            // again reschedules instead of adding a second daily alarm.
            PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, DailyPopup.class), PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A trigger time that has already passed fires at once: enabling at 15:00 sends the
            // broadcast immediately, then about every 24 hours. From API 19 repeating alarms are
            // inexact, so the system may shift delivery.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, intent);
        }

        prefsEditor.putBoolean("noti", value);
        prefsEditor.commit();
    }

    public static boolean isReverse() {
        return prefs.getBoolean("reverse", false);
    }

    /**
     * setDimAmount ranges from 0 (no dimming) to 1 (fully dark); 0.9 darkens the content behind
     * the dialog almost completely. The flag has to be added for the amount to take effect.
     */
    public static void applyDimBackground(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.9f);
        }
    }

    /**
     * Returns true when no prompt was needed, and false after a prompt was shown.
     */
    public static boolean requestAutoStartPermission(Activity activity, int requestCode) {
        // Once the flag is set, every later call returns true without prompting.
        if (isAutoStartEnabled())
            return true;

        // Lowercasing makes the brand match case-insensitive; only "honor" reaches
        // promptHuaweiAutoStart, and any unlisted brand returns true with the flag unchanged.
        switch (Build.BRAND.toLowerCase()) {
            case "xiaomi":
            case "poco":
                promptXiaomiAutoStart(activity, requestCode);
                break;
            case "oppo":
                promptColorOsAutoStart(activity, requestCode);
                break;
            case "vivo":
                promptIqooAutoStart(activity, requestCode);
                break;
            case "honor":
                promptHuaweiAutoStart(activity, requestCode);
                break;
            case "asus":
                promptAsusAutoStart(activity, requestCode);
                break;
            case "nokia":
                promptEvenwellAutoStart(activity, requestCode);
                break;
            case "letv":
                promptLetvAutoStart(activity, requestCode);
                break;

            default:
                return true;
        }

        // The flag is set as soon as the prompt is shown, not after the user acts in the settings
        // screen, so a listed brand is prompted at most once while the flag stays true. This
        // includes the Mi A models, which promptXiaomiAutoStart skips silently.
        setAutoStart(true);
        return false;
    }



    /**
     * Linear interpolation: max_step 10, cur_step 3, from 0 and to 100 gives 0.3 * 100 + 0 = 30.
     * The cast avoids integer division, so a max_step of 0 gives an infinite or NaN result instead
     * of an exception.
     */
    public static float interpolate(int max_step, int cur_step, float from, float to) {
        return ((float) cur_step / max_step) * (to - from) + from;
    }

    public static void setReverse(boolean value) {
        prefsEditor.putBoolean("reverse", value);
        prefsEditor.commit();
    }

    public static int getShowRate() {
        return prefs.getInt("showRate", 0);
    }

    public static void setShowRate(int value) {
        prefsEditor.putInt("showRate", value);
        prefsEditor.commit();
    }


    public static void setSweep(boolean value) {
        prefsEditor.putBoolean("sweep", value);
        prefsEditor.commit();
    }

    /**
     * Unlike the other boolean flags here, this one defaults to true when unset.
     */
    public static boolean isSweep() {
        return prefs.getBoolean("sweep", true);
    }

    /**
     * Takes no parameter, so it can only ever write true.
     */
    public static void setUnzipped() {
        prefsEditor.putBoolean("isUnzip", true);
        prefsEditor.commit();
    }

    /**
     * Runs the getprop shell command and returns its first output line. The result is "" when that
     * line is empty, and null when the command writes nothing or an IOException occurs.
     */
    public static String getSystemProperty(String property) {
        BufferedReader bufferedReader = null;
        try {
            java.lang.Process process = Runtime.getRuntime().exec("getprop " + property);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            return bufferedReader.readLine();
        } catch (IOException ex) {
            return null;
        } finally {
            // The reader is closed on both the success path and the IOException path; a failure to
            // close is only logged.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the AppCompat builder, so the context needs an AppCompat theme. setCancelable(false) on
     * the shown dialog stops back presses and outside taps from closing it, so Allow is the only
     * way out; that button closes the dialog as well as running onClickListener.
     */
    public static void showAutoStartDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle("Allow AutoStart");
        builder.setMessage("Please enable auto start in settings.");
        builder.setPositiveButton("Allow", onClickListener);
        builder.show().setCancelable(false);
    }

    /**
     * Reached for the "oppo" brand. Either of two packages enables the dialog, and three screens
     * are tried in order with the same fall-through as promptIqooAutoStart.
     */
    public static void promptColorOsAutoStart(Activity activity, int requestCode) {
        if (isPackageInstalled(activity, colorOsSafeCenterPackage) || isPackageInstalled(activity, oppoSafePackage)) {
            showAutoStartDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startAutoStartActivity(activity, colorOsSafeCenterPackage, colorOsStartupActivity, requestCode);
                    } catch (Exception firstException) {
                        firstException.printStackTrace();
                        try {
                            startAutoStartActivity(activity, getOppoSafePackage(), oppoStartupActivity, requestCode);
                        } catch (Exception secondException) {
                            secondException.printStackTrace();
                            try {
                                startAutoStartActivity(activity, colorOsSafeCenterPackage, colorOsStartupAppActivity, requestCode);
                            } catch (Exception thirdException) {
                                Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                                thirdException.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else {
            Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Package-private accessor used for the second candidate in promptColorOsAutoStart.
     */
    static String getOppoSafePackage() {
        return oppoSafePackage;
    }

    /**
     * Reads the "autoStart" key that setAutoStart writes, defaulting to false.
     */
    public static boolean isAutoStartEnabled() {
        return ScreenEdgeSettings.prefs.getBoolean("autoStart", false);
    }

    /**
     * Starts an explicit component for a result, which is delivered to the activity's
     * onActivityResult with requestCode. A missing component raises ActivityNotFoundException and
     * an unexported one raises SecurityException; both are logged and rethrown so callers can try
     * their next candidate.
     */
    public static void startAutoStartActivity(Activity activity, String packageName, String activityName, int requestCode) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, activityName));
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            // This rethrow needs no throws clause, because Java's precise rethrow sees only
            // unchecked exceptions coming from the try body.
            throw e;
        }
    }

    /**
     * Reached for the "asus" brand. There is one candidate screen, and a failure to start it shows
     * the same toast as a missing package.
     */
    public static void promptAsusAutoStart(Activity activity, int requestCode) {
        if (isPackageInstalled(activity, asusMobileManagerPackage)) {
            showAutoStartDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startAutoStartActivity(activity, asusMobileManagerPackage, asusPowerSaverActivity, requestCode);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached for the "honor" brand. There is one candidate screen, and a failure to start it
     * shows the same toast as a missing package.
     */
    public static void promptHuaweiAutoStart(Activity activity, int requestCode) {
        if (isPackageInstalled(activity, huaweiSystemManagerPackage)) {
            showAutoStartDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startAutoStartActivity(activity, huaweiSystemManagerPackage, huaweiProtectActivity, requestCode);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the system status_bar_height dimen in pixels. If that resource is missing, it
     * estimates 24 dp from API 23 on and 25 dp before, rounded up: 25 dp at density 1.5 is 37.5,
     * giving 38.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");

        if (resourceId > 0)
            result = resources.getDimensionPixelSize(resourceId);
        else { // Fallback
            result = (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25)
                    * resources.getDisplayMetrics().density);
        }
        return result;
    }

    /**
     * Reached for the "letv" brand. There is one candidate screen, and a failure shows the shared
     * toast.
     */
    public static void promptLetvAutoStart(Activity activity, int requestCode) {
        if (isPackageInstalled(activity, letvSafePackage)) {
            showAutoStartDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startAutoStartActivity(activity, letvSafePackage, letvAutobootActivity, requestCode);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached for the "nokia" brand. There is one candidate screen, and a failure shows the shared
     * toast.
     */
    public static void promptEvenwellAutoStart(Activity activity, int requestCode) {
        if (isPackageInstalled(activity, evenwellPowerSavingPackage)) {
            showAutoStartDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startAutoStartActivity(activity, evenwellPowerSavingPackage, evenwellPowerSaverExceptionActivity, requestCode);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(activity, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
        }
    }

}
