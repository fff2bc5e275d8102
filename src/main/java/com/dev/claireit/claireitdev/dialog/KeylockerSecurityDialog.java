/*
 * Asks for a keylocker security code and, when it matches the stored location's code, opens the
 * follow-up dialog picked by the "dialog" argument. newInstance stores one of the five constants.
 * onCreateDialog shows the dialog and keeps its positive button and code field. onStart then
 * replaces that button's click handling, so a wrong or unreadable code shows a toast and leaves
 * the dialog open. Only a correct code shows the next dialog and dismisses this one.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Location;

public class KeylockerSecurityDialog extends DialogFragment {

    /**
     * These are the values for the "dialog" argument; each one picks the dialog that onStart opens
     * after a correct code.
     */
    public static final int ASSIST_PICK_UP = 1;
    public static final int DROP_BACK = 2;
    public static final int PICK_UP_CLAIRE = 3;
    public static final int PICK_UP_SHAREBOX = 4;
    public static final int PICK_UP_ACSES = 5;

    private Button confirm;
    private EditText code;


    /**
     * The int is boxed and stored with putSerializable, and onStart reads it back with getInt. A
     * value outside 1 to 5 matches no case, so a correct code then does nothing.
     */
    public static KeylockerSecurityDialog newInstance(int dialog) {

        KeylockerSecurityDialog frag = new KeylockerSecurityDialog();
        Bundle args = new Bundle();
        args.putSerializable("dialog", dialog);
        frag.setArguments(args);

        return frag;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialog_view = inflater.inflate(R.layout.dialog_keylocker_security, null);

        builder.setView(dialog_view)
                .setNegativeButton(R.string.barcode_ok, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // need to override the listener so we can control when to dismiss the dialog
                });

        AlertDialog dialog = builder.create();
        dialog.show();


        // AlertDialog buttons exist only after show(), so this lookup depends on the show call
        // above; onStart uses both of these fields.
        confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        code = dialog.findViewById(R.id.keylocker_securty_code);

        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();
        // AlertDialog normally dismisses itself after its own button handler runs. A listener set
        // directly on the button skips that, so the dialog stays open until a case below calls
        // dismiss().
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a stored location there is no code to compare against, so the tap is
                // ignored without any message.
                Location location = ClaireApplication.getLocation(getContext());
                if (location == null) {
                    return;
                }

                try {
                    // parseInt throws on empty or non-numeric input, such as "12a", which falls
                    // into the catch and shows the error toast. A number that does not match shows
                    // the retry toast instead.
                    if (Integer.parseInt(code.getText().toString()) != location.getKeylocker_code()) {
                        Toast.makeText(getContext(), getString(R.string.retry), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    return;
                }

                int dialog = getArguments().getInt("dialog");
                // Each case shows its dialog on the activity's fragment manager before dismissing
                // this one. The cast requires the context to be an AppCompatActivity.
                switch (dialog) {
                    case ASSIST_PICK_UP:
                        DialogFragment fragment = new AssistPickUpKeyBackDialog();
                        fragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "AssistPickUpKeyBackDialog");
                        dismiss();
                        break;
                    case DROP_BACK:
                        fragment = new DropKeyBackDialog();
                        fragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "DropKeyBackDialog");
                        dismiss();
                        break;
                    case PICK_UP_CLAIRE:
                        DialogFragment barcode = ScanKeyLockerQRCodeDialog.newInstance(ScanKeyLockerQRCodeDialog.PICKUP);
                        barcode.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ScanKeyLockerQRCodeDialogPickup");
                        dismiss();
                        break;
                    case PICK_UP_SHAREBOX:
                        fragment = new ShareboxDialog();
                        fragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ShareboxDialog");
                        dismiss();
                        break;
                    case PICK_UP_ACSES:
                        fragment = new AcsesDialog();
                        fragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "AcsesDialog");
                        dismiss();
                        break;
                }

            }
        });
    }

}
