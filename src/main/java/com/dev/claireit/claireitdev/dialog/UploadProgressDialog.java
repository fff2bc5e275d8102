/*
 * Drives a five-step upload in a non-cancelable dialog: a connection probe, pictures uploaded one
 * at a time, videos uploaded one at a time with byte progress, submission of the check, and a
 * finish panel with navigation choices. The host activity must implement
 * UploadProgressDialogInterface, and it supplies the groups, their files, the request bodies and
 * the final navigation. Steps chain through Retrofit callbacks. Each finish method either starts
 * the next step or shows the retry and error-details buttons and releases the partial wake lock.
 * The current step and the result identifier are saved with the instance state, so a recreated
 * dialog resumes through the switch in updateView.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Checklist;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Intervention;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Pin;
import com.dev.claireit.claireitdev.model.Url;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.util.PhotoHelper;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.util.ProgressRequestBody;
import com.dev.claireit.claireitdev.view.UploadProgressInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ProgressRequestBody.UploadProgressCallback so that video request bodies can report
 * percentages to onProgressUpdate while they are being written.
 */
public class UploadProgressDialog extends DialogFragment implements ProgressRequestBody.UploadProgressCallback {

    /**
     * The mode is set from the "mode" argument and defaults to CAR_CHECK. FINAL_CHECK sends
     * per-group replacement and intervention requests, then an appointment update. Every other
     * mode goes through the optional car-dialog update and then createCheck. FINAL_CHECK,
     * EXTRA_CHECK and QUALITY_CHECK also hide the new-check button.
     */
    public static final int CAR_CHECK = 1, FINAL_CHECK = 2, EXTRA_CHECK = 3, QUALITY_CHECK = 4; // 1 is default
    private int mode;
    /**
     * Step codes are stored in step and saved under "STEP". A fresh dialog leaves step at 0, which
     * matches no case and reaches the connection check through the switch's default label.
     */
    private static final int CHECK_CONNECTION = 11, UPLOAD_PICTURES = 12, UPLOAD_VIDEOS = 13, UPLOAD_CHECK = 14, FINISH_CHECK = 15;
    /**
     * finishCheckIdentifier holds the status identifier last given to finishCheck. It is saved so
     * that a dialog restored at FINISH_CHECK hands the same value to the navigation buttons.
     */
    private int step, finishCheckIdentifier;
    /**
     * The host activity, set in onAttach and cleared in onDetach. The network callbacks check
     * isAdded before using it.
     */
    private UploadProgressDialogInterface mListener;
    private ProgressBar mProgress;
    private LinearLayout mContent;
    private RelativeLayout mPictureLine, mVideoLine;
    private TextView mPictureLineBorder, mVideoLineBorder;
    private ProgressBar mConnectionProgress, mPictureProgress, mVideoProgress, mCheckProgress;
    private TextView mConnectionText, mPictureText, mVideoText, mCheckText;
    private ImageView mConnectionChecked, mPictureChecked, mVideoChecked, mCheckChecked;
    private ImageView mConnectionFailed, mPictureFailed, mVideoFailed, mCheckFailed;
    /**
     * Rows of the finish panel. Their click listeners are attached only on success and map to
     * final_status 1 (home), 2 (detail page), 3 (new check) and 4 (check in).
     */
    private RelativeLayout goBackToSection, homeButton, detailPageButton, newCheckButton, checkInButton;
    /**
     * The dialog's retry (positive) and error-details (negative) buttons. They are fetched in
     * onCreateView and stay hidden until a step fails.
     */
    private Button positiveButton, errorButton;
    /**
     * Partial wake lock created in onCreateView. It is acquired when a step begins and released on
     * failure, in closeDialog, and in onDetach if still held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * total and totalVideo count the already uploaded plus the pending files over all groups.
     * current and currentVideo count the uploaded ones and advance with each successful response.
     * labelVideo is the number put in front of the video line. These counters are not reset by
     * retry, so an upload step that has already counted everything finishes at once.
     */
    private int total = 0, current = 0, totalVideo = 0, currentVideo = 0, labelVideo;
    /**
     * Fetched from the listener in onCreateDialog. updateView reads it only after the listener
     * reports IsReady.
     */
    private List<UploadProgressInterface> groups;

    /**
     * Text shown by UploadErrorDialog. It is filled by the setError overloads and cleared when
     * retry is tapped.
     */
    private String errorRequest = "", errorResponse = "";

    /**
     * paused mirrors onPause and onResume and makes closeDialog wait. can_check_in comes from the
     * arguments and decides whether the check-in row is shown.
     */
    private boolean paused, can_check_in;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only step and finishCheckIdentifier survive recreation. The counters are rebuilt from
        // the groups in updateView.
        super.onSaveInstanceState(outState);
        outState.putInt("STEP", step);
        outState.putInt("finishCheckIdentifier", finishCheckIdentifier);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast fails at attach time, with a message naming the context, when the host does not
        // implement the listener interface.
        try {
            mListener = (UploadProgressDialogInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement UploadProgressDialogInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released only when held, because releasing a wake lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        mListener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot close the dialog during an upload. It closes
        // through closeDialog, or when waitForGroups finds no groups.
        setCancelable(false);
        if (null != savedInstanceState) {
            // Restores state only on recreation. The getInt defaults apply when a key is absent.
            step = savedInstanceState.getInt("STEP", CHECK_CONNECTION);
            finishCheckIdentifier = savedInstanceState.getInt("finishCheckIdentifier", 0);
        }
        mode = CAR_CHECK;
        // Without arguments the mode stays CAR_CHECK and can_check_in stays false.
        if (null != getArguments()) {
            mode = getArguments().getInt("mode", CAR_CHECK);
            can_check_in = getArguments().getBoolean("can_check_in");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // The empty click listeners only make the builder create both buttons. onCreateView
        // replaces them through getButton(...).setOnClickListener, which also stops AlertDialog
        // from dismissing itself when they are clicked.
        builder.setView(requireActivity().getLayoutInflater().inflate(R.layout.dialog_progress_upload, null))
                .setTitle(R.string.title_dialog_progress_upload)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { } })
                .setNegativeButton(R.string.error_details, (dialog, id) -> { });
        Dialog dialog = builder.create();
        // show() comes before the findViewById calls because AlertDialog installs its content view
        // when it is shown. Before that, the lookups would return null.
        dialog.show();
        mProgress = dialog.findViewById(R.id.progress);
        mContent = dialog.findViewById(R.id.content);
        mPictureLine = dialog.findViewById(R.id.pictureLine);
        mVideoLine = dialog.findViewById(R.id.videoLine);
        mPictureLineBorder = dialog.findViewById(R.id.pictureLineBorder);
        mVideoLineBorder = dialog.findViewById(R.id.videoLineBorder);
        mConnectionProgress = dialog.findViewById(R.id.progressBarConnection);
        mPictureProgress = dialog.findViewById(R.id.progressBarPictures);
        mVideoProgress = dialog.findViewById(R.id.progressBarVideos);
        mCheckProgress = dialog.findViewById(R.id.progressBarCheck);
        mConnectionText = dialog.findViewById(R.id.textConnection);
        mPictureText = dialog.findViewById(R.id.textPictures);
        mVideoText = dialog.findViewById(R.id.textVideos);
        mCheckText = dialog.findViewById(R.id.textCheck);
        mConnectionChecked = dialog.findViewById(R.id.connectionChecked);
        mPictureChecked = dialog.findViewById(R.id.pictureChecked);
        mVideoChecked = dialog.findViewById(R.id.videoChecked);
        mCheckChecked = dialog.findViewById(R.id.checkChecked);
        mConnectionFailed = dialog.findViewById(R.id.connectionFailed);
        mPictureFailed = dialog.findViewById(R.id.pictureFailed);
        mVideoFailed = dialog.findViewById(R.id.videoFailed);
        mCheckFailed = dialog.findViewById(R.id.checkFailed);
        goBackToSection = dialog.findViewById(R.id.go_back_to_section);
        homeButton = dialog.findViewById(R.id.home_button);
        detailPageButton = dialog.findViewById(R.id.detail_page_button);
        newCheckButton = dialog.findViewById(R.id.new_check_button);
        checkInButton = dialog.findViewById(R.id.check_in_button);
        // The check-in row is made visible only when the caller passed can_check_in as true.
        if (can_check_in) {
            checkInButton.setVisibility(View.VISIBLE);
        }
        groups = mListener.getGroups();
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // getButton can return the buttons here because onCreateDialog has already shown the
        // dialog.
        final AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setVisibility(View.GONE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry always restarts at the connection check, whatever step failed. The
                    // error text is cleared first so that old details are not shown again.
                    positiveButton.setVisibility(View.GONE);
                    errorButton.setVisibility(View.GONE);
                    errorRequest = errorResponse = "";
                    startConnectionCheck();
                }
            });

            errorButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            errorButton.setVisibility(View.GONE);
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens UploadErrorDialog with the saved request and response text. Any
                    // exception, for example when there is no activity, is ignored and the click
                    // does nothing.
                    Bundle args = new Bundle();
                    args.putString("request", errorRequest);
                    args.putString("response", errorResponse);
                    try {
                        UploadErrorDialog dialog = new UploadErrorDialog();
                        dialog.setArguments(args);
                        dialog.show(getActivity().getSupportFragmentManager(), "UploadErrorDialog");
                    } catch (Exception e) { }
                }
            });

            // A partial wake lock keeps the CPU running while the screen is off, so transfers can
            // continue.
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "claire:CarCheckUploadProgressWakeLock");

            // The upload sequence starts here, once per created view.
            waitForGroups();
        }

        return view;
    }

    /**
     * When the listener is not ready, polls IsReady every 100 ms on the AsyncTask background
     * executor. It then dismisses the dialog if there are no groups, or posts updateView to the UI
     * thread because updateView touches views. When the listener is already ready, it calls
     * updateView directly on the calling thread.
     */
    public void waitForGroups() {
        if (!mListener.IsReady()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    while(!mListener.IsReady()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception exx) { }
                    }
                    if (groups.size() < 1) {
                        getDialog().dismiss();
                    } else {
                        requireActivity().runOnUiThread(new Runnable(){
                            public void run() {
                                updateView();
                            }
                        });
                    }
                }
            });
        } else {
            updateView();
        }
    }

    /**
     * Sums each group's uploaded and pending counts. For example, groups with 2 uploaded plus 3
     * pending pictures and 0 plus 1 give total 6 and current 2. It then numbers the lines, hides
     * the empty ones, swaps the spinner for the content and resumes at the saved step. The sums
     * use += on fields that start at 0.
     */
    public void updateView() {
        for (UploadProgressInterface upi: groups) {
            total += upi.getImagesCount() + upi.getImageToUploadCount();
            current += upi.getImagesCount();
            totalVideo += upi.getVideosCount() + upi.getVideoToUploadCount();
            currentVideo += upi.getVideosCount();
        }

        // Numbering: connection is 1 and pictures are 2, so the video and check labels start at 2
        // and move up one for each visible line before them. With pictures and videos, video is 3
        // and check is 4. With videos only, video is 2 and check is 3. With neither, check is 2.
        labelVideo = 2;
        int labelCheck = 2;
        if (total == 0) {
            mPictureLine.setVisibility(View.GONE);
            mPictureLineBorder.setVisibility(View.GONE);
        } else {
            mPictureText.setText(String.format(getString(R.string.uploading_pictures), "" + current, "" + total));
            labelVideo++;
            labelCheck++;
        }

        if (totalVideo == 0) {
            mVideoLine.setVisibility(View.GONE);
            mVideoLineBorder.setVisibility(View.GONE);
        } else {
            mVideoText.setText(labelVideo+". " + String.format(getString(R.string.uploading_videos), "" + currentVideo, "" + totalVideo));
            labelCheck++;
        }

        // Puts the number in front of the label text that comes from the layout.
        mCheckText.setText(labelCheck+". "+mCheckText.getText().toString());

        mProgress.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);

        // Resumes at the saved step and marks earlier lines as done. The upload steps acquire the
        // wake lock here because only startConnectionCheck acquires it by itself. FINISH_CHECK
        // only redraws the finish panel, including its file cleanup and button wiring.
        switch (step) {
            case UPLOAD_PICTURES:
                mConnectionChecked.setVisibility(View.VISIBLE);
                wakeLock.acquire();
                startUploadingPicture();
                break;
            case UPLOAD_VIDEOS:
                mConnectionChecked.setVisibility(View.VISIBLE);
                mPictureChecked.setVisibility(View.VISIBLE);
                wakeLock.acquire();
                startUploadingVideo();
                break;
            case UPLOAD_CHECK:
                mConnectionChecked.setVisibility(View.VISIBLE);
                mPictureChecked.setVisibility(View.VISIBLE);
                mVideoChecked.setVisibility(View.VISIBLE);
                wakeLock.acquire();
                sendCheck();
                break;
            case FINISH_CHECK:
                // Make the last check in green (success)
                mConnectionChecked.setVisibility(View.VISIBLE);
                mPictureChecked.setVisibility(View.VISIBLE);
                mVideoChecked.setVisibility(View.VISIBLE);
                finishCheck(true, finishCheckIdentifier);
                break;
            // default sits just before CHECK_CONNECTION, so a step of 0 falls through into the
            // connection check.
            default:
            case CHECK_CONNECTION:
                startConnectionCheck();
                break;
        }
    }

    // STEP 1
    public void startConnectionCheck() {
        // Returns early when detached, because requireContext below would throw.
        if (!isAdded()) {
            return;
        }
        // Acquired on every run, retries included, because each failure path releases the lock.
        wakeLock.acquire();
        mConnectionFailed.setVisibility(View.GONE);
        mConnectionChecked.setVisibility(View.GONE);
        mConnectionProgress.setVisibility(View.VISIBLE);
        // The active step's label is enlarged to 20 sp bold and the others are reset to 17 sp
        // normal. Each step's success path sets its own label back to 17 sp.
        mConnectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mConnectionText.setTypeface(null, Typeface.BOLD);
        mPictureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mPictureText.setTypeface(null, Typeface.NORMAL);
        mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mVideoText.setTypeface(null, Typeface.NORMAL);
        mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mCheckText.setTypeface(null, Typeface.NORMAL);

        // getMe on the authenticated client acts as the connection probe. Only its status is used.
        Call call = ClaireApplication.getAuthClient(requireContext()).getMe(new Object());
        call.enqueue(new Callback<Envelope<User>>() {
            @Override
            public void onResponse(Call<Envelope<User>> call, Response<Envelope<User>> response) {
                if (!isAdded()) {
                    return;
                }
                // A 401 marks the step failed, which leaves retry visible, and opens LoginDialog
                // so the user can sign in before retrying.
                if (response.code() == 401 && null != getFragmentManager()) {
                    finishConnectionTest(false);
                    LoginDialog loginDialog = new LoginDialog();
                    loginDialog.show(getFragmentManager(), "LoginDialog");
                } else {
                    finishConnectionTest(response.isSuccessful());
                }
            }

            @Override
            public void onFailure(Call<Envelope<User>> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                // A canceled call ends quietly, without marking a failure.
                if (call.isCanceled()) return;
                Toast.makeText(getActivity(), getString(R.string.com_error),Toast.LENGTH_SHORT).show();
                finishConnectionTest(false);
            }
        });
    }

    /**
     * On failure only retry is shown, not error details, because this step records no error text.
     * The upload callbacks also call this on a 401, which marks the connection line failed and
     * releases the wake lock.
     */
    public void finishConnectionTest(boolean success) {
        mConnectionProgress.setVisibility(View.GONE);
        if (success) {
            mConnectionChecked.setVisibility(View.VISIBLE);
            mConnectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            mConnectionText.setTypeface(null, Typeface.NORMAL);
            startUploadingPicture();
        } else {
            mConnectionFailed.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
            wakeLock.release();
        }
    }

    // STEP 2
    public void startUploadingPicture() {
        // step is set first, so a dialog recreated during the upload resumes here.
        step = UPLOAD_PICTURES;
        mPictureFailed.setVisibility(View.GONE);
        mPictureChecked.setVisibility(View.GONE);
        mPictureProgress.setVisibility(View.VISIBLE);
        mPictureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mPictureText.setTypeface(null, Typeface.BOLD);

        uploadNextPicture();
    }

    /**
     * Sends one picture per call. The loop skips groups whose getUploadImageFile returns null. At
     * the first file it enqueues an upload and returns. The success callback increments current,
     * records the returned URL on that group and calls this method again. When current reaches
     * total, it reports success. With total 6 and current 2, that is four round trips before
     * finishPictureUpload(true).
     */
    public void uploadNextPicture() {
        if (current < total) {
            for (UploadProgressInterface upi: groups) {
                try {
                    File file = upi.getUploadImageFile();
                    if (file != null) {
                        if (!isAdded()) {
                            return;
                        }
                        // Location and appointment come from the application state and only shape
                        // the storage path.
                        Location location = ClaireApplication.getLocation(requireContext());
                        Appointment appointment = ClaireApplication.getAppointment(requireContext());
                        // The path is the location part, "/", then the appointment part. For
                        // example, location 7 named Main, a bucket path B, appointment 42 and work
                        // order 99 give "7_Main/B/42_99". A missing location or appointment
                        // becomes "unknown".
                        String bucketPath =
                                (null == location ? "unknown" : location.getId()+"_"+location.getName())+"/"+
                                        (null == appointment ? "unknown" : appointment.getCreatedBucketPath()+"/"+appointment.getId()+"_"+appointment.getWo_nr());
                        // Multipart request: a "file" part whose image/jpeg body is read from
                        // disk, plus a text/plain part carrying the bucket path.
                        Call call = ClaireApplication.getClientV2(requireContext()).uploadQuestionResultFile(
                                MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file)),
                                RequestBody.create(MediaType.parse("text/plain"), bucketPath)
                        );
                        call.enqueue(new Callback<Envelope<Url>>() {
                            @Override
                            public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response) {
                                if (!isAdded()) {
                                    return;
                                }
                                // url stays null when the response has no body, so a 2xx without
                                // data falls into the failure branch below.
                                Url url = null == response.body() ? null : response.body().getData(new Url());
                                // A 401 goes through finishConnectionTest(false), which shows
                                // retry and releases the wake lock, and then opens LoginDialog.
                                if (response.code() == 401 && null != getFragmentManager()) {
                                    finishConnectionTest(false);
                                    LoginDialog loginDialog = new LoginDialog();
                                    loginDialog.show(getFragmentManager(), "LoginDialog");
                                } else if (response.isSuccessful() && url != null) {
                                    ++current;
                                    mPictureText.setText(String.format(getString(R.string.uploading_pictures), "" + current, "" + total));
                                    // Records the URL on the group that supplied the file, before
                                    // the next file is requested.
                                    upi.addImageUploaded(url.getUrl());
                                    uploadNextPicture();
                                } else {
                                    finishPictureUpload(false);
                                    setError(call, response);
                                }
                            }

                            @Override
                            public void onFailure(Call<Envelope<Url>> call, Throwable t) {
                                if (!isAdded()) {
                                    return;
                                }
                                if (call.isCanceled()) return;
                                Toast.makeText(getActivity(), getString(R.string.com_error),Toast.LENGTH_SHORT).show();
                                finishPictureUpload(false);
                                setError(call, t);
                            }
                        });
                    } else {
                        continue;
                    }
                } catch (OutOfMemoryError e) {
                    Toast.makeText(getActivity(), getString(R.string.clear_memory),Toast.LENGTH_SHORT).show();
                    finishPictureUpload(false);
                    setError(e);
                } catch (Exception e2) {
                    Toast.makeText(getActivity(), getString(R.string.retry),Toast.LENGTH_SHORT).show();
                    finishPictureUpload(false);
                    setError(e2);
                }
                // Reached only after a file was handed to a request or its failure was handled, so
                // at most one picture upload runs at a time.
                return;
            }
        } else {
            finishPictureUpload(true);
        }
    }

    /**
     * Success moves straight on to videos. Failure shows retry and error details and releases the
     * wake lock.
     */
    public void finishPictureUpload(boolean success) {
        mPictureProgress.setVisibility(View.GONE);
        if (success) {
            mPictureChecked.setVisibility(View.VISIBLE);
            mPictureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            mPictureText.setTypeface(null, Typeface.NORMAL);
            startUploadingVideo();
        } else {
            mPictureFailed.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
            errorButton.setVisibility(View.VISIBLE);
            wakeLock.release();
        }
    }

    // STEP 3
    public void startUploadingVideo() {
        // Same set-up as the picture step. step is stored so that recreation resumes with videos.
        step = UPLOAD_VIDEOS;
        mVideoFailed.setVisibility(View.GONE);
        mVideoChecked.setVisibility(View.GONE);
        mVideoProgress.setVisibility(View.VISIBLE);
        mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mVideoText.setTypeface(null, Typeface.BOLD);

        uploadNextVideo();
    }


    @Override
    public void onProgressUpdate(int percent) {
        if (!isAdded()) {
            return;
        }
        mVideoText.setText(labelVideo + ". " + String.format(getString(R.string.uploading_videos), ""+currentVideo, ""+totalVideo+" ("+(percent == 100 ? "Processing" : percent+"%")+")"));
    }

    /**
     * The same one-at-a-time loop as for pictures. Here the body is a ProgressRequestBody that
     * reports to onProgressUpdate, and only OutOfMemoryError is caught.
     */
    public void uploadNextVideo() {
        if (currentVideo < totalVideo) {
            for (UploadProgressInterface upi: groups) {
                try {
                    File file = upi.getUploadVideoFile();
                    if (file != null) {
                        if (!isAdded()) {
                            return;
                        }
                        Location location = ClaireApplication.getLocation(requireContext());
                        Appointment appointment = ClaireApplication.getAppointment(requireContext());
                        String bucketPath =
                                (null == location ? "unknown" : location.getId()+"_"+location.getName())+"/"+
                                (null == appointment ? "unknown" : appointment.getCreatedBucketPath()+"/"+appointment.getId()+"_"+appointment.getWo_nr());
                        Call call = ClaireApplication.getClientV2(requireContext()).uploadQuestionResultFile(
                                MultipartBody.Part.createFormData("file", file.getName(), new ProgressRequestBody(file, UploadProgressDialog.this)),
                                RequestBody.create(MediaType.parse("text/plain"), bucketPath)
                        );
                        call.enqueue(new Callback<Envelope<Url>>() {
                            @Override
                            public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response) {
                                if (!isAdded()) {
                                    return;
                                }
                                Url url = null == response.body() ? null : response.body().getData(new Url());
                                if (response.code() == 401 && null != getFragmentManager()) {
                                    finishConnectionTest(false);
                                    LoginDialog loginDialog = new LoginDialog();
                                    loginDialog.show(getFragmentManager(), "LoginDialog");
                                } else if (response.isSuccessful() && url != null) {
                                    ++currentVideo;
                                    // Once a video is counted, the label is rewritten without a
                                    // percentage.
                                    mVideoText.setText(labelVideo+". " + String.format(getString(R.string.uploading_videos), ""+currentVideo, ""+totalVideo));
                                    upi.addVideoUploaded(url.getUrl());
                                    uploadNextVideo();
                                } else {
                                    finishVideoUpload(false);
                                    setError(call, response);
                                }
                            }

                            @Override
                            public void onFailure(Call<Envelope<Url>> call, Throwable t) {
                                if (!isAdded()) {
                                    return;
                                }
                                if (call.isCanceled()) return;
                                Toast.makeText(getActivity(), getString(R.string.com_error),Toast.LENGTH_SHORT).show();
                                finishVideoUpload(false);
                                setError(call, t);
                            }
                        });
                    } else {
                        continue;
                    }
                } catch (OutOfMemoryError e) {
                    Toast.makeText(getActivity(), getString(R.string.clear_memory),Toast.LENGTH_SHORT).show();
                    finishVideoUpload(false);
                    setError(e);
                }
                return;
            }
        } else {
            finishVideoUpload(true);
        }
    }

    /**
     * Success goes on to sendCheck. Failure shows both buttons and releases the wake lock.
     */
    public void finishVideoUpload(boolean success) {
        mVideoProgress.setVisibility(View.GONE);
        if (success) {
            mVideoChecked.setVisibility(View.VISIBLE);
            mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            mVideoText.setTypeface(null, Typeface.NORMAL);
            sendCheck();
        } else {
            mVideoFailed.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
            errorButton.setVisibility(View.VISIBLE);
            wakeLock.release();
        }
    }

    // STEP 4
    public void sendCheck() {
        // step is stored so that recreation re-sends the check. Every mode other than CAR_CHECK
        // hides the new-check choice.
        step = UPLOAD_CHECK;
        mCheckChecked.setVisibility(View.GONE);
        mCheckFailed.setVisibility(View.GONE);
        mCheckProgress.setVisibility(View.VISIBLE);
        mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mCheckText.setTypeface(null, Typeface.BOLD);
        if (mode == FINAL_CHECK || mode == EXTRA_CHECK || mode == QUALITY_CHECK) {
            newCheckButton.setVisibility(View.GONE);
        }
        // Guards against a detached host. The check step fails with a recorded message.
        if (mListener == null) {
            setError(new Exception("mListener is null in sendCheck"));
            finishCheck(false, 0);
        } else if (mode == FINAL_CHECK) {
            // FINAL_CHECK runs its group requests with blocking execute() on a background thread,
            // in group order. It stops at the first non-2xx by throwing an Exception whose message
            // is the status code.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (UploadProgressInterface group : groups) {
                            // Only multi-request groups send anything here. The branches are
                            // checked in order: tyre switches (with no intervention update
                            // afterwards), then a tyre group's list of replacements, then a single
                            // replacement. After the replacement branches, the whole group result
                            // goes to updateFinalInterventionQuestion.
                            if (group.isMultiRequest()) {
                                Map<String, Object> replacementBody = group.getClaireResult();
                                if (group.isTyreGroup() && replacementBody.containsKey("tyre_switches")) {
                                    Response replacementRES = ClaireApplication.getClientV2(requireContext()).switchTyres(replacementBody).execute();
                                    if (!replacementRES.isSuccessful()) {
                                        throw new Exception("" + replacementRES.code());
                                    }
                                    // Tyre switches need no final intervention update
                                    continue;
                                } else if (group.isTyreGroup() && replacementBody.containsKey("replacements")) {
                                    // Each entry of "replacements" is sent on its own. A failing
                                    // entry stops the rest.
                                    for (Map<String, Object> body : (ArrayList<Map<String, Object>>) replacementBody.get("replacements")) {
                                        Response replacementRES = ClaireApplication.getClientV2(requireContext()).updateReplacement(body).execute();
                                        if (!replacementRES.isSuccessful()) {
                                            throw new Exception("" + replacementRES.code());
                                        }
                                    }
                                } else if (replacementBody.containsKey("replacement")) {
                                    Response replacementRES = ClaireApplication.getClientV2(requireContext()).updateReplacement((Map<String, Object>) replacementBody.get("replacement")).execute();
                                    if (!replacementRES.isSuccessful()) {
                                        throw new Exception("" + replacementRES.code());
                                    }
                                }

                                Response interventionRES = ClaireApplication.getClientV2(requireContext()).updateFinalInterventionQuestion(replacementBody).execute();
                                if (!interventionRES.isSuccessful()) {
                                    throw new Exception("" + interventionRES.code());
                                }
                            }
                        }
                        // A NullPointerException from getCheckBody fails the step, and the
                        // appointment update is not sent.
                        Map<String, Object> checkBody = null;
                        try {
                            checkBody = mListener.getCheckBody();
                        } catch (NullPointerException mExc) {
                            setError(mExc);
                            finishCheck(false, 0);
                            return;
                        }

                        // Read before the call so that the success callback can pass it on. A
                        // missing key becomes 0 there.
                        Object status_identifier = checkBody.get("new_status_identifier");
                        // Enqueued from the worker thread. Retrofit on Android delivers the
                        // callbacks on the main thread.
                        ClaireApplication.getClientV2(UploadProgressDialog.this.requireContext()).appointmentUpdate(checkBody)
                                .enqueue(new Callback<Object>() {
                                    @Override
                                    public void onResponse(Call<Object> call, Response<Object> response) {
                                        if (!isAdded()) {
                                            return;
                                        }
                                        if (response.code() == 401 && null != getFragmentManager()) {
                                            finishCheck(false, 0);
                                            setError(call, response);
                                            LoginDialog loginDialog = new LoginDialog();
                                            loginDialog.show(getFragmentManager(), "LoginDialog");
                                        } else if (!response.isSuccessful()) {
                                            mListener.makeToast(R.string.com_error);
                                            finishCheck(false, 0);
                                            setError(call, response);
                                        } else {
                                            logCheckInPin(status_identifier != null ? (int) status_identifier : 0);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Object> call, Throwable t) {
                                        if (!isAdded()) {
                                            return;
                                        }
                                        mListener.makeToast(R.string.com_error);
                                        finishCheck(false, 0);
                                        setError(call, t);
                                    }
                                });
                    } catch (Exception e) {
                        // Any exception from the group requests fails the step. A message of
                        // "401", which is the status code thrown above, also opens LoginDialog.
                        // finishCheck may be called from this worker thread because it posts its
                        // view work with runOnUiThread.
                        mListener.makeToast(R.string.com_error);
                        finishCheck(false, 0);
                        setError(e);
                        if ("401".equals(e.getMessage()) && null != getFragmentManager()) {
                            new LoginDialog().show(getFragmentManager(), "LoginDialog");
                        }
                    }
                }
            });
        } else {
            // In the other modes, when the listener reports failedCarDialog, an appointment update
            // with getCarDialogBody is sent first, and createCheck follows only if it succeeds.
            // Otherwise createCheck is sent directly.
            if (mListener.failedCarDialog()) {
                if (!isAdded()) {
                    return;
                }
                ClaireApplication.getClientV2(requireContext()).appointmentUpdate(mListener.getCarDialogBody())
                    .enqueue(new Callback<Object>() {
                        @Override
                        public void onResponse(Call<Object> call, Response<Object> response) {
                            if (!isAdded()) {
                                return;
                            }
                            if (response.code() == 401 && null != getFragmentManager()) {
                                finishCheck(false, 0);
                                setError(call, response);
                                LoginDialog loginDialog = new LoginDialog();
                                loginDialog.show(getFragmentManager(), "LoginDialog");
                            } else if (!response.isSuccessful()) {
                                finishCheck(false, 0);
                                setError(call, response);
                            } else {
                                sendCarRequest();
                            }
                        }

                        @Override
                        public void onFailure(Call<Object> call, Throwable t) {
                            if (!isAdded()) {
                                return;
                            }
                            Toast.makeText(getActivity(), getString(R.string.com_error),Toast.LENGTH_SHORT).show();
                            finishCheck(false, 0);
                            setError(call, t);
                        }
                    });
            } else {
                sendCarRequest();
            }
        }
    }

    /**
     * Sends getCheckBody to createCheck. Success continues to logCheckInPin with status identifier
     * 0, so the finish buttons receive 0 on this path.
     */
    public void sendCarRequest() {
        if (mListener == null) {
            setError(new Exception("mListener is null in sendCarRequest"));
            finishCheck(false, 0);
        } else {
            if (!isAdded()) {
                return;
            }
            Map<String, Object> checkBody = null;
            try {
                checkBody = mListener.getCheckBody();
            } catch (NullPointerException mExc) {
                setError(mExc);
                finishCheck(false, 0);
                return;
            }
            Call checkCall = ClaireApplication.getClientV2(requireContext()).createCheck(checkBody);
            checkCall.enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    if (!isAdded()) {
                        return;
                    }
                    if (response.code() == 401 && null != getFragmentManager()) {
                        finishCheck(false, 0);
                        setError(call, response);
                        LoginDialog loginDialog = new LoginDialog();
                        loginDialog.show(getFragmentManager(), "LoginDialog");
                    } else if (!response.isSuccessful()) {
                        finishCheck(false, 0);
                        setError(call, response);
                    } else {
                        logCheckInPin(0);
                    }
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.com_error),Toast.LENGTH_SHORT).show();
                    finishCheck(false, 0);
                    setError(call, t);
                }
            });
        }
    }

    /**
     * Records the request line, plus the throwable's message and its toString, for the
     * error-details dialog.
     */
    private void setError (Call c, Throwable t) {
        errorRequest = c.request().toString();

        errorResponse = t.getMessage()+";\n\n\n"+t.toString();
    }

    /**
     * Records the raw status line, then appends the error body and then the raw body when each can
     * be read. Read failures, such as a null body, are ignored, so the text gathered so far
     * remains.
     */
    private void setError (Call c, Response r) {
        errorRequest = c.request().toString();

        errorResponse = r.raw().toString();
        try {
            errorResponse += "\n\n\n"+r.errorBody().string();
        } catch (Exception e) {}
        try {
            errorResponse += ";\n\n\n"+r.raw().body().string();
        } catch (Exception e) {}
    }

    /**
     * For local exceptions and errors, the message goes in the request slot and the response text
     * is left empty.
     */
    private void setError (Exception e) {
        errorRequest = e.getMessage();
        errorResponse = "";
    }

    private void setError (Error e) {
        errorRequest = e.getMessage();
        errorResponse = "";
    }

    /**
     * Last step before success. It adds a note, made of the pin_check_completed string and the
     * checklist name, to the newest pin of the checklist's intervention. If the checklist, the
     * intervention id, a matching pinned intervention or its pin history is missing, it goes
     * straight to finishCheck(true).
     */
    public void logCheckInPin(int status_identifier) {

        Checklist checklist = ClaireApplication.getChecklist(getContext());

        if (null == checklist) {
            finishCheck(true, status_identifier);
            return;
        }

        Integer intervention_id = checklist.get_intervention_id();

        if (null == intervention_id) {
            finishCheck(true, status_identifier);
            return;
        }

        Integer pin_id = null;

        for (Intervention i: ClaireApplication.getAppointment(getContext()).getInterventions()) {
            if (i.getId() == intervention_id.intValue()) {
                if (!i.isPinned() || i.getPin_history().size() < 1) {
                    break;
                }
                // Sorts the pin history by created_on, newest first, so that index 0 holds the
                // latest pin. For pins created earlier and later, the later pin's id is used.
                Collections.sort(i.getPin_history(), (a,b) -> b.getCreated_on().compareTo(a.getCreated_on()));
                pin_id = i.getPin_history().get(0).getId();
                break;
            }
        }

        if (null == pin_id) {
            finishCheck(true, status_identifier);
            return;
        }

        Map<String, Object> pinNote = new HashMap<>();
        pinNote.put("id", pin_id);
        pinNote.put("note", getString(R.string.pin_check_completed)+" "+checklist.getName());

        // Both callbacks finish with success, so a failed note never fails the check.
        ClaireApplication.getAppointmentClient(getContext()).addPinNote(pinNote).enqueue(new Callback<Envelope<Pin>>() {
            @Override
            public void onResponse(Call<Envelope<Pin>> call, Response<Envelope<Pin>> response) {
                finishCheck(true, status_identifier);
            }

            @Override
            public void onFailure(Call<Envelope<Pin>> call, Throwable t) {
                finishCheck(true, status_identifier);
            }
        });
    }

    // STEP 5
    public void finishCheck(boolean success, int status_identifier) {
        // Step 5. The step (on success only) and identifier are stored before the activity check
        // so they are kept even if the activity is gone.
        if (success) {
            step = FINISH_CHECK;
        }
        // Every failure call passes 0, so a failed check stores 0.
        finishCheckIdentifier = status_identifier;
        if (null == getActivity()) {
            return;
        }
        // Posted to the UI thread because FINAL_CHECK failures reach this method from a worker
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCheckProgress.setVisibility(View.GONE);
                if (success) {
                    mCheckChecked.setVisibility(View.VISIBLE);
                    mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    mCheckText.setTypeface(null, Typeface.NORMAL);
                    Appointment appointment = ClaireApplication.getAppointment(getContext());
                    if (appointment != null) {
                        // On success, the saved progress file and the appointment's local picture
                        // and video files are deleted. A null appointment throws inside the outer
                        // try, and the file deletion is then skipped.
                        ProgressHelper.DeletedSavedStateFile(getContext(), appointment.getId());
                    }
                    try {
                        for (File img: PhotoHelper.getImageFiles(getContext(), appointment.getId())) {
                            try {
                                img.delete();
                            } catch (Exception ex) { }
                        }
                        for (File vid: PhotoHelper.getVideoFiles(getContext(), appointment.getId())) {
                            try {
                                vid.delete();
                            } catch (Exception ex) { }
                        }
                    } catch (Exception ex2) { }
                    // Each finish choice passes the stored identifier together with its own
                    // final_status to closeDialog.
                    homeButton.setOnClickListener(view -> closeDialog(status_identifier, 1));
                    detailPageButton.setOnClickListener(view -> closeDialog(status_identifier, 2));
                    newCheckButton.setOnClickListener(view -> closeDialog(status_identifier, 3));
                    checkInButton.setOnClickListener(view -> closeDialog(status_identifier, 4));
                    goBackToSection.setVisibility(View.VISIBLE);
                } else {
                    mCheckFailed.setVisibility(View.VISIBLE);
                    positiveButton.setVisibility(View.VISIBLE);
                    errorButton.setVisibility(View.VISIBLE);
                    // Failure leaves the finish panel hidden and offers retry and error details.
                    wakeLock.release();
                }
            }
        });
    }

    public void closeDialog(int status_identifier, int final_status) {
        // While paused, it reschedules itself after 1.3 s on a Handler bound to the calling
        // thread's looper, and releases the wake lock in between. After resume, it holds the lock
        // around finishCarCheck. A true result or a missing listener dismisses the dialog,
        // ignoring IllegalStateException. A false result leaves the panel open for another choice.
        // The lock is released in both cases.
        if (paused) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeDialog(status_identifier, final_status);
                }
            }, 1300L);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return;
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (mListener == null || mListener.finishCarCheck(status_identifier, final_status)) {
            try {
                dismiss();
            } catch (IllegalStateException e) {

            }
            wakeLock.release();
        } else {
            wakeLock.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing paused lets a pending closeDialog retry go through.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set so that closeDialog postpones the listener call until the fragment resumes.
        paused = true;
    }
}
