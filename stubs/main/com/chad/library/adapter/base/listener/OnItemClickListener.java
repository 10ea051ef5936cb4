// Stand-in for BaseRecyclerViewAdapterHelper's OnItemClickListener (a working replacement; the library is not served).
package com.chad.library.adapter.base.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Turns taps on RecyclerView rows into onSimpleItemClick, taps on child views registered with
 * BaseViewHolder.addOnClickListener into onItemChildClick, and long presses into onItemLongClick.
 */
public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector detector;
    private RecyclerView recyclerView;

    public abstract void onSimpleItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position);

    public void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) { }

    public void onItemLongClick(BaseQuickAdapter<?, ?> adapter, View view, int position) { }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        recyclerView = rv;
        if (detector == null) {
            // Only single taps and long presses are handled; touched rows are never marked
            // pressed, unlike the library's listener, which sets the pressed state on touch down.
            detector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onSingleTapUp(MotionEvent ev) { dispatch(ev, false); return false; }
                @Override public void onLongPress(MotionEvent ev) { dispatch(ev, true); }
            });
        }
        detector.onTouchEvent(e);
        return false;
    }

    @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) { }

    @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    private void dispatch(MotionEvent e, boolean longPress) {
        RecyclerView rv = recyclerView;
        if (rv == null) return;
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child == null) return;
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(child);
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        BaseQuickAdapter<?, ?> adapter = rv.getAdapter() instanceof BaseQuickAdapter ? (BaseQuickAdapter<?, ?>) rv.getAdapter() : null;
        // A long press always reports the whole row through onItemLongClick, even over a
        // registered child view; the library routes those to a separate child long-click callback.
        if (longPress) { onItemLongClick(adapter, child, position); return; }
        if (holder instanceof BaseViewHolder) {
            for (int id : ((BaseViewHolder) holder).getChildClickViewIds()) {
                View v = child.findViewById(id);
                if (v != null && hit(v, rv, e.getX(), e.getY())) { onItemChildClick(adapter, v, position); return; }
            }
        }
        onSimpleItemClick(adapter, child, position);
    }

    /** Whether (x, y) in the RecyclerView's coordinates falls on v, with v and its parents visible. */
    private static boolean hit(View v, RecyclerView rv, float x, float y) {
        float left = 0, top = 0;
        View cur = v;
        while (cur != rv) {
            if (cur.getVisibility() != View.VISIBLE) return false;
            left += cur.getLeft() + cur.getTranslationX();
            top += cur.getTop() + cur.getTranslationY();
            ViewParent p = cur.getParent();
            if (!(p instanceof View)) return false;
            cur = (View) p;
            if (cur != rv) { left -= cur.getScrollX(); top -= cur.getScrollY(); }
        }
        return x >= left && x < left + v.getWidth() && y >= top && y < top + v.getHeight();
    }
}
