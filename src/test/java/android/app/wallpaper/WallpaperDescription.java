/*
 * getCropHints answers a new, empty SparseArray on every call, so callers always see no crop
 * hints.
 */
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Test-only: Robolectric 4.18.1's wallpaper shadow names this Android 16 class in its method
 * signatures, so WallpaperManager cannot load on SDK 35 without it. Only what the shadow touches.
 */
public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
