/*
 * Autocomplete field whose enoughToFilter always returns true, so filtering runs for any input
 * length, even empty.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private int myThreshold;

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    public void setThreshold(int threshold) {
        // The threshold is only stored, with negatives clamped to 0, and returned by getThreshold.
        if (threshold < 0) {
            threshold = 0;
        }

        myThreshold = threshold;
    }

    @Override
    public int getThreshold() {
        return myThreshold;
    }

}
