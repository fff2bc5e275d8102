/*
 * On the positive button, the OnTimeSetListener gets the hour and minute that the platform
 * dialog's onSaveInstanceState stores under the keys hour and minute; the colour setters just
 * return this.
 */
package com.zoho.desk.ui.datetimepicker.time;

import android.content.Context;

/** Stand-in: the chat's time picker, on the platform's TimePickerDialog; colours are not applied. */
public class TimePickerDialog extends android.app.TimePickerDialog {

    public interface OnTimeSetListener {
        void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute);
    }

    public TimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
        super(context, null, hour, minute, is24HourView);
        this.listener = listener;
    }

    private final OnTimeSetListener listener;

    @Override
    public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == BUTTON_POSITIVE && listener != null) {
            android.widget.TimePicker picker = findViewById(android.R.id.content) instanceof android.widget.TimePicker
                    ? (android.widget.TimePicker) findViewById(android.R.id.content) : null;
            android.os.Bundle state = onSaveInstanceState();
            listener.onTimeSet(this, state.getInt("hour"), state.getInt("minute"));
        }
    }

    public TimePickerDialog setAccentColor(int color) {
        return this;
    }

    public TimePickerDialog setBackgroundColor(int color) {
        return this;
    }

    public TimePickerDialog setCircleViewColor(int color) {
        return this;
    }

    public TimePickerDialog setPickerTextColor(int color) {
        return this;
    }

    public TimePickerDialog setPickerSelectedTextColor(int color) {
        return this;
    }
}
