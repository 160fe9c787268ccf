package rs.lib.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceUtil {
    /**
     * JobScheduler needs Android 5.0.
     */
    public static final boolean supportsJobs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * A television or car head unit, where the phone and tablet layouts do not apply.
     */
    public static boolean isSpecialDevice(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Other mode types, such as watch or desk, count as not special.
        int type = uiModeManager.getCurrentModeType();
        return type == Configuration.UI_MODE_TYPE_TELEVISION || type == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * The diagonal of the display in inches.
     */
    public static double getScreenSizeInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Inches per axis from pixels and dots per inch. 1080 px at 400 dpi and 1920 px at 400 dpi
        // give 2.7 and 4.8, a diagonal of about 5.5.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }
}
