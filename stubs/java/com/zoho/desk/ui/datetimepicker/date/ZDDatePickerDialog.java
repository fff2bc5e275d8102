/*
 * Each date that is set reaches the DatePickerListener together with the dialog itself; each
 * colour setter just returns this.
 */
package com.zoho.desk.ui.datetimepicker.date;

import android.app.DatePickerDialog;
import android.content.Context;

/** Stand-in: the chat's date picker, on the platform's DatePickerDialog; colours are not applied. */
public class ZDDatePickerDialog extends DatePickerDialog {

    public interface DatePickerListener {
        void onDateSet(ZDDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    public ZDDatePickerDialog(Context context, DatePickerListener listener, int year, int month, int day) {
        super(context, null, year, month, day);
        setOnDateSetListener((view, y, m, d) -> listener.onDateSet(this, y, m, d));
    }

    public ZDDatePickerDialog setAccentColor(int color) {
        return this;
    }

    public ZDDatePickerDialog setBackgroundColor(int color) {
        return this;
    }

    public ZDDatePickerDialog setDateTextColor(int color) {
        return this;
    }

    public ZDDatePickerDialog setMonthHeaderColor(int color) {
        return this;
    }

    public ZDDatePickerDialog setCurrentDateBackgroundColor(int color) {
        return this;
    }
}
