/*
 * Lets the user give a purpose for a checklist, either by picking one of the current appointment's
 * interventions from a spinner or by typing free text, then hands the result to the host activity.
 * onCreateDialog fills the spinner and keeps purpose and intervention_id in step with the
 * selection, hiding the text field while an intervention is picked. onStart attaches one handler
 * to both buttons. That handler reads the text field when it is visible, reports through
 * SetCheckPurpose, then dismisses.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Intervention;

import java.util.List;

public class CheckPurposeDialog extends DialogFragment {
    /* region Properties */
    private CheckPurposeDialogInterface listener;
    private EditText editText;
    /**
     * Current purpose and its intervention id; the id stays null whenever the purpose comes from
     * the text field.
     */
    private String purpose = "";
    private Integer intervention_id = null;
    /* endregion */

    /* region Lifecycle */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement the interface to receive the purpose.
            listener = (CheckPurposeDialogInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CheckPurposeDialogInterface");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_check_purpose, null))
                .setTitle(R.string.checklist_purpose)
                .setNegativeButton(R.string.ignore, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });

        final Dialog dialog = builder.create();

        // Shown first so the inflated views can be found by the lookups below.
        dialog.show();

        final Spinner interventions = dialog.findViewById(R.id.purpose_spinner);
        editText = dialog.findViewById(R.id.purpose_text);

        final List<Intervention> list_interventions = ClaireApplication.getAppointment(requireContext()).getInterventions();

        if(list_interventions.size() > 0) {
            // Index 0 holds a prompt, so spinner position p maps to intervention p - 1; with three
            // interventions the array has four entries, and position 2 selects the second
            // intervention.
            String[] purposes = new String[list_interventions.size() + 1];

            purposes[0] = getString(R.string.make_choice_or_enter_one_manually_below);
            for (int intervention = 0; intervention < list_interventions.size(); intervention++) {
                purposes[intervention + 1] = list_interventions.get(intervention).getTitle().toString();
            }

            interventions.setAdapter(new ArrayAdapter(requireContext(), R.layout.simple_selectable_list_item, purposes));

            interventions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing an intervention clears and hides the text field so that typed text
                    // cannot override the pick. Choosing the prompt restores manual entry and
                    // resets both values.
                    if (position > 0) {
                        editText.setText("");
                        editText.setVisibility(View.GONE);
                        purpose = parent.getItemAtPosition(position).toString();
                        intervention_id = list_interventions.get(position - 1).getId();
                    } else {
                        editText.setVisibility(View.VISIBLE);
                        purpose = "";
                        intervention_id = null;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }
        else {
            // With no interventions, only the text field is offered and intervention_id remains
            // null.
            interventions.setVisibility(View.GONE);
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog d = (AlertDialog) getDialog();

        if (d != null) {
            Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
            Button negative = d.getButton(Dialog.BUTTON_NEGATIVE);

            // Shared by both buttons, so ignore also reports the current purpose, which may be an
            // empty string.
            View.OnClickListener list = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A visible field means no intervention is picked, so the typed text becomes
                    // the purpose.
                    if(editText.getVisibility() == View.VISIBLE)
                        purpose = editText.getText().toString();

                    listener.SetCheckPurpose(purpose, intervention_id);
                    d.dismiss();
                }
            };

            positive.setOnClickListener(list);
            negative.setOnClickListener(list);
        }
    }
    /* endregion */
}
