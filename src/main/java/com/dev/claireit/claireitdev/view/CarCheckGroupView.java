/*
 * Shows one checklist question as a collapsible panel with five status buttons, one view per
 * question element, and a grid of photo and video tiles. onFinishInflate wires the buttons, and
 * setQuestion must follow it: it builds the element views, registers result launchers under a
 * per-question prefix, and restores status, open state and media from a shared saved-state map.
 * Each captured file is uploaded with a Retrofit callback that moves its path between the pending
 * lists and the path-to-URL maps. Collapsing validates, writes this question's entry into the
 * shared map and serializes that map to a file for the appointment.
 */
package com.dev.claireit.claireitdev.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.DefaultLifecycleObserver;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.FullScreenImageActivity;
import com.dev.claireit.claireitdev.activity.PictureTakerActivity;
import com.dev.claireit.claireitdev.activity.VideoRecorderActivity;
import com.dev.claireit.claireitdev.dialog.LoginDialog;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Image;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.model.Url;
import com.dev.claireit.claireitdev.model.Video;
import com.dev.claireit.claireitdev.util.DownloadImageTask;
import com.dev.claireit.claireitdev.util.InputHelper;
import com.dev.claireit.claireitdev.util.MyActivityResultLauncher;
import com.dev.claireit.claireitdev.util.PhotoHelper;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.util.SerializeHelper;
import com.dev.claireit.claireitdev.util.VideoThumbnailTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
 * Implements UploadProgressInterface by exposing counts, the next file to upload and add*Uploaded
 * methods over the same pending lists, plus saveState, cancelVideoUpload and cancelImageTaskList.
 * The lifecycle observer methods keep their default bodies.
 */
public class CarCheckGroupView extends LinearLayout implements UploadProgressInterface, DefaultLifecycleObserver {
    @Override
    public void answer() { }

    /**
     * Always returns null; the single result map for this question is built by getResult.
     */
    @Override
    public List<Map<String, Object>> getResults() {
        return null;
    }

    /**
     * onQuestionCollapse acts as a veto: collapseQuestion stops before hiding anything when it
     * returns false, and the delete button calls it without looking at the result.
     */
    public interface OnQuestionChangeListener {
        void onStatusChange(int status);
        void onAnswer();
        /**
         * Receives this view so the callee can read its fields, such as selectedBtn, before
         * deciding.
         */
        boolean onQuestionCollapse(CarCheckGroupView view);
        void onQuestionOpen();
    }

    /**
     * Keyed by question id. onQuestionCollapse is called with toShow false before a removal or
     * validation and with true once the question is actually closed or removed.
     */
    public interface OnQuestionAnswerListener {
        void onQuestionOpen(int question_id);
        void onQuestionCollapse(int question_id, boolean toShow);
    }

    public ProgressBar mProgress;
    public LinearLayout mQuestionLayout;
    public LinearLayout mCollapseLayout;
    public Button mButton0;
    public ImageButton mButton1;
    public ImageButton mButton2;
    public ImageButton mButton3;
    public ImageButton mButton4;
    public ImageButton mButtonCopy;
    public ImageButton mButtonDelete;
    public Button mDone;
    public ImageButton mImageButton;
    public ImageButton mVideoButton;
    public GridLayout mImageGrid;
    /**
     * The button now drawn as selected; changeButton reads it to restore that button's unselected
     * look.
     */
    public View selectedButton = null;
    public List<Map<String, Object>> answers = new ArrayList<>();
    /**
     * Index 0 to 4 of the chosen status, or -1 when none is chosen. It is saved as SELECTED_BTN
     * and sent as "status" in getResult.
     */
    public int selectedBtn = -1;
    public int index = -1;
    /**
     * URLs of finished image uploads, plus the uploaded signature URL. getImagesCount and
     * getResult read this list, so photos still uploading are not in it.
     */
    public ArrayList<String> images = new ArrayList<>();
    public ArrayList<String> videos = new ArrayList<>();
    /**
     * Local paths still waiting for upload. getUploadImageFile and addImageUploaded both work on
     * the head of this list.
     */
    public ArrayList<String> imageToUpload = new ArrayList<>();
    public ArrayList<String> videoToUpload = new ArrayList<>();
    /**
     * Local paths added by addImage and addVideo; deletePictures removes these files from disk.
     */
    public ArrayList<String> toDelete = new ArrayList<>();
    /**
     * Non-empty default image and video URLs taken from the question when setQuestion runs with
     * defaultChange. getResult appends them to the outgoing media without uploading them.
     */
    public ArrayList<String> extraPartImages = new ArrayList<>();
    public ArrayList<String> extraPartVideos = new ArrayList<>();
    /**
     * Maps each local path to its uploaded URL, or to null while the upload is pending or has
     * failed. Insertion order is kept, so tiles are restored in the order they were added.
     */
    public LinkedHashMap<String, String> imageState = new LinkedHashMap<>();
    public LinkedHashMap<String, String> videoState = new LinkedHashMap<>();
    public Context context;
    /**
     * Shared map with one entry per question, keyed by title, order, id and group name. saveState
     * writes into it and saveStateToFile serializes all of it.
     */
    public HashMap<String, Serializable> savedState;
    public CarCheckGroupView self;
    public List<CarCheckItemView> items;
    public QuestionGroup.Question question;
    public String groupName;
    public int groupOrder;
    /**
     * Element views hidden while the status with the same index is selected, filled from each
     * element's disabled statuses in setQuestion.
     */
    public List<CarCheckItemView> hiddenOn0 = new ArrayList<>();
    public List<CarCheckItemView> hiddenOn1 = new ArrayList<>();
    public List<CarCheckItemView> hiddenOn2 = new ArrayList<>();
    public List<CarCheckItemView> hiddenOn3 = new ArrayList<>();
    public List<CarCheckItemView> hiddenOn4 = new ArrayList<>();
    /**
     * True from uploadVideo until resetUpload; together with videoCall it decides whether
     * saveState and cancelVideoUpload cancel anything.
     */
    public boolean isUploadingVideo = false;
    public CarCheckItemView signatureItemView;
    /**
     * A signature counts as one extra image: getImagesCount adds it once uploaded,
     * getImageToUploadCount adds it while pending.
     */
    public boolean hasSignature = false;
    public boolean signatureUploaded = false;
    /**
     * Makes the save-failure toast in saveStateToFile appear at most once for the life of this
     * view.
     */
    private boolean cannotRestoreShown = false;
    private final List<DownloadImageTask> imageTaskList = new ArrayList<>();
    private final List<VideoThumbnailTask> videoThumbnailTaskList = new ArrayList<>();
    /**
     * Null until registerActivityResultLaunchers succeeds; the click handlers check them, so no
     * capture or full-screen screen opens while they are null.
     */
    private MyActivityResultLauncher takePictureLauncher;
    private MyActivityResultLauncher takeVideoLauncher;
    private MyActivityResultLauncher openFullScreenLauncher;
    public DuplicateQuestionInterface duplicateQuestionInterface;
    public OnQuestionChangeListener listener = null;
    public OnQuestionAnswerListener categoryListener = null;
    /**
     * The video upload in flight and its callback, kept so saveState and cancelVideoUpload can
     * cancel it and mark the path as failed.
     */
    public Call<Envelope<Url>> videoCall;
    public VideoCallback videoCallback;

    /**
     * All three constructors only store the context. Views are looked up later, in
     * onFinishInflate.
     */
    public CarCheckGroupView(Context context) {
        super(context);
        init(context);
    }

    public void setOnStatusChangeListener(OnQuestionChangeListener l) {
        listener = l;
    }

    public void setOnAnswerChangeListener(OnQuestionAnswerListener l) {
        categoryListener = l;
    }

    public CarCheckGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CarCheckGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    /**
     * Runs after the layout's children are inflated, so findViewById can reach them. setQuestion
     * relies on the fields set here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.self = this;
        mButton0 = findViewById(R.id.button0);
        mButton1 = findViewById(R.id.button1);
        mButton2 = findViewById(R.id.button2);
        mButton3 = findViewById(R.id.button3);
        mButton4 = findViewById(R.id.button4);
        mButtonCopy = findViewById(R.id.button_copy);
        mButtonDelete = findViewById(R.id.button_delete);
        mDone = findViewById(R.id.buttonDone);
        mCollapseLayout = findViewById(R.id.collapseLayout);
        mProgress = findViewById(R.id.progress);
        mQuestionLayout = findViewById(R.id.questionLayout);
        mImageButton = findViewById(R.id.imageButton);
        mVideoButton = findViewById(R.id.videoButton);
        mImageGrid = findViewById(R.id.imageGrid);

        // Shared handler for the five status buttons. Because && binds tighter than ||, the
        // collapse branch runs for button4, or for button0 only when no listener is set. With a
        // listener, tapping button0 opens the panel like buttons 1 to 3.
        View.OnClickListener statusClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButton(v);
                if (v == mButton0 && listener == null || v == mButton4) {
                    collapseQuestion();
                } else {
                    mCollapseLayout.setVisibility(VISIBLE);
                    // Opening the panel marks the question unanswered again until collapseQuestion
                    // marks it answered.
                    question.answer(false);
                    if (listener != null) {
                        listener.onQuestionOpen();
                    }
                    if (categoryListener != null) {
                        categoryListener.onQuestionOpen(question.getId());
                    }
                    // Posted so the scroll runs after the layout pass, when getWidth and getHeight
                    // include the newly shown panel.
                    mCollapseLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            requestRectangleOnScreen(new Rect(0, 0, getWidth(), getHeight()), false);
                        }
                    });
                }
            }
        };

        mButton0.setOnClickListener(statusClick);
        mButton1.setOnClickListener(statusClick);
        mButton2.setOnClickListener(statusClick);
        mButton3.setOnClickListener(statusClick);
        mButton4.setOnClickListener(statusClick);
        mButtonCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (question != null && duplicateQuestionInterface != null) {
                    duplicateQuestionInterface.duplicate(question);
                }
            }
        });
        // When the panel is already closed, both listeners hear a collapse before
        // duplicateQuestionInterface.remove, and the category listener hears toShow true
        // afterward. An open panel skips both notices.
        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (question != null && duplicateQuestionInterface != null) {
                    if (mCollapseLayout.getVisibility() != VISIBLE) {
                        if (listener != null) {
                            listener.onQuestionCollapse(self);
                        }
                        if (categoryListener != null) {
                            categoryListener.onQuestionCollapse(question.getId(), false);
                        }
                    }
                    duplicateQuestionInterface.remove(question);
                    if (mCollapseLayout.getVisibility() != VISIBLE && categoryListener != null) {
                        categoryListener.onQuestionCollapse(question.getId(), true);
                    }
                }
            }
        });
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseQuestion();
            }
        });

        mImageButton.setVisibility(VISIBLE);
        // Three cases: no camera shows a toast, a missing CAMERA permission only sends the request
        // (request code 1, so the user must tap again after granting), and otherwise a file is
        // created and the picture screen is started.
        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Toast.makeText(context, context.getString(R.string.no_camera), Toast.LENGTH_SHORT).show();
                } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.CAMERA},
                            1);
                } else {
                    // The appointment id names the new file and the car's VIN is passed as the
                    // text stamp. Without an appointment only an error toast appears.
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    if (appointment == null) {
                        Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    } else {
                        File photoFile = null;
                        try {
                            photoFile = PhotoHelper.createImageFile(context, appointment.getId());
                        } catch (IOException ex) {
                            Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(context, PictureTakerActivity.class);
                        // The picture screen gets the absolute path to write to; onPictureTaken
                        // later reads the same EXTRA_OUTPUT key back from the result.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile.getAbsolutePath());
                        intent.putExtra("textStamp", appointment.getCar().getVin_nr());

                        if (takePictureLauncher != null) {
                            takePictureLauncher.launch(intent);
                        }
                    }
                }
            }
        });

        // The video button is wired and shown only when the current location enables video;
        // otherwise it keeps the visibility from the layout.
        if (ClaireApplication.getLocation(context).isVideo_enabled()) {
            mVideoButton.setVisibility(VISIBLE);
            mVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        Toast.makeText(context, context.getString(R.string.no_camera), Toast.LENGTH_SHORT).show();
                    } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                                1);
                    } else {
                        Appointment appointment = ClaireApplication.getAppointment(CarCheckGroupView.this.getContext());
                        if (appointment == null) {
                            Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File videoFile = null;
                        try {
                            videoFile = PhotoHelper.createVideoFile(context,
                                    appointment.getId());
                        } catch (IOException ex) {
                            Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(context, VideoRecorderActivity.class);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoFile.getAbsolutePath());

                        if (takeVideoLauncher != null) {
                            takeVideoLauncher.launch(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Restores the current button's unselected look and makes every element visible again, which
     * undoes the hidden list of the old status. Then it selects the given button, or sets
     * selectedBtn to -1 when the argument is null.
     */
    public void changeButton(View prevButton) {
        if (selectedButton != null) {
            if (selectedButton == mButton0) {
                mButton0.setBackgroundResource(R.drawable.button_white);
                mButton0.setTextColor(Color.parseColor("black"));
            } else {
                selectedButton.setBackgroundResource(R.drawable.button_white);
                if (selectedButton == mButton1) {
                    mButton1.setImageResource(R.drawable.file_text_outline_black);
                } else if (selectedButton == mButton2) {
                    mButton2.setImageResource(R.drawable.exclamation_circle_black);
                } else if (selectedButton == mButton3) {
                    mButton3.setImageResource(R.drawable.ban_black);
                } else if (selectedButton == mButton4) {
                    mButton4.setImageResource(R.drawable.ic_close_black_24dp);
                }
            }
        }
        // Shows every item first, so only the new status's hidden list applies after selectButton.
        // setQuestion calls selectButton directly, where all items are still visible.
        for (CarCheckItemView item : items) {
            item.setVisibility(VISIBLE);
        }
        if (prevButton != null) {
            selectButton(prevButton);
        } else {
            selectedBtn = -1;
        }
    }

    /**
     * Records the button, gives it the colour for its status and hides the items in the matching
     * hidden list. For example, button2 sets selectedBtn to 2, turns orange and hides hiddenOn2.
     * The listener always hears the resulting selectedBtn.
     */
    public void selectButton(View prevButton) {
        selectedButton = prevButton;
        if (selectedButton == mButton0) {
            selectedBtn = 0;
            mButton0.setBackgroundResource(R.drawable.button_green);
            mButton0.setTextColor(Color.parseColor("white"));
            for (CarCheckItemView item : hiddenOn0) {
                item.setVisibility(GONE);
            }
        } else if (selectedButton == mButton1) {
            selectedBtn = 1;
            mButton1.setBackgroundResource(R.drawable.button_green);
            mButton1.setImageResource(R.drawable.file_text_outline_white);
            for (CarCheckItemView item : hiddenOn1) {
                item.setVisibility(GONE);
            }
        } else if (selectedButton == mButton2) {
            selectedBtn = 2;
            mButton2.setBackgroundResource(R.drawable.button_orange);
            mButton2.setImageResource(R.drawable.exclamation_circle_white);
            for (CarCheckItemView item : hiddenOn2) {
                item.setVisibility(GONE);
            }
        } else if (selectedButton == mButton3) {
            selectedBtn = 3;
            mButton3.setBackgroundResource(R.drawable.button_red);
            mButton3.setImageResource(R.drawable.ban_white);
            for (CarCheckItemView item : hiddenOn3) {
                item.setVisibility(GONE);
            }
        } else if (selectedButton == mButton4) {
            selectedBtn = 4;
            mButton4.setBackgroundResource(R.drawable.button_grey);
            mButton4.setImageResource(R.drawable.ic_close_white_24dp);
            for (CarCheckItemView item : hiddenOn4) {
                item.setVisibility(GONE);
            }
        }
        if (listener != null) {
            listener.onStatusChange(selectedBtn);
        }
    }

    /**
     * The listener's veto comes first, so a refused collapse changes nothing. Status 4 skips
     * element validation; any other status fills empty timestamps and requires a photo and a value
     * for a test-drive mileage element.
     */
    private void collapseQuestion() {
        if (listener != null) {
            if (!listener.onQuestionCollapse(this)) {
                return;
            }
        }
        // The category listener hears toShow false here, before validation. A failed test-drive
        // check below tells it again that the question is open before it returns.
        if (categoryListener != null) {
            categoryListener.onQuestionCollapse(question.getId(), false);
        }

        InputHelper.closeKeyboardIfOpen(context);

        // Only the not-applicable status, button4, skips the per-element checks.
        if (selectedButton != mButton4) {
            for (CarCheckItemView item: items)
            {
                if (item.element.getTemplate().equals("timestamp")) {
                    // An empty timestamp gets the current time, on the 24-hour clock, when the
                    // question closes.
                    if (item.result.equals("")) {
                        // The pattern puts the time first, then day, month and year, separated by
                        // dashes.
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
                        Date date = new Date();
                        item.result = formatter.format(date);
                    }
                } else if (item.element.getTemplate().equals("testdrive_mileage")) {
                    // getImagesCount counts only finished uploads, plus an uploaded signature, so
                    // a photo still being sent does not yet satisfy this check.
                    if (getImagesCount() < 1) {
                        Toast.makeText(context, context.getString(R.string.add_at_least_one_pic), Toast.LENGTH_SHORT).show();
                        if (categoryListener != null) {
                            categoryListener.onQuestionOpen(question.getId());
                        }
                        return;
                    }
                    if (item.result.equals("")) {
                        Toast.makeText(context, context.getString(R.string.answer_the_question), Toast.LENGTH_SHORT).show();
                        if (categoryListener != null) {
                            categoryListener.onQuestionOpen(question.getId());
                        }
                        return;
                    }
                }
            }
        }
        // The order matters: the panel is hidden and the question marked answered before saveState
        // records VISIBILITY and ANSWERED, and saveState must fill the shared map before
        // saveStateToFile writes it.
        mCollapseLayout.setVisibility(GONE);
        question.answer(true);

        if (listener != null) {
            listener.onAnswer();
        }
        // saveState also cancels any video upload in flight.
        saveState(savedState);
        saveStateToFile();

        if (categoryListener != null) {
            categoryListener.onQuestionCollapse(question.getId(), true);
        }
    }

    /**
     * The positive button runs the given listener; the negative button has an empty handler, so
     * the dialog just closes and nothing is removed.
     */
    private void confirm(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.are_you_sure_cannot_be_recovered))
                .setPositiveButton(context.getString(R.string.confirm), listener)
                .setNegativeButton(context.getString(R.string.discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Uploaded photos plus one for an uploaded signature. For example, two uploaded photos and an
     * uploaded signature give 3.
     */
    public int getImagesCount() {
        return images.size() + ((hasSignature && signatureUploaded)? 1 : 0);
    }

    public int getVideosCount() {
        return videos.size();
    }

    /**
     * Pending photos plus one for a signature not yet uploaded. For example, one pending photo and
     * an unsent signature give 2.
     */
    public int getImageToUploadCount() {
        return imageToUpload.size() + ((hasSignature && !signatureUploaded)? 1 : 0);
    }

    public int getVideoToUploadCount() {
        return videoToUpload.size();
    }

    /**
     * Returns the first pending photo without removing it; the signature file is offered only once
     * no photos are pending. Returns null when nothing is left. The caller must pass the URL for
     * this same file to addImageUploaded, which consumes the same head.
     */
    public File getUploadImageFile() throws IOException {
        if (imageToUpload.iterator().hasNext()) {
            String path = imageToUpload.iterator().next();
            return new File(path);
        }
        if (hasSignature && !signatureUploaded && signatureItemView != null) {
            return signatureItemView.getSignatureFile();
        }
        return null;
    }

    public File getUploadVideoFile() {
        if (videoToUpload.iterator().hasNext()) {
            String path = videoToUpload.iterator().next();
            return new File(path);
        }
        return null;
    }

    /**
     * Binds the URL to the head pending path, removes that path from the pending list and records
     * the URL. With no photos pending, the URL belongs to the signature. Returns false when there
     * was nothing to upload.
     */
    public boolean addImageUploaded(String url) {
        if (imageToUpload.iterator().hasNext()) {
            String path = imageToUpload.iterator().next();
            imageState.put(path, url);
            imageToUpload.remove(path);
            images.add(url);
            return true;
        }
        else if (hasSignature && !signatureUploaded) {
            signatureUploaded = true;
            images.add(url);
            signatureItemView.setSignatureURL(url);
            return true;
        }
        return false;
    }

    public void resetSignatureUploaded() {
        signatureUploaded = false;
    }

    /**
     * Same head-of-list contract as addImageUploaded, for videos only; there is no signature case.
     */
    public boolean addVideoUploaded(String url) {
        if (videoToUpload.iterator().hasNext()) {
            String path = videoToUpload.iterator().next();
            videoState.put(path, url);
            videoToUpload.remove(path);
            videos.add(url);
            return true;
        }
        return false;
    }

    /**
     * Handles the result from the full-screen screen. It finds the tile whose tag equals the
     * returned path and uploads the edited file again. Unknown or missing paths return without
     * changes.
     */
    public void updateImage(Intent data) {
        String key = data.getStringExtra("com.dev.claireit.claireitdev.fullscreen_image.photo_path");
        if (key == null) {
            return;
        }

        RelativeLayout rl = null;
        int imageCount = mImageGrid.getChildCount();
        for (int i = 0; i < imageCount; ++i) {
            View child = mImageGrid.getChildAt(i);
            if (child.getTag().equals(key)) {
                rl = (RelativeLayout) child;
                break;
            }
        }
        if (rl == null) {
            return;
        }

        // The path leaves the pending list and its old URL leaves images, while the state entry
        // becomes null. The path then stays saved with no URL until the new upload finishes.
        imageToUpload.remove(key);
        images.remove(imageState.get(key));
        imageState.put(key, null);

        final ImageView imageView = rl.findViewById(R.id.image);
        final ProgressBar progressBar = rl.findViewById(R.id.progress);
        showProgress(true, progressBar);

        int length;
        float density = getResources().getDisplayMetrics().density;
        // Screen width minus 64 dp, in pixels. For example, a width of 1080 px at density 2.625 is
        // about 411.4 dp; minus 64 gives about 347.4 dp, and times 2.625 gives 912 px.
        int maxLength = (int) Math.ceil((getResources().getDisplayMetrics().widthPixels / density - 64) * density);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; the longer
        // side then sets the sample size for the real decode.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(key, bmOptions);
        if (bmOptions.outWidth < bmOptions.outHeight) {
            length = bmOptions.outHeight;
        } else {
            length = bmOptions.outWidth;
        }
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = PhotoHelper.getSample(length, maxLength);
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(key, bmOptions);
            // A file that cannot be decoded falls into the generic catch below, which queues the
            // path for a later upload.
            if (bitmap == null) {
                throw new Exception();
            }
            imageView.setImageBitmap(bitmap);

            PhotoCallback callback = new PhotoCallback(rl, key, progressBar);
            final File file = new File(key);
            Location location = ClaireApplication.getLocation(context);
            Appointment appointment = ClaireApplication.getAppointment(context);
            // The upload folder is "locationId_locationName/bucketPath/appointmentId_woNr", with
            // "unknown" in place of any part whose object is missing.
            String path = location == null ? "unknown" : location.getId() + "_" + location.getName();
            path += appointment == null ? "/unknown" : "/" + appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();
            ClaireApplication.getClientV2(context).uploadQuestionResultFile(
                    MultipartBody.Part.createFormData("file", file.getName(),
                            RequestBody.create(MediaType.parse("image/jpeg"), file)),
                    RequestBody.create(MediaType.parse("text/plain"), path)).enqueue(callback);
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, context.getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
            imageToUpload.add(key);
            imageState.put(key, null);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            imageToUpload.add(key);
            imageState.put(key, null);
        }
    }

    /**
     * The picture screen returns the file it wrote under EXTRA_OUTPUT; a result without it adds
     * nothing.
     */
    private void onPictureTaken(Intent data) {
        String url = data.getStringExtra(MediaStore.EXTRA_OUTPUT);
        if (url != null) {
            addImage(url, null, false);
        }
    }

    /**
     * With only a URL (the local file is gone), a new local file becomes the key, the image is
     * downloaded into it and the tile counts as uploaded. With a path, the file is decoded for the
     * tile, then marked failed or uploaded, or sent now. Both null adds nothing.
     */
    public void addImage(String path, String url, boolean needCheckOnFail) {
        if (path == null && url != null && !url.equals("")) {
            final RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_image_car_check, this.mImageGrid, false);
            rl.setId(generateViewId());

            float density = getResources().getDisplayMetrics().density;
            int maxLength = (int) Math.ceil((getResources().getDisplayMetrics().widthPixels / density - 64) * density);

            File photoFile = null;
            try {
                // A fresh local path is made so imageState and the grid tag always key on a path,
                // even for images that exist only as URLs.
                photoFile = PhotoHelper.createImageFile(context, ClaireApplication.getAppointment(getContext()).getId());
            } catch (IOException ex) {
                Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                return;
            }
            String key = photoFile.getAbsolutePath();
            rl.setTag(key);

            DownloadImageTask task = new DownloadImageTask(rl, maxLength);
            imageTaskList.add(task);
            task.execute(url, key);

            PhotoCallback callback = new PhotoCallback(rl, key, null);
            // Records the URL in images and imageState and wires the remove and full-screen
            // buttons; the progress bar is null here and alreadyUploaded never touches it.
            callback.alreadyUploaded(url);

            this.mImageGrid.addView(rl);
        } else if (path != null) {
            final RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_image_car_check, this.mImageGrid, false);
            rl.setId(generateViewId());
            final String key = path;

            rl.setTag(key);

            ImageView imageView = rl.findViewById(R.id.image);
            ProgressBar progressBar = rl.findViewById(R.id.progress);
            // A tile that already has a URL hides its spinner at once.
            if (url != null && !url.equals("")) {
                showProgress(false, progressBar);
            }
            mImageGrid.addView(rl);
            int length;

            float density = getResources().getDisplayMetrics().density;
            int maxLength = (int) Math.ceil((getResources().getDisplayMetrics().widthPixels / density - 64) * density);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(key, bmOptions);
            if (bmOptions.outWidth < bmOptions.outHeight) {
                length = bmOptions.outHeight;
            } else {
                length = bmOptions.outWidth;
            }
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = PhotoHelper.getSample(length, maxLength);
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(key, bmOptions);
                if (bitmap == null) {
                    throw new Exception();
                }
                imageView.setImageBitmap(bitmap);

                PhotoCallback callback = new PhotoCallback(rl, key, progressBar);
                // Used while restoring: a saved entry with no URL goes straight to onFailure with
                // null arguments, which queues it in imageToUpload instead of uploading it now.
                if (needCheckOnFail && (url == null || url.equals(""))) {
                    callback.onFailure(null, null);
                } else if (url != null && !url.equals("")) {
                    callback.alreadyUploaded(url);
                } else {
                    try {
                        // New captures are re-encoded as JPEG at quality 70 over the same file
                        // before upload. Any failure here is ignored and the file is sent as it
                        // is.
                        Bitmap compressMap = BitmapFactory.decodeFile(key);
                        FileOutputStream out = new FileOutputStream(key);
                        compressMap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        out.close();
                    } catch (Exception ex) {}
                    final File file = new File(key);
                    Location location = ClaireApplication.getLocation(context);
                    Appointment appointment = ClaireApplication.getAppointment(context);
                    String path2 = location == null ? "unknown" : location.getId() + "_" + location.getName();
                    path2 += appointment == null ? "/unknown" : "/" + appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();
                    ClaireApplication.getClientV2(context).uploadQuestionResultFile(
                            MultipartBody.Part.createFormData("file", file.getName(),
                                    RequestBody.create(MediaType.parse("image/jpeg"), file)),
                            RequestBody.create(MediaType.parse("text/plain"), path2)).enqueue(callback);
                }
            } catch (OutOfMemoryError e) {
                // A tile that cannot be decoded is removed, and no state entry is made for it,
                // although its path is still added to toDelete below.
                mImageGrid.removeView(rl);
                Toast.makeText(context, context.getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                mImageGrid.removeView(rl);
                Toast.makeText(context, context.getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
            toDelete.add(key);
        }
    }

    /**
     * Starts one upload: the first pending path, in list order, that has a matching
     * VideoUploadView in the grid. That path leaves the pending list and videoState before
     * sending, and failVideo puts it back if the upload fails. Returns false when no pending path
     * has a tile.
     */
    public boolean startNextVideoUpload() {
        int size = mImageGrid.getChildCount();
        if (videoToUpload.size() > 0 && size > 0) {
            for (Iterator<String> iterator = videoToUpload.iterator(); iterator.hasNext();) {
                String pathToFind = iterator.next();
                for (int i = 0; i < size; ++i) {
                    if (!(mImageGrid.getChildAt(i) instanceof VideoUploadView)) {
                        continue;
                    }
                    final VideoUploadView rl = (VideoUploadView) mImageGrid.getChildAt(i);
                    if (!rl.getPath().equals(pathToFind)) {
                        continue;
                    }
                    iterator.remove();
                    videoState.remove(pathToFind);

                    VideoCallback callback = new VideoCallback(rl, pathToFind);
                    uploadVideo(callback, pathToFind);
                    return true;
                }
            }
        }
        return false;
    }

    public void onVideoTaken(Intent data) {
        String url = data.getStringExtra(MediaStore.EXTRA_OUTPUT);
        if (url != null) {
            addVideo(url, null, false);
        }
    }

    /**
     * Mirrors addImage. A URL alone gets a fresh local key from PhotoHelper.createImageFile, is
     * marked uploaded and gets a thumbnail from the URL. A path is marked failed or uploaded, or
     * uploaded at once, and gets a thumbnail from the file.
     */
    public void addVideo(String path, String url, boolean needCheckOnFail) {
        if (path == null && url != null && !url.equals("")) {
            final VideoUploadView rl = (VideoUploadView) LayoutInflater.from(context)
                    .inflate(R.layout.view_video_car_check, this.mImageGrid, false);
            final String key;
            File videoFile;
            try {
                videoFile = PhotoHelper.createImageFile(context, ClaireApplication.getAppointment(
                        CarCheckGroupView.this.getContext()).getId());
                key = videoFile.getAbsolutePath();
            } catch (IOException ex) {
                Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                return;
            }

            rl.setTag(key);
            rl.setUrl(url);

            VideoCallback callback = new VideoCallback(rl, key);
            callback.alreadyUploaded(url);

            VideoThumbnailTask videoThumbnailTask = new VideoThumbnailTask((ImageView) rl.findViewById(R.id.video_thumbnail));
            videoThumbnailTask.execute(url);
            videoThumbnailTaskList.add(videoThumbnailTask);
            mImageGrid.addView(rl);
        } else if (path != null) {
            final VideoUploadView rl = (VideoUploadView) LayoutInflater.from(context)
                    .inflate(R.layout.view_video_car_check, this.mImageGrid, false);
            final String key = path;
            rl.setTag(key);
            rl.setPath(path);

            VideoCallback callback = new VideoCallback(rl, key);
            // With needCheckOnFail and no URL, onFailure runs with a null call, so the upload
            // flags are left alone and the path only returns to videoToUpload.
            if (needCheckOnFail && (url == null || url.equals(""))) {
                callback.onFailure(null, null);
            } else if (url != null && !url.equals("")) {
                callback.alreadyUploaded(url);
            } else {
                uploadVideo(callback, path);
            }
            // Only local recordings are added to toDelete; the URL-only branch's generated key is
            // not.
            toDelete.add(key);

            VideoThumbnailTask videoThumbnailTask = new VideoThumbnailTask((ImageView) rl.findViewById(R.id.video_thumbnail));
            videoThumbnailTask.execute(path);
            videoThumbnailTaskList.add(videoThumbnailTask);
            mImageGrid.addView(rl);
        }
    }

    /**
     * The context must implement UploadVideoInterface, and the cast fails otherwise. The call and
     * callback are stored so saveState and cancelVideoUpload can stop this upload, and resetUpload
     * clears all three markers once it ends.
     */
    public void uploadVideo(VideoCallback callback, String path) {
        callback.progress(true);
        ((UploadVideoInterface) context).setUploadingVideo(true);
        isUploadingVideo = true;
        File file = new File(path);

        videoCallback = callback;
        Location location = ClaireApplication.getLocation(context);
        Appointment appointment = ClaireApplication.getAppointment(context);
        String pathString = location == null ? "unknown" : location.getId() + "_" + location.getName();
        pathString += appointment == null ? "/unknown" : "/" + appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();
        videoCall = ClaireApplication.getClientV2(context).uploadQuestionResultFile(
                MultipartBody.Part.createFormData("file", file.getName(),
                        RequestBody.create(MediaType.parse("video/mp4"), file)),
                RequestBody.create(MediaType.parse("text/plain"), pathString));
        videoCall.enqueue(callback);
    }

    /**
     * Clears the in-flight markers on both this view and the host activity; VideoCallback calls it
     * when a real call answers or fails.
     */
    public void resetUpload() {
        ((UploadVideoInterface) context).setUploadingVideo(false);
        isUploadingVideo = false;
        videoCall = null;
        videoCallback = null;
    }

    private void showProgress(final boolean show, ProgressBar progressBar) {
        progressBar.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Waits 2000 ms before scrolling so the Done button has been laid out at its final position.
     */
    public void makeDoneButtonVisible() {
        mCollapseLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDone.requestRectangleOnScreen(new Rect(0, 0, mDone.getWidth(), mDone.getHeight()), false);
            }
        }, 2000);
    }

    /**
     * One callback per photo tile. It keeps the tile's local path and, once known, its URL, and
     * wires the tile's remove and full-screen buttons to match the upload outcome.
     */
    private class PhotoCallback implements Callback<Envelope<Url>> {
        private String url = null;
        private String photoPath;
        private RelativeLayout rl;
        private ProgressBar progressBar;

        /**
         * progressBar is null for tiles made from a URL alone; only alreadyUploaded runs for
         * those, and it never uses the bar.
         */
        private PhotoCallback(RelativeLayout rl, String photoPath, ProgressBar progressBar) {
            this.rl = rl;
            this.photoPath = photoPath;
            this.progressBar = progressBar;
        }

        /**
         * Puts the path back in the pending list with a null URL so a later upload pass picks it
         * up.
         */
        void failImage() {
            imageToUpload.add(photoPath);
            imageState.put(photoPath, null);
        }

        /**
         * Used for restored or freshly uploaded images: removal after confirmation drops the URL
         * from images, the path from imageState and the tile from the grid.
         */
        void alreadyUploaded(String imageUrl) {
            ImageButton closeButton = rl.findViewById(R.id.remove);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            images.remove(url);
                            imageState.remove(photoPath);
                            ((GridLayout) rl.getParent()).removeView(rl);
                        }
                    };
                    confirm(onYesClick);
                }
            });
            closeButton.setVisibility(VISIBLE);
            ImageButton fullButton = rl.findViewById(R.id.point_problem);
            fullButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FullScreenImageActivity.class);
                    intent.putExtra("com.dev.claireit.claireitdev.fullscreen_image.photo_path", photoPath);
                    // The tile's current position in the grid is sent along with its path;
                    // updateImage later finds the tile by its tag.
                    intent.putExtra("com.dev.claireit.claireitdev.fullscreen_image.grid_index", ((GridLayout) rl.getParent()).indexOfChild(rl));
                    if (openFullScreenLauncher != null) {
                        openFullScreenLauncher.launch(intent);
                    }
                }
            });
            fullButton.setVisibility(VISIBLE);

            url = imageUrl;
            images.add(url);
            imageState.put(photoPath, url);
        }

        /**
         * A successful reply with an empty URL drops the tile and returns without touching any
         * list. A failed reply or missing body shows the login dialog on 401 and re-queues the
         * path. Any other reply records the URL.
         */
        @Override
        public void onResponse(@NonNull Call<Envelope<Url>> call, @NonNull Response<Envelope<Url>> response) {
            // A missing body gives a null result, which the failure branch below handles.
            Url result = (response.body() == null) ? null : response.body().getData(new Url());
            if (response.isSuccessful() && result != null && result.getUrl().equals("")) {
                Toast.makeText(context, context.getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                mImageGrid.removeViewInLayout(rl);
                return;
            }
            ImageButton closeButton = rl.findViewById(R.id.remove);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            imageToUpload.remove(photoPath);
                            images.remove(imageState.get(photoPath));
                            imageState.remove(photoPath);
                            ((GridLayout) rl.getParent()).removeView(rl);
                        }
                    };
                    confirm(onYesClick);
                }
            });
            ImageButton fullButton = rl.findViewById(R.id.point_problem);
            fullButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FullScreenImageActivity.class);
                    intent.putExtra("com.dev.claireit.claireitdev.fullscreen_image.photo_path", photoPath);
                    intent.putExtra("com.dev.claireit.claireitdev.fullscreen_image.grid_index", ((GridLayout) rl.getParent()).indexOfChild(rl));
                    if (openFullScreenLauncher != null) {
                        openFullScreenLauncher.launch(intent);
                    }
                }
            });

            showProgress(false, progressBar);
            closeButton.setVisibility(VISIBLE);
            fullButton.setVisibility(VISIBLE);
            if (!response.isSuccessful() || result == null) {
                if (response.code() == 401) {
                    LoginDialog loginDialog = new LoginDialog();
                    // The context must be an AppCompatActivity for the dialog's fragment manager.
                    loginDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "LoginDialog");
                }
                failImage();
            } else {
                url = result.getUrl();
                images.add(url);
                imageState.put(photoPath, url);
            }
        }

        /**
         * Also called directly with null arguments from addImage; it uses neither argument.
         */
        @Override
        public void onFailure(@NonNull Call<Envelope<Url>> call, @NonNull Throwable t) {
            failImage();
            ImageButton closeButton = rl.findViewById(R.id.remove);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((GridLayout) rl.getParent()).removeView(rl);
                            // After confirmation, every trace of the photo is removed: tile,
                            // pending entry, any URL in images and the state entry.
                            imageToUpload.remove(photoPath);
                            images.remove(imageState.get(photoPath));
                            imageState.remove(photoPath);
                        }
                    };
                    confirm(onYesClick);
                }
            });
            ImageButton fullButton = rl.findViewById(R.id.point_problem);
            fullButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FullScreenImageActivity.class);
                    intent.putExtra("com.dev.claireit.claireitdev.fullscreen_image.photo_path", photoPath);
                    intent.putExtra("com.dev.claireit.claireitdev.fullscreen_image.grid_index", ((GridLayout) rl.getParent()).indexOfChild(rl));
                    if (openFullScreenLauncher != null) {
                        openFullScreenLauncher.launch(intent);
                    }
                }
            });

            showProgress(false, progressBar);
            closeButton.setVisibility(VISIBLE);
            fullButton.setVisibility(VISIBLE);
        }
    }

    /**
     * One callback per video tile. failAlready, set by cancelVideoUpload, makes a late reply a
     * no-op and stops failVideo from queuing the path a second time.
     */
    private class VideoCallback implements Callback<Envelope<Url>> {
        private String url = null;
        private String videoPath;
        private VideoUploadView rl;
        private boolean failAlready = false;
        private ProgressBar progressBar;

        private VideoCallback(VideoUploadView rl, String videoPath) {
            this.rl = rl;
            this.videoPath = videoPath;
            this.progressBar = rl.findViewById(R.id.progress);
        }

        public void progress(boolean progress) {
            showProgress(progress, progressBar);
        }

        void setFailAlready()
        {
            failAlready = true;
        }

        /**
         * For example, cancelVideoUpload calls failVideo, which adds the path, and then sets
         * failAlready. When the cancelled call reports its failure, failVideo runs again and only
         * resets the state entry, so the path is queued once.
         */
        void failVideo() {
            if (!failAlready) {
                videoToUpload.add(videoPath);
            }
            videoState.put(videoPath, null);
        }

        void alreadyUploaded(String videoUrl) {
            ImageButton closeButton = rl.findViewById(R.id.remove);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            videos.remove(url);
                            videoState.remove(videoPath);
                            ((GridLayout) rl.getParent()).removeView(rl);
                        }
                    };
                    confirm(onYesClick);
                }
            });
            closeButton.setVisibility(VISIBLE);

            url = videoUrl;
            videos.add(url);
            videoState.put(videoPath, url);
            showProgress(false, progressBar);
        }

        @Override
        public void onResponse(@NonNull Call<Envelope<Url>> call, @NonNull Response<Envelope<Url>> response) {
            if (failAlready) {
                return;
            }
            // Clears the upload markers before anything else, so the chained startNextVideoUpload
            // below can begin a new upload.
            resetUpload();

            ImageButton closeButton = rl.findViewById(R.id.remove);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            videos.remove(url);
                            videoState.remove(videoPath);
                            ((GridLayout) rl.getParent()).removeView(rl);
                        }
                    };
                    confirm(onYesClick);
                }
            });
            showProgress(false, progressBar);
            closeButton.setVisibility(VISIBLE);

            Url result = (response.body() == null) ? null : response.body().getData(new Url());
            if (!response.isSuccessful() || result == null) {
                failVideo();
            } else {
                url = result.getUrl();
                videos.add(url);
                videoState.put(videoPath, url);

                ((UploadVideoInterface) context).startNextVideoUpload();
            }
        }

        @Override
        public void onFailure(@NonNull Call<Envelope<Url>> call, @NonNull Throwable t) {
            // A null call means the method was invoked directly during a restore with no upload in
            // flight, so the flags of any real upload stay as they are.
            if (call != null) {
                resetUpload();
            }
            failVideo();

            ImageButton closeButton = rl.findViewById(R.id.remove);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((GridLayout) rl.getParent()).removeView(rl);
                            videoToUpload.remove(videoPath);
                            videoState.remove(videoPath);
                        }
                    };
                    confirm(onYesClick);
                }
            });

            showProgress(false, progressBar);
            closeButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Overwrites the appointment's saved-progress file with a Java-serialized map holding type,
     * appointment, checklist and the whole shared state map, so every value in it must be
     * Serializable. Any exception, including a null appointment, only shows a toast, and at most
     * once.
     */
    public void saveStateToFile() {
        try {
            Appointment appointment = ClaireApplication.getAppointment(context);
            Map<String, Object> message = new HashMap<>();
            message.put("TYPE", "CAR_CHECK");
            message.put("APPOINTMENT", appointment);
            message.put("CHECKLIST", ClaireApplication.getChecklist(context));
            message.put("GROUP_VIEW", savedState);

            File file = ProgressHelper.GetSavedStateFile(context, appointment.getId());
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file))) {
                objectOutputStream.writeObject(message);
            }
        }
        catch (Exception ex) {
            if (!cannotRestoreShown) {
                Toast.makeText(context, context.getString(R.string.cannot_save_progress), Toast.LENGTH_SHORT).show();
                cannotRestoreShown = true;
            }
        }
    }

    /**
     * Keys are the prefix plus "_picture", "_video" or "_fullscreen", so each question gets its
     * own launchers. If the context does not implement ActivityResultInterface, the exception is
     * swallowed and all three launchers stay null.
     */
    public void registerActivityResultLaunchers(String prefix) {
        MyActivityResultLauncher takePictureResultLauncher = new MyActivityResultLauncher() {
            @Override
            public void launch(Intent data) {
                onPictureTaken(data);
            }
        };

        MyActivityResultLauncher takeVideoResultLauncher = new MyActivityResultLauncher() {
            @Override
            public void launch(Intent data) {
                onVideoTaken(data);
            }
        };

        MyActivityResultLauncher openFullScreenResultLauncher = new MyActivityResultLauncher() {
            @Override
            public void launch(Intent data) {
                updateImage(data);
            }
        };

        try {
            takePictureLauncher = ((ActivityResultInterface)context).registerActivityResult(prefix + "_picture", takePictureResultLauncher);
            takeVideoLauncher = ((ActivityResultInterface)context).registerActivityResult(prefix + "_video", takeVideoResultLauncher);
            openFullScreenLauncher = ((ActivityResultInterface)context).registerActivityResult(prefix + "_fullscreen", openFullScreenResultLauncher);
        } catch (Exception ex) {}
    }

    public void setQuestion(QuestionGroup.Question question, QuestionGroup group, boolean defaultChange, HashMap<String, Serializable> savedState, DuplicateQuestionInterface duplicateQuestionInterface) {
        // This prefix is also the saved-state key, built the same way in saveState, so a restored
        // question finds its entry only if title, order, id and group name are unchanged.
        String prefix = question.getTitle() + question.getOrder() + question.getId() + group.getName();
        registerActivityResultLaunchers(prefix);

        // Null when this question has no saved entry yet; the restore block below then only
        // applies defaults.
        HashMap<String, Serializable> questionSavedState = (HashMap<String, Serializable>) savedState.get(question.getTitle() + question.getOrder() + question.getId() + group.getName());

        this.savedState = savedState;
        this.duplicateQuestionInterface = duplicateQuestionInterface;
        this.question = question;
        this.groupName = group.getName();
        this.groupOrder = group.getOrder();
        items = new ArrayList<>();

        mButton0.setText(question.getTitle());

        List<QuestionGroup.Question.QuestionElement> elements = question.getQuestion_elements();
        // Sorts the question's own element list in place by ascending order; the elements are
        // added to the layout in that order.
        Collections.sort(elements, new Comparator<QuestionGroup.Question.QuestionElement>() {
            @Override public int compare(QuestionGroup.Question.QuestionElement p1, QuestionGroup.Question.QuestionElement p2) {
                if (p1.getOrder() > p2.getOrder()) {
                    return 1;
                } else if (p1.getOrder() < p2.getOrder()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        // A duplicated question offers delete; an original that allows duplication offers copy,
        // and never both.
        if (question.isDuplicated()) {
            mButtonDelete.setVisibility(View.VISIBLE);
        } else if (question.can_duplicate()) {
            mButtonCopy.setVisibility(View.VISIBLE);
        }

        for (QuestionGroup.Question.QuestionElement element : elements) {
            CarCheckItemView itemView = (CarCheckItemView) LayoutInflater.from(context).inflate(R.layout.view_car_check_item, this, false);
            itemView.setId(generateViewId());
            itemView.setQuestion(question);
            itemView.setQuestionElement(element, questionSavedState);

            itemView.setQuestionView(this);
            items.add(itemView);
            mQuestionLayout.addView(itemView);

            // A signature element hides every button and keeps the panel open, so the question can
            // neither change status nor collapse from here. It is matched by substring, like the
            // two cases below.
            if (element.getTemplate().contains("signature")) {
                hasSignature = true;
                signatureItemView = itemView;
                mButtonCopy.setVisibility(View.GONE);
                mButtonDelete.setVisibility(View.GONE);
                mButton0.setVisibility(View.GONE);
                mButton1.setVisibility(View.GONE);
                mButton2.setVisibility(View.GONE);
                mButton3.setVisibility(View.GONE);
                mButton4.setVisibility(View.GONE);
                mDone.setVisibility(View.GONE);
                mImageButton.setVisibility(View.GONE);
                mVideoButton.setVisibility(View.GONE);

                mCollapseLayout.setVisibility(VISIBLE);
            } else if (element.getTemplate().contains("testdrive_mileage")) {
                mButton0.setEnabled(false);
                mButton2.setVisibility(View.GONE);
                mButton3.setVisibility(View.GONE);
                mButton4.setVisibility(View.GONE);
            } else if (element.getTemplate().contains("panic")) {
                mButton0.setEnabled(false);
                mButton1.setVisibility(View.GONE);
                mButton2.setVisibility(View.GONE);
            }

            // Each listed status puts this element in the matching hidden list; values outside 0
            // to 4 are ignored.
            for (int statusOrder : element.getConfiguration().getDisabled_statuses()) {
                switch (statusOrder) {
                    case 0:
                        hiddenOn0.add(itemView);
                        break;
                    case 1:
                        hiddenOn1.add(itemView);
                        break;
                    case 2:
                        hiddenOn2.add(itemView);
                        break;
                    case 3:
                        hiddenOn3.add(itemView);
                        break;
                    case 4:
                        hiddenOn4.add(itemView);
                        break;
                }
            }
        }
        int status = -1;

        // With defaultChange, a default status of 0 or more marks the question answered, and
        // default media URLs are kept apart from this view's own uploads.
        if (defaultChange) {
            if (question.getDefault_status() > -1) {
                question.answer(true);
            }

            for (Image image :
                    question.getDefault_images()) {
                if (!image.getUrl().equals("")) {
                    extraPartImages.add(image.getUrl());
                }
            }
            for (Video video :
                    question.getDefault_videos()) {
                if (!video.getUrl().equals("")) {
                    extraPartVideos.add(video.getUrl());
                }
            }
        }

        // A saved status always wins. The question's default status is used only when there is no
        // saved entry and defaultChange is set; otherwise status stays -1 and nothing is selected.
        if (questionSavedState == null || questionSavedState.get("SELECTED_BTN") == null) {
            if (defaultChange) {
                status = question.getDefault_status();
            }
        } else {
            // VISIBILITY and ANSWERED must be present whenever SELECTED_BTN is, since both are
            // unboxed without null checks.
            status = (int) questionSavedState.get("SELECTED_BTN");
            int visibility = (int) questionSavedState.get("VISIBILITY");
            if (visibility == View.VISIBLE) {
                mCollapseLayout.setVisibility(VISIBLE);
            }
            question.answer((Boolean) questionSavedState.get("ANSWERED"));

            LinkedHashMap<String, String> imageMap = new LinkedHashMap<>();
            LinkedHashMap<String, String> videoMap = new LinkedHashMap<>();
            try
            {
                if (questionSavedState.containsKey("IMAGES")) throw new Exception();
                SerializeHelper.loadMapAsArraysFromHashMap(questionSavedState, "IMAGES", imageMap);
                SerializeHelper.loadMapAsArraysFromHashMap(questionSavedState, "VIDEOS", videoMap);
            } catch (Exception ex2)
            {
                // Older saved states keep the maps directly
                try
                {
                    imageMap = (LinkedHashMap<String, String>) new LinkedHashMap<>((HashMap<String, String>) questionSavedState.get("IMAGES"));
                    videoMap = (LinkedHashMap<String, String>) new LinkedHashMap<>((HashMap<String, String>) questionSavedState.get("VIDEOS"));
                } catch (Exception ex3)
                {
                }
            }

            // A path whose file still exists is rebuilt from disk; otherwise only its URL is used.
            // For example, an existing "/a.jpg" mapped to null calls addImage("/a.jpg", null,
            // true), which re-queues it. A missing file mapped to null adds nothing.
            if (imageMap.size() > 0) {
                Set<String> keys = imageMap.keySet();
                for (String key : keys) {
                    if (key == null) {
                        continue;
                    }
                    if (new File(key).exists()) {
                        addImage(key, imageMap.get(key), true);
                    } else {
                        addImage(null, imageMap.get(key), true);
                    }
                }
            }
            if (videoMap.size() > 0) {
                Set<String> keys = videoMap.keySet();
                for (String key : keys) {
                    if (key == null) {
                        continue;
                    }
                    if (new File(key).exists()) {
                        addVideo(key, videoMap.get(key), true);
                    } else {
                        addVideo(null, videoMap.get(key), true);
                    }
                }
            }
            // Replaces the list that the restore calls above added to with the saved one.
            toDelete = (ArrayList<String>) questionSavedState.get("TO_DELETE");
            if (questionSavedState.get("signatureUploaded") != null) signatureUploaded = (boolean) questionSavedState.get("signatureUploaded");
        }

        // Only 0 to 4 select a button; -1 leaves the row unselected with every element visible.
        switch (status) {
            case 0:
                selectButton(mButton0);
                break;
            case 1:
                selectButton(mButton1);
                break;
            case 2:
                selectButton(mButton2);
                break;
            case 3:
                selectButton(mButton3);
                break;
            case 4:
                selectButton(mButton4);
                break;
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Answers are collected only for statuses 1 to 3, or when button0 is hidden, as for a
     * signature question, and only from elements still visible. For example, status 0 or 4 gives
     * an empty list.
     */
    public void collectAnswers() {
        answers.clear();
        // Grouped as (1 to 3) or button0 hidden, since && binds tighter than ||.
        if (this.selectedBtn > 0 && this.selectedBtn < 4 || mButton0.getVisibility() == View.GONE) {
            for (CarCheckItemView item : items) {
                if (item.getVisibility() == VISIBLE) {
                    answers.add(item.getResult());
                }
            }
        }
    }

    @Override
    public Map<String, Object> getClaireResult() {
        return null;
    }

    /**
     * Nesting is question id, then group id, then order, then local path to URL. A group order
     * below 1 falls back to the question's order. The signature file is listed with an empty URL.
     */
    @Override
    public Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getPictures(int group_id, int group_order) {
        Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> res = new HashMap<>();
        Map<Integer, Map<Integer, Map<String, String>>> internal = new HashMap<>();
        Map<Integer, Map<String, String>> internalInternal = new HashMap<>();
        // A copy, so the signature entry added below never enters imageState.
        Map<String, String> images = new HashMap<>(imageState);

        if (hasSignature && signatureItemView != null) {
            try {
                File file = signatureItemView.getSignatureFile();
                images.put(file.getAbsolutePath(), "");
            }
            catch (Exception ex) {}
        }
        if (group_order < 1) {
            internalInternal.put(question.getOrder(), images);
        } else {
            internalInternal.put(group_order, images);
        }

        internal.put(group_id, internalInternal);
        res.put(question.getId(), internal);
        return res;
    }

    @Override
    public Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getVideos(int group_id, int group_order) {
        Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> res = new HashMap<>();
        Map<Integer, Map<Integer, Map<String, String>>> internal = new HashMap<>();
        Map<Integer, Map<String, String>> internalInternal = new HashMap<>();
        Map<String, String> images = new HashMap<>(videoState);

        if (group_order < 1) {
            internalInternal.put(question.getOrder(), images);
        } else {
            internalInternal.put(group_order, images);
        }

        internal.put(group_id, internalInternal);
        res.put(question.getId(), internal);
        return res;
    }

    /**
     * Builds the outgoing map from the current view. "raw" joins each answer's raw text with
     * newlines; an answer carrying solution_type has its solution fields lifted to the top level
     * and is dropped from "answers". With no answers, "answers" holds a single null element.
     */
    @Override
    public Map<String, Object> getResult() {
        collectAnswers();
        Map<String, Object> result = new HashMap();
        result.put("id", question.getId());
        result.put("question_id", question.getId());
        result.put("question_order", question.getOrder());
        StringBuilder stringResult = new StringBuilder();

        if (answers.size() > 0) {
            for (Iterator<Map<String, Object>> it = answers.iterator(); it.hasNext(); ) {
                Map<String, Object> element = it.next();
                if (element.get("raw") != null) {
                    stringResult.append(element.get("raw").toString()).append('\n');
                }
                if (element.get("solution_type") != null) {
                    result.put("solution_type",  element.get("solution_type"));
                    result.put("solution_value", element.get("solution_value"));
                    result.put("solution_unit",  element.get("solution_unit"));
                    // Removing through the iterator changes the answers field itself;
                    // collectAnswers rebuilds it on every call.
                    it.remove();
                }
            }

            // Drops the trailing newline. For example, raw values "A" and "B" give "A\nB".
            if (stringResult.length() > 0) {
                stringResult = new StringBuilder(stringResult.substring(0, stringResult.length() - 1));
            }
            result.put("answers", answers);
        } else {
            result.put("answers", new Object[]{null});
        }

        result.put("raw", stringResult.toString());
        result.put("status", selectedBtn);
        result.put("title", question.getTitle());
        result.put("group_name", groupName);
        result.put("group_order", groupOrder);
        // Uploaded image URLs come first, then default image URLs, each wrapped as an Image with 0
        // as its second argument; videos follow the same order.
        List<Image> images2 = new ArrayList<>();
        for (String key : images) {
            images2.add(new Image(key, 0));
        }
        for (String key : extraPartImages) {
            images2.add(new Image(key, 0));
        }
        result.put("images", images2);
        List<String> videos2 = new ArrayList<>(videos);
        videos2.addAll(extraPartVideos);
        result.put("videos", videos2);
        return result;
    }

    @Override
    public boolean isMultiRequest() {
        return false;
    }

    public boolean isTyreGroup() {
        return false;
    }

    /**
     * Deletes every local file recorded in toDelete and ignores failures; the list itself is kept.
     */
    @Override
    public void deletePictures() {
        for (String key :
                toDelete) {
            try {
                File file = new File(key);
                file.delete();
            }
            catch (Exception ex) { }
        }
    }

    /**
     * Cancels a video upload in flight first; the cancelled call then reports through
     * VideoCallback.onFailure, which queues the path again. Each item adds its own keys to the
     * same state map before it is stored under the question's prefix.
     */
    @Override
    public void saveState(HashMap<String, Serializable> savedState) {
        if (isUploadingVideo && videoCall != null) {
            videoCall.cancel();
        }
        HashMap<String, Serializable> state = new HashMap<>();
        state.put("SELECTED_BTN", selectedBtn);
        state.put("VISIBILITY", mCollapseLayout.getVisibility());
        state.put("ANSWERED", question.isAnswered());
        // Maps are stored through SerializeHelper under IMAGES and VIDEOS; setQuestion reads them
        // back with its load method.
        SerializeHelper.saveMapToHashMapAsArrays(imageState, "IMAGES", state);
        SerializeHelper.saveMapToHashMapAsArrays(videoState, "VIDEOS", state);
        state.put("TO_DELETE", (Serializable) toDelete);
        state.put("signatureUploaded", signatureUploaded);

        for (CarCheckItemView item :
                items) {
            item.saveState(state);
        }
        savedState.put(question.getTitle() + question.getOrder() + question.getId() + groupName, state);
    }

    /**
     * Cancels every thumbnail download and video thumbnail task started by this view; the lists
     * are not cleared.
     */
    @Override
    public void cancelImageTaskList() {
        for (DownloadImageTask task : imageTaskList) {
            task.cancel(true);
        }
        for (VideoThumbnailTask task : videoThumbnailTaskList) {
            task.cancel(true);
        }
    }

    /**
     * Does nothing unless a video upload is in flight. Order matters: failVideo queues the path
     * while failAlready is still false, setFailAlready stops the cancelled call's callbacks from
     * queuing it again, then the call is cancelled.
     */
    @Override
    public void cancelVideoUpload() {
        if (!isUploadingVideo || videoCall == null || videoCallback == null) return;
        videoCallback.failVideo();
        videoCallback.setFailAlready();
        videoCall.cancel();
    }
}
