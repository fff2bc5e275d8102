/*
 * Runs a non-cancelable dialog that takes a finished check through four stages in order. It
 * confirms the session with a profile request, uploads each pending picture and then each pending
 * video one at a time, and finally submits the check, first sending an appointment update when the
 * host asks for one. The host activity supplies nested maps from local file path to uploaded URL
 * and is told of each upload. On success each stage starts the next; on failure it marks its row
 * failed, shows the retry and error-details buttons and releases the partial wake lock. The
 * current stage is saved with the instance state so a recreated dialog resumes there.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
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

import java.io.File;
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
 * Dialog fragment that drives the upload stages and receives byte progress for video uploads
 * through ProgressRequestBody.UploadProgressCallback.
 */
public class CategoryListUploadProgressDialog extends DialogFragment implements ProgressRequestBody.UploadProgressCallback {

    /**
     * Values for the "mode" argument; CAR_CHECK is the default, and EXTRA_CHECK or QUALITY_CHECK
     * hide the new-check button once the check is being sent.
     */
    public static final int CAR_CHECK = 1;
    public static final int EXTRA_CHECK = 2;
    public static final int QUALITY_CHECK = 3;
    /**
     * Stage values held in step. updateView switches on them to decide where a new or restored
     * dialog starts.
     */
    private static final int CHECK_CONNECTION = 11;
    private static final int UPLOAD_PICTURES = 12;
    private static final int UPLOAD_VIDEOS = 13;
    private static final int UPLOAD_CHECK = 14;
    private static final int FINISH_CHECK = 15;
    /**
     * Host activity, set in onAttach and cleared in onDetach; most stages test it for null and
     * fail the stage rather than throw.
     */
    private CategoryListUploadProgressDialogInterface mListener;
    private int mode;
    private ProgressBar mProgress;
    /**
     * Partial wake lock created in onCreateView, acquired while stages run and released on a stage
     * failure, in onDetach, or in closeDialog.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Mirrors onPause/onResume; closeDialog postpones itself while this is true.
     */
    private boolean paused;

    private LinearLayout mContent;
    private RelativeLayout mPictureLine;
    private RelativeLayout mVideoLine;
    private TextView mPictureLineBorder;
    private TextView mVideoLineBorder;
    private ProgressBar mConnectionProgress;
    private ProgressBar mPictureProgress;
    private ProgressBar mVideoProgress;
    private ProgressBar mCheckProgress;
    private TextView mConnectionText;
    private TextView mPictureText;
    private TextView mVideoText;
    private TextView mCheckText;
    private ImageView mConnectionChecked;
    private ImageView mPictureChecked;
    private ImageView mVideoChecked;
    private ImageView mCheckChecked;
    private ImageView mConnectionFailed;
    private ImageView mPictureFailed;
    private ImageView mVideoFailed;
    private ImageView mCheckFailed;

    /**
     * Picture counters: total counts entries that have a path or a URL, and current counts those
     * that already have a URL. current grows by one per successful upload, and uploading stops
     * once it reaches total.
     */
    private int total = 0;
    private int current = 0;
    /**
     * Video counters, with the same rules as the picture counters.
     */
    private int totalVideo = 0;
    private int currentVideo = 0;

    /**
     * The dialog's own positive (retry) and negative (error details) buttons, fetched in
     * onCreateView and hidden until a stage fails.
     */
    private Button positiveButton;
    private Button errorButton;

    /**
     * Read from the "can_check_in" argument; when true the check-in button is shown once the check
     * succeeds.
     */
    private boolean can_check_in;

    /**
     * Buttons in the completion area. finishCheck wires them to closeDialog with resume cases 1 to
     * 4.
     */
    private RelativeLayout checkInButton;
    private RelativeLayout detailPageButton;
    private RelativeLayout newCheckButton;
    private RelativeLayout homeButton;
    private RelativeLayout goBackToSection;

    /**
     * Text shown by UploadErrorDialog, filled by the setError overloads and emptied when retry is
     * pressed.
     */
    private String errorRequest = "";
    private String errorResponse = "";
    /**
     * Current stage. On a fresh dialog it stays 0, which matches no constant and so reaches the
     * default connection-check branch in updateView.
     */
    private int step;
    /**
     * Identifier passed to a successful finishCheck, saved so a restored dialog can call
     * finishCheck again with it.
     */
    private int finishCheckIdentifier;
    /**
     * Number shown before the video row's text: 2 when there are no pictures and 3 when there are,
     * so rows stay numbered in sequence.
     */
    private int labelVideo;

    /**
     * Saves the stage and finish identifier so a recreated dialog resumes at the same stage
     * instead of restarting from the connection check.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("STEP", step);
        outState.putInt("finishCheckIdentifier", finishCheckIdentifier);
    }

    /**
     * The host must implement the dialog interface. A failed cast is rethrown with a message
     * naming the context, so a wrong host fails as soon as the dialog attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mListener = (CategoryListUploadProgressDialogInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement UploadProgressDialogInterface");
        }
    }

    /**
     * Releases the wake lock only if held, because releasing an unheld lock throws. It then clears
     * the listener so late callbacks take the null-listener paths.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        mListener = null;
    }

    /**
     * Builds the dialog, restores any saved stage, reads the arguments and looks up every view the
     * stages update.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The user can't back out mid-upload; the dialog closes only through closeDialog.
        setCancelable(false);

        // Restored values, with CHECK_CONNECTION as the default, are used later when onCreateView
        // runs updateView.
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("STEP", CHECK_CONNECTION);
            finishCheckIdentifier = savedInstanceState.getInt("finishCheckIdentifier", 0);
        }

        // Defaults to CAR_CHECK and then lets the "mode" argument override it; can_check_in stays
        // false without arguments.
        mode = CAR_CHECK;
        if (getArguments() != null) {
            mode = getArguments().getInt("mode", CAR_CHECK);
            can_check_in = getArguments().getBoolean("can_check_in");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_progress_upload, null))
                .setTitle(R.string.title_dialog_progress_upload)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(R.string.error_details, (dialog, id) -> {

                });
        Dialog dialog = builder.create();
        // The dialog is shown before the lookups because an AlertDialog installs its content view
        // only when it is created, and findViewById would return null before that.
        dialog.show();

        mProgress = (ProgressBar) dialog.findViewById(R.id.progress);
        mContent = (LinearLayout) dialog.findViewById(R.id.content);
        mPictureLine = (RelativeLayout) dialog.findViewById(R.id.pictureLine);
        mVideoLine = (RelativeLayout) dialog.findViewById(R.id.videoLine);
        mPictureLineBorder = (TextView) dialog.findViewById(R.id.pictureLineBorder);
        mVideoLineBorder = (TextView) dialog.findViewById(R.id.videoLineBorder);
        mConnectionProgress = (ProgressBar) dialog.findViewById(R.id.progressBarConnection);
        mPictureProgress = (ProgressBar) dialog.findViewById(R.id.progressBarPictures);
        mVideoProgress = (ProgressBar) dialog.findViewById(R.id.progressBarVideos);
        mCheckProgress = (ProgressBar) dialog.findViewById(R.id.progressBarCheck);
        mConnectionText = (TextView) dialog.findViewById(R.id.textConnection);
        mPictureText = (TextView) dialog.findViewById(R.id.textPictures);
        mVideoText = (TextView) dialog.findViewById(R.id.textVideos);
        mCheckText = (TextView) dialog.findViewById(R.id.textCheck);
        mConnectionChecked = (ImageView) dialog.findViewById(R.id.connectionChecked);
        mPictureChecked = (ImageView) dialog.findViewById(R.id.pictureChecked);
        mVideoChecked = (ImageView) dialog.findViewById(R.id.videoChecked);
        mCheckChecked = (ImageView) dialog.findViewById(R.id.checkChecked);
        mConnectionFailed = (ImageView) dialog.findViewById(R.id.connectionFailed);
        mPictureFailed = (ImageView) dialog.findViewById(R.id.pictureFailed);
        mVideoFailed = (ImageView) dialog.findViewById(R.id.videoFailed);
        mCheckFailed = (ImageView) dialog.findViewById(R.id.checkFailed);
        goBackToSection = (RelativeLayout) dialog.findViewById(R.id.go_back_to_section);
        homeButton = (RelativeLayout) dialog.findViewById(R.id.home_button);
        detailPageButton = (RelativeLayout) dialog.findViewById(R.id.detail_page_button);
        newCheckButton = (RelativeLayout) dialog.findViewById(R.id.new_check_button);
        checkInButton = (RelativeLayout) dialog.findViewById(R.id.check_in_button);

        // The check-in option starts hidden in the layout and is shown only when the argument
        // allows it.
        if (can_check_in) {
            checkInButton.setVisibility(View.VISIBLE);
        }

        return dialog;
    }

    /**
     * Runs after onCreateDialog, so getDialog already returns the shown AlertDialog. It wires both
     * buttons, creates the wake lock and starts the stages through updateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog != null) {
            positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setVisibility(View.GONE);
            // Retry hides both buttons, clears the stored error and restarts from the connection
            // check whatever stage failed. The counters are kept, so the upload stages continue
            // from the count already reached.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveButton.setVisibility(View.GONE);
                    errorButton.setVisibility(View.GONE);
                    errorRequest = errorResponse = "";

                    startConnectionCheck();
                }
            });


            errorButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            errorButton.setVisibility(View.GONE);
            // Opens UploadErrorDialog with the stored request and response text. Any exception
            // from showing it, such as a null activity, is ignored so the button does nothing
            // instead of crashing.
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("request", errorRequest);
                    bundle.putString("response", errorResponse);
                    try {
                        DialogFragment newFragment = new UploadErrorDialog();
                        newFragment.setArguments(bundle);
                        newFragment.show(getActivity().getSupportFragmentManager(), "UploadErrorDialog");
                    } catch (Exception e) {
                    }
                }
            });

            // A partial wake lock keeps the CPU running while the screen is off during long
            // uploads; it is acquired later by the stages.
            wakeLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "claire:CarCheckUploadProgressWakeLock");

            // Starts the work only when a dialog exists, because every step below touches its
            // views.
            updateView();
        }

        return root;
    }

    /**
     * Counts pending and already-uploaded media from the host maps, sets the row labels and row
     * visibility, then resumes at the saved stage.
     */
    public void updateView() {
        // Without a host there is nothing to upload, so the connection row is marked failed and
        // retry is offered.
        if (mListener == null) {
            setError(new Exception("mListener is null in updateView"));
            finishConnectionTest(false);
            return;
        }

        // Nesting is group, question, axle and position, down to a map from local path to uploaded
        // URL. Null maps at any level are skipped. For a position map holding two paths, one with
        // an empty URL and one with a URL, total grows by 2 and current by 1.
        Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> pictures = mListener.getPictures();

        if (pictures != null) {
            for (Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> groupMap : pictures.values()) {
                if (groupMap != null) {
                    for (Map<Integer, Map<Integer, Map<String, String>>> questionMap : groupMap.values()) {
                        if (questionMap != null) {
                            for (Map<Integer, Map<String, String>> axleMap : questionMap.values()) {
                                if (axleMap != null) {
                                    for (Map<String, String> positionMap : axleMap.values()) {
                                        if (positionMap != null) {
                                            for (String path : positionMap.keySet()) {
                                                String url = positionMap.get(path);

                                                if ((path != null && !path.equals("")) ||
                                                        (url != null && !url.equals(""))) {
                                                    total++; // Increase total
                                                    if (url != null && !url.equals("")) {
                                                        // Picture already uploaded
                                                        current++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Same count for videos, feeding totalVideo and currentVideo.
        Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> videos = mListener.getVideos();

        if (videos != null) {
            for (Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> groupMap : videos.values()) {
                if (groupMap != null) {
                    for (Map<Integer, Map<Integer, Map<String, String>>> questionMap : groupMap.values()) {
                        if (questionMap != null) {
                            for (Map<Integer, Map<String, String>> axleMap : questionMap.values()) {
                                if (axleMap != null) {
                                    for (Map<String, String> positionMap : axleMap.values()) {
                                        if (positionMap != null) {
                                            for (String path : positionMap.keySet()) {
                                                String url = positionMap.get(path);

                                                if ((path != null && !path.equals("")) ||
                                                        (url != null && !url.equals(""))) {
                                                    totalVideo++; // Increase total
                                                    if (url != null && !url.equals("")) {
                                                        // Video already uploaded
                                                        currentVideo++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Rows are numbered with the connection row as 1. With both pictures and videos the video
        // row becomes 3 and the check row 4. With only videos they are 2 and 3. With neither, the
        // check row becomes 2. The picture text gets no number prefix here.
        int label = 2;

        labelVideo = 2;
        // Rows with nothing to upload are hidden together with their borders.
        if (total == 0) {
            mPictureLine.setVisibility(View.GONE);
            mPictureLineBorder.setVisibility(View.GONE);
        } else {
            mPictureText.setText(String.format(getString(R.string.uploading_pictures),
                    "" + current, "" + total));

            labelVideo++;
            label++;
        }

        if (totalVideo == 0) {
            mVideoLine.setVisibility(View.GONE);
            mVideoLineBorder.setVisibility(View.GONE);
        } else {
            mVideoText.setText((labelVideo) + ". " + String.format(getString(R.string.uploading_videos),
                    "" + currentVideo, "" + totalVideo));
            label++;
        }

        // Prefixes the check row's existing layout text with its number, so this must run only
        // once per view.
        mCheckText.setText((label) + ". " + mCheckText.getText().toString());

        // Swaps the loading spinner for the stage rows once the labels are ready.
        mProgress.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
        // Rows for stages before the saved one are marked done. Stages that make network calls
        // acquire the wake lock first, because their failure paths release it. FINISH_CHECK only
        // redraws the completed state.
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
                mConnectionChecked.setVisibility(View.VISIBLE);
                mPictureChecked.setVisibility(View.VISIBLE);
                mVideoChecked.setVisibility(View.VISIBLE);
                finishCheck(true, finishCheckIdentifier);
                break;
            // A fresh dialog (step 0) or a saved CHECK_CONNECTION starts from the beginning.
            case CHECK_CONNECTION:
            default:
                startConnectionCheck();
                break;
        }
    }

    /**
     * Highlights the connection row at 20sp bold and resets the other rows to 17sp normal, then
     * probes the session with a profile request.
     */
    public void startConnectionCheck() {
        // Skipped when not attached, because the request below needs a context.
        if (!isAdded()) {
            return;
        }

        wakeLock.acquire();

        mConnectionFailed.setVisibility(View.GONE);
        mConnectionChecked.setVisibility(View.GONE);
        mConnectionProgress.setVisibility(View.VISIBLE);
        mConnectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mConnectionText.setTypeface(null, Typeface.BOLD);
        mPictureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mPictureText.setTypeface(null, Typeface.NORMAL);
        mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mVideoText.setTypeface(null, Typeface.NORMAL);
        mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mCheckText.setTypeface(null, Typeface.NORMAL);

        // A 401 marks the connection failed and opens the login dialog. Any other response passes
        // only if it is 2xx. If no fragment manager is available, a 401 falls to the second branch
        // and also fails.
        ClaireApplication.getAuthClient(requireContext())
                .getMe(new Object()).enqueue(new Callback<Envelope<User>>() {
            @Override
            public void onResponse(Call<Envelope<User>> call,
                                   Response<Envelope<User>> response) {

                // The callback can arrive after the fragment has left its activity; returning here
                // avoids touching views or calling requireContext.
                if (!isAdded()) {
                    return;
                }

                if (response.code() == 401 && getFragmentManager() != null) {
                    finishConnectionTest(false);
                    DialogFragment newFragment = new LoginDialog();
                    newFragment.show(getFragmentManager(), "LoginDialog");
                } else {
                    finishConnectionTest(response.isSuccessful());
                }
            }

            @Override
            public void onFailure(Call<Envelope<User>> call,
                                  Throwable t) {

                if (!isAdded()) {
                    return;
                }

                // A canceled call returns silently, leaving the row in progress without showing
                // retry.
                if (call.isCanceled()) {
                    return;
                }

                Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();

                finishConnectionTest(false);
            }
        });
    }

    /**
     * On success the connection row is un-highlighted and the picture stage starts. On failure
     * only retry is offered, since no request or response text was stored for this stage.
     */
    public void finishConnectionTest(boolean succeed) {
        mConnectionProgress.setVisibility(View.GONE);
        if (succeed) {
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

    /**
     * Records the stage before any work so a saved state resumes here, then resets the picture row
     * to in-progress.
     */
    public void startUploadingPicture() {
        step = UPLOAD_PICTURES;

        mPictureFailed.setVisibility(View.GONE);
        mPictureChecked.setVisibility(View.GONE);
        mPictureProgress.setVisibility(View.VISIBLE);
        mPictureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mPictureText.setTypeface(null, Typeface.BOLD);

        uploadNextPicture();
    }

    /**
     * Uploads one picture per call. The success callback calls this method again, so uploads run
     * strictly one after another until current reaches total. A total of 0 goes straight to the
     * success branch.
     */
    public void uploadNextPicture() {
        if (current < total) {
            // Upload next picture
            // Find the next picture
            if (mListener == null) {
                setError(new Exception("mListener is null in uploadNextPicture"));
                finishPictureUpload(false);
                return;
            }

            Map<String, Object> carPicture = new HashMap<>();
            Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> pictures = mListener.getPictures();

            // Looks for an entry with a non-empty path and an empty URL. The break leaves only the
            // innermost loop, so the outer loops keep scanning and each later pending entry
            // overwrites the keys. The entry uploaded is the last pending one in iteration order.
            if (pictures != null) {
                for (int groupID : pictures.keySet()) {
                    if (pictures.get(groupID) != null) {
                        for (int questionID : pictures.get(groupID).keySet()) {
                            if (pictures.get(groupID).get(questionID) != null) {
                                for (int axleID : pictures.get(groupID).get(questionID).keySet()) {
                                    if (pictures.get(groupID).get(questionID).get(axleID) != null) {
                                        for (int positionID : pictures.get(groupID).get(questionID).get(axleID).keySet()) {
                                            if (pictures.get(groupID).get(questionID).get(axleID).get(positionID) != null) {
                                                for (String path : pictures.get(groupID).get(questionID).get(axleID).get(positionID).keySet()) {
                                                    if (path != null && !path.equals("")) {
                                                        String url = pictures.get(groupID).get(questionID).get(axleID).get(positionID).get(path);
                                                        if (url == null || url.equals("")) {
                                                            carPicture.put("groupID", groupID);
                                                            carPicture.put("questionID", questionID);
                                                            carPicture.put("axleID", axleID);
                                                            carPicture.put("positionID", positionID);
                                                            carPicture.put("path", path);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The counters say a picture is still due, but the maps hold none pending, so the
            // stage fails and retry is offered.
            if (carPicture.size() < 1) {
                // Couldn't find the next picture, probably all pictures are already uploaded
                finishPictureUpload(false);
                return;
            }

            try {
                // Returns without any failure UI when detached, because requireContext below would
                // throw.
                if (!isAdded()) {
                    return;
                }

                File filePic = new File((String) carPicture.get("path"));

                Location location = ClaireApplication.getLocation(requireContext());
                Appointment appointment = ClaireApplication.getAppointment(requireContext());

                // Builds the storage folder sent with the file as "<location id>_<location
                // name>/<bucket path>/<appointment id>_<wo_nr>". With location 7 named Main and no
                // appointment the result is "7_Main/unknown". With neither it is
                // "unknown/unknown".
                String org = "unknown";

                if (location != null) {
                    org = location.getId() + "_" + location.getName();
                }

                if (appointment == null) {
                    org += "/unknown";
                } else {
                    org += "/" + appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();
                }

                // Multipart request: the file part is named "file" with type image/jpeg, followed
                // by the folder path as a plain-text part.
                ClaireApplication.getClientV2(requireContext())
                        .uploadQuestionResultFile(
                                MultipartBody.Part.createFormData("file", filePic.getName(),
                                        RequestBody.create(MediaType.parse("image/jpeg"), filePic)),
                                RequestBody.create(MediaType.parse("text/plain"), org)).enqueue(new Callback<Envelope<Url>>() {
                    @Override
                    public void onResponse(Call<Envelope<Url>> call,
                                           Response<Envelope<Url>> response) {

                        if (!isAdded()) {
                            return;
                        }

                        // The body is null for non-2xx responses, so url is null then and the
                        // success branch is skipped.
                        Url url = response.body() == null ? null : response.body().getData(new Url());

                        // A 401 here marks the connection row failed rather than the picture row,
                        // then opens the login dialog; retry restarts from the connection check.
                        if (response.code() == 401 && getFragmentManager() != null) {
                            finishConnectionTest(false);
                            DialogFragment newFragment = new LoginDialog();
                            newFragment.show(getFragmentManager(), "LoginDialog");
                        } else if (response.isSuccessful() && url != null) {
                            // Update mListener
                            if (mListener == null) {
                                setError(new Exception("mListener is null in uploadNextPicture"));
                                finishPictureUpload(false);
                                return;
                            }

                            // Counts the upload and refreshes the row text before telling the
                            // host. The next scan skips this entry only if the host's map now
                            // holds its URL.
                            current++;
                            mPictureText.setText(String.format(getString(R.string.uploading_pictures),
                                    "" + current, "" + total));

                            mListener.pictureUploaded((Integer) carPicture.get("groupID"),
                                    (Integer) carPicture.get("questionID"),
                                    (Integer) carPicture.get("axleID"),
                                    (Integer) carPicture.get("positionID"),
                                    (String) carPicture.get("path"), url.getUrl());

                            // Run again to upload next picture until finished
                            uploadNextPicture();
                        } else {
                            // Non-2xx responses and 2xx responses without a URL both store the
                            // exchange for the error-details dialog and fail the stage.
                            setError(call, response);
                            finishPictureUpload(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<Envelope<Url>> call, Throwable t) {

                        if (!isAdded()) {
                            return;
                        }

                        // A canceled call returns silently with no failure shown, as in the
                        // connection check.
                        if (call.isCanceled()) {
                            return;
                        }

                        setError(call, t);
                        Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                        finishPictureUpload(false);
                    }
                });
            } catch (OutOfMemoryError e) {
                setError(e);
                Toast.makeText(getActivity(), getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
                finishPictureUpload(false);
            } catch (Exception e) {
                setError(e);
                Toast.makeText(getActivity(), getString(R.string.retry), Toast.LENGTH_SHORT).show();
                finishPictureUpload(false);
            }
        } else {
            finishPictureUpload(true);
        }
    }

    /**
     * On success the picture row is un-highlighted and the video stage starts. On failure both
     * retry and error details are offered and the wake lock is released.
     */
    public void finishPictureUpload(boolean succeed) {
        mPictureProgress.setVisibility(View.GONE);
        if (succeed) {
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

    /**
     * Records the stage before any work so a restored dialog resumes with videos, then highlights
     * the video row.
     */
    public void startUploadingVideo() {
        step = UPLOAD_VIDEOS;

        mVideoFailed.setVisibility(View.GONE);
        mVideoChecked.setVisibility(View.GONE);
        mVideoProgress.setVisibility(View.VISIBLE);
        mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mVideoText.setTypeface(null, Typeface.BOLD);

        uploadNextVideo();
    }

    /**
     * Byte progress for the current video upload. The percentage is appended to the total argument
     * of the format string. With labelVideo 3, one of three done and 42 percent, the text formats
     * with "1" and "3 (42%)". At 100 it shows "Processing" while waiting for the server.
     */
    @Override
    public void onProgressUpdate(int percent) {
        if (isAdded()) {
            mVideoText.setText((labelVideo) + ". " + String.format(getString(R.string.uploading_videos),
                    "" + currentVideo, "" + totalVideo + " (" + ((percent == 100 ? "Processing" : percent + "%") + ")"))
            );
        }
    }

    /**
     * Same one-at-a-time chain as uploadNextPicture, using the video maps and counters. Only
     * OutOfMemoryError is caught around the request here, so other exceptions propagate to the
     * caller.
     */
    public void uploadNextVideo() {
        if (currentVideo < totalVideo) {
            // Upload next video
            // Find the next video
            if (mListener == null) {
                setError(new Exception("mListener is null in uploadNextVideo"));
                finishVideoUpload(false);
                return;
            }

            Map<String, Object> carVideo = new HashMap<>();
            Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> videos = mListener.getVideos();

            // Same scan as for pictures; the last pending entry in iteration order ends up in
            // carVideo.
            if (videos != null) {
                for (int groupID : videos.keySet()) {
                    if (videos.get(groupID) != null) {
                        for (int questionID : videos.get(groupID).keySet()) {
                            if (videos.get(groupID).get(questionID) != null) {
                                for (int axleID : videos.get(groupID).get(questionID).keySet()) {
                                    if (videos.get(groupID).get(questionID).get(axleID) != null) {
                                        for (int positionID : videos.get(groupID).get(questionID).get(axleID).keySet()) {
                                            if (videos.get(groupID).get(questionID).get(axleID).get(positionID) != null) {
                                                for (String path : videos.get(groupID).get(questionID).get(axleID).get(positionID).keySet()) {
                                                    if (path != null && !path.equals("")) {
                                                        String url = videos.get(groupID).get(questionID).get(axleID).get(positionID).get(path);
                                                        if (url == null || url.equals("")) {
                                                            carVideo.put("groupID", groupID);
                                                            carVideo.put("questionID", questionID);
                                                            carVideo.put("axleID", axleID);
                                                            carVideo.put("positionID", positionID);
                                                            carVideo.put("path", path);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // No pending video remains although the counters expect one, so the stage fails.
            if (carVideo.size() < 1) {
                // Couldn't find the next video, probably all videos are already uploaded
                finishVideoUpload(false);
                return;
            }

            try {
                //Create a new progress request body using the UploadProgressCallback.
                if (!isAdded()) {
                    return;
                }

                File fileVideo = new File((String) carVideo.get("path"));
                // Wrapping the file in ProgressRequestBody with this dialog as callback is what
                // drives onProgressUpdate during the upload.
                RequestBody fbody00 = new ProgressRequestBody(fileVideo, this);

                Location location = ClaireApplication.getLocation(requireContext());
                Appointment appointment = ClaireApplication.getAppointment(requireContext());

                String org = "unknown";

                // Same folder path as for pictures: location id and name, then bucket path and
                // appointment id with wo_nr, or "unknown" parts.
                if (location != null) {
                    org = location.getId() + "_" + location.getName();
                }

                if (appointment == null) {
                    org += "/unknown";
                } else {
                    org += "/" + appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();
                }

                ClaireApplication.getClientV2(requireContext())
                        .uploadQuestionResultFile(
                                MultipartBody.Part.createFormData("file", fileVideo.getName(), fbody00),
                                RequestBody.create(MediaType.parse("text/plain"), org)).enqueue(new Callback<Envelope<Url>>() {
                    @Override
                    public void onResponse(Call<Envelope<Url>> call,
                                           Response<Envelope<Url>> response) {

                        if (!isAdded()) {
                            return;
                        }

                        Url url = response.body() == null ? null : response.body().getData(new Url());

                        // A 401 marks the connection row failed and opens the login dialog, as for
                        // pictures.
                        if (response.code() == 401 && getFragmentManager() != null) {
                            finishConnectionTest(false);
                            DialogFragment newFragment = new LoginDialog();
                            newFragment.show(getFragmentManager(), "LoginDialog");
                        } else if (response.isSuccessful() && url != null) {
                            // Update mListener
                            if (mListener == null) {
                                setError(new Exception("mListener is null in uploadNextPicture"));
                                finishVideoUpload(false);
                                return;
                            }

                            // Counts the upload, restores the row text without the percentage and
                            // notifies the host before scanning for the next video.
                            currentVideo++;
                            mVideoText.setText((labelVideo) + ". " + String.format(getString(R.string.uploading_videos),
                                    "" + currentVideo, "" + totalVideo));

                            mListener.videoUploaded((Integer) carVideo.get("groupID"),
                                    (Integer) carVideo.get("questionID"),
                                    (Integer) carVideo.get("axleID"),
                                    (Integer) carVideo.get("positionID"),
                                    (String) carVideo.get("path"), url.getUrl());

                            // Run again to upload next video until finished
                            uploadNextVideo();
                        } else {
                            // Stores the failed exchange for the error-details dialog and fails
                            // the stage.
                            setError(call, response);
                            finishVideoUpload(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<Envelope<Url>> call,
                                          Throwable t) {

                        if (!isAdded()) {
                            return;
                        }

                        if (call.isCanceled()) {
                            return;
                        }

                        setError(call, t);
                        Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                        finishVideoUpload(false);
                    }
                });
            } catch (OutOfMemoryError e) {
                setError(e);
                Toast.makeText(getActivity(), getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
                finishVideoUpload(false);
            }
        } else {
            finishVideoUpload(true);
        }
    }

    /**
     * On success the video row is un-highlighted and the check is sent. On failure retry and error
     * details are shown and the wake lock is released.
     */
    public void finishVideoUpload(boolean succeed) {
        mVideoProgress.setVisibility(View.GONE);
        if (succeed) {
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

    /**
     * Records the check stage and highlights its row. When the host reports failedCarDialog, it
     * first sends the host's appointment update and submits the check only if that call succeeds;
     * otherwise it submits at once.
     */
    public void sendCheck() {
        step = UPLOAD_CHECK;

        mCheckChecked.setVisibility(View.GONE);
        mCheckFailed.setVisibility(View.GONE);
        mCheckProgress.setVisibility(View.VISIBLE);
        mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mCheckText.setTypeface(null, Typeface.BOLD);

        // A new check is offered only in CAR_CHECK mode, so the button is hidden here before the
        // result is known.
        if (mode == EXTRA_CHECK || mode == QUALITY_CHECK) {
            newCheckButton.setVisibility(View.GONE);
        }

        // Fails with identifier 0 when there is no host, since both request bodies come from it.
        if (mListener == null) {
            setError(new Exception("mListener is null in sendCheck"));
            finishCheck(false, 0);
        } else {
            if (mListener.failedCarDialog()) {
                if (!isAdded()) {
                    return;
                }

                ClaireApplication.getClientV2(requireContext())
                        .appointmentUpdate(mListener.getCarDialogBody())
                        .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {

                        if (!isAdded()) {
                            return;
                        }

                        // A 401 stores the exchange, fails the check and opens the login dialog;
                        // other non-2xx responses fail without the login prompt.
                        if (response.code() == 401 && getFragmentManager() != null) {
                            setError(call, response);
                            finishCheck(false, 0);
                            DialogFragment newFragment = new LoginDialog();
                            newFragment.show(getFragmentManager(), "LoginDialog");
                        } else if (!response.isSuccessful()) {
                            setError(call, response);
                            finishCheck(false, 0);
                        } else {
                            sendCarRequest();
                        }
                    }

                    // Unlike the upload stages, there is no canceled-call test here, so a canceled
                    // call is reported as a failure.
                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {

                        if (!isAdded()) {
                            return;
                        }

                        Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                        setError(call, t);
                        finishCheck(false, 0);
                    }
                });
            } else {
                sendCarRequest();
            }
        }
    }

    /**
     * Submits the host's check body. On a 2xx response it tries to add a note to the pin, with
     * identifier 0.
     */
    public void sendCarRequest() {
        if (mListener == null) {
            setError(new Exception("mListener is null in sendCarRequest"));
            finishCheck(false, 0);
        } else {
            if (!isAdded()) {
                return;
            }

            ClaireApplication.getClientV2(requireContext())
                    .createCheck(mListener.getCheckBody())
                    .enqueue(new Callback<Object>() {
                        @Override
                        public void onResponse(Call<Object> call, Response<Object> response) {

                            if (!isAdded()) {
                                return;
                            }

                            // Same 401 and non-2xx handling as the appointment update before it.
                            if (response.code() == 401 && getFragmentManager() != null) {
                                setError(call, response);
                                finishCheck(false, 0);
                                DialogFragment newFragment = new LoginDialog();
                                newFragment.show(getFragmentManager(), "LoginDialog");
                            } else if (!response.isSuccessful()) {
                                setError(call, response);
                                finishCheck(false, 0);
                            } else {
                                logCheckInPin(0);
                            }
                        }

                        @Override
                        public void onFailure(Call<Object> call, Throwable t) {
                            if (!isAdded()) {
                                return;
                            }

                            Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                            setError(call, t);
                            finishCheck(false, 0);
                        }
                    });
        }
    }

    /**
     * Stores the request line and, for the response, the throwable's message followed by its
     * string form.
     */
    private void setError(Call call, Throwable error) {
        errorRequest = call.request().toString();
        errorResponse = error.getMessage() + ";\n\n\n" + error.toString();
    }

    /**
     * Stores the raw response summary, then appends the error body and the raw body when they can
     * be read. Each read is wrapped alone, so a null body or a body that can't be read again drops
     * only that part.
     */
    private void setError(Call call, Response response) {
        errorRequest = call.request().toString();
        errorResponse = response.raw().toString();
        try {
            errorResponse += "\n\n" + "\n" + response.errorBody().string();
        } catch (Exception e) {
        }
        try {
            errorResponse += ";\n\n\n" + response.raw().body().string();
        } catch (Exception e) {
        }
    }

    /**
     * For failures without a call, the message goes into the request field and the response stays
     * empty.
     */
    private void setError(Exception error) {
        errorRequest = error.getMessage();
        errorResponse = "";
    }

    private void setError(Error error) {
        errorRequest = error.getMessage();
        errorResponse = "";
    }

    /**
     * Adds a note to the newest pin of the intervention linked to the current checklist, then
     * reports success. A missing checklist, intervention id, appointment or pin skips the note but
     * still finishes the check as a success.
     */
    public void logCheckInPin(int identifier) {
        final Checklist checklist = ClaireApplication.getChecklist(getContext());

        if (checklist == null) {
            finishCheck(true, identifier);
            return;
        }

        Integer interventionId = checklist.get_intervention_id();

        if (interventionId == null) {
            finishCheck(true, identifier);
            return;
        }

        Integer pinId = null;

        Appointment appointment = ClaireApplication.getAppointment(getContext());
        if (appointment == null) {
            finishCheck(true, identifier);
            return;
        }

        List<Intervention> interventions = appointment.getInterventions();
        // Stops at the first intervention whose id matches, whether or not it is pinned, so a
        // later duplicate id is never looked at.
        for (Intervention intervention : interventions) {
            if (intervention.getId() != interventionId.intValue()) {
                continue;
            }

            if (intervention.isPinned() && intervention.getPin_history().size() > 0) {
                // Newest pin first
                Collections.sort(intervention.getPin_history(), (first, second) -> second.getCreated_on().compareTo(first.getCreated_on()));
                pinId = intervention.getPin_history().get(0).getId();
                break;
            }
            break;
        }

        if (pinId == null) {
            finishCheck(true, identifier);
            return;
        }

        // The note text is the "check completed" string, a space and the checklist's name.
        Map<String, Object> body = new HashMap<>();
        body.put("id", pinId);
        body.put("note", getString(R.string.pin_check_completed) + " " + checklist.getName());

        // The note's outcome does not affect the result: both the response and the failure finish
        // the check as a success.
        ClaireApplication.getAppointmentClient(getContext()).addPinNote(body).enqueue(new Callback<Envelope<Pin>>() {
            @Override
            public void onResponse(Call<Envelope<Pin>> call,
                                   Response<Envelope<Pin>> response) {
                finishCheck(true, identifier);
            }

            @Override
            public void onFailure(Call<Envelope<Pin>> call, Throwable t) {
                finishCheck(true, identifier);
            }
        });
    }

    /**
     * On success the step and identifier are stored before the activity check, so a dialog restored
     * afterwards resumes at FINISH_CHECK with this identifier. The view changes run on the UI
     * thread, so this may be called from any thread.
     */
    public void finishCheck(boolean succeed, int identifier) {
        if (succeed) {
            step = FINISH_CHECK;
            finishCheckIdentifier = identifier;
        }
        // Without an activity only the saved state changes; the views are updated when a restored
        // dialog runs updateView.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCheckProgress.setVisibility(View.GONE);
                if (succeed) {
                    mCheckChecked.setVisibility(View.VISIBLE);
                    mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    mCheckText.setTypeface(null, Typeface.NORMAL);

                    // Deletes the saved progress file for this appointment so the finished check
                    // isn't offered again from stored state.
                    Appointment appointment = ClaireApplication.getAppointment(getContext());

                    if (appointment != null) {
                        ProgressHelper.DeletedSavedStateFile(getContext(), appointment.getId());
                    }

                    // Delete all images and videos
                    try {
                        for (File mImageFile : PhotoHelper.getImageFiles(getContext(), appointment.getId())) {
                            try {
                                mImageFile.delete();
                            } catch (Exception e) {
                            }
                        }
                        for (File mImageFile : PhotoHelper.getVideoFiles(getContext(), appointment.getId())) {
                            try {
                                mImageFile.delete();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Resume cases sent to the host: 1 home, 2 detail page, 3 new check, 4 check
                    // in. Each passes the identifier from this success.
                    homeButton.setOnClickListener(view -> closeDialog(identifier, 1));
                    detailPageButton.setOnClickListener(view -> closeDialog(identifier, 2));
                    newCheckButton.setOnClickListener(view -> closeDialog(identifier, 3));
                    checkInButton.setOnClickListener(view -> closeDialog(identifier, 4));
                    // Shows the completion area, which holds these buttons, only after they have
                    // listeners.
                    goBackToSection.setVisibility(View.VISIBLE);
                } else {
                    // Failure keeps the dialog open with retry and error details, and drops the
                    // wake lock because no more work is running.
                    mCheckFailed.setVisibility(View.VISIBLE);
                    positiveButton.setVisibility(View.VISIBLE);
                    errorButton.setVisibility(View.VISIBLE);
                    wakeLock.release();
                }
            }
        });
    }

    /**
     * Closes the dialog once the host has handled the chosen resume case. The host's
     * finishCarCheck may refuse, which keeps the dialog open.
     */
    public void closeDialog(int identifier, int resumeCase) {
        // While paused, the close is retried every 1300 ms on the current thread's looper until
        // the fragment resumes. The wake lock is dropped while waiting so the device may sleep.
        if (paused) {
            // Make a handler that throws a runnable in the future
            final Handler handler = new Handler();
            final int timeDelayed = 1300;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeDialog(identifier, resumeCase);
                }
            }, timeDelayed);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return;
        }

        // Takes the lock back if the paused branch or an earlier failure released it, so the
        // release at the end always has a lock to release.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        if (mListener != null) {
            // A false result from the host means the resume case can't go ahead, so the dialog
            // stays open.
            if (!mListener.finishCarCheck(identifier, resumeCase)) {
                // No way to continue
                wakeLock.release();
                return;
            }
        }

        // dismiss can throw IllegalStateException, for example after the activity's state has been
        // saved; that is ignored and the lock is still released.
        try {
            dismiss();
        } catch (IllegalStateException e) {
        }
        wakeLock.release();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag lets any pending delayed closeDialog go through on its next try.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Setting the flag makes closeDialog defer instead of dismissing while the fragment isn't
        // in the foreground.
        paused = true;
    }
}
