/*
 * Records once, at class load, whether the device runs Android 5.0 or later.
 */
package rs.lib.util;

import android.os.Build;

public class AndroidVersion {
    public static final boolean isLollipopOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
}
