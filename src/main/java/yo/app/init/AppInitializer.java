package yo.app.init;

import android.content.Context;

import rs.lib.ScreenInfo;

/**
 * App-wide set-up that needs the Engine: the screen metrics.
 */
public class AppInitializer {
    public static void init(Context context) {
        ScreenInfo.init(context);
    }
}
