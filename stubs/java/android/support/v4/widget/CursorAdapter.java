// Library replacement for support-v4's CursorAdapter: the framework CursorAdapter under the support name.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorAdapter extends android.widget.CursorAdapter {
    public CursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
}
