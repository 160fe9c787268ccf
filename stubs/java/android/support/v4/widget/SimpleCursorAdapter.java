// Library replacement for support-v4's SimpleCursorAdapter: inflates a row layout and shows cursor columns in its text views.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SimpleCursorAdapter extends CursorAdapter {
    private final int myLayout;
    private final String[] myFrom;
    private final int[] myTo;

    /** Column from[i] is shown in the TextView with id to[i]. */
    public SimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, c, flags);
        myLayout = layout;
        myFrom = from;
        myTo = to;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(myLayout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < myTo.length; i++) {
            String text = cursor.getString(cursor.getColumnIndexOrThrow(myFrom[i]));
            ((TextView) view.findViewById(myTo[i])).setText(text == null ? "" : text);
        }
    }
}
