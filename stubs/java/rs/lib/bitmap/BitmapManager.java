// Renderer stand-in: the per-process bitmap owner of the renderer; it holds no bitmaps.
package rs.lib.bitmap;

import android.content.Context;

public class BitmapManager {
    private static BitmapManager instance;

    private BitmapManager() {
    }

    public static BitmapManager geti() {
        return instance;
    }

    public static void instantiate(Context context) {
        instance = new BitmapManager();
    }
}
