/*
 * Draws a white 270-degree arc that turns a little on every frame. onDraw queues the next frame
 * only while the view is shown. The show and hide methods only switch visibility, and that starts
 * or ends the redraw loop.
 */
package com.bravolin.wappstatussaver.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading spinner: a rotating arc, redrawn while the view is shown.
 */
public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A 4dp stroke: at density 3 it is 12 pixels wide.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFFFFFFFF);
    }

    public void smoothToShow() {
        setVisibility(VISIBLE);
    }

    public void smoothToHide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke width is inset so the stroke stays inside the square.
        float inset = paint.getStrokeWidth() / 2;
        // Uses the smaller content side: width 100 and height 60 with no padding give 60.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // When the square is too small to draw, the method returns before queuing another frame,
        // so the animation stops.
        if (size <= 2 * inset) {
            return;
        }
        // Centres the square: in the 100 by 60 case, left is 20 and top is 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(oval, angle, 270, false, paint);
        // Moves 8 degrees per frame and wraps at 360.
        angle = (angle + 8) % 360;
        if (isShown()) {
            // Once the view is hidden, onDraw stops posting frames, so the loop ends.
            postInvalidateOnAnimation();
        }
    }
}
