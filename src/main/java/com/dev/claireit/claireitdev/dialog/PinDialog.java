/*
 * Shows a pin's history in a dialog: the fields of the newest pin, the notes of entries marked
 * visible to the mechanic, and a button that opens PinNoteDialog to add a note. The pin list in
 * the fragment arguments is the working state. onCreateDialog, the neutral-button click and
 * noteAdded each re-read it and sort it newest first. noteAdded appends a copy of the newest pin,
 * so later notes start from its updated status. The neutral button's listener is replaced in
 * onStart so that clicking it leaves this dialog open. This fragment registers itself as the note
 * dialog's listener and receives each new note in noteAdded.
 */
package com.dev.claireit.claireitdev.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.Pin;
import com.dev.claireit.claireitdev.view.NoteView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PinDialog extends DialogFragment implements PinNoteDialogInterface {

    /**
     * Holds the note views in newest-first order; noteAdded inserts at index 0 to keep that order.
     */
    private LinearLayout mPinNotes;

    /**
     * Kept as a field so noteAdded can change the shown status after a note approves the pin.
     */
    private TextView pin_status;

    /**
     * The list must hold at least one pin, because onCreateDialog and the click handler read
     * element 0.
     */
    public static PinDialog newInstance(ArrayList<Pin> pin_history) {

        // Create an instance of the dialog fragment
        PinDialog dialog = new PinDialog();
        Bundle args = new Bundle();
        args.putSerializable("pin_history", pin_history);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_pin, null))
        .setPositiveButton(R.string.barcode_ok, (dialog, id) -> {
            dialog.dismiss();
        })
        .setNeutralButton(R.string.add_update, (dialog, id) -> {
            //Handled in onStart so the dialog stays open
        });

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // Shown first so the content view exists for the findViewById calls below.
        dialog.show();

        //Attach views
        TextView pin_type_value = dialog.findViewById(R.id.pin_type_value);
        TextView warranty_type_value = dialog.findViewById(R.id.warranty_type_value);
        pin_status = dialog.findViewById(R.id.pin_status_value);
        TextView claim_nr_value = dialog.findViewById(R.id.claim_nr_value);
        TextView support_nr_value = dialog.findViewById(R.id.support_nr_value);
        TextView ref_nr_value = dialog.findViewById(R.id.ref_nr_value);
        LinearLayout pin_notes_title = dialog.findViewById(R.id.pin_notes_title);
        mPinNotes = dialog.findViewById(R.id.pin_notes);

        //Data
        ArrayList<Pin> pin_history = (ArrayList<Pin>) getArguments().getSerializable("pin_history");

        //Order
        Collections.sort(pin_history, new Comparator<Pin> () {
            @Override
            public int compare(Pin p1, Pin p2) {
                // Sorts in descending order by comparing created_on strings. This matches time
                // order only when they share a fixed-width format such as the UTC timestamps
                // noteAdded writes.
                return p2.getCreated_on().compareTo(p1.getCreated_on());
            }
        });

        //First
        Pin mostRecentPin = pin_history.get(0);

        // Each id is mapped to a string resource by the helpers below; an unknown id shows
        // R.string.empty.
        pin_type_value.setText(getPinType(mostRecentPin.getPin_type_id()));
        warranty_type_value.setText(getWarrantyType(mostRecentPin.getWarranty_type_id()));
        pin_status.setText(getPinStatus(mostRecentPin.getPin_status_id()));
        claim_nr_value.setText(mostRecentPin.getClaim_nr());
        support_nr_value.setText(mostRecentPin.getSupport_nr());
        ref_nr_value.setText(mostRecentPin.getRef_nr());

        //History
        for (Pin pin : pin_history) {

            // Only entries visible to the mechanic produce notes; the title and container stay in
            // their layout visibility unless at least one does. Because the list is sorted, notes
            // appear newest first.
            if (pin.isVisible_mechanic()) {
                pin_notes_title.setVisibility(View.VISIBLE);
                mPinNotes.setVisibility(View.VISIBLE);

                String note = pin.getNote();
                if (pin.isKeep_parts()) note = getContext().getString(R.string.KEEP_PARTS)+" " + note;

                // Passing the container with attachToRoot false gives the view the container's
                // layout params without adding it yet.
                NoteView item = (NoteView) LayoutInflater.from(getContext()).inflate(R.layout.view_note, mPinNotes, false);
                item.setTexts(note, pin.getNote_attachments(), pin.getCreated_on());
                mPinNotes.addView(item);
            }
        }

        try {
            // Same storage permission request as on creation: only for API 28 and lower, with
            // errors swallowed.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(requireContext(), requireContext().getString(R.string.no_external_storage), Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            }
        } catch (Exception ignored) { }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onCreateDialog has shown the dialog, so its buttons exist here.
        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog != null)
        {
            Button neutralButton = (Button) dialog.getButton(Dialog.BUTTON_NEUTRAL);
            PinNoteDialogInterface self = this;
            // Setting the listener directly on the button replaces AlertDialog's handler, which
            // would otherwise dismiss the dialog after the click.
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The list is re-read and re-sorted on each click, so a pin appended by an
                    // earlier noteAdded becomes the basis for the next note.
                    ArrayList<Pin> pins = (ArrayList<Pin>) getArguments().getSerializable("pin_history");

                    //Order
                    Collections.sort(pins, new Comparator<Pin> () {
                        @Override
                        public int compare(Pin p1, Pin p2) {
                            return p2.getCreated_on().compareTo(p1.getCreated_on());
                        }
                    });

                    Pin pin = pins.get(0);

                    //Add note dialog with first pin information
                    PinNoteDialog note = PinNoteDialog.newInstance(pin.getIntervention_id(), pin.getQuestion_result_id(), pin.getPin_type_id() > 1 && pin.getPin_status_id() != 2);
                    // self is captured because inside the anonymous listener "this" refers to the
                    // listener, not the fragment.
                    note.setOnNoteAddedListener(self);
                    // Requires the fragment's context to be an AppCompatActivity; the cast fails
                    // otherwise.
                    note.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "PinNoteDialog");
                }
            });
        }
    }

    @Override
    public void noteAdded(Integer id, String note, boolean pin_approved, ArrayList<String> attachments) {
        //New Note
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String createdOn = sdf.format(new Date());

        NoteView item = (NoteView) LayoutInflater.from(getContext()).inflate(R.layout.view_note, mPinNotes, false);
        item.setTexts(note, attachments, createdOn);
        // Index 0 keeps the newest note on top; the title and container are made visible even if
        // no earlier note was shown.
        mPinNotes.addView(item, 0);
        mPinNotes.setVisibility(View.VISIBLE);
        getDialog().findViewById(R.id.pin_notes_title).setVisibility(View.VISIBLE);

        ArrayList<Pin> pins = (ArrayList<Pin>) getArguments().getSerializable("pin_history");

        //Order
        Collections.sort(pins, new Comparator<Pin> () {
            @Override
            public int compare(Pin p1, Pin p2) {
                return p2.getCreated_on().compareTo(p1.getCreated_on());
            }
        });

        Pin pin = pins.get(0);

        //Add a new pin based on the most recent pin to the local pins so the pin status carries over between multiple notes.
        try {
            //Changed fields uses clone data otherwise
            Pin newPin = (Pin)pin.clone();

            newPin.setId(id);
            newPin.setNote(note);
            newPin.setCreated_on(createdOn);
            // Marked visible so the note would be listed if the history were rendered again.
            newPin.setVisible_mechanic(true);
            newPin.setNote_attachments(attachments);

            // An approved note sets status 2, which getPinStatus maps to pin_status_support, and
            // the header is updated right away.
            if (pin_approved) {
                newPin.setPin_status_id(2);
                pin_status.setText(getPinStatus(newPin.getPin_status_id()));
            }

            // Its created_on is now, so the next sort puts this copy at index 0.
            pins.add(newPin);
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Status 1 and any id outside 2 to 9 fall through to R.string.empty.
     */
    private int getPinStatus(int status_id) {
        switch (status_id) {
            case 2: return R.string.pin_status_support;
            case 3: return R.string.pin_status_approval_pending;
            case 4: return R.string.pin_status_more_info;
            case 5: return R.string.pin_status_approved;
            case 6: return R.string.pin_status_declined;
            case 7: return R.string.pin_status_to_claim;
            case 8: return R.string.pin_status_claimed;
            case 9: return R.string.pin_status_billed;
        }
        return R.string.empty;
    }

    /**
     * Ids 1 to 3 have labels; any other id maps to R.string.empty.
     */
    private int getPinType(int pin_type_id) {
        switch (pin_type_id) {
            case 1: return R.string.pin_type_remarks;
            case 2: return R.string.pin_type_warranty;
            case 3: return R.string.pin_type_recall;
        }
        return R.string.empty;
    }

    /**
     * Ids 1 to 6 have labels; any other id, including 0, maps to R.string.empty.
     */
    private int getWarrantyType(int warranty_type_id) {

        switch (warranty_type_id) {
            case 1: return R.string.warranty_type_factory;
            case 2: return R.string.warranty_type_leniency;
            case 3: return R.string.warranty_type_body_paint;
            case 4: return R.string.warranty_type_on_repair;
            case 5: return R.string.warranty_type_occasion;
            case 6: return R.string.warranty_type_service;
        }
        return R.string.empty;
    }
}
