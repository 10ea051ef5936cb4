/*
 * Turns a one-finger downward drag into a vertical shift of all children. It reports start,
 * progress fraction, cancel or completion to an optional Callback. onInterceptTouchEvent lets
 * children get touches until startDragIfPulled sees a clear downward pull, and from then on
 * onTouchEvent moves the content. The gesture state is shared by both handlers and reset on each
 * ACTION_DOWN.
 */
package com.bravolin.wappstatussaver.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Lets its content be dragged down with one finger and reports the drag to a Callback. Released
 * past a quarter of the height it completes; otherwise the content slides back and it cancels.
 */
public class PullDownLayout extends FrameLayout {

    public interface Callback {
        void onPullStart();

        void onPull(float fraction);

        void onPullCancel();

        void onPullComplete();
    }

    /**
     * The distance in pixels a finger must move before a move counts as a drag.
     */
    private final int touchSlop;
    private Callback callback;
    private float downX;
    private float downY;
    /**
     * True from the moment a pull is recognised until ACTION_UP or ACTION_CANCEL.
     */
    private boolean dragging;

    public PullDownLayout(Context context) {
        this(context, null);
    }

    public PullDownLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                break;
            default:
                break;
        }
        // Returns true only once a drag has started, which takes the rest of the gesture away from
        // the children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Claiming ACTION_DOWN makes later moves of the gesture come here when no child
                // took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !startDragIfPulled(ev)) {
                    return true;
                }
                // Clamped at 0 so pulling back above the start leaves the content at rest rather
                // than moving it up.
                float dy = Math.max(0f, ev.getY() - downY);
                setContentTranslation(dy);
                if (callback != null && getHeight() > 0) {
                    // The fraction is distance over height, capped at 1: 200px on an 800px layout
                    // gives 0.25.
                    callback.onPull(Math.min(1f, dy / getHeight()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only ACTION_UP can complete. The distance counts from where the drag began,
                    // so on an 800px layout it must exceed 200px.
                    boolean complete = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && ev.getY() - downY > getHeight() / 4f;
                    if (complete) {
                        if (callback != null) {
                            callback.onPullComplete();
                        }
                    } else {
                        for (int i = 0; i < getChildCount(); i++) {
                            // Slides each child back to rest over 200 ms.
                            getChildAt(i).animate().translationY(0f).setDuration(200).start();
                        }
                        if (callback != null) {
                            callback.onPullCancel();
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** Starts the drag on a one-finger, mostly vertical downward move past the touch slop. */
    private boolean startDragIfPulled(MotionEvent ev) {
        // A gesture with two or more fingers never starts a drag, and one already started stays
        // started.
        if (dragging || ev.getPointerCount() > 1) {
            return dragging;
        }
        float dy = ev.getY() - downY;
        float dx = Math.abs(ev.getX() - downX);
        // The move must pass the slop and be more than twice its sideways part: with slop 24 and
        // dx 10, dy must be above 24 and above 20.
        if (dy > touchSlop && dy > 2 * dx) {
            dragging = true;
            // Measured from here on so the content does not jump by the slop.
            downY = ev.getY();
            if (getParent() != null) {
                // Stops ancestors, such as a pager, from taking the gesture once the pull has
                // begun.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (callback != null) {
                callback.onPullStart();
            }
        }
        return dragging;
    }

    private void setContentTranslation(float dy) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Cancels a running slide-back so it does not overwrite the new translation.
            child.animate().cancel();
            child.setTranslationY(dy);
        }
    }
}
