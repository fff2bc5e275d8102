/*
 * Shows one image full screen in a dialog. It inflates and shows the dialog, then starts a
 * DownloadImageTask that fills the layout with the image from the "URL" argument, sized to the
 * screen width. Any tap on the layout dismisses the dialog.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.util.DownloadImageTask;

public class FullScreenImageDialog extends DialogFragment {

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog_view = inflater.inflate(R.layout.dialog_fullscreen_image, null);
        builder.setView(dialog_view);

        AlertDialog dialog = builder.create();
        // The dialog is shown before findViewById because an AlertDialog's content views are
        // created only when it is shown; before that the layout lookup would return null.
        dialog.show();

        RelativeLayout layout = dialog.findViewById(R.id.layout);

        DownloadImageTask imageTask = new DownloadImageTask(layout, getResources().getDisplayMetrics().widthPixels, true);
        imageTask.execute(getArguments().getString("URL"));

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return dialog;
    }
}
