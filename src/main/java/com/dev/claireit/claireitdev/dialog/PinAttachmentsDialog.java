/*
 * Shows a dialog that lists attachment URLs, each as an inflated item whose display name is the
 * URL decoded and stripped of its path and query. newInstance stores the URL list and one shared
 * creation date in the fragment arguments. onCreateDialog builds and shows the AlertDialog, looks
 * up the list container, and then calls displayList, which relies on that container already being
 * set. On Android 9 and below it also asks for write storage permission when it is missing.
 */
package com.dev.claireit.claireitdev.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.Attachment;
import com.dev.claireit.claireitdev.view.DialogAttachmentsItem;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PinAttachmentsDialog extends DialogFragment {

    private LinearLayout listView;

    /**
     * Both values go into the arguments bundle, so displayList reads them back from there rather
     * than from fields.
     */
    public static PinAttachmentsDialog newInstance(ArrayList<String> attachments, String created_on) {

        // Create an instance of the dialog fragment
        PinAttachmentsDialog dialog = new PinAttachmentsDialog();
        Bundle args = new Bundle();
        args.putSerializable("attachments", attachments);
        args.putSerializable("created_on", created_on);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.pin_dialog_attachments, null))
        .setPositiveButton(R.string.barcode_ok, (dialog, id) -> {
            dialog.dismiss();
        });

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // The dialog is shown before findViewById because an AlertDialog installs its content view
        // only when it is created or shown; looking it up earlier would return null.
        dialog.show();

        listView = dialog.findViewById(R.id.attachments_list);

        // Must run after listView is assigned above, since each item is added to it.
        displayList();

        try {
            // Only API 28 and lower are checked; any exception from the check or the request is
            // swallowed and the dialog is still returned.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(requireContext(), requireContext().getString(R.string.no_external_storage), Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            }
        } catch (Exception ignored) { }

        return dialog;
    }

    private void displayList() {
        ArrayList<String> attachments = (ArrayList<String>) getArguments().getSerializable("attachments");
        String created_on = (String) getArguments().getSerializable("created_on");

        // If either argument is missing, or the list is empty, the container stays empty.
        if (attachments != null && created_on != null) {

            LayoutInflater inflater = getActivity().getLayoutInflater();

            if (attachments.size() > 0) {

                for (String url : attachments) {

                    try {
                        Attachment attachment = new Attachment();
                        attachment.setCreated_on(created_on);
                        attachment.setUrl(url);
                        String name = url;
                        try {
                            // If decoding fails, name keeps the raw URL and is still trimmed
                            // below.
                            name = URLDecoder.decode(name, StandardCharsets.UTF_8.name());
                        } catch (Exception ignored) { }


                        name = name.replaceAll(".+\\/", "");
                        name = name.replaceAll("\\?.+", "");

                        attachment.setName(name);

                        // Inflated without a parent, so the item has no layout params until
                        // addView gives it the LinearLayout defaults; that is why the params are
                        // read only after adding.
                        DialogAttachmentsItem item = (DialogAttachmentsItem) inflater.inflate(R.layout.dialog_attachments_item, null);
                        item.setAttachment(attachment);

                        listView.addView(item);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
                        params.setMargins(0, 0, 0, 20);
                    } catch (Exception ignored) { }
                }
            }
        }
    }
}
