/*
 * Runs one vehicle checklist as a paged wizard: onCreate loads the appointment and checklist from
 * ClaireApplication, and processQuestionGroup sorts the question groups and builds one layout per
 * group inside a ViewAnimator. The forward and back actions then page through those layouts with a
 * shared QuestionGroupListIterator. Every answer view is kept in the groups list, which the
 * upload, pause, save and finish callbacks walk to collect results, save state, cancel video
 * uploads or delete pictures. Per-view answer state lives in one GROUP_VIEW map inside savedState.
 * That map comes from the instance state bundle, an intent extra or fresh flow flags, and is
 * written back by onSaveInstanceState and getProgress. After the last group the check is sent
 * through UploadProgressDialog, and finishCarCheck may then update the appointment status and
 * route to the next screen.
 */
package com.dev.claireit.claireitdev.activity;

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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.dialog.AttachmentDialogInterface;
import com.dev.claireit.claireitdev.dialog.AttachmentsDialog;
import com.dev.claireit.claireitdev.dialog.CarControlDialog;
import com.dev.claireit.claireitdev.dialog.CarControlDialogInterface;
import com.dev.claireit.claireitdev.dialog.LoginDialog;
import com.dev.claireit.claireitdev.dialog.PauseCheckDialog;
import com.dev.claireit.claireitdev.dialog.PauseCheckDialogInterface;
import com.dev.claireit.claireitdev.dialog.UploadProgressDialog;
import com.dev.claireit.claireitdev.dialog.UploadProgressDialogInterface;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Checklist;
import com.dev.claireit.claireitdev.model.Dealer;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Note;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.model.Status;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.util.LocaleHelper;
import com.dev.claireit.claireitdev.util.MyActivityResultLauncher;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.util.QuestionGroupListIterator;
import com.dev.claireit.claireitdev.view.ActivityResultInterface;
import com.dev.claireit.claireitdev.view.CarCheckGroupView;
import com.dev.claireit.claireitdev.view.CarCheckHeavyVanTyreGroupView;
import com.dev.claireit.claireitdev.view.CarCheckTruckTyreGroupView;
import com.dev.claireit.claireitdev.view.CarCheckTyreGroupView;
import com.dev.claireit.claireitdev.view.DuplicateQuestionInterface;
import com.dev.claireit.claireitdev.view.UploadProgressInterface;
import com.dev.claireit.claireitdev.view.UploadVideoInterface;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.zoho.desk.asap.ZDPortalHome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarCheckActivity extends AppCompatActivity implements UploadVideoInterface, UploadProgressDialogInterface, PauseCheckDialogInterface, CarControlDialogInterface, DuplicateQuestionInterface, AttachmentDialogInterface, ActivityResultInterface {

    /**
     * Explicit reference to the activity, used inside the anonymous callbacks below where a bare
     * this would mean the inner class.
     */
    private CarCheckActivity self = this;
    /**
     * True while the displayed group is the last one; it decides whether the menu shows the
     * end-check item instead of forward, and survives recreation via END_CAR_CHECK.
     */
    private boolean endCarCheck = false;
    /**
     * Set by a first back press on the first group and cleared again after 2000 ms; only a second
     * press inside that window opens the leave-check confirmation.
     */
    private boolean doubleBack = false;
    /**
     * Guards against a second back press while a leave confirmation or its network call is
     * pending; every cancel and failure path resets it to false.
     */
    private boolean goingBack = false;

    private MenuItem forward;
    private MenuItem pauseCheck;
    private MenuItem attachments;
    private MenuItem endCheck;
    private MenuItem tyrescanner;
    private MenuItem webclock;

    private ViewAnimator mCarChecks;
    private View mProgressView;
    private ScrollView mScroll;
    private QuestionGroupListIterator<QuestionGroup> questionGroups;
    /**
     * One entry per answer view: a single view for each tyre-type group and one view per question
     * for ordinary groups. Result collection, state saving, picture deletion and video upload all
     * iterate this list.
     */
    private final List<UploadProgressInterface> groups = new ArrayList<>();
    /**
     * Created on the first getCheckBody call and reused on later calls, so a repeated submission
     * carries retry=true alongside freshly computed fields.
     */
    private Map<String, Object> checkBody = null;
    private boolean qualityControl;
    private boolean testDrive;
    /**
     * Appointment status to restore when the user backs out of the check; 0 when the intent
     * carried no such extra, which disables the restore.
     */
    private int previousStatus;
    private boolean isResumed;
    private boolean failed_car_dialog = false;
    private boolean isExtraParts = false;
    private QuestionGroup currentGroup;
    private AttachmentsDialog attachmentDialog;
    /**
     * Maps question group id to the LinearLayout built for it, so each group is inflated once and
     * duplicate/remove can find the layout of the current group.
     */
    private HashMap<Integer, LinearLayout> questionGroupLayouts;
    /**
     * Holds the GROUP_VIEW map (view state plus the QUALITY_CONTROL, OPEN_CAR_DIALOG and
     * IS_EXTRA_PARTS flags) and, after recreation, CURRENT_GROUP. Views receive this same map and
     * save into it.
     */
    private Bundle savedState = new Bundle();
    public long startedAt;
    private boolean isUploadingVideo = false;
    private boolean isReady = false;
    /**
     * Routes activity results back to the view that started the activity, keyed by the caller
     * string the view registered with.
     */
    private HashMap<String, MyActivityResultLauncher> activityResultRegistry = new HashMap<String, MyActivityResultLauncher>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // A language code of two or more characters is applied as an explicit locale; shorter or
        // empty codes fall back to LocaleHelper's default handling.
        if (ClaireApplication.getUser(newBase).getLanguageCode().length() > 1)
            super.attachBaseContext(LocaleHelper.onAttach(newBase, ClaireApplication.getUser(newBase).getLanguageCode()));
        else
            super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Reuses the shared GROUP_VIEW map from savedState and lets every answer view write its
        // current state into it before it is bundled.
        HashMap<String, Serializable> group_states = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        for (UploadProgressInterface group : groups) {
            group.saveState(group_states);
        }
        outState.putSerializable("GROUP_VIEW", group_states);
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",  "WORKAROUND_FOR_BUG_19917_VALUE");
        // 0 means no current group; displayQuestionGroup treats a CURRENT_GROUP of 0 as a fresh
        // start rather than a restore target.
        outState.putInt("CURRENT_GROUP", currentGroup == null ? 0 : currentGroup.getId());
        outState.putLong("STARTED_AT", startedAt);
        outState.putBoolean("END_CAR_CHECK", endCarCheck);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_car_check);

        // AndroidX requires registerForActivityResult before the activity is started, so the
        // single launcher is created here at the top of onCreate; all view-initiated launches go
        // through it.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only an OK result with data is routed on; a cancelled result or one without
                    // data produces the generic retry toast.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        dispatchActivityResult(result.getData());
                    } else {
                        Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // Recreation restores the original start time and end flag; on a first start the check
        // duration is measured from now.
        if (savedInstanceState != null){
            startedAt = savedInstanceState.getLong("STARTED_AT",System.currentTimeMillis());
            endCarCheck = savedInstanceState.getBoolean("END_CAR_CHECK");
        } else
            startedAt = System.currentTimeMillis();

        mProgressView = findViewById(R.id.carcheck_progress);
        mCarChecks = findViewById(R.id.carchecks);
        mScroll = findViewById(R.id.scroll);

        Checklist checklist = ClaireApplication.getChecklist(self);
        Appointment appointment = ClaireApplication.getAppointment(self);
        boolean open_car_dialog = false;

        // Without an appointment nothing is built: questionGroupLayouts stays null and the
        // progress view is never shown.
        if (appointment == null)
            return;

        questionGroupLayouts = new HashMap<>();

        ((TextView) findViewById(R.id.woTextView)).append(" " + appointment.getWo_nr());
        ((TextView) findViewById(R.id.userTextView)).append(": " + ClaireApplication.getUser(self).getFirst_name() + " " + ClaireApplication.getUser(self).getLast_name());

        // Flow flags from the caller; when GROUP_VIEW is restored from an intent extra below, the
        // stored QUALITY_CONTROL, OPEN_CAR_DIALOG and IS_EXTRA_PARTS values replace these.
        qualityControl = getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_QUALITY_CHECK", false);
        testDrive = getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_TEST_DRIVE", false);
        open_car_dialog = getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_OPEN_CAR_DIALOG", false);
        isExtraParts = getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_IS_EXTRA_PARTS", false);
        isResumed = getIntent().getBooleanExtra("IS_RESUMED", false);
        previousStatus = getIntent().getIntExtra("com.dev.claireit.claireitdev.EXTRA_PREVIOUS_STATUS",0);

        // take in saved state variable from saved instance state
        savedState = savedInstanceState;

        // handle fresh activity run from previous run from another active. Nothing in savedInstanceState, but in intent
        if (savedState == null) {
            savedState = new Bundle();
        }
        // handle activity restarted
        if (savedState.getSerializable("GROUP_VIEW") == null) {
            // no saved instance state bundle found, proceed to intent extra and/or create new bundle
            HashMap<String, Serializable> group_states = (HashMap<String, Serializable>) getIntent().getSerializableExtra("GROUP_VIEW");
            // No map in the intent either, so this is a fresh start. The flow flags are stored in
            // the new map so that a progress file written later by getProgress carries them back
            // into this branch's else path.
            if (group_states == null) {
                // fresh start from activity
                HashMap<Object, Object> map = new HashMap<>();
                map.put("QUALITY_CONTROL", qualityControl);
                map.put("OPEN_CAR_DIALOG", open_car_dialog);
                map.put("IS_EXTRA_PARTS", isExtraParts);
                savedState.putSerializable("GROUP_VIEW", map);

            } else {
                // restarted from saved state file, with previous flow info from map
                qualityControl = (boolean) group_states.get("QUALITY_CONTROL");
                open_car_dialog = (boolean) group_states.get("OPEN_CAR_DIALOG");
                isExtraParts = (boolean) group_states.get("IS_EXTRA_PARTS");
                savedState.putSerializable("GROUP_VIEW", group_states);
                // When resuming from a progress file, the start time comes from the intent's
                // STARTED_AT so the reported duration includes earlier sessions; it falls back to
                // now if absent.
                startedAt = getIntent().getLongExtra("STARTED_AT",System.currentTimeMillis());
            }
        }

        // Shown only on first creation, since after recreation the fragment manager restores a
        // dialog that was showing. It is skipped when the status history already contains
        // identifier 6.
        if (open_car_dialog && savedInstanceState == null) {
            boolean pickup_scheduled = false;
            for (Status status : appointment.getStatus_history()) {
                if (status.getIdentifier() == 6) {
                    pickup_scheduled = true;
                    break;
                }
            }
            if (!pickup_scheduled) {
                try {
                    DialogFragment fragment = new CarControlDialog();
                    // Not cancelable, so the dialog can only close through its own actions, such
                    // as the OnValidCarControlDialog callback.
                    fragment.setCancelable(false);
                    fragment.show(getSupportFragmentManager(), "CarControlDialog");
                } catch (Exception ignore) {}
            }
        }

        // The progress view stays visible until processQuestionGroup finishes; if the checklist is
        // null it is never hidden.
        showProgress(true);
        if (checklist != null) {
            processQuestionGroup(checklist.getQuestion_groups());
        }
    }

    // launch/dispatch activity result to specific calling activity
    public void dispatchActivityResult(Intent intent) {
        // Works only if the result Intent carries the _CALLER_ extra that the wrapping launcher
        // added; an unknown or missing caller drops the result silently.
        String caller = intent.getStringExtra("_CALLER_");
        if (activityResultRegistry.containsKey(caller)) {
            activityResultRegistry.get(caller).launch(intent);
        }
    }

    @Override
    public MyActivityResultLauncher registerActivityResult(String caller, MyActivityResultLauncher callback) {
        // A second registration with the same caller string replaces the earlier callback.
        activityResultRegistry.put(caller, callback);
        // The returned launcher tags the Intent with the caller name before handing it to the
        // single activity launcher, which is how dispatchActivityResult later finds the right
        // callback.
        return new MyActivityResultLauncher() {
            @Override
            public void launch(Intent intent) {
                intent.putExtra("_CALLER_", caller);
                activityResultLauncher.launch(intent);
            }
        };
    }

    private ActivityResultLauncher<Intent> activityResultLauncher;

    public void processQuestionGroup(List<QuestionGroup> inputQuestionGroups) {
        // With a single group there is nothing to sort, and that group is immediately the last
        // one, so the end-check item is shown.
        if (inputQuestionGroups.size() == 1) {
            endCarCheck = true;
        } else {
            // Groups are ordered by their order field ascending. For example, orders 3, 1, 2
            // become 1, 2, 3, and the ViewAnimator children are added in that sequence.
            Collections.sort(inputQuestionGroups, new Comparator<QuestionGroup>() {
                @Override
                public int compare(QuestionGroup questionGroup, QuestionGroup t1) {
                    return Integer.compare(questionGroup.getOrder(), t1.getOrder());
                }
            });
        }

        questionGroups = new QuestionGroupListIterator<>(inputQuestionGroups.listIterator());
        QuestionGroup last = null;
        // The forward pass displays every group once, which builds and adds all layouts up front
        // and leaves the iterator past the end.
        while (questionGroups.hasNext()) {
            last = questionGroups.next();
            displayQuestionGroup(last, savedState, false);
        }
        // Reads the restored current group id; a fresh start has no CURRENT_GROUP and yields 0.
        int current_group_id = savedState.getInt("CURRENT_GROUP");
        // Walks back, redisplaying in reverse, until the saved current group is reached; with id 0
        // no group id is expected to match, so the walk runs back to the start of the iterator.
        if (last != null && last.getId() != current_group_id)
            while (questionGroups.hasPrevious()) {
                last = questionGroups.previous();
                displayQuestionGroup(last, savedState, true);
                if (last.getId() == current_group_id)
                    break;
            }

        // Marks the views as built for IsReady and triggers onPrepareOptionsMenu so the menu
        // reflects the restored state.
        isReady = true;
        invalidateOptionsMenu();
        showProgress(false);
    }

    @Override
    public boolean IsReady() {
        return isReady;
    }

    private void finishWithError() {
        Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void OnValidCarControlDialog(int kmVanKlant, int kmVolgende, String date) {
        Appointment appointment = ClaireApplication.getAppointment(self);

        if (appointment == null) {
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }

        appointment.setCurrent_km(kmVanKlant);
        appointment.setNext_km(kmVolgende);
        appointment.setNext_date(date);
        ClaireApplication.setAppointment(self, appointment);

        showProgress(true);
        ClaireApplication.getClientV2(self).appointmentUpdate(getCarDialogBody()).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                showProgress(false);
                // A non-2xx response or a transport failure only sets failed_car_dialog, which
                // failedCarDialog reports; the local values are kept either way.
                if (!response.isSuccessful()) failed_car_dialog = true;
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                showProgress(false);
                failed_car_dialog = true;
            }
        });
    }

    @Override
    public Map<String, Object> getCarDialogBody() {
        Map<String, Object> params = new HashMap<>();
        Appointment appointment = ClaireApplication.getAppointment(self);

        params.put("id", appointment.getId());
        params.put("current_km",appointment.getCurrent_km());

        // Optional fields are left out when unset. For example, next_km 0 and next_date "" give a
        // body with only id and current_km.
        if (appointment.getNext_km() > 0)
            params.put("next_km", appointment.getNext_km());
        if(!appointment.getNext_date().equals(""))
            params.put("next_date", appointment.getNext_date());

        return params;
    }

    @Override
    public boolean failedCarDialog() {
        return failed_car_dialog;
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
        // Both flags come straight from cached settings: the checklist template for skipping, and
        // the location for hiding the next-km and next-date fields.
        return ClaireApplication.getChecklist(self).getTemplate().can_skip_km_and_date();
    }

    @Override
    public boolean hideNextKmAndDate() {
        return ClaireApplication.getLocation(self).hide_next_km_and_next_date();
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void displayNextQuestionGroup() {
        // Null before processQuestionGroup has run, for example when onCreate returned early.
        if (questionGroups == null)
            return;

        // Before leaving a tyre-type group, every tyre view in the list, not only those of the
        // current group, is told to answer so its result list is built.
        if (currentGroup != null && (currentGroup._isTyreGroup() || currentGroup._isTruckTyreGroup() || currentGroup._isHeavyVanGroup())) {
            // force tyre questions to answer to get the result list
            for (UploadProgressInterface group : groups) {
                if (group.isTyreGroup())
                    group.answer();
            }
        }

        // Advancing needs the current group to report done. Past the last group the check is
        // submitted instead, which is how both the forward and end-check items end the flow.
        if (currentGroup == null || currentGroup.isDone()) {
            if (questionGroups.hasNext()) {
                displayQuestionGroup(questionGroups.next(), false);
            } else {
                sendCarCheck();
            }
        } else {
            Toast.makeText(self, getString(R.string.answer_all_question), Toast.LENGTH_SHORT).show();
        }
    }

    public void sendCarCheck() {
        // Hides the end-check item so the same check is not submitted twice from the menu while
        // the upload dialog runs.
        endCheck.setVisible(false);

        // Pending video uploads are cancelled before the final upload starts.
        if (isUploadingVideo) {
            for (UploadProgressInterface group : groups) {
                group.cancelVideoUpload();
            }
        }

        Checklist checklist = ClaireApplication.getChecklist(self);
        User user = ClaireApplication.getUser(self);
        Location location = ClaireApplication.getLocation(self);
        Bundle arguments = new Bundle();
        // Extra-parts mode takes precedence over quality control; otherwise it is a plain car
        // check.
        arguments.putInt("mode", isExtraParts ? UploadProgressDialog.EXTRA_CHECK : qualityControl ? UploadProgressDialog.QUALITY_CHECK : UploadProgressDialog.CAR_CHECK);
        // Check-in is offered only when the checklist allows it, the user has role id 50 and the
        // location has desk check-in enabled; any null short-circuits to false.
        arguments.putBoolean("can_check_in", checklist != null && checklist.canCheck_in_customer() && user != null && user.getRole_id() == 50 && location != null && location.isDesk_check_in_enabled());

        try {
            DialogFragment fragment = new UploadProgressDialog();
            fragment.setArguments(arguments);
            fragment.show(getSupportFragmentManager(), "UploadProgressDialog");
        } catch (Exception ignore) {}
    }

    @Override
    public Map<String, Object> getCheckBody() throws NullPointerException {
        if (checkBody != null) {
            checkBody.put("retry", true);
        } else {
            checkBody = new HashMap<>();
        }

        List<Map<String, Object>> question_items = new ArrayList<>();
        // Tyre views contribute a list of result maps each, every other view exactly one map.
        for (UploadProgressInterface group : groups) {
            if (group.isTyreGroup())
                question_items.addAll(group.getResults());
            else
                question_items.add(group.getResult());
        }

        Checklist checklist = ClaireApplication.getChecklist(self);
        if (checklist == null) {
            // A missing checklist returns a separate map holding only nochecklist=true, leaving
            // checkBody untouched.
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("nochecklist", true);
            return errorMap;
        }

        checkBody.put("purpose", checklist.getPurpose());
        checkBody.put("intervention_id", checklist.get_intervention_id());
        // Status updates are suppressed for extra-parts, quality, test-drive checks and for
        // templates that skip the appointment status update.
        checkBody.put("no_status_update", (isExtraParts || qualityControl || testDrive || checklist.getTemplate().skip_update_appointment_status()));
        checkBody.put("appointment_id", ClaireApplication.getAppointment(self).getId());
        checkBody.put("checklist_id", checklist.getId());
        checkBody.put("checklist_display_order", checklist.getDisplay_order());
        checkBody.put("question_items", question_items);
        // The version is the user id and the current epoch second joined by a dash. For example,
        // user 42 at 1,500,000 ms gives "42-1500".
        String version = ClaireApplication.getUser(self).getId() + "-" + (System.currentTimeMillis() / 1000L) + "";
        checkBody.put("version", version);
        // The duration is whole seconds since startedAt. For example, a start 90,500 ms ago gives
        // 90.
        checkBody.put("duration", (System.currentTimeMillis() - startedAt) / 1000L);

        return checkBody;
    }

    @Override
    public boolean finishCarCheck(int activity_id, final int return_activity_id) {
        for (UploadProgressInterface groupView : groups) {
            groupView.deletePictures();
        }

        Appointment appointment = ClaireApplication.getAppointment(self);
        Checklist checklist = ClaireApplication.getChecklist(self);

        // With no appointment, no checklist, or a template that skips status updates, the user is
        // routed on without any status change.
        if (appointment == null || checklist == null || checklist.getTemplate().skip_update_appointment_status()) {
            handleGoBackToChoice(return_activity_id);
            return true;
        }

        // Quality checks update the status remotely to identifier 11; the extra-parts and
        // test-drive flows route on without a status change.
        if (qualityControl) {
            updateAppointmentStatus(11, return_activity_id);
        } else if (isExtraParts || testDrive) {
            handleGoBackToChoice(return_activity_id);
        } else {
            // Other checks only set the cached status locally: identifier 7 when the checklist
            // reports is_aanname, else 2. No request is sent from here.
            if (checklist.is_aanname()) {
                appointment.getAppointment_status().setIdentifier(7);
            } else {
                appointment.getAppointment_status().setIdentifier(2);
            }

            ClaireApplication.setAppointment(self, appointment);
            handleGoBackToChoice(return_activity_id);
        }

        return true;
    }

    public void handleGoBackToChoice(int return_activity_id) {
        // Return codes: 1 dashboard, 2 overview, 3 checklist list, 4 customer check-in. Any other
        // value leaves the activity open.
        if (return_activity_id == 1) {
            goToDashboard();
        } else if (return_activity_id == 2) {
            goToOverview();
        } else if (return_activity_id == 3) {
            goToChecklists();
        } else if (return_activity_id == 4) {
            goToCheckIn();
        }
    }

    public void goToCheckIn() {
        Appointment appointment = ClaireApplication.getAppointment(self);
        // Without a cached appointment there is no id to pass to check-in, so the user goes to the
        // dashboard instead.
        if (appointment == null) {
            goToDashboard();
            return;
        }

        Intent intent = new Intent(self, CustomerCheckInActivity.class);
        intent.putExtra("com.claireit.CustomerCheckInActivity.APPOINTMENT_ID", appointment.getId());
        startActivity(intent);
        finish();
    }

    public void updateAppointmentStatus(int composed_status, final int return_activity_id) {
        Map<String, Object> params = new HashMap<>();
        Appointment appointment = ClaireApplication.getAppointment(self);
        final int status = composed_status;

        params.put("id", appointment.getId());
        params.put("new_status_identifier", status);
        // Only for status identifier 6 is sa_remarks copied from the newest status history entry,
        // with an empty string when the history is empty.
        if (status == 6) {
            if (!appointment.getStatus_history().isEmpty()) {
                params.put("sa_remarks", appointment.getStatus_history().get(appointment.getStatus_history().size() - 1).getSa_remarks());
            } else {
                params.put("sa_remarks", "");
            }
        }

        showProgress(true);
        ClaireApplication.getClientV2(self).appointmentUpdate(params).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                showProgress(false);

                // The cached appointment's status changes only after the server accepts it, and
                // only then does navigation happen.
                if (response.isSuccessful()) {
                    Appointment appointment = ClaireApplication.getAppointment(self);
                    appointment.getAppointment_status().setIdentifier(status);
                    ClaireApplication.setAppointment(self, appointment);
                    handleGoBackToChoice(return_activity_id);
                    return;
                }

                // A 401 opens the login dialog but still shows the error toast; the user stays on
                // the screen and can retry.
                if (response.code() == 401) {
                    new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                }

                Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                // Clearing goingBack lets the back flow start again after a failed status restore.
                goingBack = false;
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                showProgress(false);
                goingBack = false;
            }
        });
    }

    public void goToDashboard() {
        // The dashboard is reached by closing this activity, assuming it sits below in the back
        // stack.
        finish();
    }

    public void goToOverview() {
        Intent intent = new Intent(self, CarOverviewActivity.class);
        startActivity(intent);
        finish();
    }

    public void goToChecklists() {
        Intent intent = new Intent(self, CarChecklistsActivity.class);
        // Passes the flow flags on so the checklist list opens in the same quality or test-drive
        // mode.
        intent.putExtra("com.dev.claireit.claireitdev.EXTRA_QUALITY_CHECK", qualityControl);
        intent.putExtra("com.dev.claireit.claireitdev.EXTRA_TEST_DRIVE", testDrive);
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        if (groups != null)
            for (UploadProgressInterface item : groups) {
                item.cancelVideoUpload();
                item.deletePictures();
            }

        ClaireApplication.setChecklist(self, null);

        Appointment appointment = ClaireApplication.getAppointment(self);
        if (appointment != null) {
            ProgressHelper.DeletedSavedStateFile(this, appointment.getId());
        }
        super.finish();
    }

    public void displayPreviousQuestionGroup() {
        // Ignores presses while a leave confirmation or its request is in progress.
        if (goingBack)
            return;

        // Inside the check, back steps to the previous group and discards nothing; only on the
        // first group does the two-press exit apply.
        if (questionGroups != null && questionGroups.hasPrevious()) {
            displayQuestionGroup(questionGroups.previous(), true);
        } else {
            if (doubleBack) {
                goingBack = true;
                String message;

                // A visible pause item marks a normal check whose status changed, so the message
                // warns about aborting, with a separate text for resumed checks; otherwise it is a
                // plain go-back confirmation.
                if (pauseCheck != null && pauseCheck.isVisible())
                    message = isResumed ? getString(R.string.confirm_abort_resumed_check) : getString(R.string.confirm_abort_check);
                else
                    message = getString(R.string.confirm_go_back);

                new AlertDialog.Builder(self)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Appointment appointment = ClaireApplication.getAppointment(self);

                                if (appointment == null) {
                                    Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                                    goingBack = false;
                                    return;
                                }

                                // Resumed checks are paused on the server. Flows without a status
                                // change, an unknown previous status, or an unchanged status go
                                // straight to the overview. Otherwise the previous status is
                                // restored remotely and code 2 routes to the overview.
                                if (isResumed) {
                                    pauseResumedCheck();
                                } else if (testDrive || isExtraParts || previousStatus == 0 || previousStatus == appointment.getAppointment_status().getIdentifier()) {
                                    goToOverview();
                                } else {
                                    updateAppointmentStatus(previousStatus, 2);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goingBack = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                goingBack = false;
                            }
                        })
                        .show();
            } else {
                doubleBack = true;
                Toast.makeText(this, getString(R.string.press_again_to_go_back), Toast.LENGTH_SHORT).show();
                // Clears the flag after 2000 ms, so a second back press only counts within that
                // window.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBack = false;
                    }
                }, 2000);
            }
        }
    }

    public void pauseResumedCheck() {
        showProgress(true);
        Map<String, Integer> params = new HashMap<>();
        params.put("appointment_id", ClaireApplication.getAppointment(self).getId());

        ClaireApplication.getClientV2(self).pauseResumedCheck(params).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // On success the activity finishes, so the progress view is left showing; on a 401
                // the login dialog opens and the error toast still follows.
                if (response.isSuccessful()) {
                    goToOverview();
                    return;
                }

                showProgress(false);

                if (response.code() == 401) {
                    new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                }

                Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                goingBack = false;
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                showProgress(false);
                goingBack = false;
            }
        });
    }

    public void displayQuestionGroup(QuestionGroup group, boolean reverse) {
        // An empty bundle gives CURRENT_GROUP 0, so user-driven navigation always makes the group
        // current and animates the transition.
        displayQuestionGroup(group, new Bundle(), reverse);
    }

    public void displayQuestionGroup(QuestionGroup group, Bundle savedInstance, boolean reverse) {
        int current_group_id = savedInstance.getInt("CURRENT_GROUP");
        // When restoring, only the group matching the saved id becomes current; other groups are
        // built and paged past without changing the title or end state.
        if (current_group_id == 0 || group.getId() == current_group_id) {
            this.setTitle(group.getName());
            // Reads the iterator position: the group is the last one exactly when the iterator has
            // no further element.
            endCarCheck = !questionGroups.hasNext();
            toggleEnd(endCarCheck);
            currentGroup = group;
        }

        // Layouts are built once per group id, so revisiting a group reuses its views and their
        // answers.
        if (! questionGroupLayouts.containsKey(group.getId())) {
            LinearLayout grouplayout = new LinearLayout(this);
            grouplayout.setOrientation(LinearLayout.VERTICAL);
            List<QuestionGroup.Question> questions = group.getQuestions();

            // Questions are sorted in place by order, which also reorders the group's own list.
            Collections.sort(questions, new Comparator<QuestionGroup.Question>() {
                @Override
                public int compare(QuestionGroup.Question question, QuestionGroup.Question t1) {
                    return Integer.compare(question.getOrder(), t1.getOrder());
                }
            });

            HashMap<String, Serializable> group_states = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");

            if (group._isTyreGroup()) {
                CarCheckTyreGroupView v = new CarCheckTyreGroupView(self);
                v.setId(View.generateViewId());
                groups.add(v);
                // The index is the view's position in the shared groups list at insertion time.
                v.setIndex(groups.indexOf(v));
                v.setQuestion(group, isExtraParts, group_states);
                grouplayout.addView(v);

            } else if (group._isTruckTyreGroup()) {
                CarCheckTruckTyreGroupView v = new CarCheckTruckTyreGroupView(self);
                v.setId(View.generateViewId());
                groups.add(v);
                v.setIndex(groups.indexOf(v));
                v.setQuestion(group, isExtraParts, group_states);
                grouplayout.addView(v);

            } else if (group._isHeavyVanGroup()) {
                CarCheckHeavyVanTyreGroupView v = new CarCheckHeavyVanTyreGroupView(self);
                v.setId(View.generateViewId());
                groups.add(v);
                v.setIndex(groups.indexOf(v));
                v.setQuestion(group, isExtraParts, group_states);
                grouplayout.addView(v);

            } else {
                // Ordinary groups get one inflated view per question, each registered in groups
                // and stacked in the group's layout.
                CarCheckGroupView v;
                for (QuestionGroup.Question question : questions) {
                    v = (CarCheckGroupView) LayoutInflater.from(self).inflate(R.layout.view_car_check_group, mCarChecks, false);
                    v.setId(View.generateViewId());
                    v.setQuestion(question, group, isExtraParts, group_states, this);
                    groups.add(v);
                    v.setIndex(groups.indexOf(v));
                    grouplayout.addView(v);
                }
            }
            questionGroupLayouts.put(group.getId(), grouplayout);
            mCarChecks.addView(grouplayout);
        }

        if (reverse) {
            // Slide animations run only for user navigation; restore passes set no animation so
            // the jump to the saved group is not visible.
            if (current_group_id == 0) {
                mCarChecks.setInAnimation(self, R.anim.in_from_left);
                mCarChecks.setOutAnimation(self, R.anim.out_from_right);
            } else {
                mCarChecks.setInAnimation(null);
                mCarChecks.setOutAnimation(null);
            }
            // The ViewAnimator moves one child back or forward, which matches the iterator step
            // because layouts were added in group order.
            mCarChecks.showPrevious();
        } else {
            if (current_group_id == 0) {
                mCarChecks.setInAnimation(self, R.anim.in_from_right);
                mCarChecks.setOutAnimation(self, R.anim.out_from_left);
            } else {
                mCarChecks.setInAnimation(null);
                mCarChecks.setOutAnimation(null);
            }
            mCarChecks.showNext();
        }

        // Each newly shown group starts scrolled to the top.
        mScroll.scrollTo(0, 0);
    }

    @Override
    public void onBackPressed() {
        displayPreviousQuestionGroup();
    }

    public void openAttachmentsDialog() {
        try {
            attachmentDialog = new AttachmentsDialog();
            attachmentDialog.show(getSupportFragmentManager(), "AttachmentsDialog");
        } catch (Exception ignore) {}
    }

    public void openQRLoginScanner() {
        try {
            // The scanner is restricted to QR codes; a scanned value goes to handleResult and a
            // scan failure shows the error toast. Setup exceptions are swallowed.
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(
                            Barcode.FORMAT_QR_CODE)
                    .build();
            GmsBarcodeScanning.getClient(self, options)
                    .startScan()
                    .addOnSuccessListener(
                            barcode -> {
                                //QR SCAN SUCCESS
                                handleResult(barcode.getRawValue());
                            })
                    .addOnFailureListener(
                            e -> {

                                //QR Scaning error
                                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();

                            });
        } catch (Exception e) {}

    }

    public void handleResult(String token) {
        // Empty scans and a missing appointment are ignored without feedback.
        if (token == null || token.equals(""))
            return;

        Appointment appointment = ClaireApplication.getAppointment(self);

        if (appointment == null)
            return;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("appointment_id", appointment.getId());

        // Sends the token with the appointment id to the auth service; only errors are reported to
        // the user, success is silent.
        ClaireApplication.getAuthClient(self).scanLoginQRCode(params).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (!response.isSuccessful())
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void openPauseCheckDialog() {
        // Confirms first, then shows PauseCheckDialog, which works with getPauseCheckBody and
        // finishPauseCheck below.
        new AlertDialog.Builder(self)
                .setMessage(getString(R.string.confirm_pause_check))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        pauseCheck();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    public void pauseCheck() {
        try {
            DialogFragment fragment = new PauseCheckDialog();
            fragment.show(getSupportFragmentManager(), "PauseCheckDialog");
        } catch (Exception ignore) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_webclock:
                Dealer dealer = ClaireApplication.getDealer(self);
                Location location = ClaireApplication.getLocation(self);
                User user = ClaireApplication.getUser(self);
                Appointment appointment = ClaireApplication.getAppointment(self);

                if (dealer == null || location == null || user == null || appointment == null)
                    break;

                // Placeholders in the dealer's web clock template are replaced. For example,
                // "e=@omgvid&u=@mwnt&o=@dsornr" with location id 3, DMS number A1 and work order
                // W9 becomes "e=3&u=A1&o=W9".
                String url = dealer.getWeb_clock_url()
                        .replace("@omgvid", "" + location.getWeb_clock_omgeving_id())
                        .replace("@mwnt", user.getDms_nr())
                        .replace("@dsornr", appointment.getWo_nr());

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;

            case R.id.action_dealer_doc:
                startActivity(new Intent(self, DealerDocumentationListActivity.class));
                break;

            case R.id.action_interventions:
                Intent intent = new Intent(self, CarOverviewActivity.class);
                intent.putExtra("com.dev.claireit.claireitdev.HEADLESS", true);
                startActivity(intent);
                break;

            case R.id.action_ticket:
                // The support portal opens only when the desk SDK reports a signed-in user;
                // otherwise a toast explains that support is unreachable.
                if (ClaireApplication.getDeskInstance(getApplication()).isUserSignedIn()) {
                    ZDPortalHome.show(this);
                } else {
                    Toast.makeText(self, getString(R.string.could_not_connect_to_support), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_qr_login:
                openQRLoginScanner();
                break;

            case R.id.action_tyrescanner:
                openTyreScannerReport();
                break;

            // Both items share one path; on the last group displayNextQuestionGroup submits the
            // check.
            case R.id.action_end_carcheck:
            case R.id.action_forward:
                displayNextQuestionGroup();
                break;

            case R.id.action_pause_check:
                openPauseCheckDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void openTyreScannerReport() {
        Appointment appointment = ClaireApplication.getAppointment(self);

        if (appointment == null)
            return;

        // only the first tyre scanner note (type 8) is considered
        for (Note note : appointment.getNotes()) {
            if (note.getAppointment_note_type_id() == 8) {
                if (!note.getAttachments().isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(note.getAttachments().get(0).getUrl()));
                    startActivity(intent);
                }
                break;
            }
        }
    }

    @Override
    public File getProgress(int directory_number) throws IOException {
        // Collects the current state of every view into the GROUP_VIEW map before serializing,
        // just as onSaveInstanceState does.
        HashMap<String, Serializable> group_states = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        for (UploadProgressInterface group : groups) {
            group.saveState(group_states);
        }

        // The keys GROUP_VIEW and STARTED_AT match what onCreate reads from the intent extras when
        // a check is resumed from this file.
        Map<String, Object> objectsMap = new HashMap<String, Object>();
        objectsMap.put("TYPE", "CAR_CHECK");
        objectsMap.put("APPOINTMENT", ClaireApplication.getAppointment(self));
        objectsMap.put("CHECKLIST", ClaireApplication.getChecklist(self));
        objectsMap.put("GROUP_VIEW", group_states);
        objectsMap.put("STARTED_AT", startedAt);

        File progress_file = ProgressHelper.GetSavedStateFile(this, directory_number);
        // Java serialization writes the map in one object; try-with-resources closes the stream
        // and any IOException propagates to the caller.
        try (ObjectOutputStream statefile_stream = new ObjectOutputStream(new FileOutputStream(progress_file))) {
            statefile_stream.writeObject(objectsMap);
        }

        return progress_file;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Checklist checklist = ClaireApplication.getChecklist(self);

        getMenuInflater().inflate(R.menu.menu_carcheck, menu);
        forward = menu.findItem(R.id.action_forward);
        pauseCheck = menu.findItem(R.id.action_pause_check);
        // The pause action is offered only for plain checks whose template does not skip status
        // updates.
        pauseCheck.setVisible(!testDrive && !isExtraParts && !qualityControl && checklist != null && !checklist.getTemplate().skip_update_appointment_status());
        tyrescanner = menu.findItem(R.id.action_tyrescanner);
        attachments = menu.findItem(R.id.action_attachments);
        endCheck = menu.findItem(R.id.action_end_carcheck);
        webclock = menu.findItem(R.id.action_webclock);

        // Groups may already have been displayed before the menu existed, when toggleEnd returned
        // early, so the end state is applied here.
        if (endCarCheck)
            toggleEnd(true);

        processMenuOptions();

        return true;
    }

    public void processMenuOptions() {
        Location location = ClaireApplication.getLocation(self);
        Dealer dealer = ClaireApplication.getDealer(self);
        User user = ClaireApplication.getUser(self);

        // Web clock is enabled only when location id, template URL and user DMS number are all
        // set; any missing piece leaves the item as inflated.
        if (location == null || location.getWeb_clock_omgeving_id() <= 0
                || dealer == null || dealer.getWeb_clock_url().equals("")
                || user == null || user.getDms_nr().equals(""))
            return;

        webclock.setVisible(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu call, for example after processQuestionGroup or a
        // new attachment, so visibility and the badge are recomputed each time.
        if (endCarCheck)
            toggleEnd(true);

        Checklist checklist = ClaireApplication.getChecklist(self);
        pauseCheck.setVisible(!testDrive && !isExtraParts && !qualityControl && checklist != null && !checklist.getTemplate().skip_update_appointment_status());

        Appointment appointment = ClaireApplication.getAppointment(self);
        int attachments_count = 0;

        if (appointment == null) {
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
        }

        if (appointment != null) {
            for (Note note : appointment.getNotes()) {
                // The tyre scanner item is shown once any note of type 8 has at least one
                // attachment; it is never hidden again here.
                if (note.getAppointment_note_type_id() == 8 && note.getAttachments().size() > 0) {
                    tyrescanner.setVisible(true);
                    break;
                }
            }
        }

        // The badge counts appointment and car attachments together. For example, 2 and 3 show
        // "5"; with no appointment it shows "0".
        if (appointment != null && (!appointment.getAttachments().isEmpty() || !appointment.getCar().getAttachments().isEmpty())) {
            attachments_count = appointment.getAttachments().size() + appointment.getCar().getAttachments().size();
        }

        // The action view is replaced on each prepare and needs its own click listener, because a
        // custom action view does not reach onOptionsItemSelected.
        attachments.setActionView(R.layout.attachment_menu_layout);
        ((TextView) attachments.getActionView().findViewById(R.id.actionbar_notification_text)).setText(attachments_count+"");
        attachments.getActionView().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                openAttachmentsDialog();
            }
        });

        return true;
    }

    public void toggleEnd(boolean end) {
        // The menu items are null until onCreateOptionsMenu runs; the skipped state is applied
        // there from endCarCheck.
        if (forward == null || endCheck == null)
            return;

        if (end) {
            forward.setVisible(false);
            endCheck.setVisible(true);
        } else {
            forward.setVisible(true);
            endCheck.setVisible(false);
        }
    }

    @Override
    public List<UploadProgressInterface> getGroups() {
        return groups;
    }

    @Override
    public void makeToast(final int message) {
        // Posts to the UI thread so callers on other threads can raise a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public Map<String, Object> getPauseCheckBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("appointment_id", ClaireApplication.getAppointment(self).getId());
        body.put("checklist_id", ClaireApplication.getChecklist(self).getId());
        return body;
    }

    @Override
    public void finishPauseCheck() {
        for (UploadProgressInterface groupView : groups) {
            groupView.deletePictures();
        }
        goToOverview();
    }

    @Override
    public void setUploadingVideo(boolean state) {
        isUploadingVideo = state;
    }

    @Override
    public void startNextVideoUpload() {
        // While an upload runs nothing starts. Otherwise views are asked in list order and the
        // first that starts an upload ends the loop, so uploads run one after another through the
        // isUploadingVideo flag.
        if (isUploadingVideo) {
            return;
        }
        for (UploadProgressInterface group : groups) {
            if (group.startNextVideoUpload()) {
                break;
            }
        }
    }

    @Override
    public void duplicate(QuestionGroup.Question question) {
        try {
            // Acts only on a question of the current group whose layout has been built; anything
            // else returns silently.
            if (currentGroup == null || !currentGroup.getQuestions().contains(question) || !questionGroupLayouts.containsKey(currentGroup.getId())) {
                return;
            }

            QuestionGroup.Question newQuestion = currentGroup.duplicateQuestion(question);

            CarCheckGroupView newView = (CarCheckGroupView) LayoutInflater.from(self).inflate(R.layout.view_car_check_group, mCarChecks, false);
            newView.setId(View.generateViewId());

            // The copy's view gets the shared GROUP_VIEW map, like views built in
            // displayQuestionGroup.
            newView.setQuestion(newQuestion, currentGroup, isExtraParts, (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW"), this);

            LinearLayout layout = questionGroupLayouts.get(currentGroup.getId());

            // The backward scan finds the last child matching the source's id and initial order,
            // so the copy is inserted directly after it. In the groups list the new view is
            // appended at the end instead.
            for (int i = layout.getChildCount() -1; i > -1; i--) {
                CarCheckGroupView view = (CarCheckGroupView) layout.getChildAt(i);
                if (view.question.getId() == question.getId() && view.question.getInitialOrder() == question.getInitialOrder()) {
                    groups.add(newView);
                    newView.setIndex(groups.indexOf(newView));
                    layout.addView(newView, i + 1);
                    questionGroupLayouts.put(currentGroup.getId(), layout);
                    mCarChecks.invalidate();
                    break;
                }
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void remove(QuestionGroup.Question question) {
        try {
            if (currentGroup == null || !currentGroup.getQuestions().contains(question) || !questionGroupLayouts.containsKey(currentGroup.getId())) {
                return;
            }

            LinearLayout layout = questionGroupLayouts.get(currentGroup.getId());
            CarCheckGroupView view;
            for (int i = 0; i < layout.getChildCount(); i++) {
                view = (CarCheckGroupView) layout.getChildAt(i);
                // The match is on id and current order. Question, list entry and view are removed
                // together so result collection no longer sees the question.
                if (view.question.getId() == question.getId() && view.question.getOrder() == question.getOrder()) {
                    currentGroup.getQuestions().remove(question);
                    groups.remove(view);
                    layout.removeViewAt(i);
                    questionGroupLayouts.put(currentGroup.getId(), layout);
                    mCarChecks.invalidate();
                    HashMap<String, Serializable> group_states = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
                    // The saved state key is title, order, id and group name concatenated. For
                    // example, "Brakes", 3, 12 and "Front" give "Brakes312Front".
                    group_states.remove(question.getTitle() + question.getOrder() + question.getId() + currentGroup.getName());
                    savedState.putSerializable("GROUP_VIEW", group_states);
                    ((CarCheckGroupView) layout.getChildAt(0)).saveStateToFile();
                    break;
                }
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void attachmentAdded() {
        // Rebuilds the menu so onPrepareOptionsMenu refreshes the attachment badge count.
        invalidateOptionsMenu();
    }
}
