// Stand-in for the host, not the app: Android 16's WallpaperDescription, which Robolectric 4.18.1's
// WallpaperManager shadow names but the SDK 35 android-all jar lacks. On the test class path only.
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {
    private WallpaperDescription() {
    }

    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
