/*
 * An image button whose rounded background is tinted by setColor. It remembers the first color it
 * receives so that enable() can restore it after disable() applied a fixed color, and it carries
 * an integer status id for its callers.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.dev.claireit.claireitdev.R;

public class StatusButton extends AppCompatImageButton {
    /**
     * Zero means no color remembered yet, so a first color of 0 is not kept and the next nonzero
     * one becomes the normal color.
     */
    private int normalBgColor = 0;
    private int status_id = 0;

    private Drawable roundDrawable;

    public StatusButton(Context context) {
        super(context);

        init(context);
    }

    public StatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public StatusButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        Resources.Theme theme = context.getTheme();
        // Loaded once per instance with the current theme and reused by every setColor call.
        roundDrawable = getResources().getDrawable(R.drawable.round_corner, theme);
    }

    public int getStatus_id() {
        return status_id;
    }

    public void setStatus_id(int status_id) {
        this.status_id = status_id;
    }

    public void setColor(int color) {
        // The first color set is kept as the one enable() restores
        if(normalBgColor == 0)
            normalBgColor = color;

        // SRC_ATOP tints only the drawable's opaque pixels, so the rounded shape keeps its
        // corners.
        roundDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        this.setBackground(roundDrawable);
    }

    public void disable() {
        // If disable() runs before any other setColor, this fixed color becomes the remembered one
        // and enable() keeps it.
        setColor(Color.parseColor("#C9C9C9"));
    }

    public void enable() {
        setColor(normalBgColor);
    }
}
