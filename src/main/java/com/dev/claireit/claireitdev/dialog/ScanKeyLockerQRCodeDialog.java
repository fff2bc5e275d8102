/*
 * Shows a dialog that tells the user where to collect or return a key, then opens the ML Kit QR
 * code scanner when its confirm button is pressed and posts the scanned text to the keylocker
 * client. The "mode" argument set by the factory methods picks the instruction text in
 * onCreateDialog and, in handleResult, which request is sent. Pickup and assisted pickup both call
 * pickupScan and differ only in the assist flag, while drop-back calls dropbackScan with an
 * optional contact and note id. An unsuccessful or failed request shows a toast and reopens the
 * scanner, and only a successful response dismisses the dialog; a cancelled or failed scan sets a
 * flag that onResume turns into a dismissal.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScanKeyLockerQRCodeDialog extends DialogFragment {

    /**
     * Values stored under "mode". Any other value makes onCreateDialog show an error and dismiss,
     * and makes handleResult dismiss.
     */
    public final static int PICKUP = 1;
    public final static int DROPBACK = 2;
    public final static int ASSIST_PICKUP = 3;

    /**
     * Set by the scanner's cancel and failure listeners and read in onResume, which dismisses the
     * dialog while it is true. Nothing resets it.
     */
    private boolean canceled = false;

    /**
     * Stores only the mode. If called with DROPBACK, dropBackKey reads the missing contact as ""
     * and the missing note id as 0, so no note id is sent.
     */
    public static ScanKeyLockerQRCodeDialog newInstance(int type) {
        ScanKeyLockerQRCodeDialog fragment = new ScanKeyLockerQRCodeDialog();

        Bundle args = new Bundle();
        // The int is boxed as an Integer, and getInt reads it back unchanged.
        args.putSerializable("mode", type);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The note id is sent only when it is above 0, so passing 0 leaves it out of the drop-back
     * request.
     */
    public static ScanKeyLockerQRCodeDialog newDropBackInstance(String contact, int appointment_note_id) {
        ScanKeyLockerQRCodeDialog fragment = new ScanKeyLockerQRCodeDialog();

        Bundle args = new Bundle();
        args.putSerializable("mode", DROPBACK);
        args.putString("contact", contact);
        args.putInt("appointment_note_id", appointment_note_id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The positive button is given an empty listener here so that the button exists; onStart
        // replaces its click handler so that pressing it starts a scan instead of closing the
        // dialog.
        builder.setView(inflater.inflate(R.layout.dialog_scan_qr_code, null))
                .setPositiveButton(R.string.confirm, (dialog, id) -> {
                });

        Dialog dialog = builder.create();
        // The dialog is shown before the findViewById calls below so that its inflated views can
        // be looked up.
        dialog.show();


        int mode = getArguments().getInt("mode");
        TextView instruction = dialog.findViewById(R.id.claire_keylocker_instruction);
        // Read once to fill in the location text; the scan requests read the stored appointment
        // again when they run.
        Appointment appointment = ClaireApplication.getAppointment(getContext());

        if (mode == PICKUP) {
            instruction.setText(R.string.claire_keylocker_pickup_instruction);

            if (appointment != null) {
                TextView location = dialog.findViewById(R.id.claire_keylocker_pickup_location);
                // Plain pickup shows the place the key was dropped in, whereas ASSIST_PICKUP below
                // shows the place it was dropped back in.
                location.setText(appointment.getKey_dropped_in());
            } else {
                TextView location = dialog.findViewById(R.id.claire_keylocker_pickup_location);
                location.setText(R.string.error_try_again);
            }
        } else if (mode == ASSIST_PICKUP) {
            instruction.setText(R.string.claire_keylocker_pickup_instruction);

            if (appointment != null) {
                TextView location = dialog.findViewById(R.id.claire_keylocker_pickup_location);
                location.setText(appointment.getKey_dropped_back_in());
            } else {
                TextView location = dialog.findViewById(R.id.claire_keylocker_pickup_location);
                location.setText(R.string.error_try_again);
            }
        } else if (mode == DROPBACK) {
            instruction.setText(R.string.claire_keylocker_dropback_instruction);
        } else {
            // The toast and dismiss run only on first creation; a fragment restored from saved
            // state still returns its dialog without the instruction text set.
            if (savedInstanceState == null) {
                Toast.makeText(getContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }


        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();
        if (d == null) {
            return;
        }

        // Setting the listener directly on the button bypasses the AlertDialog's dismiss-on-click,
        // so the dialog stays open while scanning and retrying. This runs in onStart because the
        // button is only available once the dialog has been created.
        d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> scan());
    }

    /**
     * Each call opens a new scanner limited to QR codes. Its result goes to handleResult, and
     * cancel or failure sets canceled. Without a context it returns before opening anything.
     */
    private void scan() {
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();

        if (getContext() == null) {
            return;
        }
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(getContext(), options);
        scanner.startScan()
                .addOnSuccessListener(barcode -> {
                    String rawValue = barcode.getRawValue();
                    // A null or empty raw value sends handleResult straight back into scan().
                    handleResult(rawValue);
                })
                .addOnCanceledListener(() -> {
                    canceled = true;
                })
                .addOnFailureListener(e -> {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), getContext().getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    }
                    canceled = true;
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (canceled) {
            dismiss();
        }
    }

    /**
     * Empty or null text reopens the scanner. A fragment that is not attached, or has no
     * arguments, ignores the result. Otherwise the mode picks one of the three request methods,
     * and an unknown mode dismisses.
     */
    public void handleResult(String text) {
        if (text == null || text.equals("")) {
            scan();
            return;
        }

        if (!isAdded() || getArguments() == null) {
            return;
        }

        int mode = getArguments().getInt("mode");
        switch (mode) {
            case PICKUP:
                pickUpKey(text);
                break;
            case DROPBACK:
                dropBackKey(text);
                break;
            case ASSIST_PICKUP:
                assistPickUpKey(text);
                break;
            default:
                dismiss();
        }
    }

    /**
     * Sends the scanned key with the appointment id and assist=false to pickupScan.
     */
    public void pickUpKey(String request) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("scan_request_key", request);
        // Requires a stored appointment. Without one an error is shown and nothing is sent.
        Appointment appointment = ClaireApplication.getAppointment(requireContext());
        if (appointment == null) {
            Toast.makeText(requireContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        body.put("appointment_id", appointment.getId());
        body.put("assist", false);

        Call<Object> call = ClaireApplication.getKeylockerClient(requireContext()).pickupScan(body);

        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                // A success closes the dialog; any other status falls through to a toast and a new
                // scan, so the user keeps retrying until a request succeeds or the scan is
                // cancelled.
                if (response.isSuccessful()) {
                    dismiss();
                } else {
                    // Without a context the toast is skipped, and scan does not reopen the scanner.
                    if (getContext() != null) {
                        // A 401 status gets its own unauthorized message; every other error status
                        // shares the generic communication error.
                        if (response.code() == 401) {
                            Toast.makeText(getContext(), getContext().getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getContext().getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    scan();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), getContext().getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                }

                scan();
            }
        });
    }

    /**
     * Sends the scanned key and appointment id to dropbackScan, with no assist flag, plus the
     * contact and note id taken from the arguments.
     */
    public void dropBackKey(String request) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("scan_request_key", request);
        Appointment appointment = ClaireApplication.getAppointment(requireContext());
        if (appointment == null) {
            Toast.makeText(requireContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        body.put("appointment_id", appointment.getId());

        // If the arguments are missing, the exception is swallowed and the request goes out with
        // only the key and the appointment id.
        try {
            body.put("contact", getArguments().getString("contact", ""));

            // For example, a note id of 0 (the default when the key is absent) is not sent, while
            // 12 is sent as appointment_note_id=12.
            if (getArguments().getInt("appointment_note_id") > 0) {
                body.put("appointment_note_id", getArguments().getInt("appointment_note_id"));
            }
        } catch (Exception e) {

        }

        Call<Object> call = ClaireApplication.getKeylockerClient(requireContext()).dropbackScan(body);

        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                if (response.isSuccessful()) {
                    dismiss();
                } else {
                    if (getContext() != null) {
                        if (response.code() == 401) {
                            Toast.makeText(getContext(), getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getContext().getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    scan();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), getContext().getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                }

                scan();
            }
        });
    }

    /**
     * This is the same endpoint and retry behaviour as pickUpKey, but with assist=true. The
     * matching dialog text shows the dropped-back-in location.
     */
    public void assistPickUpKey(String request) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("scan_request_key", request);
        Appointment appointment = ClaireApplication.getAppointment(requireContext());
        if (appointment == null) {
            Toast.makeText(requireContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        body.put("appointment_id", appointment.getId());
        body.put("assist", true);

        Call<Object> call = ClaireApplication.getKeylockerClient(requireContext()).pickupScan(body);

        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                if (response.isSuccessful()) {
                    dismiss();
                } else {
                    if (getContext() != null) {
                        if (response.code() == 401) {
                            Toast.makeText(getContext(), getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getContext().getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    scan();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), getContext().getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                }

                scan();
            }
        });
    }
}
