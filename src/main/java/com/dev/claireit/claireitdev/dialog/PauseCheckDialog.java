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

import androidx.annotation.NonNull;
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
import com.dev.claireit.claireitdev.view.UploadProgressInterface;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs four steps in order: connection check, picture upload, video upload, then the progress
 * upload and paused check. A failing step shows Retry and Cancel, and Retry restarts from the
 * connection check. The host activity must implement PauseCheckDialogInterface.
 */
public class PauseCheckDialog extends DialogFragment implements ProgressRequestBody.UploadProgressCallback
{
    private TextView mConnectionText;
    private ProgressBar mConnectionProgress;
    private ImageView mConnectionChecked;
    private ImageView mConnectionFailed;
    /**
     * Counters start at the number already uploaded, so a retry resumes rather than starting over.
     */
    private int total = 0;
    private int current = 0;
    private int totalVideo = 0;
    private int currentVideo = 0;
    private TextView mPictureText;
    private ProgressBar mPictureProgress;
    private ImageView mPictureChecked;
    private ImageView mPictureFailed;
    private TextView mVideoText;
    private ProgressBar mVideoProgress;
    private ImageView mVideoChecked;
    private ImageView mVideoFailed;
    private TextView mCheckText;
    private ProgressBar mCheckProgress;
    private ImageView mCheckChecked;
    private ImageView mCheckFailed;
    private PauseCheckDialogInterface mListener;
    private List<UploadProgressInterface> groups;
    // groups whose picture had no valid dimensions; they are passed over from then on
    private final Set<UploadProgressInterface> skippedGroups = new HashSet<>();
    private Button negativeButton;
    private Button positiveButton;
    private PowerManager.WakeLock wakeLock;
    /**
     * Tracks onPause and onResume so closing waits until the fragment is in the foreground.
     */
    private boolean paused = false;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // Throws when the host activity does not implement the interface. onCreateDialog
            // relies on mListener being set here first.
            mListener = (PauseCheckDialogInterface) context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement PauseCheckDialogInterface");
        }
    }

    /**
     * Detach the communication with the Activity
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Called when the dialogFragment is created.
     * Sets the title of the dialog and the buttons behaviour.
     *
     * @param savedInstanceState contains the data if the Fragment is recreated
     *
     * @return the dialog that needs to be created
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //The user isn't able to cancel this dialog, he needs to upload all the data.
        setCancelable(false);

        //Build the layout for the button of the dialog, the other layout and progressbars will be inflate.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_pause_check, null))
                .setTitle(R.string.title_dialog_progress_upload)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Nothing will be activated here, it's overridden in the onCreateView down here.
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Nothing will be activated here, it's overridden in the onCreateView down here.
                    }
                });

        Dialog dialog = builder.create();
        // The dialog must be shown before findViewById and getButton. AlertDialog installs its
        // content view and buttons only when it is first shown, so both return null before that.
        dialog.show();

        //Inflate all the layouts
        RelativeLayout pictureLine = dialog.findViewById(R.id.pictureLine);
        RelativeLayout videoLine = dialog.findViewById(R.id.videoLine);
        TextView pictureLineBorder = dialog.findViewById(R.id.pictureLineBorder);
        TextView videoLineBorder = dialog.findViewById(R.id.videoLineBorder);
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

        //Get the groups and check the amounts needed to upload
        groups = mListener.getGroups();
        // For each group, already uploaded files count toward both current and total. Example: 3
        // uploaded and 2 pending give current 3 and total 5.
        for (UploadProgressInterface upi : groups)
        {
            total += upi.getImagesCount() + upi.getImageToUploadCount();
            current += upi.getImagesCount();
            totalVideo += upi.getVideosCount() + upi.getVideoToUploadCount();
            currentVideo += upi.getVideosCount();
        }

        //Set the text of the items
        labelVideo = 2;
        int labelCount = 2;
        // A step with nothing to upload is hidden. Its upload method then finishes at once because
        // current is not below total.
        if (total == 0)
        {
            pictureLine.setVisibility(View.GONE);
            pictureLineBorder.setVisibility(View.GONE);
        }
        else
        {
            mPictureText.setText(String.format(getString(R.string.uploading_pictures), "" + current, "" + total));
            labelCount++;
            labelVideo++;
        }
        if (totalVideo == 0)
        {
            videoLine.setVisibility(View.GONE);
            videoLineBorder.setVisibility(View.GONE);
        }
        else
        {
            mVideoText.setText(labelVideo + ". " + String.format(getString(R.string.uploading_videos), "" + currentVideo, "" + totalVideo));
            labelCount++;
        }
        mCheckText.setText(labelCount + ". " + mCheckText.getText().toString());

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Override the creation of the view of this fragment to overrride the
     * behaviour of the buttons.
     *
     * @return the view of this dialog
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // DialogFragment builds the dialog through onCreateDialog before this runs, so getDialog
        // is already the shown AlertDialog and its buttons exist.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if(alertDialog != null)
        {
            //Get the buttons
            positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            //By default, hide the buttons
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);


            //Set the behaviour when the user clicks the positive
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    positiveButton.setVisibility(View.GONE);
                    negativeButton.setVisibility(View.GONE);
                    // Retry starts again from the connection check. The counters keep the counts
                    // already reached, so the picture and video steps carry on from where they
                    // stopped.
                    startConnectionCheck();
                }
            });

            //Set the behaviour when the user click the negative
            negativeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Cancel closes without telling the host that the check finished.
                    alertDialog.dismiss();
                }
            });

            //Get the powerManager
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running for the uploads while the screen is off.
            // It is created here once per view and acquired on every run.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sampleapp:CarCheckUploadProgressWakeLock");


            //Start the uploading process
            startConnectionCheck();

        }
        return view;
    }

    /**
     * This function check the connection with the server. If the connection was successful,
     * the uploading process will be started, the other way has the same result as a fail
     */
    public void startConnectionCheck()
    {
        //Prevent function access when the fragment isn't added to an activity
        if (!isAdded()) return; // not attached to an activity

        // Acquired on every run, including retries, with no timeout. Each failing step releases it
        // once, and a full success releases it in closePauseCheckDialog.
        wakeLock.acquire();

        //Hide all the icons, views, bars... needed while calling a request
        mConnectionFailed.setVisibility(View.GONE);
        mConnectionChecked.setVisibility(View.GONE);
        mConnectionProgress.setVisibility(View.VISIBLE);

        //Bold the connection's text
        mConnectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mConnectionText.setTypeface(null, Typeface.BOLD);

        //Put all other texts to normal
        mPictureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mPictureText.setTypeface(null, Typeface.NORMAL);
        mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mVideoText.setTypeface(null, Typeface.NORMAL);
        mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mCheckText.setTypeface(null, Typeface.NORMAL);

        //Do a /me call, to check the connection
        ClaireApplication.getAuthClient(requireContext()).getMe(new Object()).enqueue(new Callback<Envelope<User>>()
        {
            public void onResponse(Call<Envelope<User>> call, retrofit2.Response<Envelope<User>> response)
            {
                // Callbacks can arrive after the fragment is detached. getString and
                // requireContext would throw then, so the callback does nothing.
                if (!isAdded()) return; // not attached to an activity

                //If a 401 error occurs, the token is not valid anymore, we launch the login dialog and cancel the current connection check
                if (response.code() == 401 && getFragmentManager() != null)
                {
                    finishConnectionTest(false);
                    new LoginDialog().show(getFragmentManager(), "LoginDialog");
                }
                else
                {
                    //Finish the connection test with the success of the me call
                    finishConnectionTest(response.isSuccessful());
                }
            }

            public void onFailure(Call<Envelope<User>> call, Throwable t)
            {
                if (!isAdded()) return; // not attached to an activity
                // A canceled call changes nothing: no toast and no failure state.
                if(call.isCanceled()) return;
                //If the me call failed, the connection check failed
                Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                finishConnectionTest(false);
            }
        });
    }

    /**
     * Reveal the fail of succeed icons for the connection check, and open the buttons
     * when it failed, or continue with the next step when it succeed
     *
     * @param succeeded contains if the connection was successful
     */
    public void finishConnectionTest(boolean succeeded)
    {
        mConnectionProgress.setVisibility(View.GONE);
        if(succeeded)
        {
            mConnectionChecked.setVisibility(View.VISIBLE);
            //Set the text back to normal, since we're done
            mConnectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            mConnectionText.setTypeface(null, Typeface.NORMAL);
            startUploadingPicture();
        }
        else
        {
            mConnectionFailed.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            wakeLock.release();
        }
    }

    /**
     * Start uploading the pictures
     */
    public void startUploadingPicture()
    {
        //Hide the fail and success icons
        mPictureFailed.setVisibility(View.GONE);
        mPictureChecked.setVisibility(View.GONE);

        //Show the progress bar
        mPictureProgress.setVisibility(View.VISIBLE);

        //Bold the picture text
        mPictureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mPictureText.setTypeface(null, Typeface.BOLD);

        uploadNextPicture();
    }

    /**
     * Upload the next picture in line, if all the pictures
     * are uploaded, we start the video upload.
     */
    public void uploadNextPicture()
    {
        // Only one upload is in flight at a time. The loop sends the first file any group hands
        // out, and the success callback calls this method again for the next one.
        if(current < total)
        {
            int size = groups.size();
            int i = 0;
            for(; i < size; i++)
            {
                final UploadProgressInterface group = groups.get(i);
                if (skippedGroups.contains(group)) continue;
                try
                {
                    final File file = group.getUploadImageFile();
                    if(file != null)
                    {
                        if (!isAdded()) return; // not attached to an activity
                        final Location location = ClaireApplication.getLocation(requireContext());
                        final Appointment appointment = ClaireApplication.getAppointment(requireContext());
                        // Example: location 12 named Depot and appointment 40 with wo_nr 9 give
                        // "12_Depot/" + createdBucketPath + "/40_9". A missing location or
                        // appointment puts "unknown" in its place.
                        String bucketPath = (location==null? "unknown": location.getId()+"_"+location.getName())+"/"+(appointment==null? "unknown":appointment.getCreatedBucketPath()+"/"+appointment.getId()+"_"+appointment.getWo_nr());
                        // Pictures are always sent as image/jpeg, whatever the file extension.
                        ClaireApplication.getClientV2(requireContext()).uploadQuestionResultFile(MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file)), RequestBody.create(MediaType.parse("text/plain"), bucketPath)).enqueue(new Callback<Envelope<Url>>()
                        {
                            public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response)
                            {
                                if (!isAdded()) return; // not attached to an activity
                                //The server returns the URL of the file we uploaded
                                Url url = (response.body()==null? null : response.body().getData(new Url()));
                                //If a 401 error occurs, the token is not valid anymore, we launch the login dialog and cancel the current upload
                                if (response.code() == 401 && getFragmentManager() != null)
                                {
                                    finishPictureUpload(false);
                                    new LoginDialog().show(getFragmentManager(), "LoginDialog");
                                }
                                else if(response.isSuccessful() && url!=null)
                                {
                                    // Progress is counted by current, so the chain stops once
                                    // current reaches total.
                                    current++;
                                    mPictureText.setText(String.format(getString(R.string.uploading_pictures), ""+current, ""+total));
                                    group.addImageUploaded(url.getUrl());
                                    uploadNextPicture();
                                }
                                else
                                {
                                    finishPictureUpload(false);
                                }
                            }

                            public void onFailure(Call<Envelope<Url>> call, Throwable t)
                            {
                                if (!isAdded()) return;
                                if(call.isCanceled()) return;
                                Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                                finishPictureUpload(false);
                            }
                        });
                        // Stops after starting one upload. The next one is started from the
                        // callback.
                        break;
                    }
                }
                catch (OutOfMemoryError e)
                {
                    //it's possible the phone has not enough memery to reduce the image, clear out memory and try again.
                    Toast.makeText(getActivity(), getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
                    finishPictureUpload(false);
                    break;
                }
                catch(IllegalArgumentException e)
                {
                    // an image without valid dimensions is skipped and counted as uploaded
                    if(!e.getMessage().equals("width and height must be > 0"))
                    {
                        Toast.makeText(getActivity(), getString(R.string.retry), Toast.LENGTH_SHORT).show();
                        finishPictureUpload(false);
                        break;
                    }

                    // The skipped image counts as uploaded, so current still reaches total.
                    // Example: 5 total, 3 done, one broken image gives 4 of 5.
                    skippedGroups.add(group);
                    current++;
                    mPictureText.setText(String.format(getString(R.string.uploading_pictures), "" + current, "" + total));
                    // look again for the next picture, or finish once current reaches total
                    uploadNextPicture();
                    break;
                }
                catch (Exception e)
                {
                    Toast.makeText(getActivity(), getString(R.string.retry), Toast.LENGTH_SHORT).show();
                    finishPictureUpload(false);
                    break;
                }
            }
            // no group had a picture left to send
            if (i == size) finishPictureUpload(true);
        }
        else
        {
            finishPictureUpload(true);
        }
    }

    /**
     * Reveal the fail of succeed icons for the picture upload, and open the buttons
     * when it failed, or continue with the next step when it succeed
     *
     * @param succeeded contains if the upload was successful
     */
    public void finishPictureUpload(boolean succeeded)
    {
        mPictureProgress.setVisibility(View.GONE);
        if(succeeded)
        {
            //Reset the uploaded signatures of all groups
            for(UploadProgressInterface upi: groups)
            {
                // Runs only once every picture is done, before the videos start.
                upi.resetSignatureUploaded();
            }
            mPictureChecked.setVisibility(View.VISIBLE);
            //Set the text back to normal, since we're done
            mPictureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            mPictureText.setTypeface(null, Typeface.NORMAL);
            startUploadingVideo();
        }
        else
        {
            mPictureFailed.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            wakeLock.release();
        }
    }

    /**
     * Start uploading the videos
     */
    public void startUploadingVideo()
    {
        //Hide the fail and success icons
        mVideoFailed.setVisibility(View.GONE);
        mVideoChecked.setVisibility(View.GONE);

        //Show the progress bar
        mVideoProgress.setVisibility(View.VISIBLE);

        //Bold the videos text
        mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mVideoText.setTypeface(null, Typeface.BOLD);

        uploadNextVideo();
    }

    /**
     * Updated the progress of the current upload
     *
     * @param progress contains the upload progress in percent
     */
    @Override
    public void onProgressUpdate(int progress)
    {
        // Both the video uploads and the progress file upload report here, so during the last step
        // the percentage appears on the video line. At 100 the body is fully sent but the server
        // has not answered, hence "Processing".
        mVideoText.setText(labelVideo + ". " + String.format(getString(R.string.uploading_videos), "" + currentVideo, "" + totalVideo +" ("+(progress==100? "Processing" : progress + "%")+")"));
    }

    /**
     * Position number of the video line, set in onCreateDialog.
     */
    private int labelVideo;
    /**
     * Upload the next video in line, if all the videos
     * are uploaded, we start the pause check.
     */
    public void uploadNextVideo()
    {
        if(currentVideo < totalVideo)
        {
            // Unlike pictures, only an out-of-memory error is caught here. Other exceptions from
            // getUploadVideoFile leave this method.
            for(final UploadProgressInterface group: groups)
            {
                try
                {
                    final File file = group.getUploadVideoFile();
                    if(file != null)
                    {
                        if (!isAdded()) return; // not attached to an activity
                        final Location location = ClaireApplication.getLocation(requireContext());
                        final Appointment appointment = ClaireApplication.getAppointment(requireContext());
                        String bucketPath = (location==null? "unknown": location.getId()+"_"+location.getName())+"/"+(appointment==null? "unknown":appointment.getCreatedBucketPath()+"/"+appointment.getId()+"_"+appointment.getWo_nr());
                        // The video body reports upload percentage to onProgressUpdate.
                        ClaireApplication.getClientV2(requireContext()).uploadQuestionResultFile(MultipartBody.Part.createFormData("file", file.getName(), new ProgressRequestBody(file, this)),RequestBody.create(MediaType.parse("text/plain"), bucketPath)).enqueue(new Callback<Envelope<Url>>()
                        {
                            public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response)
                            {
                                if (!isAdded()) return; // not attached to an activity
                                //The server returns the URL of the file we uploaded
                                Url url = (response.body()==null? null : response.body().getData(new Url()));
                                //If a 401 error occurs, the token is not valid anymore, we launch the login dialog and cancel the current upload
                                if (response.code() == 401 && getFragmentManager() != null)
                                {
                                    finishVideoUpload(false);
                                    new LoginDialog().show(getFragmentManager(), "LoginDialog");
                                }
                                else if(response.isSuccessful() && url!=null)
                                {
                                    currentVideo++;
                                    mVideoText.setText(labelVideo + ". " + String.format(getString(R.string.uploading_videos), "" + currentVideo, "" + totalVideo));
                                    group.addVideoUploaded(url.getUrl());
                                    uploadNextVideo();
                                }
                                else
                                {
                                    finishVideoUpload(false);
                                }
                            }

                            public void onFailure(Call<Envelope<Url>> call, Throwable t)
                            {
                                if (!isAdded()) return; // not attached to an activity
                                if(call.isCanceled()) return;

                                Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                                finishVideoUpload(false);
                            }
                        });
                        break;
                    }
                }
                catch (OutOfMemoryError e)
                {
                    //it's possible the phone has not enough memory, clear out memory and try again.
                    Toast.makeText(getActivity(), getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
                    finishVideoUpload(false);
                    break;
                }
            }
        }
        else
        {
            finishVideoUpload(true);
        }
    }

    /**
     * Reveal the fail of succeed icons for the video upload, and open the buttons
     * when it failed, or continue with the next step when it succeed
     *
     * @param succeeded contains if the upload was successful
     */
    public void finishVideoUpload(boolean succeeded)
    {
        mVideoProgress.setVisibility(View.GONE);
        if(succeeded)
        {
            mVideoChecked.setVisibility(View.VISIBLE);
            //Set the text back to normal, since we're done
            mVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            mVideoText.setTypeface(null, Typeface.NORMAL);
            pauseCheck();
        }
        else
        {
            mVideoFailed.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            wakeLock.release();
        }
    }

    /**
     * Prepare the pause check and start uploading the progress,
     * or fail when there is no listener
     */
    public void pauseCheck()
    {
        //Hide the fail and success icons
        mCheckChecked.setVisibility(View.GONE);
        mCheckFailed.setVisibility(View.GONE);

        //Show the progress bar
        mCheckProgress.setVisibility(View.VISIBLE);

        //Bold the check text
        mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mCheckText.setTypeface(null, Typeface.BOLD);



        // mListener is cleared in onDetach, and then the check cannot be built.
        if (mListener == null)
        {
            finishPauseCheck(false);
        }
        else
        {
            uploadProgress();
        }
    }

    /**
     * Upload the saved progress of the check, and send the paused
     * check when the upload succeeded.
     */
    public void uploadProgress()
    {
        File fileToUpload = null;

        if (!isAdded()) return; // not attached to an activity
        final Location location = ClaireApplication.getLocation(requireContext());
        final Appointment appointment = ClaireApplication.getAppointment(requireContext());

        // Unlike the media uploads, this step has no "unknown" fallback. It needs both a location
        // and an appointment.
        if (appointment==null || location == null)
        {
            finishPauseCheck(false);
            return;
        }

        try
        {
            // Any exception while producing the progress file fails the step.
            fileToUpload = mListener.getProgress(appointment.getId());
        }
        catch (Exception e){
            finishPauseCheck(false);
            return;
        }

        String bucketPath = location.getId()+"_"+location.getName()+"/"+appointment.getCreatedBucketPath()+"/"+appointment.getId()+"_"+appointment.getWo_nr();

        // Two calls in sequence: the progress file upload returns a URL, and that URL is then sent
        // with the paused check.
        ClaireApplication.getClientV2(requireContext()).uploadUnfinishedChecks(MultipartBody.Part.createFormData("file", fileToUpload.getName(), new ProgressRequestBody(fileToUpload, this)), RequestBody.create(MediaType.parse("text/plain"), bucketPath)).enqueue(new Callback<Envelope<Url>>()
        {
            public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response)
            {
                if (!isAdded()) return; // not attached to an activity
                //The server returns the URL of the file we uploaded
                Url url = (response.body()==null? null : response.body().getData(new Url()));
                //If a 401 error occurs, the token is not valid anymore, we launch the login dialog and cancel the current upload
                if (response.code() == 401 && getFragmentManager() != null)
                {
                    finishPauseCheck(false);
                    new LoginDialog().show(getFragmentManager(), "LoginDialog");
                }
                else
                {
                    if(response.isSuccessful() && url!=null)
                    {
                        sendPausedCheck(url.getUrl());
                    }
                    else
                    {
                        finishPauseCheck(false);
                    }
                }
            }

            public void onFailure(Call<Envelope<Url>> call, Throwable t)
            {
                if (!isAdded()) return; // not attached to an activity
                if(call.isCanceled()) return;
                Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                finishPauseCheck(false);
            }
        });
    }

    /**
     * Send the paused check to the server
     */
    public void sendPausedCheck(final String downloadUrl)
    {
        Map<String, Object> body;
        try
        {
            body = mListener.getPauseCheckBody();
        }
        catch (Exception e)
        {
            mListener.makeToast(R.string.error_try_again);
            finishPauseCheck(false);
            return;
        }
        // Adds the uploaded file URL to the map the host returned.
        body.put("url", downloadUrl);

        if (!isAdded()) return; // not attached to an activity
        //Do the API call to send the paused check to the server
        ClaireApplication.getClientV2(requireContext()).pauseCheck(body).enqueue(new Callback<Object>()
        {
            public void onResponse(Call<Object> call, retrofit2.Response<Object> response)
            {
                if (!isAdded()) return;
                //If a 401 error occurs, the token is not valid anymore, we launch the login dialog and cancel the current check and uploads
                if (response.code() == 401 && getFragmentManager() != null)
                {
                    finishPauseCheck(false);
                    new LoginDialog().show(getFragmentManager(), "LoginDialog");
                }
                else
                {
                    if(response.isSuccessful())
                    {
                        finishPauseCheck(true);
                    }
                    else
                    {
                        mListener.makeToast(R.string.com_error);
                        finishPauseCheck(false);
                    }
                }
            }

            // Unlike the other steps, a canceled call here also counts as a failure.
            public void onFailure(Call<Object> call, Throwable t)
            {
                if (!isAdded()) return;
                mListener.makeToast(R.string.com_error);
                finishPauseCheck(false);
            }
        });
    }

    /**
     * Reveal the fail of succeed icons for the check, close the dialog when the check
     * was succesfull, else show the button to retry
     *
     * @param succeed contains if the check was succesfull
     */
    public void finishPauseCheck(final boolean succeed)
    {
        // Posts the UI changes to the main thread. When already on it, runOnUiThread runs them at
        // once.
        if (getActivity()==null) return;
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mCheckProgress.setVisibility(View.GONE);
                if(succeed)
                {
                    mCheckChecked.setVisibility(View.VISIBLE);
                    //Set the text back to normal, since we're done
                    mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    mCheckText.setTypeface(null, Typeface.NORMAL);
                    Appointment appt = ClaireApplication.getAppointment(getContext());
                    if(appt!=null)
                    {
                        // Local saved state and media are deleted only after the server has
                        // accepted the paused check.
                        ProgressHelper.DeletedSavedStateFile(getContext(), appt.getId());
                    }
                    try
                    {
                        // With no appointment, appt.getId() throws. The outer catch absorbs it, so
                        // no media files are deleted.
                        for (File fileToDelete: PhotoHelper.getImageFiles(getContext(), appt.getId()))
                        {
                            try
                            {
                                fileToDelete.delete();
                            } catch (Exception e){}
                        }

                        for (File fileToDelete: PhotoHelper.getVideoFiles(getContext(), appt.getId()))
                        {
                            try
                            {
                                fileToDelete.delete();
                            } catch (Exception e){}
                        }
                    }
                    catch (Exception e){}
                    // close the dialog after 1.3seconds with a delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            closePauseCheckDialog();
                        }
                    }, 1300);

                }
                else
                {
                    mCheckFailed.setVisibility(View.VISIBLE);
                    positiveButton.setVisibility(View.VISIBLE);
                    negativeButton.setVisibility(View.VISIBLE);
                    wakeLock.release();
                }
            }
        });
    }


    /**
     * Close and destroy the dialog when the check is done.
     * Inform/call the parent activity that the check is done.
     */
    public void closePauseCheckDialog()
    {
        // Dismissing while the fragment is paused can throw once its state is saved, so closing
        // waits. It retries every 1300 ms until onResume clears paused. The wake lock is released
        // while waiting so the device may sleep.
        if(paused)
        {
            // try again after 1.3 seconds, when the app may be back in the foreground
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    closePauseCheckDialog();
                }
            }, 1300);

            if(wakeLock.isHeld()) wakeLock.release();
            return;
        }
        // Wake locks are reference counted by default. On a direct close this is still held from
        // startConnectionCheck and the release below balances it. After a paused wait it was
        // released, so it is taken again to cover the dismiss and the listener call.
        if(!wakeLock.isHeld()) wakeLock.acquire();
        try
        {
            dismiss();
        } catch (IllegalStateException e){}
        // The host hears of completion only through this path. The cancel button dismisses without
        // calling it.
        if(mListener != null)mListener.finishPauseCheck();
        wakeLock.release();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }
}
