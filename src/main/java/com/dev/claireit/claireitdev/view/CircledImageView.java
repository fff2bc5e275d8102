/*
 * Image view that overlays a stroked circle with a small cross-hair. The user drags the circle
 * with one pointer and resizes it with pinch gestures. onTouchEvent updates posX and posY, and
 * ScaleListener updates scaleFactor; both call invalidate so onDraw repaints. drawCircleOn burns
 * the same circle into a copy of a bitmap by mapping view coordinates to bitmap pixels.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.util.ScaleGestureDetector;

public class CircledImageView extends AppCompatImageView {
    private ScaleGestureDetector mScaleDetector;
    /**
     * rawScaleFactor accumulates pinch steps unrounded so that repeated rounding does not drift;
     * scaleFactor is the rounded value used for drawing.
     */
    private float scaleFactor = 1.f;
    private float rawScaleFactor = 1.f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Id of the pointer that moves the circle, or -1 when no pointer is tracked.
     */
    private int moveId = -1;
    private float posX;
    private float posY;
    private int initialWidth = getResources().getDisplayMetrics().heightPixels;
    private int initialHeight = getResources().getDisplayMetrics().widthPixels;

    public CircledImageView(Context context) {
        super(context);
        init(context);
    }

    public CircledImageView (Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public CircledImageView (Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context);
    }

    private void init(Context context) {
        paint.setColor(getResources().getColor(R.color.red_dark));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Places the circle at the middle of the first layout.
                posX = right / 2f;
                posY = bottom / 2f;
                removeOnLayoutChangeListener(this); //call just once
                invalidate();
            }
        });
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each pinch step multiplies the running scale, e.g. 2.8 times 1.2 gives 3.36, which
            // the clamp below cuts to 3.0.
            rawScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            rawScaleFactor = Math.max(0.5f, Math.min(rawScaleFactor, 3.0f));
            // Rounds to two decimals, e.g. 0.9499 becomes 0.95. Together with the clamp, the
            // radius stays between 50 and 300 px.
            scaleFactor = Math.round(rawScaleFactor * 100) / 100f; //remove gaps (0.95 instead of 0.9499)
            invalidate();
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);

        // Ignore gestures with more than two pointers
        if(ev.getPointerCount() > 2) return true;

        final int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // The first MOVE only records which pointer to follow, taking index 0 since MOVE
                // carries no action index. Later MOVEs of that pointer reposition the circle.
                if(moveId < 0) {
                    int index = ev.getActionIndex();
                    moveId = ev.getPointerId(index);
                } else {
                    int index = ev.findPointerIndex(moveId);
                    if (index > -1) {
                        posX = ev.getX(index);
                        posY = ev.getY(index);
                        invalidate();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // On lift or cancel the centre takes the final position and tracking resets, so
                // the next gesture chooses a pointer again. If the pointer is not found, moveId
                // keeps its value.
                if(moveId > -1) {
                    int index = ev.findPointerIndex(moveId);
                    if(index > -1) {
                        posX = ev.getX(index);
                        posY = ev.getY(index);
                        moveId = -1;
                        invalidate();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                break;
            }
        }
        // Returning true keeps the view receiving the rest of every gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The base radius is 100 px, scaled by the pinch; the cross-hair lines are 20 px long.
        canvas.drawCircle(posX, posY, 100 * scaleFactor, paint);
        //draw aim
        canvas.drawLine(posX - 10, posY, posX + 10, posY, paint);
        canvas.drawLine(posX, posY - 10, posX, posY + 10, paint);
    }

    /**
     * Draws on a mutable ARGB_8888 copy, so source itself is not drawn on. The mapping uses
     * display metrics, not the view size, so it assumes the view fills the display and the image
     * is fitted with centred bars.
     */
    public Bitmap drawCircleOn(Bitmap source) {
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);

        int dheight = getResources().getDisplayMetrics().heightPixels;
        int dwidth = getResources().getDisplayMetrics().widthPixels;

        int sheight = copy.getHeight();
        int swidth = copy.getWidth();

        // Example: a 1080x1920 display and a 3000x4000 bitmap give a fitted height of
        // 0.36*4000=1440, so offsetY=(1920-1440)/2=240. The fitted width is 0.48*3000=1440, wider
        // than 1080, so offsetX clamps to 0.
        int offsetY = Math.max(0, (int)(dheight - (dwidth / (float)swidth) * sheight) / 2);
        int offsetX = Math.max(0, (int)(dwidth - (dheight / (float)sheight) * swidth) / 2);

        float posX2 = this.posX - offsetX;
        float posY2 = this.posY - offsetY;

        // Continuing the example: scaleHeight=4000/(1920-480)=2.78 and scaleWidth=3000/1080=2.78.
        // The radius uses scaleHeight.
        float scaleHeight = sheight / (float)(dheight - offsetY - offsetY);
        float scaleWidth = swidth / (float)(dwidth - offsetX - offsetX);

        float markX = posX2 * scaleWidth;
        float markY = posY2 * scaleHeight;

        Canvas canvas = new Canvas(copy);

        canvas.drawCircle(markX, markY, 100 * scaleFactor * scaleHeight, paint);

        return copy;
    }
}
