// Library replacement for recyclerview's RecyclerView: a ListView of the view holders an adapter makes and binds.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {
    /** The list's own scroll states have our numbers: idle 0, dragging 1, settling (fling) 2. */
    public static final int SCROLL_STATE_DRAGGING = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;

    private final ListView myList;
    private Adapter myAdapter;
    private final List<OnScrollListener> myScrollListeners = new ArrayList<>();
    private final List<OnItemTouchListener> myTouchListeners = new ArrayList<>();
    private OnItemTouchListener myTouchOwner;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        myList = new ListView(context);
        myList.setDivider(null);
        myList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (OnScrollListener listener : new ArrayList<>(myScrollListeners)) {
                    listener.onScrollStateChanged(RecyclerView.this, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
            }
        });
        addView(myList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The rows are always laid out top to bottom, as the vertical layout manager asks. */
    public void setLayoutManager(LinearLayoutManager layout) {
    }

    public Adapter getAdapter() {
        return myAdapter;
    }

    public void setAdapter(Adapter adapter) {
        myAdapter = adapter;
        myList.setAdapter(adapter == null ? null : adapter.myRows);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        myScrollListeners.add(listener);
    }

    /** A listener that takes a gesture over from the rows gets the rest of it. */
    public void addOnItemTouchListener(OnItemTouchListener listener) {
        myTouchListeners.add(listener);
    }

    /** The row at (x, y) of this view, or null. */
    public View findChildViewUnder(float x, float y) {
        int position = myList.pointToPosition((int) x - myList.getLeft(), (int) y - myList.getTop());
        if (position == AdapterView.INVALID_POSITION) {
            return null;
        }
        return myList.getChildAt(position - myList.getFirstVisiblePosition());
    }

    public ViewHolder getChildViewHolder(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Any view that is not a row gives null here, whereas the library throws for a view that
        // has another parent.
        return params instanceof RowParams ? ((RowParams) params).myHolder : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        for (OnItemTouchListener listener : myTouchListeners) {
            if (listener.onInterceptTouchEvent(this, e)) {
                myTouchOwner = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (myTouchOwner == null) {
            return super.onTouchEvent(e);
        }
        myTouchOwner.onTouchEvent(this, e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            myTouchOwner = null;
        }
        return true;
    }

    /**
     * Makes a holder for each row the list shows and binds it to the row's position. Rows are not
     * reused, so every notification rebuilds the rows on screen.
     */
    public abstract static class Adapter {
        private final BaseAdapter myRows = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /** The ignored type keeps the list from handing old rows back to getView. */
            @Override
            public int getItemViewType(int position) {
                return IGNORE_ITEM_VIEW_TYPE;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = onCreateViewHolder(parent, Adapter.this.getItemViewType(position));
                holder.myPosition = position;
                onBindViewHolder(holder, position);
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                holder.itemView.setLayoutParams(new RowParams(params != null ? params
                        : new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), holder));
                return holder.itemView;
            }
        };

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();

        public final void notifyItemChanged(int position) {
            myRows.notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            myRows.notifyDataSetChanged();
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            myRows.notifyDataSetChanged();
        }
    }

    /** The list keeps these row params, so they carry the row's holder. */
    private static class RowParams extends AbsListView.LayoutParams {
        private final ViewHolder myHolder;

        RowParams(ViewGroup.LayoutParams source, ViewHolder holder) {
            super(source);
            myHolder = holder;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int myPosition = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this holder was bound to. */
        public final int getAdapterPosition() {
            // An old holder keeps its position after a removal or a move, whereas the library
            // gives NO_POSITION or the new position.
            return myPosition;
        }
    }

    public abstract static class OnScrollListener {
        /**
         * Listeners get only state changes; unlike the library, there is no onScrolled call on
         * each scroll.
         */
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }

    public interface OnItemTouchListener {
        /** True takes the gesture over from the rows. */
        boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e);

        void onTouchEvent(RecyclerView recyclerView, MotionEvent e);
    }
}
