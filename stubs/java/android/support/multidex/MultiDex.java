// Library replacement for the support multidex library: Android 5.0 and later load every dex file themselves.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
