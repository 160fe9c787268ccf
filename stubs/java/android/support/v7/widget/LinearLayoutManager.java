// Library replacement for recyclerview's LinearLayoutManager: names the top-to-bottom layout that RecyclerView always gives its rows.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    public static final int VERTICAL = 1;

    /** The rows are laid out top to bottom whatever the arguments say. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
