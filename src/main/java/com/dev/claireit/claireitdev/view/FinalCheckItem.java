/*
 * Shows one final-check entry, bound either to an intervention or to a question result, and lets
 * the mechanic mark it fixed, write a note, and attach photos and videos that are uploaded as soon
 * as they are taken. Child views are bound in onFinishInflate, the three result launchers are
 * registered at construction from the hosting AppCompatActivity, and setIntervention or
 * setQuestion then fills the views and attaches the shared state map. A capture goes from a
 * launcher result into addImage or addVideo, then to an upload through the getClientV2 client, and
 * then into PhotoCallback or VideoCallback. Those callbacks either record the url in
 * new_photos/new_videos and imagesState/videoState or queue the local path in
 * imageToUpload/videoToUpload for retry, and videos upload one at a time through
 * startNextVideoUpload. saveState and saveStateToFile persist status, note, panel visibility and
 * media maps so restoreState can rebuild the item, and getResult or getClaireResult build the
 * payload.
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
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.FinalCheckActivity;
import com.dev.claireit.claireitdev.activity.FullScreenImageActivity;
import com.dev.claireit.claireitdev.activity.PictureTakerActivity;
import com.dev.claireit.claireitdev.activity.VideoRecorderActivity;
import com.dev.claireit.claireitdev.dialog.LoginDialog;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Image;
import com.dev.claireit.claireitdev.model.Intervention;
import com.dev.claireit.claireitdev.model.InterventionElement;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.QuestionResult;
import com.dev.claireit.claireitdev.model.TyreReplacement;
import com.dev.claireit.claireitdev.model.Url;
import com.dev.claireit.claireitdev.model.Video;
import com.dev.claireit.claireitdev.util.DownloadImageTask;
import com.dev.claireit.claireitdev.util.PhotoHelper;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.util.VideoThumbnailTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FinalCheckItem extends LinearLayout implements UploadProgressInterface, DefaultLifecycleObserver {

    /**
     * Matched against each image's and video's intervention index in setImages and setVideos. It
     * stays -1 until setIndex is called, and the combined flag bypasses it.
     */
    private int index = -1;

    private ImageView mThumb;
    private ImageButton mPencil;
    private TextView mTitle;
    private EditText mDescription;
    private EditText mMechanicNote;
    private EditText mNote;
    private Button mDone;
    private LinearLayout mExpandable;
    private LinearLayout mExpandableDetails;
    private ImageButton mImageButton;
    private ImageButton mVideoButton;
    private GridLayout mImageGrid;
    private GridLayout mImageGridDetails;
    private ImageView arrow;
    private RelativeLayout spinner_container;
    private CarCheckSpinner mSpinner;

    private ActivityResultLauncher<Intent> takePictureLauncher;
    private ActivityResultLauncher<Intent> takeVideoLauncher;
    private ActivityResultLauncher<Intent> fullScreenLauncher;

    /**
     * True when the item is marked fixed, shown by the green thumb. toggleStatus is the only place
     * in this class that changes it.
     */
    public boolean status = false;
    private Intervention intervention = null;
    private QuestionResult questionResult = null;

    /**
     * Urls uploaded while this item is open. These are the media that getResult and
     * getClaireResult report.
     */
    public ArrayList<String> new_photos = new ArrayList<>();
    /**
     * Urls of images already on the server, shown read-only in the details grid by setImages.
     */
    public ArrayList<String> old_photos = new ArrayList<>();

    public ArrayList<String> new_videos = new ArrayList<>();
    public ArrayList<String> old_videos = new ArrayList<>();

    /**
     * Local paths whose upload failed and wait for a retry, in queue order. The head of this list
     * is what getUploadImageFile and addImageUploaded work on.
     */
    public ArrayList<String> imageToUpload = new ArrayList<>();
    public ArrayList<String> videoToUpload = new ArrayList<>();
    /**
     * Local files recorded by addImage and addVideo for deletePictures to remove. The list is
     * saved and restored under TO_DELETE.
     */
    public ArrayList<String> toDelete = new ArrayList<>();

    /**
     * Kept only so cancelImageTaskList can stop the downloads and thumbnail tasks.
     */
    private List<DownloadImageTask> imageTaskList = new ArrayList<>();
    private List<VideoThumbnailTask> videoThumbnailTaskList = new ArrayList<>();

    /**
     * Set once the description, the mechanic note or server media give the details panel something
     * to show. Title and arrow presses do nothing until then.
     */
    private boolean canExpandDetails = false;
    /**
     * Follows only title and arrow presses, which choose the arrow icon. Calls to toggleDetails
     * from elsewhere leave it unchanged.
     */
    private boolean expanded = false;

    /**
     * Maps each local photo path to its uploaded url, or to null while the photo still needs
     * uploading. It is saved under IMAGES and replayed through addImage on restore.
     */
    private HashMap<String,String> imagesState = new HashMap<>();
    private HashMap<String,String> videoState = new HashMap<>();

    /**
     * Map of saved entries shared by all items, keyed by intervention dms_nr or question result
     * id. It is null until setIntervention or setQuestion runs, and while null saveStateToFile
     * does nothing.
     */
    public HashMap<String, Serializable> state;

    /**
     * When set, the item is a tyre replacement. The profile spinner replaces the pencil, and the
     * thumb cannot be set to fixed while the profile is zero or less.
     */
    public TyreReplacement replacement;

    private Context context;

    /**
     * True between uploadVideo and resetUpload. saveState and cancelVideoUpload cancel videoCall
     * only while it is set.
     */
    public boolean isUploadingVideo = false;

    public FinalCheckItem(Context context) {
        super(context);
        init(context);
    }

    public FinalCheckItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FinalCheckItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The context must be an AppCompatActivity, because it is cast to one here and again for the
     * launchers, the focus lookup and the login dialog.
     */
    private void init(Context context) {
        this.context = context;
        // Called directly rather than through a lifecycle registration, so the launchers exist as
        // soon as the view is constructed. AndroidX only accepts registerForActivityResult before
        // the activity is started, so the view has to be created during the activity's creation.
        this.onCreate((AppCompatActivity) context);
    }

    @Override
    public void onCreate(LifecycleOwner owner){
        DefaultLifecycleObserver.super.onCreate(owner);
        takePictureLauncher = ((AppCompatActivity) context).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A canceled or data-less result only shows a retry toast and leaves the item
            // unchanged.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                onPictureTaken(result.getData());
            }
            else {
                Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }
        });
        takeVideoLauncher = ((AppCompatActivity) context).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                onVideoTaken(result.getData());
            }
            else {
                Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }
        });
        // Handles the result of FullScreenImageActivity, opened from a photo tile's point-problem
        // button. The result carries the edited photo path and the tile's grid index.
        fullScreenLauncher = ((AppCompatActivity) context).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                updateImage(result.getData());
            }
            else {
                Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setIndex(int index){
        this.index = index;
    }

    @Override
    protected void onFinishInflate() {
        // Binds the child views and wires the listeners. Every setter below uses these fields, so
        // none of them works before inflation has finished.
        super.onFinishInflate();

        mThumb = (ImageView) findViewById(R.id.thumb);
        mPencil = (ImageButton) findViewById(R.id.pencil);
        mTitle = (TextView) findViewById(R.id.title);
        mDescription = (EditText) findViewById(R.id.description);
        mMechanicNote = (EditText) findViewById(R.id.mechanic_note);
        mNote = (EditText) findViewById(R.id.note);
        mDone = (Button) findViewById(R.id.done);
        mExpandable = (LinearLayout) findViewById(R.id.expendable);
        mExpandableDetails = (LinearLayout) findViewById(R.id.expendable_details);
        mImageButton = (ImageButton) findViewById(R.id.imageButton);
        mVideoButton = (ImageButton) findViewById(R.id.videoButton);
        mImageGrid = (GridLayout) findViewById(R.id.imageGrid);
        mImageGridDetails = (GridLayout) findViewById(R.id.imageGridDetails);
        arrow = (ImageView) findViewById(R.id.arrow);
        spinner_container = (RelativeLayout) findViewById(R.id.spinner_container);
        mSpinner = (CarCheckSpinner) findViewById(R.id.spinner);

        mThumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tyre replacement with no profile entered cannot be marked fixed. The details
                // panel with the spinner opens instead and the user is asked to answer first.
                // Un-fixing, when status is true, always goes through.
                if(replacement != null && status == false && replacement.getProfile() <= 0){
                    if(mExpandableDetails.getVisibility() == View.GONE)
                        toggleDetails();
                    Toast.makeText(context, context.getString(R.string.answer_all_question), Toast.LENGTH_SHORT).show();
                    return;
                }
                toggleStatus();
                // Every change of status is persisted at once.
                saveStateToFile();
            }
        });

        OnClickListener onTitlePressed = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until one of the setters has enabled the details panel.
                if (!canExpandDetails) return;
                toggleDetails();
                expanded = !expanded;
                if (expanded) arrow.setImageResource(R.drawable.ic_arrow_drop_up_green_24dp);
                else arrow.setImageResource(R.drawable.ic_arrow_drop_down_green_24dp);
            }
        };
        mTitle.setOnClickListener(onTitlePressed);
        arrow.setOnClickListener(onTitlePressed);

        mPencil.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches from the details panel to the edit area and hides the pencil until Done
                // brings it back.
                mExpandableDetails.setVisibility(View.GONE);
                mExpandable.setVisibility(View.VISIBLE);
                mPencil.setVisibility(INVISIBLE);
                // Posted so the scroll request runs after the edit area has been laid out. Before
                // that, Done's width and height may still be zero.
                mExpandable.post(new Runnable() {
                    public void run() {
                        mDone.requestRectangleOnScreen(new Rect(0, 0, mDone.getWidth(), mDone.getHeight()), false);
                    }
                });
            }
        });

        OnFocusChangeListener onFocus  = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Both a click on the note and the note gaining focus try to bring Done into view.
                if(hasFocus) makeDoneButtonVisible();
            }
        };
        OnClickListener onNotePressed = new OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDoneButtonVisible();
            }
        };
        mNote.setOnClickListener(onNotePressed);
        mNote.setOnFocusChangeListener(onFocus);

        mDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the edit area. The pencil comes back only for non-tyre items, because
                // setReplacement keeps it hidden.
                mExpandable.setVisibility(View.GONE);
                if (replacement == null) mPencil.setVisibility(View.VISIBLE);
                // Hides the soft keyboard from whichever view holds focus, if any.
                View view = ((AppCompatActivity)context).getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                saveStateToFile();
            }
        });

        mSpinner.setOnValueChangeListener(new CarCheckSpinner.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // The spinner changes nothing unless the item is a tyre replacement.
                if(replacement == null) return;
                replacement.setProfile(value);
                // A profile of zero cannot stay marked fixed. For example, with status true and a
                // value of 0, toggleStatus shows the red thumb, sets status false, and the change
                // is saved.
                if(value == 0 && status){
                    toggleStatus();
                    saveStateToFile();
                }
            }

            // Text values from the spinner are ignored.
            @Override
            public void onValueChange(String s) {
            }
        });

        mImageButton.setVisibility(View.VISIBLE);
        mImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera feature, the camera permission, an appointment and a new image file
                // must all be available before the picture taker opens. Each failure shows a toast
                // and returns.
                if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                    Toast.makeText(context, context.getString(R.string.no_camera), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Requests the permission with request code 1 and stops. The button must be
                    // pressed again once the permission is granted.
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 1);
                    return;
                }
                Appointment appointment = ClaireApplication.getAppointment(context);
                if (appointment == null) {
                    Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    return;
                }
                File photoFile;
                try {
                    // The file is created for the current appointment. Its absolute path goes to
                    // PictureTakerActivity as output and comes back in the result, where
                    // onPictureTaken reads it.
                    photoFile = PhotoHelper.createImageFile(context, appointment.getId());
                }
                catch (IOException ex) {
                    Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(context, PictureTakerActivity.class);
                intent.putExtra("output", photoFile.getAbsolutePath());
                // The car's vin_nr is passed under textStamp.
                intent.putExtra("textStamp", appointment.getCar().getVin_nr());
                if (takePictureLauncher != null)
                    takePictureLauncher.launch(intent);
            }
        });

        // The video button is shown and wired only when the current location has video enabled.
        // Otherwise it keeps its inflated visibility.
        Location location = ClaireApplication.getLocation(context);

        if (location.isVideo_enabled()) {
            mVideoButton.setVisibility(View.VISIBLE);
            mVideoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                        Toast.makeText(context, context.getString(R.string.no_camera), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Recording needs both the camera and the microphone permission. If either is
                    // missing, both are requested and the press is dropped.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO
                        }, 1);
                        return;
                    }
                    File videoFile;
                    try {
                        videoFile = PhotoHelper.createVideoFile(context, ClaireApplication.getAppointment(getContext()).getId());
                    }
                    catch (IOException ex) {
                        Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(context, VideoRecorderActivity.class);
                    intent.putExtra("output", videoFile.getAbsolutePath());
                    if (takeVideoLauncher != null)
                        takeVideoLauncher.launch(intent);
                }
            });
        }
    }

    /**
     * Writes this item's entry into the shared state, then serializes the whole map together with
     * the appointment and checklist, replacing the appointment's saved-state file. Any exception,
     * including one from a missing appointment, is swallowed, so a failed save shows nothing to
     * the user.
     */
    public void saveStateToFile() {
        if(state == null)
            return;
        // saveState also cancels any running video upload. Retrofit reports that through
        // VideoCallback.onFailure, which queues the video for retry.
        saveState(state);
        try {
            Appointment appointment = ClaireApplication.getAppointment(context);
            HashMap<String, Object> data = new HashMap<>();
            data.put("TYPE", "FINAL_CHECK");
            data.put("APPOINTMENT", appointment);
            data.put("CHECKLIST", ClaireApplication.getChecklist(context));
            // GROUP_VIEW holds the entries of all items that share this state map, not only this
            // item's entry.
            data.put("GROUP_VIEW", state);

            File file = ProgressHelper.GetSavedStateFile(getContext(), appointment.getId());
            ObjectOutputStream objOut = new ObjectOutputStream(new FileOutputStream(file));
            objOut.writeObject(data);
            objOut.close();
        } catch (Exception e) {}
    }

    /**
     * Waits 2000 ms, then asks the enclosing scroll parent to bring the whole Done button on
     * screen.
     */
    public void makeDoneButtonVisible() {
        mExpandable.postDelayed(new Runnable() {
            public void run() {
                mDone.requestRectangleOnScreen(new Rect(0, 0, mDone.getWidth(), mDone.getHeight()), false);
            }
        }, 2000);
    }

    /**
     * Fills the views from an intervention. The mechanic notes feed both the read-only mechanic
     * note and the editable note, so the note starts prefilled. A saved entry under the
     * intervention's dms_nr then overrides status, note, panels and media.
     */
    public void setIntervention(Intervention intervention, HashMap<String, Serializable> state) {
        this.intervention = intervention;
        this.state = state;
        setTitle(intervention.getTitle());
        setDescription(getInterventionDescription(intervention));
        setMechanicNote(intervention.getMechanic_notes());
        setNote(intervention.getMechanic_notes());
        // status starts false on a new item, so this single toggle leaves it fixed with the green
        // thumb.
        if (intervention.isMechanic_fixed()) toggleStatus();
        HashMap<String, Serializable> extra = (HashMap<String, Serializable>) state.get(intervention.getDms_nr());
        if (extra != null) restoreState(extra);
    }

    /**
     * Builds the text as the intervention description followed by one "\n- element\n" block per
     * element, after sorting the element list in place. It sorts the list of this.intervention, so
     * setIntervention must assign that field first.
     */
    private String getInterventionDescription(Intervention intervention) {
        String description = intervention.getDescription();
        // Sort order: higher element_type first, then numeric dms_nr ascending, then elements with
        // an empty dms_nr last, ordered by id. For example, dms_nr "10", "" and "2" of the same
        // type end up as "2", "10", "".
        Collections.sort(this.intervention.getElements(), new Comparator<InterventionElement>() {
            @Override
            public int compare(InterventionElement lhs, InterventionElement rhs) {
                if (lhs.getElement_type() != rhs.getElement_type()) return rhs.getElement_type() - lhs.getElement_type();
                if (lhs.getDms_nr().equals("") && rhs.getDms_nr().equals("")) return lhs.getId() - rhs.getId();
                if (lhs.getDms_nr().equals("")) return 1;
                if (rhs.getDms_nr().equals("")) return -1;
                try {
                    int lhsDms = Integer.parseInt(lhs.getDms_nr());
                    int rhsDms = Integer.parseInt(rhs.getDms_nr());
                    return lhsDms - rhsDms;
                } catch (Exception e) {
                    return lhs.getDms_nr().compareTo(rhs.getDms_nr());
                }
            }
        });
        // For example, description "Check" with elements "A" and "B" gives "Check\n- A\n\n- B\n".
        for (InterventionElement element: intervention.getElements()) {
            description += "\n- " + element.getDescription() + "\n";
        }
        return description;
    }

    @Override
    public boolean isMultiRequest() {
        // Returns true for items bound to a question result, which have no intervention.
        return intervention == null;
    }

    /**
     * Works like setIntervention but for a question result. Media of every intervention index are
     * shown because combined is true, and the saved entry is keyed by the id as a string. The
     * location argument is passed on only to DownloadImageTask.
     */
    public void setQuestion(QuestionResult questionResult, HashMap<String, Serializable> state, int location) {
        this.questionResult = questionResult;
        this.state = state;
        setTitle(questionResult.getTitle());
        setDescription(questionResult.getRaw());
        setMechanicNote(questionResult.getMechanic_notes());
        setNote(questionResult.getMechanic_notes());
        setImages(questionResult.getImages(), location, true);
        setVideos(questionResult.getVideo(), true);
        HashMap<String, Serializable> extra = (HashMap<String, Serializable>) state.get(questionResult.getId() + "");
        if (extra != null) restoreState(extra);
    }

    public void setQuestionResult(QuestionResult questionResult){
        this.questionResult = questionResult;
    }

    public QuestionResult getQuestionResult(){
        return questionResult;
    }

    /**
     * Replays a saved entry through the same methods the user's actions use, so status, panels and
     * tiles end up as saved. Images and videos with a url show as uploaded, and those saved with
     * null show as failed and are queued again.
     */
    public void restoreState(HashMap<String, Serializable> savedState) {
        this.setNote(savedState.get("NOTE") + "");
        // Toggles only when the saved status differs, because toggleStatus flips the status rather
        // than setting it.
        if ((boolean) savedState.get("STATUS") != status) this.toggleStatus();
        // PENCIL holds the saved visibility of the edit area, and a pencil click reopens it.
        if ((int) savedState.get("PENCIL") == View.VISIBLE) mPencil.callOnClick();
        // DETAILS is reopened through toggleDetails, which opens the panel only if it is currently
        // closed.
        if ((int) savedState.get("DETAILS") == View.VISIBLE) toggleDetails();
        HashMap<String,String> images = (HashMap<String, String>) savedState.get("IMAGES");
        if (images != null && images.size() > 0) {
            for(String key : images.keySet())
                addImage(false, key, images.get(key));
        }
        HashMap<String,String> videos = (HashMap<String, String>) savedState.get("VIDEOS");
        if (videos != null && videos.size() > 0) {
            for(String key : videos.keySet())
                addVideo(false, key, videos.get(key));
        }
        // Assigned after the media replay, so the paths that addImage appended during this restore
        // are replaced by the saved list instead of appearing twice.
        this.toDelete = (ArrayList<String>) savedState.get("TO_DELETE");
    }

    public String getTitle() {
        return mTitle.getText().toString();
    }

    public void setTitle(String title) {
        // Titles are always shown upper-cased, so getTitle returns the upper-case text.
        mTitle.setText(title.toUpperCase());
    }

    public String getNote() {
        return mNote.getText().toString();
    }

    public void setNote(String mNote) {
        this.mNote.setText(mNote);
    }

    public String getDescription() {
        return mDescription.getText().toString();
    }

    /**
     * A null or blank description hides the field. Any other text makes the details panel
     * expandable and shows the arrow.
     */
    public void setDescription(String description){
        this.mDescription.setText(description);
        if(description == null || description.trim().equals("")) {
            mDescription.setVisibility(GONE);
        } else {
            canExpandDetails = true;
            arrow.setVisibility(VISIBLE);
        }
    }

    /**
     * Applies the same rule as setDescription, to the mechanic note.
     */
    public void setMechanicNote(String mechanicNote){
        mMechanicNote.setText(mechanicNote);
        if(mechanicNote == null || mechanicNote.trim().equals("")) {
            mMechanicNote.setVisibility(GONE);
        } else {
            canExpandDetails = true;
            arrow.setVisibility(VISIBLE);
        }
    }

    public void toggleStatus() {
        // Picks the icon for the new state before flipping. Fixed (true) becomes not fixed with
        // the red thumb down, and not fixed becomes fixed with the green thumb up.
        mThumb.setImageResource(status ? R.drawable.ic_red_thumb_down : R.drawable.ic_green_thumb_up);
        status = !status;
    }

    public void toggleDetails() {
        // Clicking Done first closes the edit area, hides the keyboard and saves, so opening or
        // closing the details panel also closes the edit area.
        mDone.callOnClick();
        if (mExpandableDetails.getVisibility() == View.GONE) {
            // When the panel opens on a tyre replacement whose spinner is at zero, a default
            // profile of 8 is set both in the model and on the spinner.
            if(replacement != null && mSpinner.getValue() == 0) {
                replacement.setProfile(8);
                mSpinner.setDefaultValue("8.0");
            }
            mExpandableDetails.setVisibility(View.VISIBLE);
            // Scrolls the panel into view after 250 ms, once it has been laid out.
            postDelayed(new Runnable() {
                public void run() {
                    mExpandableDetails.requestRectangleOnScreen(new Rect(0, 0, mExpandableDetails.getWidth(), mExpandableDetails.getHeight()), false);
                }
            }, 250);
        }
        else mExpandableDetails.setVisibility(GONE);
    }

    @Override
    public int getImagesCount(){
        // Counts uploaded photo urls only, not queued or failed photos.
        return new_photos.size();
    }

    @Override
    public int getVideosCount(){
        return new_videos.size();
    }

    @Override
    public int getImageToUploadCount(){
        return imageToUpload.size();
    }

    @Override
    public int getVideoToUploadCount(){
        return videoToUpload.size();
    }

    @Override
    public File getUploadImageFile(){
        // Returns the head of imageToUpload as a File, or null when nothing is queued.
        if(!imageToUpload.iterator().hasNext())
            return null;

        return new File(imageToUpload.iterator().next());
    }

    @Override
    public File getUploadVideoFile(){
        if(!videoToUpload.iterator().hasNext())
            return null;

        return new File(videoToUpload.iterator().next());
    }

    @Override
    public boolean addImageUploaded(String url){
        if(imageToUpload.iterator().hasNext()){
            String photoPath = imageToUpload.iterator().next();
            imagesState.put(photoPath, url);
            imageToUpload.remove(photoPath);

            new_photos.add(url);
        }
        return true;
    }

    @Override
    public boolean addVideoUploaded(String url){
        if(videoToUpload.iterator().hasNext()){
            String photoPath = videoToUpload.iterator().next();
            videoState.put(photoPath, url);
            videoToUpload.remove(photoPath);

            new_videos.add(url);
            return true;
        }
        return false;
    }

    /**
     * Handles an edited photo returned from the full-screen view. The tile at the returned grid
     * index keeps its place, while the photo's earlier upload record is dropped and the file is
     * decoded and uploaded again under the same local path.
     */
    public void updateImage(Intent result){
        int gridIndex = result.getIntExtra("com.dev.claireit.claireitdev.fullscreen_image.grid_index", -1);
        String photoPath = result.getStringExtra("com.dev.claireit.claireitdev.fullscreen_image.photo_path");

        // A missing index, which defaults to -1, or a missing path leaves everything unchanged.
        if(gridIndex < 0 || photoPath == null)
            return;

        RelativeLayout imageLayout = (RelativeLayout) mImageGrid.getChildAt(gridIndex);
        if(imageLayout == null)
            return;

        imageToUpload.remove(photoPath);
        // If the path never got a url, get returns null and remove(null) finds nothing in
        // new_photos.
        new_photos.remove(imagesState.get(photoPath));
        imagesState.remove(photoPath);

        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);

        ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.progress);
        showProgress(true,progressBar);

        float complex = context.getResources().getDisplayMetrics().density;
        // The target width in pixels is the screen width less 64 dp. For example, density 2 and
        // 1080 px give ceil((540 - 64) * 2) = 952.
        int width = (int) Math.ceil((context.getResources().getDisplayMetrics().widthPixels / complex - 64) * complex);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Read only the photo bounds to pick a sample size
        BitmapFactory.decodeFile(photoPath, options);
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;
        int largestSize = Math.max(photoWidth, photoHeight);
        options.inJustDecodeBounds = false;

        // The sample size is chosen from the larger side of the photo against the target width, so
        // the preview fits without decoding the photo at full size.
        options.inSampleSize = PhotoHelper.getSample(largestSize, width);
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
            // A file that cannot be decoded is handed to the generic catch below.
            if (bitmap == null) throw new Exception();
            imageView.setImageBitmap(bitmap);

            PhotoCallback callback = new PhotoCallback(imageLayout, photoPath, progressBar);
            File file = new File(photoPath);

            Location location = ClaireApplication.getLocation(context);
            Appointment appointment = ClaireApplication.getAppointment(context);

            // The bucket key path is "<location id>_<location name>/<created bucket
            // path>/<appointment id>_<wo_nr>". A missing location or appointment becomes
            // "unknown", so with both missing the path is "unknown/unknown".
            String location_path = location == null ? "unknown" : location.getId() + "_" + location.getName();
            String appointment_path = appointment == null ? "unknown" : appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();
            String buckect_key_path = location_path + "/" + appointment_path;

            Call<Envelope<Url>> call = ClaireApplication.getClientV2(context).uploadQuestionResultFile(
                    MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file)),
                    RequestBody.create(MediaType.parse("text/plain"), buckect_key_path)
            );
            call.enqueue(callback);
        }
        catch (OutOfMemoryError e) {
            Toast.makeText(context, context.getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
            imageToUpload.add(photoPath);
            imagesState.put(photoPath, null);
        }
        catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            imageToUpload.add(photoPath);
            imagesState.put(photoPath, null);
        }
    }

    public void onPictureTaken(Intent result) {
        // The path is the one the image button put in the intent as output.
        String photoPath = result.getStringExtra("output");
        if (photoPath != null)
            addImage(true, photoPath, null);
    }

    /**
     * Adds a photo tile to the working grid. With upload true the file is recompressed and sent.
     * With upload false, as in a restore, the tile shows as uploaded when url is given, or as
     * failed and queued when url is null.
     */
    public void addImage(boolean upload, String photoPath, String url) {
        if(photoPath == null)
            return;

        RelativeLayout imageLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_image_car_check, mImageGrid, false);
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
        imageView.setPadding(10, 10, 10, 10);

        ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.progress);
        // While uploading, the progress bar keeps its inflated visibility until the callback hides
        // it.
        if(!upload) showProgress(false, progressBar);

        // Added before decoding so the catch blocks below can remove the tile again.
        mImageGrid.addView(imageLayout);

        float complex = context.getResources().getDisplayMetrics().density;
        // Uses the same sizing as updateImage but with a 100 dp margin. For example, density 2 and
        // 1080 px give ceil((540 - 100) * 2) = 880 px.
        int width = (int) Math.ceil((context.getResources().getDisplayMetrics().widthPixels / complex - 100) * complex);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Read only the photo bounds to pick a sample size
        BitmapFactory.decodeFile(photoPath, options);
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;
        int largestSize = photoWidth < photoHeight ? photoHeight : photoWidth;
        options.inJustDecodeBounds = false;

        options.inSampleSize = PhotoHelper.getSample(largestSize, width);
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
            imageView.setImageBitmap(bitmap);

            PhotoCallback callback = new PhotoCallback(imageLayout, photoPath, progressBar);

            if (upload) {
                try {
                    // Re-encodes the full-size photo in place as JPEG at quality 70 before the
                    // upload. Any failure here is ignored and the upload still goes ahead.
                    Bitmap bmg = BitmapFactory.decodeFile(photoPath);
                    FileOutputStream file = new FileOutputStream(photoPath);
                    bmg.compress(Bitmap.CompressFormat.JPEG, 70, file);
                    file.close();
                } catch (Exception e) {
                }

                File file = new File(photoPath);

                Location location = ClaireApplication.getLocation(context);
                Appointment appointment = ClaireApplication.getAppointment(context);

                String location_path = location == null ? "unknown" : location.getId() + "_" + location.getName();
                String appointment_path = appointment == null ? "unknown" : appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();
                String buckect_key_path = location_path + "/" + appointment_path;

                Call<Envelope<Url>> call = ClaireApplication.getClientV2(context).uploadQuestionResultFile(
                        MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file)),
                        RequestBody.create(MediaType.parse("text/plain"), buckect_key_path)
                );

                call.enqueue(callback);
            }
            else {
                // Restored photos skip the network. A known url is recorded straight away, and a
                // missing url goes through onFailure with a null call, which queues the path.
                if (url != null) callback.alreadyUploaded(url);
                else callback.onFailure(null, null);
            }
        }
        catch (OutOfMemoryError e) {
            mImageGrid.removeView(imageLayout);
            Toast.makeText(context, context.getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            mImageGrid.removeView(imageLayout);
            Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
        }

        // Every path passed in is recorded for deletion, even when its tile was removed above.
        toDelete.add(photoPath);
    }

    public void setImages(List<Image> images, int location){
        setImages(images, location, false);
    }

    /**
     * Shows server media for this item in the details grid. With combined false only images whose
     * intervention index equals index are taken, and with combined true all of them are. Each
     * match makes the details panel expandable.
     */
    public void setImages(List<Image> images, int location, boolean combined){
        for(Image image : images) {
            if (image.getIntervention_index() == index || combined) {
                old_photos.add(image.getUrl());

                RelativeLayout imageLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_image_car_check, mImageGridDetails, false);
                DownloadImageTask downloadImageTask = new DownloadImageTask(imageLayout, location);
                downloadImageTask.execute(image.getUrl());

                mImageGridDetails.addView(imageLayout);
                mImageGridDetails.setVisibility(VISIBLE);

                // The task is kept in imageTaskList so cancelImageTaskList can stop it.
                imageTaskList.add(downloadImageTask);
                canExpandDetails = true;
                arrow.setVisibility(VISIBLE);
            }
        }
    }

    public void setVideos(List<Video> videos) {
        setVideos(videos, false);
    }

    /**
     * Works like setImages but for videos. These tiles get a url, a thumbnail task and a hidden
     * progress bar. They sit in the details grid, which startNextVideoUpload never scans.
     */
    public void setVideos(List<Video> videos, boolean combined){
        for(Video video : videos) {
            if (video.getIntervention_index() == index || combined) {
                old_videos.add(video.getUrl());

                VideoUploadView videoLayout = (VideoUploadView) LayoutInflater.from(context).inflate(R.layout.view_video_car_check, mImageGridDetails, false);
                videoLayout.findViewById(R.id.progress).setVisibility(GONE);

                videoLayout.setUrl(video.getUrl());

                VideoThumbnailTask videoThumbnailTask = new VideoThumbnailTask((ImageView) videoLayout.findViewById(R.id.video_thumbnail));
                videoThumbnailTask.execute(video.getUrl());
                videoThumbnailTaskList.add(videoThumbnailTask);

                mImageGridDetails.addView(videoLayout);
                mImageGridDetails.setVisibility(VISIBLE);

                canExpandDetails = true;
                arrow.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Asks for confirmation. Only the positive button runs listener, and the negative button just
     * closes the dialog.
     */
    private void confirm(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setMessage(context.getString(R.string.are_you_sure_cannot_be_recovered))
                .setPositiveButton(context.getString(R.string.confirm), listener)
                .setNegativeButton(context.getString(R.string.discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    public void onVideoTaken(Intent result) {
        // The path is the one the video button put in the intent as output.
        String photoPath = result.getStringExtra("output");
        if (photoPath != null)
            addVideo(true, photoPath, null);
    }

    /**
     * Adds a video tile to the working grid. With upload true the recording is uploaded right
     * away. Otherwise the tile shows as uploaded when url is given, or as failed and queued when
     * url is null.
     */
    public void addVideo(boolean upload, String videoPath, String url) {
        if(videoPath == null)
            return;

        VideoUploadView videoLayout = (VideoUploadView) LayoutInflater.from(context).inflate(R.layout.view_video_car_check, mImageGrid, false);
        VideoCallback callback = new VideoCallback(videoLayout, videoPath);

        // Every video gets its local path, which is what startNextVideoUpload matches against.
        // Only freshly recorded files are marked for later deletion.
        if (upload) {
            videoLayout.setPath(videoPath);
            uploadVideo(callback, videoPath);
            toDelete.add(videoPath);
        }
        else {
            videoLayout.setPath(videoPath);
            if (url != null) {
                videoLayout.setUrl(url);
                callback.alreadyUploaded(url);
                // The thumbnail is then taken from the url rather than the local file. A restored
                // video with no url gets no thumbnail.
                videoPath = url;
            }
            else {
                callback.onFailure(null, null);
                videoPath = null;
            }
        }

        if (videoPath != null) {
            VideoThumbnailTask videoThumbnailTask = new VideoThumbnailTask((ImageView) videoLayout.findViewById(R.id.video_thumbnail));
            videoThumbnailTask.execute(videoPath);
            videoThumbnailTaskList.add(videoThumbnailTask);
        }

        mImageGrid.addView(videoLayout);
    }

    /**
     * Starts one video upload and records it as the running one in videoCall and videoCallback, so
     * saveState and cancelVideoUpload can cancel it. The activity is also told that a video is
     * uploading.
     */
    public void uploadVideo(VideoCallback callback, String videoPath) {
        callback.progress(true);
        ((FinalCheckActivity)context).setUploadingVideo(true);
        isUploadingVideo = true;

        File file = new File(videoPath);
        videoCallback = callback;

        Location location = ClaireApplication.getLocation(context);
        Appointment appointment = ClaireApplication.getAppointment(context);

        String location_path = location == null ? "unknown" : location.getId() + "_" + location.getName();
        String appointment_path = appointment == null ? "unknown" : appointment.getCreatedBucketPath() + "/" + appointment.getId() + "_" + appointment.getWo_nr();
        String buckect_key_path = location_path + "/" + appointment_path;

        videoCall = ClaireApplication.getClientV2(context).uploadQuestionResultFile(
                MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("video/mp4"), file)),
                RequestBody.create(MediaType.parse("text/plain"), buckect_key_path)
        );

        videoCall.enqueue(callback);
    }

    /**
     * Clears the running-upload record that uploadVideo set, both here and in the activity.
     */
    public void resetUpload() {
        ((FinalCheckActivity)context).setUploadingVideo(false);
        isUploadingVideo = false;
        videoCall = null;
        videoCallback = null;
    }

    /**
     * The running video upload and its callback, or null when none is running.
     */
    public Call<Envelope<Url>> videoCall;
    public VideoCallback videoCallback;

    @Override
    public boolean startNextVideoUpload() {
        int childs = mImageGrid.getChildCount();
        if (videoToUpload.size() > 0 && childs > 0) {
            for (Iterator<String> i = videoToUpload.iterator(); i.hasNext();) {
                String path = i.next();
                for (int v = 0; v < childs; v++) {
                    if (mImageGrid.getChildAt(v) instanceof VideoUploadView) {
                        VideoUploadView videoView = (VideoUploadView) mImageGrid.getChildAt(v);
                        if (videoView.getPath().equals(path)) {
                            // Removed through the iterator so the iteration stays valid, and the
                            // return right after ends both loops.
                            i.remove();
                            videoState.remove(path);
                            uploadVideo(new VideoCallback(videoView, path), path);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Callback for one photo tile. It records the upload result and wires the tile's remove and
     * point-problem buttons. The same object also serves restores, through alreadyUploaded and
     * through onFailure with null arguments.
     */
    private class PhotoCallback implements Callback<Envelope<Url>> {
        /**
         * Set once an upload succeeds or a restore supplies a url. The remove button of a restored
         * tile reads it.
         */
        private String url = null;
        private RelativeLayout layout;
        private String photoPath;
        private ProgressBar progressBar;

        @Override
        public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response) {
            Url u = response.body() == null ? null : response.body().getData(new Url());

            // A successful response with an empty url counts as an error. The tile is removed and
            // the photo is neither recorded nor queued.
            if(response.isSuccessful() && u != null && u.getUrl().equals("")) {
                Toast.makeText(context, context.getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                ((GridLayout) layout.getParent()).removeView(layout);
                return;
            }

            // The remove button drops the photo from the queue, from new_photos and from the state
            // map before removing the tile.
            ImageButton imageButton = (ImageButton) layout.findViewById(R.id.remove);
            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            imageToUpload.remove(photoPath);
                            new_photos.remove(imagesState.get(photoPath));
                            imagesState.remove(photoPath);
                            ((GridLayout) layout.getParent()).removeView(layout);
                        }
                    };
                    confirm(listener);
                }
            });

            ImageButton pointProblem = (ImageButton) layout.findViewById(R.id.point_problem);
            pointProblem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, FullScreenImageActivity.class);
                    i.putExtra("com.dev.claireit.claireitdev.fullscreen_image.photo_path", photoPath);
                    // The grid index is read when the button is pressed, so it accounts for tiles
                    // removed earlier. updateImage uses it to find this tile again.
                    i.putExtra("com.dev.claireit.claireitdev.fullscreen_image.grid_index", ((GridLayout) layout.getParent()).indexOfChild(layout));
                    fullScreenLauncher.launch(i);
                }
            });

            showProgress(false, progressBar);

            imageButton.setVisibility(View.VISIBLE);
            pointProblem.setVisibility(View.VISIBLE);

            // Unsuccessful HTTP responses and bodies without data are queued for retry, and a 401
            // also opens the login dialog.
            if (response.isSuccessful() && u != null) {
                this.url = u.getUrl();
                new_photos.add(this.url);
                imagesState.put(photoPath, this.url);
            }
            else {
                failImage();

                if (response.code() == 401) {
                    new LoginDialog().show(((FinalCheckActivity)context).getSupportFragmentManager(), "LoginDialog");
                }
            }
        }

        @Override
        public void onFailure(Call<Envelope<Url>> call, Throwable throwable) {
            failImage();
            ImageButton imageButton = (ImageButton) layout.findViewById(R.id.remove);
            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A failed image may have been uploaded later by addImageUploaded, so
                            // its url is dropped from new_photos along with the queue and state
                            // entries.
                            imageToUpload.remove(photoPath);
                            new_photos.remove(imagesState.get(photoPath));
                            imagesState.remove(photoPath);
                            ((GridLayout) layout.getParent()).removeView(layout);
                        }
                    };
                    confirm(listener);
                }
            });

            ImageButton pointProblem = (ImageButton) layout.findViewById(R.id.point_problem);
            pointProblem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, FullScreenImageActivity.class);
                    i.putExtra("com.dev.claireit.claireitdev.fullscreen_image.photo_path", photoPath);
                    i.putExtra("com.dev.claireit.claireitdev.fullscreen_image.grid_index", ((GridLayout) layout.getParent()).indexOfChild(layout));
                    fullScreenLauncher.launch(i);
                }
            });

            showProgress(false,progressBar);

            imageButton.setVisibility(View.VISIBLE);
            pointProblem.setVisibility(View.VISIBLE);
        }

        /**
         * Queues the path for retry and marks it as not uploaded in the state map.
         */
        void failImage() {
            imageToUpload.add(photoPath);
            imagesState.put(photoPath, null);
        }

        /**
         * Shows a restored tile as uploaded without any network call. It wires the buttons, stores
         * url in this callback, and records it in new_photos and imagesState. The progress bar
         * stays as addImage set it, which is hidden for restores.
         */
        void alreadyUploaded(String url) {
            ImageButton imageButton = (ImageButton) layout.findViewById(R.id.remove);
            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads this callback's url, which is set at the end of
                            // alreadyUploaded before any click can happen.
                            new_photos.remove(PhotoCallback.this.url);
                            imagesState.remove(photoPath);
                            ((GridLayout) layout.getParent()).removeView(layout);
                        }
                    };
                    confirm(listener);
                }
            });

            imageButton.setVisibility(View.VISIBLE);

            ImageButton pointProblem = (ImageButton) layout.findViewById(R.id.point_problem);
            pointProblem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, FullScreenImageActivity.class);

                    i.putExtra("com.dev.claireit.claireitdev.fullscreen_image.photo_path", photoPath);
                    i.putExtra("com.dev.claireit.claireitdev.fullscreen_image.grid_index", ((GridLayout) layout.getParent()).indexOfChild(layout));

                    fullScreenLauncher.launch(i);
                }
            });

            pointProblem.setVisibility(View.VISIBLE);
            this.url = url;
            new_photos.add(this.url);
            imagesState.put(photoPath, this.url);
        }

        private PhotoCallback(RelativeLayout layout, String photoPath, ProgressBar progressBar) {
            this.layout = layout;
            this.photoPath = photoPath;
            this.progressBar = progressBar;
        }
    }

    /**
     * Callback for one video upload or restore. failAlready marks an upload that cancelVideoUpload
     * has already handled, so the result Retrofit still delivers for that call does not queue the
     * video a second time.
     */
    private class VideoCallback implements Callback<Envelope<Url>> {
        private String url = null;
        private VideoUploadView uploadView;
        private String videoPath;
        private ProgressBar progressBar;
        private boolean failAlready = false;

        private VideoCallback(VideoUploadView uploadView, String videoPath) {
            this.uploadView = uploadView;
            this.videoPath = videoPath;
            this.progressBar = (ProgressBar) uploadView.findViewById(R.id.progress);
        }

        @Override
        public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response) {

            // Ignores the response once cancelVideoUpload has handled this upload.
            if(failAlready)
                return;

            // Clears the running-upload record first, so the next upload can be started below.
            resetUpload();

            ImageButton imageButton = (ImageButton) uploadView.findViewById(R.id.remove);
            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the url this callback received. When the upload failed, url
                            // is still null and nothing in new_videos matches.
                            new_videos.remove(url);
                            videoState.remove(videoPath);
                            ((GridLayout) uploadView.getParent()).removeView(uploadView);
                        }
                    };
                    confirm(listener);
                }
            });

            showProgress(false, progressBar);
            imageButton.setVisibility(View.VISIBLE);

            Url u = response.body() == null ? null : response.body().getData(new Url());

            if (response.isSuccessful() && u != null) {
                this.url = u.getUrl();
                // On success the url is recorded and the activity is asked to start the next
                // queued video, which chains the uploads one after another.
                new_videos.add(this.url);
                videoState.put(videoPath, this.url);
                ((FinalCheckActivity)context).startNextVideoUpload();
            }
            else {
                failVideo();
            }
        }

        @Override
        public void onFailure(Call<Envelope<Url>> call, Throwable throwable) {
            // A null call comes from addVideo for a restored video that never started an upload,
            // so only real upload results clear the running-upload record.
            if (call != null) resetUpload();

            failVideo();
            ImageButton imageButton = (ImageButton) uploadView.findViewById(R.id.remove);
            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((GridLayout) uploadView.getParent()).removeView(uploadView);
                            // A video that never uploaded is only dequeued and dropped from the
                            // state map, since new_videos holds nothing for it.
                            videoToUpload.remove(videoPath);
                            videoState.remove(videoPath);
                        }
                    };
                    confirm(listener);
                }
            });

            showProgress(false,progressBar);
            imageButton.setVisibility(View.VISIBLE);
        }

        public void progress(boolean show) {
            showProgress(show, progressBar);
        }

        void setFailAlready() {
            failAlready = true;
        }

        /**
         * Queues the path for retry unless cancelVideoUpload already did, and always marks it not
         * uploaded. For example, cancelVideoUpload calls this once, which queues the path, then
         * sets failAlready and cancels. Retrofit's onFailure then calls it again, and only the
         * state is reset to null.
         */
        void failVideo() {
            if (!failAlready)
                videoToUpload.add(videoPath);
            videoState.put(videoPath, null);
        }

        /**
         * Shows a restored video as uploaded and records its url in new_videos and videoState,
         * without any network call.
         */
        void alreadyUploaded(String url) {
            ImageButton imageButton = (ImageButton) uploadView.findViewById(R.id.remove);
            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new_videos.remove(VideoCallback.this.url);
                            videoState.remove(videoPath);
                            ((GridLayout) uploadView.getParent()).removeView(uploadView);
                        }
                    };
                    confirm(listener);
                }
            });

            imageButton.setVisibility(View.VISIBLE);
            this.url = url;
            new_videos.add(this.url);
            videoState.put(videoPath, this.url);
            showProgress(false,progressBar);
        }
    }

    /**
     * Turns the item into a tyre replacement. The pencil is hidden for good, because Done shows it
     * again only when replacement is null, and the profile spinner appears. Call this after
     * inflation.
     */
    public void setReplacement(TyreReplacement replacement){
        this.replacement = replacement;
        mPencil.setVisibility(INVISIBLE);
        spinner_container.setVisibility(VISIBLE);
    }

    public TyreReplacement getReplacement() {
        return this.replacement;
    }

    private void showProgress(boolean show, ProgressBar progressBar) {
        progressBar.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public Map<String, Object> getResult() {
        Map<String, Object> result = new HashMap<>();
        result.put("id", this.intervention.getId());
        result.put("mechanic_notes", this.getNote());
        result.put("mechanic_fixed", this.status);
        result.put("images", this.new_photos);
        result.put("videos", this.new_videos);
        return result;
    }

    @Override
    public Map<String, Object> getClaireResult() {
        Map<String, Object> result = new HashMap<>();
        result.put("id", this.questionResult.getId());
        result.put("mechanic_notes", this.getNote());
        result.put("mechanic_fixed", this.status);

        List<Image> images = new ArrayList<Image>();
        for (String new_photo: new_photos)
            images.add(new Image(new_photo, 0));

        result.put("images", images);
        result.put("videos", this.new_videos);
        result.put("dealer_location_id", ClaireApplication.getAppointment(context).getDealer_location_id());
        if(this.getReplacement() != null) {
            Map<String, Object> replacement = new HashMap<>();

            replacement.put("tyre_replacement_id", this.getReplacement().getTyre_replacement_id());
            replacement.put("profile", this.getReplacement().getProfile());
            replacement.put("mechanic_fixed", this.status);

            result.put("replacement", replacement);
        }
        return result;
    }

    @Override
    public Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getPictures(int position, int output) {
        return null;
    }

    @Override
    public Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getVideos(int position, int output) {
        return null;
    }

    @Override
    public void deletePictures() {
        for (String picture: this.toDelete) {
            try {
                new File(picture).delete();
            } catch (Exception e) {}
        }
    }

    @Override
    public void saveState(HashMap<String, Serializable> state) {
        if(isUploadingVideo && videoCall != null)
            videoCall.cancel();

        HashMap<String, Serializable> data = new HashMap<>();
        data.put("STATUS", status);
        data.put("NOTE", this.getNote());
        data.put("IMAGES", imagesState);
        data.put("VIDEOS", videoState);
        data.put("PENCIL", mExpandable.getVisibility());
        data.put("DETAILS", mExpandableDetails.getVisibility());
        data.put("TO_DELETE", this.toDelete);
        if (this.intervention == null) {
            data.put("IS_INTERVENTION", false);
            state.put("" + this.questionResult.getId(), data);
        } else {
            data.put("IS_INTERVENTION", true);
            state.put(this.intervention.getDms_nr(), data);
        }
    }

    @Override
    public void resetSignatureUploaded() {}

    @Override
    public List<Map<String, Object>> getResults() {
        return null;
    }

    @Override
    public void cancelImageTaskList() {
        for (DownloadImageTask downloadImageTask: imageTaskList)
            downloadImageTask.cancel(true);

        for (VideoThumbnailTask videoThumbnailTask: videoThumbnailTaskList)
            videoThumbnailTask.cancel(true);
    }

    @Override
    public void cancelVideoUpload() {
        if (isUploadingVideo && videoCall != null && videoCallback != null) {
            videoCallback.failVideo();
            videoCallback.setFailAlready();
            videoCall.cancel();
        }
    }

    @Override
    public boolean isTyreGroup() {
        return false;
    }

    @Override
    public void answer() {}
}
