package yo.lib.stage.landscape;

import android.content.Context;

/**
 * The landscape manager, created once at app start.
 */
public class LandscapeManager {
    private static LandscapeManager ourInstance;

    public static void init(Context context) {
        ourInstance = new LandscapeManager();
    }

    public static LandscapeManager geti() {
        return ourInstance;
    }
}
