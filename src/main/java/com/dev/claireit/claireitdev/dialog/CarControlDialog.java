/*
 * Asks for a vehicle's current kilometres and, unless the host hides them, the next control
 * kilometres and date, then reports the checked values back to the host activity. The host is cast
 * from the attaching context and supplies prefilled values and flags. onCreateDialog builds and
 * fills the views and keeps the picked date in the year, month and day fields. onStart then
 * replaces the button handlers so that invalid input leaves the dialog open. Confirm calls
 * OnValidCarControlDialog and dismisses, while skip dismisses without reporting anything.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.util.Parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CarControlDialog extends DialogFragment {
    /* region Properties */
    private CarControlDialogInterface mListener;
    private EditText mCurrentKm, mNextKm;

    /**
     * Picked next-control date, shared between the picker listener and the confirm handler. Month
     * is 1-based here while DatePicker months are 0-based, so it is shifted on the way in and on
     * the way out.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /* endregion */

    /* region Lifecycle */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement the interface; it is also cast back to Context for
            // the toasts in onStart.
            mListener = (CarControlDialogInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CarControlDialogInterface");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_car_control, null))
                .setTitle(R.string.title_dialog_car_control)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    // Empty handlers only make the buttons exist. The real handlers are attached
                    // in onStart, because the default handling would dismiss the dialog even after
                    // a validation error.
                    public void onClick(DialogInterface dialog, int id) { }
                });

        // Add third button if required
        if(mListener.canSkipKmAndDate()) {
            builder.setNeutralButton(R.string.skip, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { }
            });
        }

        final Dialog dialog = builder.create();

        // Shown here so the inflated layout is attached before the findViewById lookups below.
        dialog.show();

        final EditText dms_km = dialog.findViewById(R.id.dms_km);
        mCurrentKm = dialog.findViewById(R.id.current_km);
        mNextKm = dialog.findViewById(R.id.next_km);

        final DatePicker next_date = dialog.findViewById(R.id.next_date);

        // A DMS reading of zero or less means there is none, so its field is hidden instead of
        // showing 0; a current km of zero likewise leaves its field empty.
        if(mListener.getDMSKm() > 0) {
            dms_km.setText("" + mListener.getDMSKm());
        }
        else {
            dms_km.setVisibility(View.GONE);
        }

        if(mListener.getCurrentKm() > 0)
            mCurrentKm.setText("" + mListener.getCurrentKm());

        if(mListener.hideNextKmAndDate()) {
            mNextKm.setVisibility(View.GONE);
            next_date.setVisibility(View.GONE);
        }
        else {
            if(mListener.getNextKm() > 0)
                mNextKm.setText("" + mListener.getNextKm());

            // A date starting with year 1 at midnight marks that no date is set. Otherwise the ISO
            // string, e.g. 2024-05-03T00:00:00Z, is cut at T and split on dashes into 2024, 5 and
            // 3. A malformed date keeps whichever fields were already parsed, possibly still 0.
            if(!mListener.getNextDate().startsWith("0001-01-01T00:00:00")) {
                try {
                    String[] date = mListener.getNextDate().split("T")[0].split("-");

                    year = Parser.parseInt(date[0]);
                    // See DatePicker initialization
                    month = Parser.parseInt(date[1]);
                    day = Parser.parseInt(date[2]);
                } catch (Exception e) { }
            }
            else {
                // See DatePicker initialization
                year = Calendar.getInstance().get(Calendar.YEAR);
                // Calendar.MONTH is 0-based, so adding 1 keeps month 1-based like the parsed case.
                month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            }

            // The month goes in 0-based (May is 4), and the change listener stores m + 1 back, so
            // the fields always match what is shown in the picker.
            next_date.init(year, month - 1, day,
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker datePicker, int y, int m, int d) {
                            year = y;
                            month = m + 1;
                            day = d;
                        }
                    });
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog d = (AlertDialog) getDialog();

        if (d != null) {
            // Skip closes the dialog without calling the host, so no values are reported.
            Button skip = d.getButton(Dialog.BUTTON_NEUTRAL);
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                }
            });

            Button ok = d.getButton(Dialog.BUTTON_POSITIVE);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order and each failure returns early, leaving the dialog open.
                    String current_km = mCurrentKm.getText().toString();
                    String next_km = mNextKm.getText().toString();

                    // Check inputs
                    if (TextUtils.isEmpty(current_km)) {
                        mCurrentKm.setError(getString(R.string.error_field_required));
                        return;
                    }

                    // Readings above 8,000,000 km are refused for both fields. Next km must also
                    // not be below current km; for example, 12000 current with 11000 next is
                    // refused.
                    if(Parser.parseInt(current_km) > 8000000){
                        Toast.makeText((Context) mListener, getString(R.string.error_current_km_invalid), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String next_date = "";

                    if(!mListener.hideNextKmAndDate()) {
                        // When the location makes next km and date optional, an empty next km
                        // passes, becomes null and is later reported as 0.
                        final boolean optional = ClaireApplication.getLocation(getContext()).is_next_km_and_next_date_optional();

                        if (TextUtils.isEmpty(next_km)) {
                            if (!optional) {
                                mNextKm.setError(getString(R.string.error_field_required));
                                return;
                            }
                            next_km = null;
                        } else if (Parser.parseInt(next_km) < Parser.parseInt(current_km)) {
                            Toast.makeText((Context) mListener, getString(R.string.error_next_km_less_current), Toast.LENGTH_SHORT).show();
                            return;
                        } else if (Parser.parseInt(next_km) > 8000000) {
                            Toast.makeText((Context) mListener, getString(R.string.error_next_km_invalid), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Zero-padded date text at midnight; for example, year 2024, month 5, day
                        // 3 gives 2024-05-03T00:00:00Z.
                        String date = year + "-" + (month < 10? "0" + month : month) + "-" + (day < 10? "0" + day : day) + "T00:00:00Z";
                        // Local midnight today, used as the reference for the past-date check.
                        Calendar today = new GregorianCalendar();

                        today.set(Calendar.HOUR_OF_DAY, 0);
                        today.set(Calendar.MINUTE, 0);
                        today.set(Calendar.SECOND, 0);
                        today.set(Calendar.MILLISECOND, 0);

                        // On four fixed dates a long toast is shown and the handler returns before
                        // anything is reported, so the dialog stays open.
                        try {

                            // Easter egg : reached 100 builds !
                            if(year == 2017 && month == 10 && day == 23) {
                                Toast.makeText((Context) mListener, "Bram, Cato, Dorian, Elian, Fenno, Gideon, Hollis, Ivo and the Jirabot proudly present to you the build 100 ! Love from Claire !", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Easter egg : reached 200 builds !
                            if(year == 2020 && month == 10 && day == 7) {
                                Toast.makeText((Context) mListener, "Bram, Juna, Kasper, Dorian, Elian, Liora, Mattis, Noor, Orin, Pell, Quilla, Rhea, Soren and Tilde proudly present to you the build 200 ! Love from Claire !", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Easter egg : reached 300 builds !
                            if(year == 2023 && month == 1 && day == 4) {
                                Toast.makeText((Context) mListener, "Bram, Ulric, Dorian, Wren, Xander, Elian, Liora, Yara, Mattis, Zeno, Noor, Orin and Quilla proudly present to you the build 300 ! Love from Claire !", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Easter egg : reached 400 builds !
                            if(year == 2024 && month == 10 && day == 1) {
                                Toast.makeText((Context) mListener, "Bram, Ulric, Arlo, Juna, Basil, Dorian, Xander, Liora, Corin, Mattis, Zeno, Dace and Eamon proudly present to you the build 400 ! Love from Claire !", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // An optional date in the past or set to today is not sent
                            if (new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'").parse(date).getTime() < today.getTimeInMillis()) {
                                if (!optional) {
                                    Toast.makeText((Context) mListener, getString(R.string.error_next_date_less_today), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else if (!optional || new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'").parse(date).getTime() != today.getTimeInMillis())
                                next_date = date;
                        }
                        catch (ParseException e) {
                            // A date that cannot be parsed is sent exactly as built.
                            next_date = date;
                        }
                    }

                    // next_date stays empty when the fields are hidden or an optional date is left
                    // out, and an empty next km is reported as 0.
                    mListener.OnValidCarControlDialog(Parser.parseInt(current_km),
                            (!TextUtils.isEmpty(next_km)? Parser.parseInt(next_km) : 0), next_date);
                    d.dismiss();
                }
            });
        }
    }
    /* endregion */
}
