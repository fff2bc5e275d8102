/*
 * Lists a note's attachments in a dialog with a single OK button. newInstance puts the list into
 * the arguments. onCreateDialog shows the dialog, fills its container through displayList, and
 * then, on API 28 and lower, requests external storage write permission if it is not granted.
 * displayList adds one DialogAttachmentsItem row per attachment, each with a 20-pixel bottom
 * margin.
 */
package com.dev.claireit.claireitdev.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.Attachment;
import com.dev.claireit.claireitdev.view.DialogAttachmentsItem;

import java.util.ArrayList;

public class NoteAttachmentsDialog extends DialogFragment {

    private LinearLayout listView;

    public static NoteAttachmentsDialog newInstance(ArrayList<Attachment> attachments) {
        NoteAttachmentsDialog frag = new NoteAttachmentsDialog();
        Bundle args = new Bundle();
        args.putSerializable("attachments", attachments);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialog_view = inflater.inflate(R.layout.pin_dialog_attachments, null);
        builder.setView(dialog_view)
                .setPositiveButton(R.string.barcode_ok, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();

        // This lookup only works after show() above, and displayList needs the container before it
        // adds rows.
        listView = dialog.findViewById(R.id.attachments_list);

        displayList();

        try {
            // The permission check runs only on API 28 and lower. A missing grant shows a toast
            // and requests the permission with request code 1; any exception is ignored, so the
            // dialog still opens.
            if ((Build.VERSION.SDK_INT <= 28) && (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(requireContext(), requireContext().getString(R.string.no_external_storage), Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } catch (Exception ignored) {
        }

        return dialog;
    }

    private void displayList() {
        ArrayList<Attachment> attachments = (ArrayList<Attachment>) getArguments().getSerializable("attachments");
        // A missing list leaves the container empty.
        if (attachments == null) {
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (Attachment attachment : attachments) {
            try {
                // A row that fails to inflate, cast or take its margin is skipped. The margin is
                // set after addView because a row inflated with a null parent gets its
                // LinearLayout.LayoutParams only when it is added.
                DialogAttachmentsItem row = (DialogAttachmentsItem) inflater.inflate(R.layout.dialog_attachments_item, null);
                row.setAttachment(attachment);
                listView.addView(row);
                ((LinearLayout.LayoutParams) row.getLayoutParams()).setMargins(0, 0, 0, 20);
            } catch (Exception ignored) {
            }
        }
    }
}
