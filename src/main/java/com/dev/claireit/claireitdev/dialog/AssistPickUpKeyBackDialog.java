/*
 * Lets a user fetch a key handed back from whichever store holds it: a QR-scanned key locker, a
 * sharebox cabinet, or an ACSES locker. onCreateDialog shows the dialog and caches its views in
 * fields, and onStart must run after it to wire the confirm button and fill in the drop location.
 * Both onStart and the click handler choose the store with the same ordered test on the stored
 * appointment, so the text shown and the action taken agree. The locker branch hands off to
 * ScanKeyLockerQRCodeDialog; the other two send a request and report through toasts.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.AcsesPin;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Location;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssistPickUpKeyBackDialog extends DialogFragment {

    /**
     * Progress visibility doubles as the busy flag checked by the confirm handler.
     */
    private ProgressBar progress;
    private TextView keylocker_location;
    private TextView instruction_sharebox;
    private EditText sharebox_locationID;
    private Button confirm;
    private TextView instruction_acses;
    private TextView acses_pin;


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());

        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_assist_pick_up_key_back, null))
                .setNegativeButton(R.string.barcode_ok, (dialog, id) -> dialog.dismiss())
                .setPositiveButton(R.string.confirm, (dialog, id) -> {});


        AlertDialog dialog= builder.create();
        dialog.show();

        // These are read after show(), since the buttons and inflated views exist only once the
        // dialog is shown. Otherwise the fields stay null and onStart would fail on them.
        confirm= dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        progress= dialog.findViewById(R.id.assist_pick_up_key_back_progress);
        keylocker_location= dialog.findViewById(R.id.assist_pick_up_key_back_location);
        instruction_sharebox= dialog.findViewById(R.id.assist_pick_up_key_back_instructions2);
        sharebox_locationID= dialog.findViewById(R.id.assist_pick_up_sharebox_location_id);
        instruction_acses= dialog.findViewById(R.id.assist_pick_up_key_back_instructions3);
        acses_pin= dialog.findViewById(R.id.acses_assist_pin);


        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // replace the confirm listener so pressing it does not dismiss the dialog
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending cabinet or ACSES request blocks further taps until its callback hides
                // the progress again.
                if (progress.getVisibility() == View.VISIBLE) return;

                Location location = ClaireApplication.getLocation(getContext());
                Appointment appointment = ClaireApplication.getAppointment(getContext());

                // Both stored objects must exist; with either missing, a tap does nothing. A store
                // is chosen only if its key was dropped back but not yet picked up back, tested
                // key locker first, then sharebox, then ACSES. For example, empty key-locker
                // timestamps with the sharebox dropped-back time set and picked-up-back time empty
                // select the cabinet. If no store matches, confirm does nothing.
                if (location != null && appointment != null) {

                    if (appointment.getKey_picked_up_back_at().isEmpty() && !appointment.getKey_dropped_back_at().isEmpty()) {

                        showQRCodeScanner();

                    } else if (appointment.getSharebox_key_picked_up_back_at().isEmpty() && !appointment.getSharebox_key_dropped_back_at().isEmpty()) {

                        assistPickUpInCabinet();

                    } else if (appointment.getAcses_key_picked_up_back_at().isEmpty() && !appointment.getAcses_key_dropped_back_at().isEmpty()) {

                        assistPickupInAcsesLocker();

                    }
                }
            }
        });

        Location location = ClaireApplication.getLocation(getContext());
        Appointment appointment = ClaireApplication.getAppointment(getContext());

        if (location != null && appointment != null) {
            // This uses the same order as the click handler, so the location shown matches the
            // store the button will act on. With no match the label keeps its layout text.
            if (appointment.getKey_picked_up_back_at().isEmpty() && !appointment.getKey_dropped_back_at().isEmpty()) {

                keylocker_location.setText(appointment.getKey_dropped_back_in());

            } else if (appointment.getSharebox_key_picked_up_back_at().isEmpty() && !appointment.getSharebox_key_dropped_back_at().isEmpty()) {

                keylocker_location.setText(appointment.getSharebox_key_dropped_back_in_location());
                // Only the cabinet path needs a typed location id, so only it reveals the input
                // and its instructions.
                instruction_sharebox.setVisibility(View.VISIBLE);
                sharebox_locationID.setVisibility(View.VISIBLE);

            } else if (appointment.getAcses_key_picked_up_back_at().isEmpty() && !appointment.getAcses_key_dropped_back_at().isEmpty()) {

                keylocker_location.setText(appointment.getAcses_key_drop_back_in());

            }
        }
    }

    private void showProgress(boolean on) {
        progress.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void showQRCodeScanner() {
        // The cast requires the host to be an AppCompatActivity. This dialog dismisses itself once
        // the scanner dialog is queued, leaving the pickup to that dialog in ASSIST_PICKUP mode.
        ScanKeyLockerQRCodeDialog.newInstance(ScanKeyLockerQRCodeDialog.ASSIST_PICKUP).show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ScanKeyLockerQRCodeDialog");
        dismiss();
    }

    private void assistPickUpInCabinet() {
        Appointment appointment= ClaireApplication.getAppointment(getContext());

        // The appointment is read again here, so if it has vanished the call aborts before any
        // progress is shown.
        if(appointment == null) return;

        showProgress(true);

        HashMap<String, Object> data = new HashMap<>();


        data.put("appointment_id", appointment.getId());
        // The typed id is sent as a string exactly as entered, even when blank.
        data.put("sharebox_location_id", sharebox_locationID.getText().toString());

        ClaireApplication.getShareboxClient(getContext()).assistPickUp(data).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Callbacks may land after the fragment has left its activity, where getString
                // would throw, so they return before touching views.
                if (!isAdded()) {
                    return;
                }
                showProgress(false);

                // On failure the dialog stays open so the user can correct the id or retry; a 401
                // is told apart from all other statuses.
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        // unauthorized
                        Toast.makeText(getContext(), getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // pickup registered
                    dismiss();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                showProgress(false);
                Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void assistPickupInAcsesLocker() {
        Appointment appointment = ClaireApplication.getAppointment(getContext());

        if (appointment == null) return;

        showProgress(true);
        // Unlike the cabinet path, this path also disables confirm, and every failure outcome
        // below enables it again.
        confirm.setEnabled(false);

        HashMap<String, Integer> data = new HashMap<>();
        data.put("appointment_id", appointment.getId());

        ClaireApplication.getAcsesClient(getContext()).assistPickUp(data).enqueue(new Callback<Envelope<AcsesPin>>() {
            @Override
            public void onResponse(Call<Envelope<AcsesPin>> call, Response<Envelope<AcsesPin>> response) {
                if (!isAdded()) {
                    return;
                }
                showProgress(false);

                Envelope<AcsesPin> envelope = response.body();

                if (response.isSuccessful() && envelope != null) {
                    // show the pin for the acses locker
                    instruction_acses.setVisibility(View.VISIBLE);
                    acses_pin.setVisibility(View.VISIBLE);
                    acses_pin.setText(envelope.getData(new AcsesPin()).getAcses_pin());
                    // Success hides confirm for good, so the PIN stays on screen and no second
                    // request can be made.
                    confirm.setVisibility(View.GONE);
                } else {
                    // Any non-success status or empty body hides the PIN views again and lets the
                    // user retry.
                    instruction_acses.setVisibility(View.GONE);
                    acses_pin.setVisibility(View.GONE);
                    confirm.setEnabled(true);

                    if (response.code() == 401) {
                        // unauthorized
                        Toast.makeText(getContext(), getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Envelope<AcsesPin>> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                showProgress(false);
                confirm.setEnabled(true);
                instruction_acses.setVisibility(View.GONE);
                acses_pin.setVisibility(View.GONE);

                Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
            }
        });

    }

}
