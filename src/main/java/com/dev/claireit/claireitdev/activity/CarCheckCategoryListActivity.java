/*
 * Drives the category list screen of a vehicle checklist: it builds one CarCheckCategoryView per
 * question group, opens CarCheckCategoryActivity for a chosen group, and merges the returned
 * answers into a shared "GROUP_VIEW" map kept in savedState. That map holds the answer, picture
 * and video trees, keyed by category, group, question and answer id. It is passed to each category
 * screen, written to a progress file by getProgress, and flattened by getCheckBody for upload. The
 * dialogs call back into this activity through their interfaces for km data, pause and upload
 * bodies. Appointment status changes go through the V2 client, and every exit ends in finish(),
 * which deletes local progress and media.
 */
package com.dev.claireit.claireitdev.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.dialog.AttachmentDialogInterface;
import com.dev.claireit.claireitdev.dialog.AttachmentsDialog;
import com.dev.claireit.claireitdev.dialog.CarControlDialog;
import com.dev.claireit.claireitdev.dialog.CarControlDialogInterface;
import com.dev.claireit.claireitdev.dialog.CategoryListUploadProgressDialog;
import com.dev.claireit.claireitdev.dialog.CategoryListUploadProgressDialogInterface;
import com.dev.claireit.claireitdev.dialog.LoginDialog;
import com.dev.claireit.claireitdev.dialog.PauseCategoryCheckDialog;
import com.dev.claireit.claireitdev.dialog.PauseCategoryCheckDialogInterface;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Checklist;
import com.dev.claireit.claireitdev.model.Dealer;
import com.dev.claireit.claireitdev.model.Image;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Note;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.model.Status;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.util.LocaleHelper;
import com.dev.claireit.claireitdev.util.PhotoHelper;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.view.CarCheckCategoryView;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.zoho.desk.asap.ZDPortalHome;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the category list and acts as the callback target for the car control, pause,
 * upload-progress and attachment dialogs and for each category view's open events.
 */
public class CarCheckCategoryListActivity extends AppCompatActivity implements
        PauseCategoryCheckDialogInterface,
        CategoryListUploadProgressDialogInterface,
        CarControlDialogInterface,
        AttachmentDialogInterface,
        CarCheckCategoryView.CategoryListener {
    /**
     * Alias of this activity, used inside anonymous callbacks where "this" would refer to the
     * callback object.
     */
    private CarCheckCategoryListActivity self = this;
    private View mProgressView;
    private MenuItem pauseCheck, webclock, tyrescanner, attachments;
    private LinearLayout mCategories;
    /**
     * doubleBack is true only during the 2000 ms window after a first back press; goingBack is set
     * while a back-navigation request is in flight and reset on every failure or cancel path.
     */
    private boolean doubleBack = false, goingBack = false, qualityControl, testDrive, isExtraParts, isResumed;
    /**
     * Status identifier to restore when the user backs out; 0 (the default when the extra is
     * absent) means no restore call is made.
     */
    private int previousStatus;
    private ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Kept across calls so that a repeated upload reuses the same map and is marked with "retry".
     */
    private Map<String, Object> checkBody = null;
    private AttachmentsDialog attachmentDialog;
    private boolean failed_car_dialog = false;
    /**
     * Epoch milliseconds at which the check began, used for the "duration" field and carried
     * through saved state and the progress file.
     */
    public long startedAt;
    /**
     * Holds the "GROUP_VIEW" map under that key; onCreate replaces this with the restored or newly
     * seeded bundle.
     */
    private Bundle savedState = new Bundle();

    @Override
    protected void attachBaseContext(Context newBase) {
        // A language code of at least two characters (for example "en") is forced onto the
        // context; anything shorter falls back to LocaleHelper's default locale.
        if (ClaireApplication.getUser(newBase).getLanguageCode().length() > 1)
            super.attachBaseContext(LocaleHelper.onAttach(newBase, ClaireApplication.getUser(newBase).getLanguageCode()));
        else
            super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Reuses the live GROUP_VIEW map, so the views write their current state into the same
        // object that the rest of the activity reads.
        HashMap<String, Serializable> local = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");

        // Each category view adds its own state to the shared map before the map is placed in the
        // outgoing bundle.
        for (int i = 0; i < mCategories.getChildCount(); i++) {
            CarCheckCategoryView v = (CarCheckCategoryView) mCategories.getChildAt(i);
            v.saveState(local);
        }

        outState.putSerializable("GROUP_VIEW", local);
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // Persists the start time so that a recreated activity keeps counting duration from the
        // original start.
        outState.putLong("STARTED_AT", startedAt);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_car_check_category_list);

        // Registered before the activity starts, as the result API requires; the callback handles
        // the return from a single category screen.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only an OK result that carries a GROUP_VIEW extra is merged; cancellation or
                    // missing data just shows a retry toast.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && savedState != null) {
                        Serializable s = result.getData().getSerializableExtra("GROUP_VIEW");
                        if (s != null) updateCategoryWithResults(result.getData());
                        else
                            Toast.makeText(this, this.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                    else Toast.makeText(this, this.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    // Clears the spinner that onCategoryOpen showed, whatever the outcome.
                    showProgress(false);
                });

        startedAt = System.currentTimeMillis();
        // A recreated activity takes its start time from the saved bundle; a restore from the
        // intent can overwrite it further down.
        if(savedInstanceState != null) startedAt = savedInstanceState.getLong("STARTED_AT", System.currentTimeMillis());

        mProgressView = findViewById(R.id.carcheck_progress);
        mCategories = findViewById(R.id.categories);
        Checklist checklist = ClaireApplication.getChecklist(self);
        Appointment app = ClaireApplication.getAppointment(self);
        // Without both an appointment and a checklist the screen stays as inflated with no
        // categories, and none of the flags or state below are set.
        if (app != null && checklist != null) {
            TextView v = findViewById(R.id.woTextView);
            v.append(" " + app.getWo_nr());
            v = findViewById(R.id.userTextView);
            v.append(": " + ClaireApplication.getUser(self).getFirst_name() + " " + ClaireApplication.getUser(self).getLast_name());
        } else {
            return;
        }

        // Mode flags come from the launching intent; several of them are overwritten below when a
        // GROUP_VIEW map arrives with the intent.
        qualityControl = getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_QUALITY_CHECK", false);
        testDrive = getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_TEST_DRIVE", false);
        boolean openCarDialog = getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_OPEN_CAR_DIALOG", false);
        isExtraParts = getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_IS_EXTRA_PARTS", false);
        isResumed = getIntent().getBooleanExtra("IS_RESUMED", false);
        previousStatus = getIntent().getIntExtra("com.dev.claireit.claireitdev.EXTRA_PREVIOUS_STATUS", 0);
        // The GROUP_VIEW source is chosen in order: the saved instance bundle, then the intent
        // extra, then a fresh map seeded with the three mode flags.
        savedState = savedInstanceState;
        if (savedState == null) savedState = new Bundle();
        if (savedState.getSerializable("GROUP_VIEW") == null) {
            HashMap<String, Serializable> local = (HashMap<String, Serializable>) getIntent().getSerializableExtra("GROUP_VIEW");
            // No map anywhere means a new check: the flags are stored in the map so that they
            // travel with it to the category screens and the progress file.
            if (local == null) {
                local = new HashMap<>();
                local.put("QUALITY_CONTROL", qualityControl);
                local.put("OPEN_CAR_DIALOG", openCarDialog);
                local.put("IS_EXTRA_PARTS", isExtraParts);
                savedState.putSerializable("GROUP_VIEW", local);
            } else {
                // A map handed in through the intent (for example a resumed check) wins over the
                // intent booleans, and its start time comes from the STARTED_AT extra.
                qualityControl = (boolean) local.get("QUALITY_CONTROL");
                openCarDialog = (boolean) local.get("OPEN_CAR_DIALOG");
                isExtraParts = (boolean) local.get("IS_EXTRA_PARTS");
                savedState.putSerializable("GROUP_VIEW", local);
                startedAt =getIntent().getLongExtra("STARTED_AT", System.currentTimeMillis());
            }
        }

        // The car control dialog is shown only on first creation, so rotation does not open it
        // again.
        if (openCarDialog && savedInstanceState == null) {
            boolean print_just_finished = false;
            // Any status in the history with identifier 6 suppresses the dialog.
            for (Status s : app.getStatus_history()) {
                if (s.getIdentifier() == 6) {
                    print_just_finished = true;
                    break;
                }
            }
            if (!print_just_finished) {
                try {
                    DialogFragment dialog = new CarControlDialog();
                    // Non-cancelable, so the user must finish or confirm the km/date dialog before
                    // working on categories.
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), "CarControlDialog");
                } catch (Exception e) {
                }
            }
        }

        showProgress(true);
        // Builds the category views from the checklist; processQuestionGroup hides the spinner
        // again when done.
        processQuestionGroup(checklist.getQuestion_groups());

        // For a restored check every view is refreshed from the GROUP_VIEW map, and then
        // getProgress rewrites the progress file; any failure in this block is ignored.
        if (getIntent().getBooleanExtra("IS_RESTORED", false)) {
            try {
                for (int i = 0; i < mCategories.getChildCount(); i++) {
                    CarCheckCategoryView v = (CarCheckCategoryView) mCategories.getChildAt(i);
                    if (v.questionGroup != null)
                        v.updateCategoryAnswer((HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW"));
                }
                getProgress(app.getId());

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Keeps the category list INVISIBLE rather than GONE while loading, so the layout keeps its
     * space under the spinner.
     */
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mCategories.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Applies the answers returned by a category screen: the returned map replaces the stored one,
     * only the view whose group id matches CATEGORY_GROUP_ID is refreshed, and progress is saved.
     */
    public void updateCategoryWithResults(Intent intent) {
        HashMap<String, Serializable> local = (HashMap<String, Serializable>) intent.getSerializableExtra("GROUP_VIEW");
        savedState.putSerializable("GROUP_VIEW", local);
        // A missing group id defaults to 0, which refreshes no view unless some question group has
        // id 0.
        int groupId = intent.getIntExtra("CATEGORY_GROUP_ID", 0);
        for (int i = 0; i < mCategories.getChildCount(); i++) {
            CarCheckCategoryView v = (CarCheckCategoryView) mCategories.getChildAt(i);
            if (v.questionGroup != null && v.questionGroup.getId() == groupId) {
                v.updateCategoryAnswer(local);
                // Group ids are taken to be unique among the views, so the search stops at the
                // first match.
                break;
            }
        }
        try {
            // Writes the progress file after every category return; an IO error or missing
            // appointment is swallowed and the screen carries on.
            getProgress(ClaireApplication.getAppointment(self).getId());
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SetTextI18n")
    public void processQuestionGroup(List<QuestionGroup> groups) {
        groups.sort(Comparator.comparingInt(QuestionGroup::getOrder));
        CarCheckCategoryView v;

        HashMap<String, Serializable> local = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        for (QuestionGroup g : groups) {
            v = (CarCheckCategoryView) LayoutInflater.from(self).inflate(R.layout.view_car_check_category, this.mCategories, false);
            // A generated id per view gives the dynamically added views distinct ids.
            v.setId(View.generateViewId());
            v.setQuestionGroup(g, local);
            v.setCategoryListener(self);
            this.mCategories.addView(v);
        }
        // The menu depends on the checklist state, so it is rebuilt once the categories exist.
        invalidateOptionsMenu();
        showProgress(false);
    }

    @Override
    public void OnValidCarControlDialog(int currentKm, int nextKm, String nextDate) {
        Appointment app = ClaireApplication.getAppointment(self);
        if (app == null) {
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }

        app.setCurrent_km(currentKm);
        app.setNext_km(nextKm);
        app.setNext_date(nextDate);
        ClaireApplication.setAppointment(self, app);
        showProgress(true);
        Call<Object> call = ClaireApplication.getClientV2(self).appointmentUpdate(getCarDialogBody());
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NotNull Call<Object> call, @NotNull Response<Object> response) {
                showProgress(false);
                // A failed or rejected update only sets failed_car_dialog; the dialog reads it
                // through failedCarDialog(), and no retry happens here.
                if (!response.isSuccessful()) {
                    failed_car_dialog = true;
                }
            }

            @Override
            public void onFailure(@NotNull Call<Object> call, @NotNull Throwable t) {
                showProgress(false);
                failed_car_dialog = true;
            }
        });
    }

    @Override
    public boolean finishCarCheck(int identifier, int backToChoice) {
        Appointment app = ClaireApplication.getAppointment(self);
        Checklist checklist = ClaireApplication.getChecklist(self);

        if (app != null && checklist != null && !checklist.getTemplate().skip_update_appointment_status()) {
            if (qualityControl) {
                // Returns early because updateAppointmentStatus navigates itself after the server
                // answers.
                updateAppointmentStatus(11,backToChoice);
                return true;
            } else if (!isExtraParts && !testDrive) {
                if (checklist.is_aanname()) {
                    app.getAppointment_status().setIdentifier(7);
                } else {
                    app.getAppointment_status().setIdentifier(2);
                }
                ClaireApplication.setAppointment(self, app);
            }
        }
        // Reached for every case except the quality check, including a missing appointment or
        // checklist.
        handleGoBackToChoice(backToChoice);
        return true;
    }

    /**
     * backToChoice 2 opens the overview, 3 opens the checklist list, and any other value just
     * closes this screen.
     */
    public void handleGoBackToChoice(int backToChoice){
        if (backToChoice == 2) goToOverview();
        else if (backToChoice == 3) goToChecklists();
        else goToDashboard();
    }

    /**
     * Plain finish(), which also cleans up the check's local files through the override below.
     */
    public void goToDashboard() {
        finish();
    }

    public void goToOverview() {
        Intent intent = new Intent(self, CarOverviewActivity.class);
        startActivity(intent);
        finish();
    }
    public void goToChecklists() {
        Intent intent = new Intent(self, CarChecklistsActivity.class);
        // The mode flags are passed on so that the checklist list opens in the same mode.
        intent.putExtra("com.dev.claireit.claireitdev.EXTRA_QUALITY_CHECK", qualityControl);
        intent.putExtra("com.dev.claireit.claireitdev.EXTRA_TEST_DRIVE", testDrive);
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        ClaireApplication.setChecklist(this, null);
        Appointment appointment = ClaireApplication.getAppointment(this);
        if (appointment != null) {
            ProgressHelper.DeletedSavedStateFile(this, appointment.getId());

            File[] pictureFiles = PhotoHelper.getImageFiles(this, appointment.getId());
            // Each delete is tried on its own and failures are ignored, so one locked file does
            // not stop the rest from being removed.
            for (File pictureFile : pictureFiles) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    pictureFile.delete();
                } catch (Exception ignored) {
                }
            }

            File[] videoFiles = PhotoHelper.getVideoFiles(this, appointment.getId());
            for (File videoFile : videoFiles) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    videoFile.delete();
                } catch (Exception ignored) {
                }
            }
        }
        super.finish();
    }

    /**
     * Sends the new status id for the current appointment; on success the cached appointment gets
     * the same status and navigation follows backToChoice, while on any failure the user stays
     * here.
     */
    public void updateAppointmentStatus(int newStatus,int backToChoice) {
        Map<String, Object> body = new HashMap<>();
        Appointment app = ClaireApplication.getAppointment(self);
        body.put("id", app.getId());
        body.put("new_status_identifier", newStatus);
        // Status 6 also carries the remarks of the first history entry, or an empty string when
        // the history is empty.
        if (newStatus == 6) {
            if (app.getStatus_history().size() > 0)
                body.put("sa_remarks", app.getStatus_history().get(0).getSa_remarks());
            else body.put("sa_remarks", "");
        }
        showProgress(true);
        Call<Object> call;

        call = ClaireApplication.getClientV2(self).appointmentUpdate(body);

        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NotNull Call<Object> call, @NotNull Response<Object> response) {
              showProgress(false);
                if (response.isSuccessful()) {
                    Appointment app = ClaireApplication.getAppointment(self);
                    app.getAppointment_status().setIdentifier(newStatus);
                    ClaireApplication.setAppointment(self, app);
                    handleGoBackToChoice(backToChoice);
                }else{
                    // A 401 response opens the login dialog in addition to the error toast.
                    if(response.code() == 401){
                        new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    // Clears the in-flight back navigation so that a later back press can try
                    // again.
                    goingBack = false;
                }
            }

            @Override
            public void onFailure(@NotNull Call<Object> call, @NotNull Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                showProgress(false);
                goingBack = false;
            }
        });
    }

    @Override
    public boolean failedCarDialog() {
        return failed_car_dialog;
    }

    @Override
    public Map<String, Object> getCarDialogBody() {
        Map<String, Object> body = new HashMap<>();
        Appointment app = ClaireApplication.getAppointment(self);
        body.put("id", app.getId());
        body.put("current_km", app.getCurrent_km());
        if (app.getNext_km() > 0) body.put("next_km", app.getNext_km());
        if (!app.getNext_date().equals(""))
            body.put("next_date", app.getNext_date());
        return body;
    }

    @Override
    public Map<String, Object> getPauseCheckBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("appointment_id", ClaireApplication.getAppointment(self)
                .getId());
        body.put("checklist_id", ClaireApplication.getChecklist(self)
                .getId());
        return body;
    }

    @Override
    public void finishPauseCheck() {
        goToOverview();
    }

    @Override
    public void makeToast(int stringResourceId) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(stringResourceId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public File getProgress(int app_id) throws IOException {
        HashMap<String, Serializable> local = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> picturesMap = (HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>>) local.get("CATEGORIES_PICTURES");
        HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> videosMap = (HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>>) local.get("CATEGORIES_VIDEOS");
        // Until a category screen has returned there are no picture and video maps yet.
        if (picturesMap == null) picturesMap = new HashMap<>();
        if (videosMap == null) videosMap = new HashMap<>();
        // Every view receives the shared map and the picture and video maps before the snapshot is
        // taken.
        for (int i = 0; i < mCategories.getChildCount(); i++) {
            CarCheckCategoryView v = (CarCheckCategoryView) mCategories.getChildAt(i);
            v.saveState(local, picturesMap, videosMap);
        }

        HashMap<String, Object> saveState = new HashMap<>();
        saveState.put("TYPE", "CAR_CHECK");
        saveState.put("APPOINTMENT", ClaireApplication.getAppointment(self));
        saveState.put("CHECKLIST", ClaireApplication.getChecklist(self));
        saveState.put("GROUP_VIEW", local);
        saveState.put("STARTED_AT", startedAt);

        File file;
        file = ProgressHelper.GetSavedStateFile(self, app_id);

        // try-with-resources closes the stream even when writing fails; the IOException is passed
        // to the caller.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(saveState);
        }

        return file;
    }

    @Override
    public Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> getPictures() {
        HashMap<String, Serializable> local = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        if (local == null) {
            return null;
        }
        HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> picturesMap = (HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>>) local.get("CATEGORIES_PICTURES");
        return picturesMap;
    }

    @Override
    public void pictureUploaded(int categoryId, int groupId, int questionId, int answerId, String key, String value) {
        HashMap<String, Serializable> local = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        if (local == null) return;
        HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> picturesMap = (HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>>) local.get("CATEGORIES_PICTURES");
        if (picturesMap == null) return;
        Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> groups = picturesMap.get(categoryId);
        if (groups == null) return;
        Map<Integer, Map<Integer, Map<String, String>>> questions = groups.get(groupId);
        if (questions == null) return;
        Map<Integer, Map<String, String>> answers = questions.get(questionId);
        if (answers == null) return;
        Map<String, String> pictures = answers.get(answerId);
        if (pictures == null) return;
        // Only an existing key is replaced, so an upload result never adds a picture slot that the
        // tree did not already contain.
        if (pictures.containsKey(key)) pictures.put(key, value);
    }

    @Override
    public Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> getVideos() {
        HashMap<String, Serializable> local = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        if (local == null) {
            return null;
        }
        HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> videosMap = (HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>>) local.get("CATEGORIES_VIDEOS");
        return videosMap;
    }

    @Override
    public void videoUploaded(int categoryId, int groupId, int questionId, int answerId, String key, String value) {
        HashMap<String, Serializable> local = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        if (local == null) return;
        HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> videosMap = (HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>>) local.get("CATEGORIES_VIDEOS");
        if (videosMap == null) return;
        Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> groups = videosMap.get(categoryId);
        if (groups == null) return;
        Map<Integer, Map<Integer, Map<String, String>>> questions = groups.get(groupId);
        if (questions == null) return;
        Map<Integer, Map<String, String>> answers = questions.get(questionId);
        if (answers == null) return;
        Map<String, String> videos = answers.get(answerId);
        if (videos == null) return;
        if (videos.containsKey(key)) videos.put(key, value);
    }

    @SuppressWarnings("unchecked")
    @SuppressLint("NonConstantResourceId")
    @Override
    public Map<String, Object> getCheckBody() {
        // A second call on the same map marks it as a retry; all other fields are put again and so
        // are overwritten with fresh values.
        if (checkBody != null) checkBody.put("retry", true);
        else checkBody = new HashMap<>();

        List<Object> question_items = new ArrayList<>();
        HashMap<String, Serializable> local = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        if (local == null) local = new HashMap<>();
        Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, Object>>>>> answersMap = (Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, Object>>>>>) local.get("CATEGORIES_ANSWERS");

        if (answersMap != null) {
            Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> picturesMap = (Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>>) local.get("CATEGORIES_PICTURES");
            if (picturesMap != null) {
                // Each leaf of the picture tree is a map of slot key to file name; non-empty names
                // become Image entries on the matching answer. For example
                // {3:{10:{101:{5:{"p1":"a.jpg","p2":""}}}}} sets answer 3/10/101/5 "images" to
                // [Image("a.jpg", 0)].
                for (int i : picturesMap.keySet()) {
                    if (picturesMap.get(i) != null) {
                        for (int j : picturesMap.get(i).keySet()) {
                            if (picturesMap.get(i).get(j) != null) {
                                for (int k : picturesMap.get(i).get(j).keySet()) {
                                    if (picturesMap.get(i).get(j).get(k) != null) {
                                        for (int l : picturesMap.get(i).get(j).get(k).keySet()) {
                                            if (picturesMap.get(i).get(j).get(k).get(l) != null) {
                                                List<Image> imageList = new ArrayList<>();
                                                for (String p : picturesMap.get(i).get(j).get(k).get(l).keySet()) {
                                                    String filename = picturesMap.get(i).get(j).get(k).get(l).get(p);
                                                    if (filename != null && !filename.equals("")) {
                                                        imageList.add(new Image(filename, 0));
                                                    }
                                                }
                                                // An answer path that is missing throws a
                                                // NullPointerException, which is caught so that
                                                // media without a matching answer is simply dropped.
                                                try {
                                                    Map<String, Object> answerMap = answersMap.get(i).get(j).get(k).get(l);
                                                    answerMap.put("images", imageList);
                                                } catch (Exception ignored) {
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
            // Same walk for videos, except the answer gets the plain file-name strings under
            // "videos".
            Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> videosMap = (Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>>) local.get("CATEGORIES_VIDEOS");
            if (videosMap != null) {
                for (int i : videosMap.keySet()) {
                    if (videosMap.get(i) != null) {
                        for (int j : videosMap.get(i).keySet()) {
                            if (videosMap.get(i).get(j) != null) {
                                for (int k : videosMap.get(i).get(j).keySet()) {
                                    if (videosMap.get(i).get(j).get(k) != null) {
                                        for (int l : videosMap.get(i).get(j).get(k).keySet()) {
                                            if (videosMap.get(i).get(j).get(k).get(l) != null) {
                                                List<String> videoList = new ArrayList<>();
                                                for (String v : videosMap.get(i).get(j).get(k).get(l).keySet()) {
                                                    String filename = videosMap.get(i).get(j).get(k).get(l).get(v);
                                                    if (filename != null && !filename.equals("")) {
                                                        videoList.add(filename);
                                                    }
                                                }
                                                try {
                                                    Map<String, Object> answerMap = answersMap.get(i).get(j).get(k).get(l);
                                                    answerMap.put("videos", videoList);
                                                } catch (Exception ignored) {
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

            // Categories whose view has selectedBtn 4 go into the skip list, and their answers are
            // left out of question_items.
            List<Integer> categoriesToSkip = new ArrayList<>();
            for (int i = 0; i < mCategories.getChildCount(); i++) {
                CarCheckCategoryView v = (CarCheckCategoryView) mCategories.getChildAt(i);
                if (v.selectedBtn == 4) categoriesToSkip.add(v.questionGroup.getId());
            }
            // Flattens the tree: every answer map of every question in every group of a kept
            // category becomes one item, in map iteration order.
            for (int i : answersMap.keySet()) {
                Map<Integer, Map<Integer, Map<Integer, Map<String, Object>>>> groups = answersMap.get(i);
                for (Map<Integer, Map<Integer, Map<String, Object>>> questions : groups.values()) {
                    if (questions != null) {
                        for (Map<Integer, Map<String, Object>> answers : questions.values()) {
                            if (!categoriesToSkip.contains(i)) {
                                question_items.addAll(answers.values());
                            }
                        }
                    }
                }
            }
        }

        Checklist checklist = ClaireApplication.getChecklist(self);
        // Without a checklist a separate marker map is returned and the cached checkBody is left
        // without the checklist fields.
        if (checklist == null) {
            Map<String, Object> body = new HashMap<>();
            body.put("nochecklist", true);
            return body;
        }
        checkBody.put("purpose", checklist.getPurpose());
        checkBody.put("intervention_id", checklist.get_intervention_id());
        // Any special mode, or a template that skips status updates, tells the server not to
        // change the appointment status.
        checkBody.put("no_status_update", isExtraParts || qualityControl || testDrive || checklist.getTemplate().skip_update_appointment_status());
        checkBody.put("appointment_id", ClaireApplication.getAppointment(self).getId());
        checkBody.put("checklist_id", checklist.getId());
        checkBody.put("checklist_display_order", checklist.getDisplay_order());
        checkBody.put("question_items", question_items);
        // Version is user id plus epoch seconds, for example user 42 at 1000000 ms gives
        // "42-1000".
        checkBody.put("version", ClaireApplication.getUser(self).getId() + "-" + (System.currentTimeMillis() / 1000));
        // Elapsed whole seconds since startedAt; integer division truncates, so 95500 ms gives 95.
        checkBody.put("duration", (System.currentTimeMillis() - startedAt) / 1000);
        return checkBody;
    }

    @Override
    public int getDMSKm() {
        return ClaireApplication.getAppointment(self).getDms_km();
    }

    @Override
    public int getCurrentKm() {
        return ClaireApplication.getAppointment(self).getCurrent_km();
    }

    @Override
    public int getNextKm() {
        return ClaireApplication.getAppointment(self).getNext_km();
    }

    @Override
    public String getNextDate() {
        return ClaireApplication.getAppointment(self).getNext_date();
    }

    @Override
    public boolean canSkipKmAndDate() {
        return ClaireApplication.getChecklist(self).getTemplate().can_skip_km_and_date();
    }

    @Override
    public boolean hideNextKmAndDate() {
        Location l = ClaireApplication.getLocation(self);
        return l.hide_next_km_and_next_date();
    }

    @Override
    public void attachmentAdded() {
        invalidateOptionsMenu();
    }

    @Override
    public void onCategoryOpen(int question_group_id) {
        showProgress(true);
        Intent intent = new Intent(self, CarCheckCategoryActivity.class);
        intent.putExtra("CATEGORY_GROUP_ID", question_group_id);
        intent.putExtra("GROUP_VIEW", savedState.getSerializable("GROUP_VIEW"));
        activityResultLauncher.launch(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Checklist checklist = ClaireApplication.getChecklist(self);
        getMenuInflater().inflate(R.menu.menu_carcheckcategorylist, menu);
        pauseCheck = menu.findItem(R.id.action_pause_check);
        // The pause action is offered only for an ordinary car check whose template allows status
        // updates.
        pauseCheck.setVisible(!testDrive && !isExtraParts && !qualityControl && checklist != null && !checklist.getTemplate().skip_update_appointment_status());
        tyrescanner = menu.findItem(R.id.action_tyrescanner);
        attachments = menu.findItem(R.id.action_attachments);
        webclock = menu.findItem(R.id.action_webclock);
        processMenuOptions();

        return true;
    }

    /**
     * Shows the web clock item only when the location has a positive environment id, the dealer
     * has a clock URL and the user has a DMS number; this method never hides it.
     */
    public void processMenuOptions() {
        Location l = ClaireApplication.getLocation(self);
        Dealer dealer = ClaireApplication.getDealer(self);
        User user = ClaireApplication.getUser(self);
        if (l != null && l.getWeb_clock_omgeving_id() > 0 && dealer != null && !dealer.getWeb_clock_url().equals("")) {
            if (user == null || user.getDms_nr().equals("")) return;
            webclock.setVisible(true);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Checklist checklist = ClaireApplication.getChecklist(self);
        // Visibility is recomputed here too, since the menu is rebuilt after
        // invalidateOptionsMenu.
        pauseCheck.setVisible(!testDrive && !isExtraParts && !qualityControl && checklist != null && !checklist.getTemplate().skip_update_appointment_status());

        int notifCount = 0;
        Appointment app = ClaireApplication.getAppointment(self);
        if (app != null) {
            if (!app.getAttachments().isEmpty() || !app.getCar().getAttachments().isEmpty()) {
                // The count is the sum of appointment and car attachments.
                notifCount = app.getAttachments().size() + app.getCar().getAttachments().size();
            }
            for (Note n : app.getNotes()) {
                // The tyre scanner item appears when some note of type 8 has attachments, and it
                // stays visible once shown.
                if (n.getAppointment_note_type_id() == 8 && !n.getAttachments().isEmpty()) {
                    tyrescanner.setVisible(true);
                    break;
                }
            }
        } else {
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
        }

        // The badge layout is set again on every prepare, so the click listener has to be attached
        // again each time as well.
        attachments.setActionView(R.layout.attachment_menu_layout);
        TextView tv = attachments.getActionView().findViewById(R.id.actionbar_notification_text);
        tv.setText("" + notifCount);
        attachments.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttachmentsDialog();
            }
        });
        return true;
    }

    public void openAttachmentsDialog() {
        // Showing the dialog can throw after state has been saved; that case is ignored.
        try {
            attachmentDialog = new AttachmentsDialog();
            attachmentDialog.show(getSupportFragmentManager(), "AttachmentsDialog");
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Fills the dealer's clock URL template by replacing "@omgvid", "@mwnt" and "@dsornr"
            // with the location environment id, the user's DMS number and the work order number,
            // then opens it in a browser.
            case R.id.action_webclock:
                Dealer dealer = ClaireApplication.getDealer(self);
                Location loc = ClaireApplication.getLocation(self);
                User user = ClaireApplication.getUser(self);
                Appointment app = ClaireApplication.getAppointment(self);
                if (dealer == null || loc == null || user == null || app == null)
                    return true;
                String url = dealer.getWeb_clock_url();
                url = url.replace("@omgvid", loc.getWeb_clock_omgeving_id() + "");
                url = url.replace("@mwnt", user.getDms_nr());
                url = url.replace("@dsornr", app.getWo_nr());
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            case R.id.action_ticket:
                // The support portal opens only when the desk SDK reports a signed-in user.
                if (ClaireApplication.getDeskInstance(getApplication()).isUserSignedIn()) ZDPortalHome.show(this);
                else
                    Toast.makeText(self, getString(R.string.could_not_connect_to_support), Toast.LENGTH_SHORT).show();
                return true;
            case R.id.action_qr_login:
                openQRLoginScanner();
                return true;
            case R.id.action_dealer_doc:
                startActivity(new Intent(self, DealerDocumentationListActivity.class));
                return true;
            case R.id.action_interventions:
                intent = new Intent(self, CarOverviewActivity.class);
                // Opens the overview in its HEADLESS mode on top of this screen, without finishing
                // it.
                intent.putExtra("com.dev.claireit.claireitdev.HEADLESS", true);
                startActivity(intent);
                return true;
            case R.id.action_pause_check:
                openPauseCheckDialog();
                return true;
            case R.id.action_end_carcheck:
                endCarCheck();
                return true;
            case R.id.action_tyrescanner:
                openTyreScannerReport();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the ML Kit code scanner limited to QR codes and passes the raw value to handleResult;
     * scanner failures show a communication error toast.
     */
    public void openQRLoginScanner() {
        try {
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build();
            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);

            scanner.startScan().addOnSuccessListener(barcode -> handleResult(barcode.getRawValue()))
                    .addOnFailureListener(e -> Toast.makeText(this, getString(R.string.com_error), Toast.LENGTH_SHORT).show());
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the scanned token together with the current appointment id to the auth client; empty
     * input or no appointment sends nothing, and only failures are shown to the user.
     */
    public void handleResult(String qrcode) {
        if (qrcode == null || qrcode.equals(""))
            return;

        Appointment app = ClaireApplication.getAppointment(self);
        if (app == null)
            return;

        HashMap<String, Object> body = new HashMap<>();
        body.put("token", qrcode);
        body.put("appointment_id", app.getId());
        Call<Object> call = ClaireApplication.getAuthClient(self).scanLoginQRCode(body);
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NotNull Call<Object> call, @NotNull Response<Object> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NotNull Call<Object> call, @NotNull Throwable t) {
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void openPauseCheckDialog() {
        // Confirmation step in front of the pause dialog; discarding only closes it.
        new AlertDialog.Builder(self)
                .setMessage(getString(R.string.confirm_pause_check))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pauseCheck();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The pause dialog uses getPauseCheckBody and calls finishPauseCheck when it completes.
     */
    public void pauseCheck() {
        try {
            DialogFragment dialog;
            dialog = new PauseCategoryCheckDialog();
            dialog.show(getSupportFragmentManager(), "PauseCategoryCheckDialog");
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the first attachment of the first type 8 note in a viewer; the search stops at that
     * note even when it has no attachments.
     */
    private void openTyreScannerReport() {
        Appointment appointment = ClaireApplication.getAppointment(this);
        if (appointment == null) return;
        for (Note note : appointment.getNotes()) {
            if (note.getAppointment_note_type_id() == 8) {
                if (!note.getAttachments().isEmpty())
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(note.getAttachments().get(0).getUrl())));
                break;
            }
        }
    }

    /**
     * Any view with selectedBtn below 0 blocks the upload, and at least one view must have
     * selectedBtn below 4; for example the values [4, 4] are refused while [4, 1] are accepted.
     */
    public void endCarCheck() {
        boolean allFillRequired = true;
        for (int i = 0; i < mCategories.getChildCount(); i++) {
            CarCheckCategoryView v = (CarCheckCategoryView) mCategories.getChildAt(i);
            if (v.selectedBtn < 0) {
                Toast.makeText(this, getString(R.string.answer_all_question), Toast.LENGTH_SHORT).show();
                return;
            } else if (v.selectedBtn < 4) {
                allFillRequired = false;
            }
        }
        if (allFillRequired) {
            Toast.makeText(this, getString(R.string.complete_at_least_one_category), Toast.LENGTH_SHORT).show();
            return;
        }
        Checklist checklist = ClaireApplication.getChecklist(self);
        User user = ClaireApplication.getUser(self);
        Location l = ClaireApplication.getLocation(self);
        Bundle bundle = new Bundle();
        // The upload mode gives extra parts priority, then quality check, then the ordinary car
        // check.
        bundle.putInt("mode", isExtraParts ? CategoryListUploadProgressDialog.EXTRA_CHECK : qualityControl ? CategoryListUploadProgressDialog.QUALITY_CHECK : CategoryListUploadProgressDialog.CAR_CHECK);
        // Check-in is allowed only when the checklist permits it, the user's role id is 50 and the
        // location has desk check-in enabled.
        bundle.putBoolean("can_check_in", checklist != null && checklist.canCheck_in_customer() && user != null && user.getRole_id() == 50 && l != null && l.isDesk_check_in_enabled());
        try {
            DialogFragment dialog = new CategoryListUploadProgressDialog();
            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(), "CategoryListUploadProgressDialog");
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        if (doubleBack) {
            goingBack = true;

            new AlertDialog.Builder(self).setMessage(getString(pauseCheck != null && pauseCheck.isVisible() ? isResumed ? R.string.confirm_abort_resumed_check : R.string.confirm_abort_check : R.string.confirm_go_back))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final Appointment app = ClaireApplication.getAppointment(self);
                            if (app == null) {
                                Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                                goingBack = false;
                                return;
                            }

                            // A resumed check is paused on the server, not abandoned.
                            if (isResumed) {
                                pauseResumedCheck();
                                return;
                            }else if (testDrive || isExtraParts || previousStatus == 0 || previousStatus == app.getAppointment_status().getIdentifier()) {
                               goToOverview();
                               return;
                            }else {
                                // Restores the status the appointment had before the check and
                                // opens the overview (choice 2) once the server accepts it.
                                updateAppointmentStatus(previousStatus,2);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goingBack = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog by tapping outside also clears the pending
                            // back navigation.
                            goingBack = false;
                        }
                    })
                    .show();
        } else {
            doubleBack = true;
            Toast.makeText(this, getString(R.string.press_again_to_go_back), Toast.LENGTH_SHORT).show();
            // Handler bound to the main thread's looper, which resets doubleBack when the 2000 ms
            // window has passed.
            Handler handler = new Handler();
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    doubleBack = false;
                }
            };
            handler.postDelayed(r, 2000);
        }
    }

    /**
     * Tells the server to pause the resumed check for the current appointment, then opens the
     * overview; the spinner stays up on success because the screen is closing.
     */
    public void pauseResumedCheck() {
        showProgress(true);
        Map<String, Integer> body = new HashMap<>();
        body.put("appointment_id", ClaireApplication.getAppointment(self)
                .getId());

        Call<Object> call = ClaireApplication.getClientV2(self).pauseResumedCheck(body);
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NotNull Call<Object> call, @NotNull Response<Object> response) {
                if (response.isSuccessful()) {
                    goToOverview();
                } else {
                    showProgress(false);
                    // A 401 opens the login dialog; every failure resets goingBack so that back
                    // navigation can be tried again.
                    if(response.code() == 401){
                        new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    goingBack = false;
                }

            }

            @Override
            public void onFailure(@NotNull Call<Object> call, @NotNull Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                showProgress(false);
                goingBack = false;
            }
        });
    }
}
