/*
 * Layout that inflates a date-picker layout into itself in every constructor, exposes the
 * DatePicker as a public field, and passes init through to it.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.dev.claireit.claireitdev.R;

public class DatePickerView extends LinearLayout {
    public DatePicker datePicker;
    public boolean inflated = false;

    public DatePickerView(Context context) {
        super(context);
        initializeViews();
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public DatePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews();
    }

    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            inflater.inflate(R.layout.item_car_check_datepicker, this);
        }
        // Called directly so datePicker is bound even when the view is built in code. The inflated
        // flag turns any later call from XML inflation into a no-op.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        if(inflated) return;
        inflated = true;
        super.onFinishInflate();

        datePicker = (DatePicker)findViewById(R.id.date_picker);
    }

    /**
     * Relies on datePicker having been found in the inflated layout.
     */
    public void init(int year, int month, int dayOfMonth, DatePicker.OnDateChangedListener onDateChangedListener) {
        datePicker.init(year, month, dayOfMonth, onDateChangedListener);
    }
}
