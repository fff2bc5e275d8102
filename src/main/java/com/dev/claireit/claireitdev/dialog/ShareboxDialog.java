/*
 * Shows the sharebox location and locker number of the stored appointment and, on confirm, posts
 * the appointment id with the location id the user typed to the sharebox client's pickupKey call.
 * The progress view in the layout also serves as an in-flight flag: while it is visible, further
 * confirm taps are ignored, and it is hidden again when a response or failure arrives. Only a
 * successful response closes the dialog. Error responses and network failures show a toast and
 * leave the dialog open for another try, while a missing appointment shows a toast and closes it.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShareboxDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The positive button gets an empty listener so that onStart can attach its own handler,
        // which keeps the dialog open after an error.
        builder.setView(inflater.inflate(R.layout.dialog_sharebox, null))
                .setNegativeButton(R.string.barcode_ok, (dialog, id) -> dialog.dismiss())
                .setPositiveButton(R.string.confirm, (dialog, id) -> {

                });

        Dialog dialog = builder.create();
        // The dialog must be shown before its views can be found below.
        dialog.show();

        Appointment appointment = ClaireApplication.getAppointment(getContext());

        // Without a stored appointment, both text views keep whatever the layout gives them.
        if (appointment != null) {
            TextView locationTextView = dialog.findViewById(R.id.sharebox_locker_location);
            locationTextView.setText(getString(R.string.sharebox_location) + " " + appointment.getSharebox_key_dropped_in_location());

            TextView lockerNoTextView = dialog.findViewById(R.id.sharebox_locker_no);
            lockerNoTextView.setText(getString(R.string.locker_no) + " " + appointment.getSharebox_key_dropped_in_locker_no());
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // Replacing the button's click listener stops the AlertDialog from dismissing on every
            // tap, so only a successful response closes it.
            d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Check if loading bit is already visible, to prevent multiple submissions
                if (d.findViewById(R.id.sharebox_progress).getVisibility() == View.VISIBLE) {
                    return;
                }

                // The progress view is made visible before the request, which arms the
                // duplicate-tap guard above.
                d.findViewById(R.id.sharebox_progress).setVisibility(View.VISIBLE);
                EditText locationId = d.findViewById(R.id.sharebox_location_id);

                Appointment appointment = ClaireApplication.getAppointment(getContext());
                if (appointment != null) {
                    HashMap<String, Object> body = new HashMap<>();
                    body.put("appointment_id", appointment.getId());
                    // The typed text is sent as a string exactly as entered, including when it is
                    // empty.
                    body.put("sharebox_location_id", locationId.getText().toString());

                    Call<Object> call = ClaireApplication.getShareboxClient(getContext()).pickupKey(body);

                    call.enqueue(new Callback<Object>() {
                        @Override
                        public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                            // Once the fragment is detached, the callback does nothing, because
                            // getString and the toast need an attached context.
                            if (!isAdded()) {
                                return;
                            }
                            // Hiding the progress view clears the guard, so the user can tap
                            // confirm again after an error.
                            d.findViewById(R.id.sharebox_progress).setVisibility(View.GONE);

                            if (response.isSuccessful()) {
                                d.dismiss();
                            } else {
                                if (response.code() == 401) {
                                    Toast.makeText(getContext(), getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                            if (!isAdded()) {
                                return;
                            }
                            Toast.makeText(getContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                            d.findViewById(R.id.sharebox_progress).setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Without an appointment the dialog closes. Its progress view stays visible,
                    // but the dialog is gone.
                    Toast.makeText(getContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    d.dismiss();
                }
            });
        }
    }

}
