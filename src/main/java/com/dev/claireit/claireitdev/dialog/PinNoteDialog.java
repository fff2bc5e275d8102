/*
 * Shows an alert dialog where a user writes a note, can toggle a support status, and attaches
 * files, then posts the note to the server. Picked files are copied one at a time into a local
 * file and uploaded as multipart. Each returned URL is added to the attachments list and shown as
 * a removable row, and the next file starts only after the previous upload succeeds. The positive
 * button sends the note text, the URL list and either the intervention or the question result id,
 * then hands the created pin id to the listener and closes. The progress bar's visibility doubles
 * as a busy flag that blocks cancel and submit while a request runs.
 */
package com.dev.claireit.claireitdev.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Attachment;
import com.dev.claireit.claireitdev.model.AttachmentInterface;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Pin;
import com.dev.claireit.claireitdev.model.Url;
import com.dev.claireit.claireitdev.util.AppFileHelper;
import com.dev.claireit.claireitdev.util.PhotoHelper;
import com.dev.claireit.claireitdev.view.DialogAttachmentsItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PinNoteDialog extends DialogFragment {

    private ProgressBar progressBar;
    private ScrollView scrollView;
    private ImageButton addAttachment;
    private EditText note;
    private LinearLayout attachmentList;
    private SwitchCompat support_status;
    private PinNoteDialogInterface listener;
    /**
     * URLs of uploaded files in the order their uploads finished; sent as the attachments array on
     * submit, passed to the listener, and pruned when a row is deleted.
     */
    private ArrayList<String> attachments = new ArrayList<>();

    /**
     * Each id is boxed to an Integer, which getInt in onStart reads back. Zero means "not set",
     * and submit needs at least one id above zero.
     */
    public static PinNoteDialog newInstance(int interventionId, int questionResultId, boolean canSetSupportStatus) {
        PinNoteDialog fragment = new PinNoteDialog();
        Bundle args = new Bundle();
        args.putSerializable("intervention_id", interventionId);
        args.putSerializable("question_result_id", questionResultId);
        args.putBoolean("can_set_support_status", canSetSupportStatus);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnNoteAddedListener(PinNoteDialogInterface listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_pin_note, null);

        // The empty positive listener only makes the button appear. onStart replaces both button
        // listeners, so a click no longer auto-dismisses the dialog while it validates or uploads.
        builder.setView(dialogView)
                .setPositiveButton(R.string.add_note, (dialog, which) -> {
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (progressBar.getVisibility() == View.GONE)
                        dialog.dismiss();
                });

        // The picker allows several documents. CATEGORY_OPENABLE limits results to URIs that can
        // be opened as streams, which the copy in setPickedFiles relies on. A null result is
        // ignored, and an empty list only resets the progress view.
        ActivityResultLauncher<String[]> addAttachmentLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenMultipleDocuments() {
                    @NonNull
                    @Override
                    public Intent createIntent(@NonNull Context context, @NonNull String[] input) {
                        Intent intent = super.createIntent(context, input);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        return intent;
                    }
                },
                new ActivityResultCallback<List<Uri>>() {
                    @Override
                    public void onActivityResult(List<Uri> uriList) {
                        if (uriList != null)
                            setPickedFiles(uriList);
                    }
                });

        final AlertDialog d = builder.create();
        // show() runs before the lookups because the AlertDialog installs its content view only
        // when shown; before that, findViewById would return null.
        d.show();
        progressBar = d.findViewById(R.id.note_progress);
        scrollView = d.findViewById(R.id.note_scrollview);
        addAttachment = d.findViewById(R.id.add_note_attachment);
        attachmentList = d.findViewById(R.id.attachments_list);
        note = d.findViewById(R.id.note);
        support_status = d.findViewById(R.id.support_status);

        // When the caller disallows support status the switch is hidden, and submit then leaves
        // support_status out of the body.
        if (!getArguments().getBoolean("can_set_support_status", false)) {
            support_status.setVisibility(View.GONE);
        }

        addAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAttachmentLauncher.launch(new String[]{
                        "*/*"
                });
            }
        });

        try {
            // On API 28 and below it shows a toast and asks for storage write permission with
            // request code 1. The dialog opens either way, and any exception from the check is
            // swallowed.
            if (Build.VERSION.SDK_INT <= 28) {
                if (ActivityCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(requireContext(),
                            requireContext().getString(R.string.no_external_storage),
                            Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 1);
                }
            }
        } catch (Exception ignored) {
        }

        return d;
    }

    /**
     * Swaps the progress bar and the form. Other code reads the progress bar's visibility to tell
     * whether a request is running.
     */
    private void showProgress(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        scrollView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist here because onCreateDialog already showed the dialog.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button negative = d.getButton(Dialog.BUTTON_NEGATIVE);
            negative.setOnClickListener(v -> {
                if (progressBar.getVisibility() == View.GONE)
                    d.dismiss();
            });
            Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while a submit or upload is running, and an empty note is
                    // rejected with a toast before any request.
                    if (progressBar.getVisibility() == View.VISIBLE)
                        return;
                    if (note.getText().toString().length() < 1) {
                        Toast.makeText(getContext(), getString(R.string.please_enter_a_note), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int interventionId = getArguments().getInt("intervention_id", 0);
                    int questionResultId = getArguments().getInt("question_result_id", 0);
                    boolean can_set_support_status = getArguments().getBoolean("can_set_support_status", false);

                    showProgress(true);
                    Map<String, Object> bodyParams = new HashMap<>();
                    bodyParams.put("note", note.getText().toString());
                    // A snapshot array of the URLs uploaded so far.
                    bodyParams.put("attachments", attachments.toArray());
                    bodyParams.put("visible_mechanic", true);
                    if (can_set_support_status) {
                        bodyParams.put("support_status", support_status.isChecked());
                    }

                    // The intervention id takes precedence: intervention 12 with question result 5
                    // sends only intervention_id 12. With both at zero it restores the form and
                    // aborts before any request.
                    if (interventionId > 0) {
                        bodyParams.put("intervention_id", interventionId);
                    } else if (questionResultId > 0) {
                        bodyParams.put("question_result_id", questionResultId);
                    } else {
                        showProgress(false);
                        Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Call<Envelope<Pin>> call = ClaireApplication.getAppointmentClient(getContext()).addPinNote(bodyParams);
                    call.enqueue(new Callback<Envelope<Pin>>() {
                        @Override
                        public void onResponse(Call<Envelope<Pin>> call, Response<Envelope<Pin>> response) {
                            showProgress(false);
                            if (!response.isSuccessful()) {
                                showProgress(false);
                                if (!isAdded())
                                    return;
                                Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (listener != null) {
                                listener.noteAdded(
                                        response.body().getData(new Pin()).getId(),
                                        note.getText().toString(),
                                        can_set_support_status ? support_status.isChecked() : false,
                                        attachments
                                );
                            }
                            d.dismiss();
                        }

                        @Override
                        public void onFailure(Call<Envelope<Pin>> call, Throwable t) {
                            showProgress(false);
                            if (!isAdded())
                                return;
                            Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Works through the URI list recursively and removes the head on each call, so the caller's
     * list is consumed. Each file is copied into a PhotoHelper file under the current appointment
     * id and then uploaded. The next call happens only inside the successful upload callback, so
     * uploads run one after another and any failure stops the remaining files. The views and
     * context must exist first.
     */
    public void setPickedFiles(List<Uri> uris) {
        if (progressBar == null || scrollView == null || getContext() == null) {
            Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty list ends the recursion and restores the form.
        if (uris.isEmpty()) {
            if (progressBar != null && scrollView != null) {
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
            return;
        }

        Uri uri = uris.remove(0);
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        String name = getFileName(uri);
        Appointment appointment = ClaireApplication.getAppointment(getContext());

        File image_file;
        try {
            image_file = PhotoHelper.createImageFile(getContext(), appointment.getId(), name, "");
            try (InputStream inputStream = requireContext().getContentResolver().openInputStream(uri);
                 OutputStream outputStream = new FileOutputStream(image_file)) {
                // Copies in 8 KB chunks until read returns -1. Try-with-resources closes both
                // streams even when the copy throws.
                byte[] buf = new byte[8192];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            return;
        }

        Location location = ClaireApplication.getLocation(getContext());
        // Example: location 3 named "Depot" and appointment 41 with bucket path P and work order
        // "W7" give "3_Depot/P/41_W7". With no location the prefix is "unknown", and with no
        // appointment the path ends in "/unknown".
        String locationPrefix = (location == null) ? "unknown" : location.getId() + "_" + location.getName();
        String upload_path = (appointment == null) ? (locationPrefix + "/unknown") : locationPrefix + "/" +
                appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();

        // The part's content type comes from the helper. If OkHttp cannot parse the string,
        // MediaType.parse returns null and the part is sent without one.
        String mimeType = AppFileHelper.getMimeType(getContext(), uri);
        RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), image_file);

        // The multipart part named "file" carries the local copy under the display name. The
        // second part carries the upload path as plain text.
        ClaireApplication.getClientV2(requireContext()).uploadPinNoteAttachment(
                MultipartBody.Part.createFormData("file", name, fileBody),
                RequestBody.create(MediaType.parse("text/plain"), upload_path)).enqueue(new Callback<Envelope<Url>>() {
            @Override
            public void onResponse(Call<Envelope<Url>> gcr, Response<Envelope<Url>> response) {
                // If the fragment is detached, the result is dropped and only the views are reset.
                if (!isAdded()) {
                    if (progressBar != null && scrollView != null) {
                        progressBar.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                    return;
                }

                Url url = response.body() == null ? null : response.body().getData(new Url());
                // A 401 is checked before the generic failure branch because it is also
                // unsuccessful. It closes this dialog and opens LoginDialog, so the remaining
                // files are not uploaded.
                if (response.code() == 401 && getFragmentManager() != null) {
                    dismiss();
                    LoginDialog logF = new LoginDialog();
                    logF.show(getFragmentManager(), "LoginDialog");
                } else if (!response.isSuccessful() || url == null) {
                    Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    if (progressBar != null && scrollView != null) {
                        progressBar.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                } else {
                    try {

                        // The creation time is formatted in UTC, so the literal Z suffix matches
                        // the value.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        final DialogAttachmentsItem dai = (DialogAttachmentsItem) getActivity().getLayoutInflater().inflate(R.layout.dialog_attachments_item, null);
                        final String fileUrl = url.getUrl();
                        Attachment a = new Attachment();
                        a.setUrl(fileUrl);
                        a.setName(name);
                        a.setCreated_on(dateFormat.format(new Date()));

                        // Deleting a row removes both the view and its URL. List.remove(Object)
                        // drops only the first equal URL if the same one was added twice.
                        a.setDeletedAttachmentListener(
                                new AttachmentInterface.AttachmentDeletedInterface() {
                                    @Override
                                    public void isDeleted() {
                                        attachmentList.removeView(dai);
                                        attachments.remove(fileUrl);
                                    }
                                });

                        dai.setAttachment(a);
                        attachmentList.addView(dai);

                        // add margin to layout params
                        LinearLayout.LayoutParams diaParams = (LinearLayout.LayoutParams) dai.getLayoutParams();
                        // The params exist only after addView, which gives a LinearLayout child
                        // LinearLayout.LayoutParams, so the cast holds. The bottom margin is 20
                        // px.
                        diaParams.setMargins(0, 0, 0, 20);
                        attachments.add(fileUrl);

                        // Continues with the rest of the list; the progress bar stays visible
                        // until the list is empty.
                        setPickedFiles(uris);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                        if (progressBar != null && scrollView != null) {
                            progressBar.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Envelope<Url>> call, Throwable throwable) {
                if (progressBar != null && scrollView != null) {
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                }
                if (!isAdded())
                    return;
                if (call.isCanceled())
                    return;
                Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the display-name column of the first row. A missing column, an empty cursor or an
     * error (which also shows a toast) yields "", and any path part is then stripped.
     */
    @SuppressLint("Range")
    public String getFileName(Uri uri) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(uri, null, null, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx > -1)
                    result = cursor.getString(idx);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return baseName(result);
    }

    /**
     * Keeps only the last path segment, so "a/b/report.pdf" becomes "report.pdf". "." and ".."
     * become "" so the name cannot be a directory reference.
     */
    private static String baseName(String fileName) {
        if (fileName == null)
            return "";
        String base = new File(fileName).getName();
        if (base.equals(".") || base.equals(".."))
            return "";
        return base;
    }

}
