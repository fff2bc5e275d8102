package com.dev.claireit.claireitdev.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pinch detection in the manner of android.view.ScaleGestureDetector, with the app's own
 * listener types. The span is the distance across the pointers: twice their average distance
 * from the focal point, measured along x and y and combined. A gesture starts once at least two
 * pointers are down and the span has moved by more than two touch slops from where it started.
 */
public class ScaleGestureDetector {
    public interface OnScaleGestureListener {
        /**
         * Return true when the change was used; the next scale factor is then measured from the
         * current span, otherwise from the span at the last consumed event.
         */
        boolean onScale(ScaleGestureDetector detector);
    }

    public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }
    }

    private final OnScaleGestureListener listener;
    private final int spanSlop;
    private boolean inProgress;
    private float initialSpan;
    private float currentSpan;
    private float previousSpan;

    public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        this.listener = listener;
        spanSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
    }

    /**
     * Feed every touch event of the view here. Always returns true.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        // A new or finished gesture resets the state.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            inProgress = false;
            initialSpan = 0;
            currentSpan = 0;
            previousSpan = 0;
            return true;
        }

        // A pointer going up still belongs to the event, but is left out of the measure.
        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? event.getActionIndex() : -1;
        final int count = event.getPointerCount();
        final int div = pointerUp ? count - 1 : count;

        float sumX = 0, sumY = 0;
        for (int i = 0; i < count; i++) {
            if (i == skipIndex) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        float devSumX = 0, devSumY = 0;
        for (int i = 0; i < count; i++) {
            if (i == skipIndex) continue;
            devSumX += Math.abs(event.getX(i) - focusX);
            devSumY += Math.abs(event.getY(i) - focusY);
        }
        final float spanX = devSumX / div * 2;
        final float spanY = devSumY / div * 2;
        final float span = (float) Math.hypot(spanX, spanY);

        // Another pointer count changes the span by itself, so the measure starts again from
        // here.
        if (action == MotionEvent.ACTION_POINTER_DOWN || pointerUp) {
            inProgress = false;
            initialSpan = previousSpan = currentSpan = span;
        }

        if (!inProgress && div >= 2 && span > 0 && Math.abs(span - initialSpan) > spanSlop) {
            previousSpan = currentSpan = span;
            inProgress = true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            currentSpan = span;
            if (inProgress && listener.onScale(this)) {
                previousSpan = currentSpan;
            }
        }

        return true;
    }

    /**
     * Span ratio between the current event and the last consumed one: above 1 when the fingers
     * move apart, below 1 when they pinch. 1 when there is no previous span.
     */
    public float getScaleFactor() {
        return previousSpan > 0 ? currentSpan / previousSpan : 1;
    }
}
