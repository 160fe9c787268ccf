// Library replacement for support-v4's DrawableCompat: framework drawables take tints themselves, so wrap returns the drawable.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }
}
