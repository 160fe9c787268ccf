// Library replacement for support-v4's ContextCompat: the framework's own Context call.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        // This call needs API 21, unlike the library's.
        return context.getDrawable(id);
    }
}
