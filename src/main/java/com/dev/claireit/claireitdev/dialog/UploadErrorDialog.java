/*
 * Displays a failed request and its error response, passed as the "request" and "response"
 * arguments, and lets the user either close it or send both to support as a high-priority ticket
 * through the imported desk portal tickets API. On send, the content is swapped for a progress bar
 * and both buttons are hidden. A created ticket dismisses the dialog, while a failure or a
 * signed-out user restores the content and buttons with a toast. The ticket description is text
 * separated by <br> tags, holding the request, response, device details, free storage, appointment
 * and checklist state and the StateHelper.test output.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Checklist;
import com.dev.claireit.claireitdev.util.NetworkHelper;
import com.dev.claireit.claireitdev.util.StateHelper;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.ZDPortalTicketsAPI;
import com.zoho.desk.asap.api.response.Ticket;

import java.util.HashMap;

public class UploadErrorDialog extends DialogFragment {

    /**
     * These are set from the arguments in onCreateDialog, defaulting to "" for a missing key. They
     * stay null when there are no arguments at all.
     */
    public String request;
    public String response;

    /**
     * These are looked up in onCreateDialog and swapped between visible and gone by the send
     * handler and its callbacks.
     */
    public LinearLayout content;
    public ProgressBar progress;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getArguments() != null) {
            request = getArguments().getString("request", "");
            response = getArguments().getString("response", "");
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // Both buttons get empty listeners so that they exist; onCreateView replaces them so that
        // sending does not close the dialog.
        builder.setView(requireActivity().getLayoutInflater().inflate(R.layout.dialog_upload_error, null))
                .setTitle(R.string.error_details)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(R.string.send_to_support, (dialog, id) -> {

                });

        Dialog dialog = builder.create();
        // The dialog is shown first so that findViewById can reach the inflated views.
        dialog.show();

        TextView requestTxt = dialog.findViewById(R.id.request);
        requestTxt.setText(request);

        TextView responseTxt = dialog.findViewById(R.id.response);
        responseTxt.setText(response);

        content = dialog.findViewById(R.id.content);
        progress = dialog.findViewById(R.id.progress);

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The dialog from onCreateDialog already exists at this point, so its buttons are rewired
        // here. The view from super is returned unchanged.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        AlertDialog d = (AlertDialog) getDialog();

        if (d != null) {
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> UploadErrorDialog.this.dismiss());
            // The content and buttons are hidden while sending, so a second send cannot start
            // until a callback or the signed-out branch restores them.
            d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                content.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                d.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                d.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);

                Context context = requireContext();

                // Only a signed-in desk user can create a ticket; otherwise the else branch
                // restores the dialog with an error toast.
                if (ClaireApplication.getDeskInstance((Application) context.getApplicationContext()).isUserSignedIn()) {
                    HashMap<String, Object> ticket = new HashMap<>();
                    ticket.put("departmentId", 22834000000007061L);
                    ticket.put("priority", "High");
                    ticket.put("subject", "Mechanic send check error");

                    String str = "Request:<br><br>" + request + "<br><br><br><br>" +
                            "Error:<br><br>" + response + "<br><br><br><br>" +
                            "Mac address:<br><br>" + new NetworkHelper(context).getMacAddress(context) + "<br><br><br><br>" +
                            "Android version:<br><br>" + Build.VERSION.RELEASE + "<br><br><br><br>" +
                            "Model:<br><br>" + Build.MODEL + "<br><br><br><br>" +
                            "Brand:<br><br>" + Build.BRAND;

                    // The usable space of the app's external files directory, in bytes, is divided
                    // by 1048576 (1024 × 1024). For example, 524288000 bytes gives "500 Mb". If
                    // the directory cannot be read, the exception is caught and the text becomes
                    // "??? Mb".
                    String freeSpace = "???";
                    try {
                        freeSpace = context.getExternalFilesDir(null).getUsableSpace() / 1048576 + "";
                    } catch (Exception e) {
                    }

                    freeSpace += " Mb";

                    str += "<br><br><br><br>Free space:<br><br>" + freeSpace;

                    Appointment appointment = ClaireApplication.getAppointment(context);

                    // The appointment and checklist lines report "yes"/"no" and "N/A" instead of
                    // failing when either one is missing.
                    str += "<br><br><br><br>Appointment null:<br><br>" + (appointment == null ? "yes" : "no");
                    str += "<br><br><br><br>WO:<br><br>" + (appointment == null ? "N/A" : appointment.getWo_nr());
                    str += "<br><br><br><br>App version: 405";

                    Checklist checklist = ClaireApplication.getChecklist(context);
                    str += "<br><br><br><br>Checklist null:<br><br>" + (checklist != null ? "no" : "yes");
                    str += "<br><br><br><br>Checklist name:<br><br>" + (checklist != null ? checklist.getName() : "N/A");

                    str += "<br><br><br><br>" + StateHelper.test(context);

                    ticket.put("description", str);

                    // The ticket map is passed as the request fields, with null as the last
                    // argument; the result comes back through one of the two callback methods.
                    ZDPortalTicketsAPI.createTicket(new ZDPortalCallback.CreateTicketCallback() {
                        @Override
                        public void onTicketCreated(Ticket ticket) {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), R.string.sent_to_support, Toast.LENGTH_LONG).show();
                            }
                            // The dialog is dismissed even when there is no context for the toast.
                            UploadErrorDialog.this.dismiss();
                        }

                        @Override
                        public void onException(ZDPortalException e) {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), R.string.cannot_send_to_support, Toast.LENGTH_LONG).show();
                            }

                            // Restoring the content and both buttons lets the user close the
                            // dialog or try sending again.
                            content.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);

                            d.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                            d.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                        }
                    }, ticket, null);
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.cannot_send_to_support, Toast.LENGTH_LONG).show();
                    }

                    content.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);

                    d.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    d.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                }
            });
        }

        return view;
    }
}
