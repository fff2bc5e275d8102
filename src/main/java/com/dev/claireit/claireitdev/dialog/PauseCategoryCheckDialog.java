/*
 * Runs a non-cancelable progress dialog that finishes pausing an appointment's check in four
 * steps: a connection test, the upload of each pending picture, the upload of each pending video,
 * and the upload of the saved check progress followed by the pause request. Each step starts from
 * the success branch of the previous step's finish method, and each upload callback calls the next
 * upload, so requests go out one after another. The host activity, through
 * PauseCategoryCheckDialogInterface, supplies the nested picture and video maps, the progress file
 * and the pause body, and is told about each uploaded file and about the end. When a step fails,
 * the retry and cancel buttons appear; retry starts again at the connection test but keeps the
 * counters, so finished uploads are not repeated. A partial wake lock is held while the chain runs
 * and released whenever it stops.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Url;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.util.PhotoHelper;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.util.ProgressRequestBody;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements UploadProgressCallback so that ProgressRequestBody can report the percentage of a
 * streamed upload to onProgressUpdate.
 */
public class PauseCategoryCheckDialog extends DialogFragment implements ProgressRequestBody.UploadProgressCallback {
    /**
     * Host activity, set in onAttach and cleared in onDetach; several steps fail at once when it
     * is null.
     */
    private PauseCategoryCheckDialogInterface mListener;
    /**
     * Pictures that have a file path or a URL, counted once in onCreateDialog; current starts at
     * those that already hold a URL and grows with each upload, and the picture step ends when
     * current reaches total.
     */
    private int total = 0;
    private int current = 0;
    /**
     * Same pair of counts for videos, driving uploadNextVideo.
     */
    private int totalVideo = 0;
    private int currentVideo = 0;
    /**
     * Step number written before the video text: 2 without pictures, 3 with them; kept in a field
     * because onProgressUpdate and the upload callback rewrite that text later.
     */
    private int labelVideo;
    private Button positiveButton;
    private Button negativeButton;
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
     * Created in onCreateView and acquired when the connection check starts; released on a failed
     * step, a canceled call, detach, or close.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * True between onPause and onResume; closePauseCheckDialog waits while it is set.
     */
    private boolean paused = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement the interface; a failed cast is rethrown with a message that
            // names the context.
            mListener = (PauseCategoryCheckDialogInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PauseCategoryCheckDialogInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the lock if a chain is still running when the fragment leaves, because later
        // callbacks return early on isAdded() and never reach their own release.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Code that runs after this sees a null listener and takes its failure path.
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches do not close the dialog, so it closes only through the
        // cancel button or after the whole chain succeeds.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_pause_check, null);

        builder.setView(layout)
                .setTitle(R.string.title_dialog_progress_upload)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog d = builder.create();

        // Showing the dialog makes it install its layout, so the lookups below can find the
        // inflated views.
        d.show();

        RelativeLayout mPictureLine = d.findViewById(R.id.pictureLine);
        RelativeLayout mVideoLine = d.findViewById(R.id.videoLine);
        TextView pictureLineBorder = d.findViewById(R.id.pictureLineBorder);
        TextView videoLineBorder = d.findViewById(R.id.videoLineBorder);
        mConnectionProgress = d.findViewById(R.id.progressBarConnection);
        mPictureProgress = d.findViewById(R.id.progressBarPictures);
        mVideoProgress = d.findViewById(R.id.progressBarVideos);
        mCheckProgress = d.findViewById(R.id.progressBarCheck);
        mConnectionText = d.findViewById(R.id.textConnection);
        mPictureText = d.findViewById(R.id.textPictures);
        mVideoText = d.findViewById(R.id.textVideos);
        mCheckText = d.findViewById(R.id.textCheck);
        mConnectionChecked = d.findViewById(R.id.connectionChecked);
        mPictureChecked = d.findViewById(R.id.pictureChecked);
        mVideoChecked = d.findViewById(R.id.videoChecked);
        mCheckChecked = d.findViewById(R.id.checkChecked);
        mConnectionFailed = d.findViewById(R.id.connectionFailed);
        mPictureFailed = d.findViewById(R.id.pictureFailed);
        mVideoFailed = d.findViewById(R.id.videoFailed);
        mCheckFailed = d.findViewById(R.id.checkFailed);

        if (mListener == null) {
            finishConnectionTest(false);
            return d;
        }

        // The map nests group, question, hub and position IDs down to a map from local file path
        // to uploaded URL; an entry with a path but an empty or null URL is a file still to
        // upload.
        Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> pictures = mListener.getPictures();

        if (pictures != null) {
            for (Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> group : pictures.values()) {
                if (group == null) {
                    continue;
                }
                for (Map<Integer, Map<Integer, Map<String, String>>> questions : group.values()) {
                    if (questions == null) {
                        continue;
                    }
                    for (Map<Integer, Map<String, String>> hubs : questions.values()) {
                        if (hubs == null) {
                            continue;
                        }
                        for (Map<String, String> question : hubs.values()) {
                            if (question == null) {
                                continue;
                            }
                            for (String path : question.keySet()) {
                                String url = question.get(path);
                                // Entries with neither a path nor a URL are ignored; every other
                                // entry counts toward total, and those that already hold a URL
                                // count as done. Example: entries (a.jpg, empty), (b.jpg, some
                                // URL) and (empty, empty) give total 2 and current 1.
                                if ((path == null || path.equals("")) && (url == null || url.equals("")) ) {
                                    continue;
                                }
                                total++;
                                if(url != null && !url.equals("")){
                                    current++;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Videos are counted the same way into totalVideo and currentVideo.
        Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> videos = mListener.getVideos();

        if (videos != null) {
            for (Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> group : videos.values()) {
                if (group == null) {
                    continue;
                }
                for (Map<Integer, Map<Integer, Map<String, String>>> questions : group.values()) {
                    if (questions == null) {
                        continue;
                    }
                    for (Map<Integer, Map<String, String>> hubs : questions.values()) {
                        if (hubs == null) {
                            continue;
                        }
                        for (Map<String, String> question : hubs.values()) {
                            if (question == null) {
                                continue;
                            }
                            for (String path : question.keySet()) {
                                String url = question.get(path);
                                if ((path == null || path.equals("")) && (url == null || url.equals("")) ) {
                                    continue;
                                }
                                totalVideo++;
                                if(url != null && !url.equals("")){
                                    currentVideo++;
                                }
                            }
                        }
                    }
                }
            }
        }

        int label = 2;
        labelVideo = 2;

        if (total == 0) {
            // A step with nothing to upload is hidden along with its border; its upload method
            // still runs later but succeeds at once, because 0 >= 0.
            mPictureLine.setVisibility(View.GONE);
            pictureLineBorder.setVisibility(View.GONE);
        } else {
            mPictureText.setText(String.format(getString(R.string.uploading_pictures), "" + current, "" + total));
            label++;
            labelVideo++;
        }

        if (totalVideo == 0) {
            mVideoLine.setVisibility(View.GONE);
            videoLineBorder.setVisibility(View.GONE);
        } else {
            mVideoText.setText(labelVideo + ". " + String.format(getString(R.string.uploading_videos), "" + currentVideo, "" + totalVideo));
            label++;
        }

        // Puts the computed step number in front of the check line's existing text.
        mCheckText.setText(label + ". " + mCheckText.getText().toString());

        return d;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // getDialog() returns the AlertDialog that onCreateDialog built and showed, so its buttons
        // can be fetched; without a dialog nothing is wired up and no check starts.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            positiveButton = (Button) d.getButton(Dialog.BUTTON_POSITIVE);
            negativeButton = (Button) d.getButton(Dialog.BUTTON_NEGATIVE);
            // Both buttons stay hidden while a step runs and appear only when a finish method
            // reports failure.
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
            // A listener set on the button view replaces AlertDialog's own click handling, so
            // retry keeps the dialog open. The counters are not reset: after a failure at 3 of 5
            // pictures, retry uploads only the remaining 2.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positiveButton.setVisibility(View.GONE);
                    negativeButton.setVisibility(View.GONE);
                    startConnectionCheck();
                }
            });

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the dialog without calling the listener's finishPauseCheck, unlike
                    // closePauseCheckDialog.
                    d.dismiss();
                }
            });

            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running so the upload chain can go on while the screen
            // is off.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "claire:CarCheckUploadProgressWakeLock");

            // The whole chain starts on its own as soon as the view is created.
            startConnectionCheck();
        }
        return v;
    }

    public void startConnectionCheck() {
        // Returns when the fragment is not attached, because requireContext() below would throw.
        if(!isAdded()){
            return;
        }
        // Acquired with no timeout; every finish method's failure branch, a canceled call and a
        // successful close each release it.
        wakeLock.acquire();
        mConnectionFailed.setVisibility(View.GONE);
        mConnectionChecked.setVisibility(View.GONE);
        mConnectionProgress.setVisibility(View.VISIBLE);
        // The active step is shown at 20sp in bold and the other lines go back to 17sp normal;
        // each finish method restores its own line on success.
        mConnectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mConnectionText.setTypeface(null, Typeface.BOLD);
        mPictureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mPictureText.setTypeface(null, Typeface.NORMAL);
        mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mVideoText.setTypeface(null, Typeface.NORMAL);
        mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mCheckText.setTypeface(null, Typeface.NORMAL);

        // Fetching the current user serves as the connection and login test; the response body is
        // not used.
        ClaireApplication.getAuthClient(requireContext()).getMe(new Object()).enqueue(new Callback<Envelope<User>>() {
            @Override
            public void onResponse(Call<Envelope<User>> call, Response<Envelope<User>> response) {
                if(!isAdded()){
                    return;
                }
                // A 401 marks the step failed and opens LoginDialog, so the user can sign in and
                // then press retry.
                if (response.code() == 401 && getFragmentManager() != null) {
                    finishConnectionTest(false);
                    LoginDialog loginDialog = new LoginDialog();
                    loginDialog.show(getFragmentManager(), "LoginDialog");
                } else {
                    // Any other status passes only if it is in the 2xx range.
                    finishConnectionTest(response.isSuccessful());
                }
            }

            @Override
            public void onFailure(Call<Envelope<User>> call, Throwable t) {
                if(!isAdded()){
                    return;
                }
                // A canceled call leaves the step's display as it is and only gives up the wake
                // lock.
                if (call.isCanceled()) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                finishConnectionTest(false);
            }
        });
    }

    /**
     * On success, moves on to the pictures; on failure, shows the failure mark and both buttons
     * and ends this run of the chain.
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
            negativeButton.setVisibility(View.VISIBLE);

            // Releases the lock taken in startConnectionCheck; retry acquires it again.
            wakeLock.release();
        }
    }

    public void startUploadingPicture() {
        mPictureFailed.setVisibility(View.GONE);
        mPictureChecked.setVisibility(View.GONE);
        mPictureProgress.setVisibility(View.VISIBLE);
        mPictureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mPictureText.setTypeface(null, Typeface.BOLD);
        // Starts the picture loop; each successful upload callback calls uploadNextPicture again
        // for the next file.
        uploadNextPicture();
    }

    public void uploadNextPicture() {
        // The counters decide when the step is done, not the map: once current reaches total the
        // step succeeds, including when total is 0.
        if (current >= total) {
            finishPictureUpload(true);
            return;
        }

        if (mListener == null) {
            finishPictureUpload(false);
            return;
        }

        // Holds the IDs and path of one pending picture as a mixed-type map that the callback
        // below can read.
        final Map<String, Object> picture = new HashMap<>();
        Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> pictures = mListener.getPictures();

        if (pictures != null) {
            // Walks the same nesting as onCreateDialog, skipping null branches and empty paths.
            // The break leaves only the innermost loop, so when several entries are pending, the
            // last one reached in iteration order is the one uploaded.
            for (int groupID : pictures.keySet()) {
                if (pictures.get(groupID) == null) {
                    continue;
                }
                for (int questionID : pictures.get(groupID).keySet()) {
                    if (pictures.get(groupID).get(questionID) == null) {
                        continue;
                    }
                    for (int hubID : pictures.get(groupID).get(questionID).keySet()) {
                        if (pictures.get(groupID).get(questionID).get(hubID) == null) {
                            continue;
                        }
                        for (int positionID : pictures.get(groupID).get(questionID).get(hubID).keySet()) {
                            if (pictures.get(groupID).get(questionID).get(hubID).get(positionID) == null) {
                                continue;
                            }
                            for (String path : pictures.get(groupID).get(questionID).get(hubID).get(positionID).keySet()) {
                                if ((path == null || path.equals(""))) {
                                    continue;
                                }
                                String url = pictures.get(groupID).get(questionID).get(hubID).get(positionID).get(path);
                                if (url == null || url.equals("")) {
                                    picture.put("groupID", groupID);
                                    picture.put("questionID", questionID);
                                    picture.put("axleID", hubID);
                                    picture.put("positionID", positionID);
                                    picture.put("path", path);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // The counters say pictures remain, but the scan found none pending, so the step fails
        // instead of looping.
        if (picture.size() < 1) {
            finishPictureUpload(false);
            return;
        }

        try {
            if(!isAdded()){
                return;
            }
            File file = new File((String) picture.get("path"));
            Location location = ClaireApplication.getLocation(requireContext());
            Appointment appointment = ClaireApplication.getAppointment(requireContext());
            // The upload folder is the location's ID and name, then the appointment's bucket path,
            // then its ID and work order number. Example: location 7 "North" and appointment 42
            // with bucket path P and work order W1 give 7_North/P/42_W1; with no appointment it is
            // 7_North/unknown.
            String clientBucketName = location == null ? "unknown" : location.getId() + "_" + location.getName();
            String filePath = appointment == null ? clientBucketName + "/unknown" : clientBucketName + "/" + appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();

            // Sends the picture as a JPEG multipart part named "file", with the folder as a
            // plain-text part; the response carries the stored URL.
            ClaireApplication.getClientV2(requireContext()).uploadQuestionResultFile(MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file)), RequestBody.create(MediaType.parse("text/plain"), filePath)).enqueue(new Callback<Envelope<Url>>() {
                @Override
                public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response) {
                    if(!isAdded()){
                        return;
                    }
                    // A success status with no body or no data still fails the step, because url
                    // stays null.
                    Url url = response.body() == null ? null : response.body().getData(new Url());
                    if (response.code() == 401 && getFragmentManager() != null) {
                        finishPictureUpload(false);
                        LoginDialog loginDialog = new LoginDialog();
                        loginDialog.show(getFragmentManager(), "LoginDialog");
                    } else if (response.isSuccessful() && url != null) {
                        if (mListener == null) {
                            finishPictureUpload(false);
                            return;
                        }
                        // Advances the count and the text, then gives the host the path and its
                        // new URL before the next picture is looked up.
                        current++;
                        mPictureText.setText(String.format(getString(R.string.uploading_pictures), "" + current, "" + total));
                        mListener.pictureUploaded((Integer) picture.get("groupID"), (Integer) picture.get("questionID"), (Integer) picture.get("axleID"), (Integer) picture.get("positionID"), (String) picture.get("path"), url.getUrl());
                        uploadNextPicture();
                    } else {
                        finishPictureUpload(false);
                    }
                }

                @Override
                public void onFailure(Call<Envelope<Url>> call, Throwable t) {
                    if(!isAdded()){
                        return;
                    }
                    if (call.isCanceled()) {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    finishPictureUpload(false);
                }
            });
        } catch (OutOfMemoryError e) {
            Toast.makeText(getActivity(), getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
            finishPictureUpload(false);
        } catch (IllegalArgumentException e) {
            // An exception with exactly this message counts the picture as done without uploading
            // it, and the loop goes on; any other IllegalArgumentException fails the step.
            if (e.getMessage().equals("width and height must be > 0")) {
                current++;
                mPictureText.setText(String.format(getString(R.string.uploading_pictures), "" + current, "" + total));
                uploadNextPicture();
            } else {
                Toast.makeText(getActivity(), getString(R.string.retry), Toast.LENGTH_SHORT).show();
                finishPictureUpload(false);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.retry), Toast.LENGTH_SHORT).show();
            finishPictureUpload(false);
        }
    }

    /**
     * Same pattern as finishConnectionTest: on success the video step starts, and on failure the
     * buttons appear and the lock is released.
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
            negativeButton.setVisibility(View.VISIBLE);
            wakeLock.release();
        }
    }

    /**
     * Marks the video line active and starts the video loop.
     */
    public void startUploadingVideo() {
        mVideoFailed.setVisibility(View.GONE);
        mVideoChecked.setVisibility(View.GONE);
        mVideoProgress.setVisibility(View.VISIBLE);
        mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mVideoText.setTypeface(null, Typeface.BOLD);
        uploadNextVideo();
    }

    @Override
    public void onProgressUpdate(int percentage) {
        // A value of 100 is shown as "Processing" instead of a percentage. Example: currentVideo
        // 1, totalVideo 4 and 45 give "1" and "4 (45%)" as the format arguments.
        String progressPercentage = percentage == 100 ? "Processing" : percentage + "%";
        mVideoText.setText(labelVideo + ". " + String.format(getString(R.string.uploading_videos), "" + currentVideo, totalVideo + " (" + progressPercentage + ")"));
    }

    /**
     * Same loop as uploadNextPicture, for videos: counters decide completion, one pending entry is
     * found per call, and each success calls this method again.
     */
    public void uploadNextVideo() {
        if (currentVideo >= totalVideo) {
            finishVideoUpload(true);
            return;
        }

        if (mListener == null) {
            finishVideoUpload(false);
            return;
        }

        final Map<String, Object> video = new HashMap<>();
        Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> videos = mListener.getVideos();

        if (videos != null) {
            for (int groupID : videos.keySet()) {
                if (videos.get(groupID) == null) {
                    continue;
                }
                for (int questionID : videos.get(groupID).keySet()) {
                    if (videos.get(groupID).get(questionID) == null) {
                        continue;
                    }
                    for (int hubID : videos.get(groupID).get(questionID).keySet()) {
                        if (videos.get(groupID).get(questionID).get(hubID) == null) {
                            continue;
                        }
                        for (int positionID : videos.get(groupID).get(questionID).get(hubID).keySet()) {
                            if (videos.get(groupID).get(questionID).get(hubID).get(positionID) == null) {
                                continue;
                            }
                            for (String path : videos.get(groupID).get(questionID).get(hubID).get(positionID).keySet()) {
                                if ((path == null || path.equals(""))) {
                                    continue;
                                }
                                String url = videos.get(groupID).get(questionID).get(hubID).get(positionID).get(path);
                                if (url == null || url.equals("")) {
                                    video.put("groupID", groupID);
                                    video.put("questionID", questionID);
                                    video.put("axleID", hubID);
                                    video.put("positionID", positionID);
                                    video.put("path", path);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (video.size() < 1) {
            finishVideoUpload(false);
            return;
        }


        try {
            if(!isAdded()){
                return;
            }
            File file = new File((String) video.get("path"));
            Location location = ClaireApplication.getLocation(requireContext());
            Appointment appointment = ClaireApplication.getAppointment(requireContext());
            String clientBucketName = location == null ? "unknown" : location.getId() + "_" + location.getName();
            String filePath = appointment == null ? clientBucketName + "/unknown" : clientBucketName + "/" + appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();

            // Streams the video through ProgressRequestBody, which reports percentages to
            // onProgressUpdate while the file is sent.
            ClaireApplication.getClientV2(requireContext()).uploadQuestionResultFile(MultipartBody.Part.createFormData("file", file.getName(), new ProgressRequestBody(file, this)), RequestBody.create(MediaType.parse("text/plain"), filePath)).enqueue(new Callback<Envelope<Url>>() {
                @Override
                public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response) {
                    if(!isAdded()){
                        return;
                    }
                    Url url = response.body() == null ? null : response.body().getData(new Url());
                    if (response.code() == 401 && getFragmentManager() != null) {
                        finishVideoUpload(false);
                        LoginDialog loginDialog = new LoginDialog();
                        loginDialog.show(getFragmentManager(), "LoginDialog");
                    } else if (response.isSuccessful() && url != null) {
                        if (mListener == null) {
                            finishVideoUpload(false);
                            return;
                        }
                        currentVideo++;
                        // Writing the text without a percentage clears the last progress value
                        // shown.
                        mVideoText.setText(labelVideo + ". " + String.format(getString(R.string.uploading_videos), "" + currentVideo, "" + totalVideo));
                        // Tells the host the path and new URL of the uploaded video before the
                        // next one is looked up.
                        mListener.videoUploaded((Integer) video.get("groupID"), (Integer) video.get("questionID"), (Integer) video.get("axleID"), (Integer) video.get("positionID"), (String) video.get("path"), url.getUrl());
                        uploadNextVideo();
                    } else {
                        finishVideoUpload(false);
                    }
                }

                @Override
                public void onFailure(Call<Envelope<Url>> call, Throwable t) {
                    if(!isAdded()){
                        return;
                    }
                    if (call.isCanceled()) {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    finishVideoUpload(false);
                }
            });
        } catch (OutOfMemoryError e) {
            Toast.makeText(getActivity(), getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
            finishVideoUpload(false);
        }
    }

    /**
     * On success, moves on to the final pause step; on failure, shows the buttons and releases the
     * lock.
     */
    public void finishVideoUpload(boolean success) {
        mVideoProgress.setVisibility(View.GONE);

        if (success) {
            mVideoChecked.setVisibility(View.VISIBLE);
            mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            mVideoText.setTypeface(null, Typeface.NORMAL);
            pauseCheck();
        } else {
            mVideoFailed.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            wakeLock.release();
        }
    }

    /**
     * Marks the last line active; the step needs the listener for both the progress file and the
     * pause body.
     */
    public void pauseCheck() {
        mCheckChecked.setVisibility(View.GONE);
        mCheckFailed.setVisibility(View.GONE);
        mCheckProgress.setVisibility(View.VISIBLE);
        mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mCheckText.setTypeface(null, Typeface.BOLD);

        if (mListener == null) {
            finishPauseCheck(false);
        } else {
            uploadProgress();
        }
    }

    /**
     * Uploads the host's saved progress file, then passes the returned URL to sendPausedCheck.
     */
    public void uploadProgress() {
        if(!isAdded()){
            return;
        }
        Location location = ClaireApplication.getLocation(requireContext());
        Appointment appointment = ClaireApplication.getAppointment(requireContext());

        // Unlike the media uploads, there is no "unknown" fallback here: both a location and an
        // appointment are required.
        if (appointment == null || location == null) {
            finishPauseCheck(false);
            return;
        }

        File progress;

        try {
            // Any exception while the host produces the progress file fails the step.
            progress = mListener.getProgress(appointment.getId());
        } catch (Exception e) {
            finishPauseCheck(false);
            return;
        }

        String clientBucketName = location.getId() + "_" + location.getName();
        String filePath = clientBucketName + "/" + appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();

        // Uses uploadUnfinishedChecks with this fragment as the progress callback, so the
        // percentages of this upload are also written to the video line.
        ClaireApplication.getClientV2(requireContext()).uploadUnfinishedChecks(MultipartBody.Part.createFormData("file", progress.getName(), new ProgressRequestBody(progress, this)), RequestBody.create(MediaType.parse("text/plain"), filePath)).enqueue(new Callback<Envelope<Url>>() {
            @Override
            public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response) {
                if(!isAdded()){
                    return;
                }
                Url url = response.body() == null ? null : response.body().getData(new Url());
                if (response.code() == 401 && getFragmentManager() != null) {
                    finishPauseCheck(false);
                    LoginDialog loginDialog = new LoginDialog();
                    loginDialog.show(getFragmentManager(), "LoginDialog");
                } else if (response.isSuccessful() && url != null) {
                    // The stored URL of the progress file becomes part of the pause request.
                    sendPausedCheck(url.getUrl());
                } else {
                    finishPauseCheck(false);
                }
            }

            @Override
            public void onFailure(Call<Envelope<Url>> call, Throwable t) {
                if(!isAdded()){
                    return;
                }
                if (call.isCanceled()) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                finishPauseCheck(false);
            }
        });
    }

    /**
     * Puts the uploaded file's URL under "url" in the body map from the listener, then posts it
     * with pauseCheck.
     */
    public void sendPausedCheck(String url) {
        Map<String, Object> map = mListener.getPauseCheckBody();
        map.put("url", url);
        if(!isAdded()){
            return;
        }
        ClaireApplication.getClientV2(requireContext()).pauseCheck(map).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if(!isAdded()){
                    return;
                }
                if (response.code() == 401 && getFragmentManager() != null) {
                    finishPauseCheck(false);
                    LoginDialog loginDialog = new LoginDialog();
                    loginDialog.show(getFragmentManager(), "LoginDialog");
                } else if (response.isSuccessful()) {
                    finishPauseCheck(true);
                } else {
                    // HTTP errors other than 401 are shown through the host's makeToast, not a
                    // Toast from this fragment.
                    mListener.makeToast(R.string.com_error);
                    finishPauseCheck(false);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                if(!isAdded()){
                    return;
                }
                mListener.makeToast(R.string.com_error);
                finishPauseCheck(false);
            }
        });
    }

    /**
     * Does nothing without an activity; otherwise does its display work through runOnUiThread.
     */
    public void finishPauseCheck(final boolean success) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mCheckProgress.setVisibility(View.GONE);

                if (success) {
                    mCheckChecked.setVisibility(View.VISIBLE);
                    mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    mCheckText.setTypeface(null, Typeface.NORMAL);

                    // After the pause succeeds, the appointment's saved state file and its local
                    // image and video files are deleted.
                    Appointment appointment = ClaireApplication.getAppointment(getContext());

                    if (appointment != null) {
                        ProgressHelper.DeletedSavedStateFile(getContext(), appointment.getId());
                    }

                    // Deletion errors are swallowed, so cleanup never stops the dialog from
                    // closing.
                    try {
                        for (File file : PhotoHelper.getImageFiles(getContext(), appointment.getId())) {
                            try {
                                file.delete();
                            } catch (Exception e) {
                            }
                        }

                        for (File file : PhotoHelper.getVideoFiles(getContext(), appointment.getId())) {
                            try {
                                file.delete();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {

                    }

                    // The Handler is created on the UI thread inside runOnUiThread; the 1300 ms
                    // delay keeps the finished checklist visible before the dialog closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closePauseCheckDialog();
                        }
                    }, 1300);
                } else {
                    // A failed final step shows the buttons; retry runs the whole chain again, and
                    // the media steps succeed at once if their counters are already full.
                    mCheckFailed.setVisibility(View.VISIBLE);
                    positiveButton.setVisibility(View.VISIBLE);
                    negativeButton.setVisibility(View.VISIBLE);
                    wakeLock.release();
                }
            }
        });
    }

    public void closePauseCheckDialog() {
        // While the fragment is paused, checks again every 1300 ms until onResume clears the flag,
        // and gives up the wake lock while waiting.
        if (paused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    closePauseCheckDialog();
                }
            }, 1300);

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return;
        }

        // Takes the lock again if it was released while waiting, so the release below is balanced.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        try {
            // An IllegalStateException from dismiss is ignored, so the host is still notified
            // below.
            dismiss();
        } catch (IllegalStateException e) {
            // Don't throw errors
        }

        if (mListener != null) {
            // Notifies the host only after the dismiss attempt, and only while it is still
            // attached.
            mListener.finishPauseCheck();
        }
        wakeLock.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets a pending closePauseCheckDialog go ahead on its next delayed check.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes closePauseCheckDialog hold off until the fragment resumes.
        paused = true;
    }
}
