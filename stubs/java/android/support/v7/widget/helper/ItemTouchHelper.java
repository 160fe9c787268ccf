// Library replacement for recyclerview's ItemTouchHelper: a sideways drag of a row past half its width swipes it away.
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Swipes only; rows are not dragged to new places. */
public class ItemTouchHelper implements RecyclerView.OnItemTouchListener {
    public static final int LEFT = 4;
    public static final int RIGHT = 8;

    private final SimpleCallback myCallback;
    private int myTouchSlop;
    private RecyclerView.ViewHolder myHolder;
    private float myDownX;
    private float myDownY;

    public ItemTouchHelper(SimpleCallback callback) {
        myCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        myTouchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addOnItemTouchListener(this);
    }

    /** Takes the gesture once it moves sideways past the touch slop in a direction the row allows. */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            myHolder = child == null ? null : recyclerView.getChildViewHolder(child);
            myDownX = e.getX();
            myDownY = e.getY();
            return false;
        }
        if (myHolder == null || e.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        float dx = e.getX() - myDownX;
        return Math.abs(dx) > myTouchSlop && Math.abs(dx) > Math.abs(e.getY() - myDownY)
                && isAllowed(recyclerView, dx);
    }

    /** The row follows the finger; let go past half its width it is swiped, else it goes back. */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View view = myHolder.itemView;
        float dx = e.getX() - myDownX;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            view.setTranslationX(dx);
        } else if (action == MotionEvent.ACTION_UP && Math.abs(dx) > view.getWidth() / 2f
                && isAllowed(recyclerView, dx)) {
            // Only the distance decides here, and the row jumps off at once; the library also
            // swipes a row flung fast enough and animates it away.
            view.setTranslationX(Math.signum(dx) * view.getWidth());
            myCallback.onSwiped(myHolder, dx > 0 ? RIGHT : LEFT);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.setTranslationX(0);
        }
    }

    private boolean isAllowed(RecyclerView recyclerView, float dx) {
        return (myCallback.getSwipeDirs(recyclerView, myHolder) & (dx > 0 ? RIGHT : LEFT)) != 0;
    }

    public abstract static class SimpleCallback {
        private final int mySwipeDirs;

        /** dragDirs is not used: rows are not dragged. */
        public SimpleCallback(int dragDirs, int swipeDirs) {
            mySwipeDirs = swipeDirs;
        }

        /** Never called, as rows are not dragged. */
        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        /** The directions a row may be swiped in: LEFT and RIGHT bits. */
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return mySwipeDirs;
        }
    }
}
