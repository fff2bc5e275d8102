/*
 * Fetches and shows a pickup PIN for an ACSES locker tied to the stored appointment.
 * onCreateDialog builds and shows the AlertDialog and fills in the locker location. onStart then
 * replaces the confirm handler with one that posts the appointment id to the ACSES client's
 * pickupKey call. A successful reply reveals the PIN and hides confirm; an error or a missing
 * appointment shows a toast and leaves confirm usable for another try.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.AcsesPin;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Envelope;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AcsesDialog extends DialogFragment {


	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

		AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());

		builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_acses, null))
				.setNegativeButton(R.string.barcode_ok, (dialog, id) -> dialog.dismiss())
				.setPositiveButton(R.string.confirm, (dialog, id) -> {});


		AlertDialog dialog= builder.create();
		// show() must run here, before the lookups below, because AlertDialog only installs its
		// content view and buttons when shown. Before that, findViewById and getButton in onStart
		// would return null.
		dialog.show();

        // With no stored appointment the location label keeps its layout text.
        Appointment appointment= ClaireApplication.getAppointment(getContext());
		if(appointment != null) {
		    ((TextView) dialog.findViewById(R.id.acses_locker_location)).setText(appointment.getAcses_key_drop_in());
        }
		return dialog;
	}


	@Override
	public void onStart() {
		super.onStart();

		final AlertDialog d= (AlertDialog) getDialog();

		if (d != null) {
			// replace the confirm listener so pressing it does not dismiss the dialog
			Button positive_button= d.getButton(Dialog.BUTTON_POSITIVE);
			positive_button.setOnClickListener(view -> {

				// Progress visibility is the only in-flight guard: a second tap while a pickupKey
				// request is pending does nothing.
				if(d.findViewById(R.id.acses_progress).getVisibility() == View.VISIBLE) return;

				d.findViewById(R.id.acses_progress).setVisibility(View.VISIBLE);


				Appointment appointment= ClaireApplication.getAppointment(getContext());

				if(appointment != null) {

					HashMap<String, Integer> data= new HashMap<>();
					data.put("appointment_id", appointment.getId());


					ClaireApplication.getAcsesClient(getContext()).pickupKey(data).enqueue(new Callback<Envelope<AcsesPin>>() {
						@Override
						public void onResponse(Call<Envelope<AcsesPin>> call, Response<Envelope<AcsesPin>> response) {
							// The reply can arrive after the fragment is detached, where getString
							// would throw, so the callback returns before touching anything.
							if (!isAdded()) {
								return;
							}
							d.findViewById(R.id.acses_progress).setVisibility(View.GONE);

							Envelope<AcsesPin> envelope= response.body();

							if(response.isSuccessful() && envelope != null) {
								((TextView) d.findViewById(R.id.acses_pin)).setText(envelope.getData(new AcsesPin()).getAcses_pin());
								d.findViewById(R.id.acses_instructions2).setVisibility(View.VISIBLE);
								d.findViewById(R.id.acses_pin).setVisibility(View.VISIBLE);
								// Hiding confirm ends the flow once the PIN is shown, so no second
								// PIN request can be sent from this dialog.
								d.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
							} else {
								// A 401 gets its own message; every other failed status, or a
								// success with an empty body, falls to the generic error.
								if(response.code() == 401) {
									Toast.makeText(getContext(), getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
								}
							}
						}

						@Override
						public void onFailure(Call<Envelope<AcsesPin>> call, Throwable t) {
							if (!isAdded()) {
								return;
							}
							Toast.makeText(getContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
							d.findViewById(R.id.acses_progress).setVisibility(View.GONE);
						}
					});

				} else {
					Toast.makeText(getContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
					d.findViewById(R.id.acses_progress).setVisibility(View.GONE);
				}
			});


		}
	}

}
