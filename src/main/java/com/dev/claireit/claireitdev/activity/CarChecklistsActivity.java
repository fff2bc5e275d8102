/*
 * Shows the checklists that can be run on the current appointment's car, grouped into tabs, and
 * starts or resumes the one the user taps. onCreate fetches the checks already done on the
 * appointment, then getChecklistRequest fetches the location's checklists, and displayChecklists
 * builds one button per startable checklist into per-category lists that the tab listener swaps
 * into one shared container. A tap refreshes the appointment from the server, re-runs
 * canStartChecklistType, may check how many appointments the user already has assigned, and then
 * either offers to resume a paused check or loads the question groups. The question groups are
 * pruned, local tyre data is refreshed when a tyre question exists, and the checklist is stored as
 * current before a purpose dialog, test drive, direct start or server-side initiation hands off to
 * the check screen. The appointment, location, user and current checklist are shared with other
 * screens through ClaireApplication.
 */
package com.dev.claireit.claireitdev.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.dialog.CheckPurposeDialog;
import com.dev.claireit.claireitdev.dialog.CheckPurposeDialogInterface;
import com.dev.claireit.claireitdev.dialog.LoginDialog;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.AssignedCount;
import com.dev.claireit.claireitdev.model.Brand;
import com.dev.claireit.claireitdev.model.Check;
import com.dev.claireit.claireitdev.model.Checklist;
import com.dev.claireit.claireitdev.model.Checklists;
import com.dev.claireit.claireitdev.model.Checks;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.model.UnfinishedCheck;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.util.LocaleHelper;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.util.SQLiteHelper;
import com.dev.claireit.claireitdev.util.StateInputStream;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.zoho.desk.asap.ZDPortalHome;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for selecting a checklist to perform on a car
 */
public class CarChecklistsActivity extends AppCompatActivity implements CheckPurposeDialogInterface {

    /**
     * Intent extras read by the check screens: EXTRA_TEST_DRIVE marks a test-drive run,
     * EXTRA_QUALITY_CHECK carries checklist.is_quality(), and EXTRA_PREVIOUS_STATUS carries the
     * status identifier the appointment had before initiateCheck set it to 10, or 0 when the
     * status is not updated.
     */
    public final static String EXTRA_TEST_DRIVE = "com.dev.claireit.claireitdev.EXTRA_TEST_DRIVE";
    public final static String EXTRA_QUALITY_CHECK ="com.dev.claireit.claireitdev.EXTRA_QUALITY_CHECK";
    public final static String EXTRA_PREVIOUS_STATUS = "com.dev.claireit.claireitdev.EXTRA_PREVIOUS_STATUS";
    /**
     * Read from the launching intent's EXTRA_OPEN_CAR_DIALOG (default false) and forwarded only on
     * the initiateCheck path; test drives and checks that skip the status update always pass
     * false.
     */
    private boolean open_car_dialog;

    // define parent activity
    private CarChecklistsActivity self = this;
    /**
     * One tab per non-empty category is added in displayChecklists; the tab's tag string decides
     * which button list the selection listener puts into mChecklist.
     */
    private TabLayout mTabs;

    // loading indicator for "loading checklists from server" view
    private View mProgressView;
    /**
     * Single container shared by all tabs; its children are replaced on each tab change, so the
     * buttons are owned by the category lists below, not by the container.
     */
    private LinearLayout mChecklist;

    // array of all possible checklists: both the ones to perform on the car, and the test-drive check
    private ArrayList<Checklist> checklists;
    /**
     * Checks already performed on this appointment, loaded in onCreate before the checklist
     * request; isAlreadyCompleted treats null as "no checks yet".
     */
    private List<Check> carChecks;

    /**
     * Button lists, one per tab. Each checklist's button goes into exactly one of the first five
     * by its flags and may also go into brandChecklists; carChecklists can additionally start with
     * the check-in and in-progress banner buttons. The lists are only ever appended to, so
     * displayChecklists relies on running once per activity instance.
     */
    private ArrayList<Button> carChecklists = new ArrayList();
    private ArrayList<Button> testDriveChecklists = new ArrayList();
    private ArrayList<Button> warrantyChecklists = new ArrayList();
    private ArrayList<Button> infoChecklists = new ArrayList();
    private ArrayList<Button> qualityChecklists = new ArrayList();
    private  ArrayList<Button> brandChecklists = new ArrayList<>();

    /**
     * Wraps the base context before any resources are loaded, so every string on this screen uses
     * the user's language code when it is longer than one character, and LocaleHelper's default
     * otherwise.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (ClaireApplication.getUser(newBase).getLanguageCode().length() > 1) {
            super.attachBaseContext(LocaleHelper.onAttach(newBase, ClaireApplication.getUser(newBase).getLanguageCode()));
        } else {
            super.attachBaseContext(LocaleHelper.onAttach(newBase));
        }
    }

    /**
     * The order matters: views are looked up first because showProgress and the callbacks use
     * them, and the appointment is checked before any request is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_checklists);

        setTitle(R.string.title_activity_car_checklists);

        mProgressView = findViewById(R.id.checklists_progress);
        mTabs = findViewById(R.id.tabs);
        mChecklist = findViewById(R.id.checklist);

        // show details of current appointment
        Appointment a = ClaireApplication.getAppointment(self);
        // Without a current appointment there is nothing to list; the screen closes with a toast
        // and no request is made.
        if (a == null) {
            finishWithError();
            return;
        }

        // Kept for the whole screen lifetime and passed on only when initiateCheck later starts
        // the check.
        open_car_dialog = getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_OPEN_CAR_DIALOG", false);

        ((TextView) findViewById(R.id.woTextView)).append(" " + a.getWo_nr());
        ((TextView) findViewById(R.id.userTextView)).append(": " + ClaireApplication.getUser(this).getFirst_name() + " " + ClaireApplication.getUser(this).getLast_name());

        // The key warning is informational only; it does not block any checklist from being
        // started.
        if(a.canPickUpKey()) {
            findViewById(R.id.car_key_not_picked_up_warning).setVisibility(View.VISIBLE);
        }

        // Hides the list and tabs until both requests have finished; only the checklist request's
        // response turns the list back on.
        showProgress(true);

        // Get car checks
        HashMap<String, Object> data = new HashMap<>();
        data.put("appointment_id", a.getId());

        // First of two requests run in sequence: the car checks must be stored before the
        // checklists request starts so that completed checklists can be coloured when the buttons
        // are built.
        ClaireApplication.getClientV2(this).getCarChecks(data)
                .enqueue(new Callback<Envelope<Checks>>() {
                    @Override
                    public void onResponse(Call<Envelope<Checks>> call, Response<Envelope<Checks>> response) {

                        Envelope<Checks> envelope = response.body();

                        // A non-2xx response or an empty body sends the user back to the overview
                        // screen instead of showing a partial list.
                        if(!response.isSuccessful() || envelope == null) {
                            goBackWithError(R.string.com_error);
                            return;
                        }

                        // Stored before the next request is made, so isAlreadyCompleted sees the
                        // full list when displayChecklists runs.
                        carChecks = envelope.getData(new Checks()).getChecks();

                        getChecklistRequest();

                    }



                    @Override
                    public void onFailure(Call<Envelope<Checks>> call, Throwable t) {
                        goBackWithError(R.string.com_error);
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the generic communication error and closes this screen, returning to the activity
     * below it.
     */
    private void finishWithError() {
        Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
        CarChecklistsActivity.this.finish();
    }

    /**
     * Initiate a checklist request
     */
    public void getChecklistRequest() {

        // Asks for the checklists of the appointment's dealer location, embedding checklist data
        // and passing the appointment id; on success the checklists field is replaced and
        // displayChecklists builds the screen.
        HashMap<String, Object> data = new HashMap<>();

        // get current appointment (we need the location of the appointment here)
        Appointment a = ClaireApplication.getAppointment(this);
        if (a == null) {
            finishWithError();
            return;
        }

        data.put("id", a.getDealer_location_id());
        data.put("embed", "checklist");
        data.put("appointment_id", a.getId());

        ClaireApplication.getClientV2(this).
                checklistListRequest(data)
                .enqueue(new Callback<Envelope<Checklists>>() {
                    @Override
                    public void onResponse(Call<Envelope<Checklists>> call, Response<Envelope<Checklists>> response) {

                        // Progress is hidden before the outcome is checked, so the list area
                        // becomes visible on both the success and error paths.
                        showProgress(false);
                        Envelope<Checklists> envelope = response.body();

                        if (!response.isSuccessful() || envelope == null) {
                            goBackWithError(R.string.com_error);
                            return;
                        }

                        checklists = envelope.getData(new Checklists()).getChecklists();

                        displayChecklists();
                    }

                    @Override
                    public void onFailure(Call<Envelope<Checklists>> call, Throwable t) {
                        goBackWithError(R.string.com_error);
                    }
                });
    }

    /**
     * Display checklists based on criteria
     */
    public void displayChecklists() {

        // normalTabCreated records whether any tab's buttons already fill the container, so only
        // the first tab created, in the order normal, warranty, info, quality, test drive, brand,
        // shows its buttons at start. The two 0/1 flags mark banner buttons added to the normal
        // list so they can be left out of its badge count.
        boolean normalTabCreated = false;
        int inProgressWarning = 0;
        int checkInAdded = 0;

        // Sort checklist by order and alphabet
        if (checklists.size() > 1) {
            // Ascending display_order, ties broken by name with case-sensitive String.compareTo.
            // Example: (2,"B"), (1,"Z"), (2,"A") sort to (1,"Z"), (2,"A"), (2,"B").
            Comparator<Checklist> comparator = (st1, st2) -> {
                if (st1.getDisplay_order() < st2.getDisplay_order()) {
                    return -1;
                } else if (st1.getDisplay_order() > st2.getDisplay_order()) {
                    return 1;
                }

                return st1.getName().compareTo(st2.getName());
            };

            this.checklists.sort(comparator);
        }

        Appointment a = ClaireApplication.getAppointment(this);
        Location loc = ClaireApplication.getLocation(this);
        User user = ClaireApplication.getUser(this);

        // If any shared object is missing no buttons or tabs are built; the progress indicator was
        // already hidden, so the screen stays empty.
        if(a == null || loc == null || user == null) return;

        // Orange banner at the top of the normal list when the location requires customer check-in
        // answers that are still missing; it has no tag or listener, so tapping it does nothing.
        if(loc.is_customer_answered_checkin_mandatory() && !a.isCheck_in_com_answered()){

            Button b1 = (Button) LayoutInflater.from(self).inflate(R.layout.button_car_checklist, mChecklist, false);

            b1.setText(getString(R.string.check_in_required));
            b1.setBackgroundResource(R.drawable.round_corner_orange_bg);
            b1.setTextColor(Color.parseColor("#FFFFFF"));
            carChecklists.add(b1);
            checkInAdded = 1;
        }

        // Status 10 started by someone else (compared by email) adds a second orange banner naming
        // the check initiator's first name.
        if(a.getAppointment_status().getIdentifier() == 10 && !user.getEmail().equals(a.getCheck_initiator().getEmail())) {
            Button b = (Button) LayoutInflater.from(self).inflate(R.layout.button_car_checklist, mChecklist, false);

            b.setText(getString(R.string.car_currently_in_progress) + " " + a.getCheck_initiator().getFirst_name());
            b.setBackgroundResource(R.drawable.round_corner_orange_bg);
            b.setTextColor(Color.parseColor("#FFFFFF"));
            carChecklists.add(b);
            inProgressWarning = 1;
        }

        //sort descending
        a.getStatus_history().sort((s1,s2) -> s2.getTimestamp().compareTo(s1.getTimestamp()));

        String vin_nr = a.getVin_nr();
         String brand_txt = "";

        for (Checklist checklist : checklists) {

            // ensure we can actually start this kind of checklist
            // e.g. customer has not performed "check-in screening", or
            // car currently being checked by someone else
            if (!canStartChecklistType(checklist, a, loc, user))
                continue;


            // append button for checklist to the screen (layout)
            Button b = (Button) LayoutInflater.from(self).inflate(R.layout.button_car_checklist, mChecklist, false);

            // Buttons with an unfinished check get a pause icon and resume on tap. Other buttons
            // are clickable only when not already completed; completed ones are painted green by
            // isAlreadyCompleted and get neither tag nor listener.
            b.setText(checklist.getName());

            if(checklist.getUnfinished_check() != null) {
                b.setTag(checklist);
                b.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_pause_black_24dp), null);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickOnChecklist(view, true, checklist);
                    }
                });
            } else {
                if(!isAlreadyCompleted(checklist, b)) {
                    b.setTag(checklist);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickOnChecklist(view, false, checklist);
                        }
                    });
                }
            }

            // First matching flag wins: quality, then test drive, then info, then warranty; a
            // checklist without any of these goes to the normal list.
            if(checklist.is_quality()) {
                // Quality
                qualityChecklists.add(b);
            } else if(checklist.is_test_drive()) {
                // Test drive
                testDriveChecklists.add(b);
            } else if(checklist.is_info()) {
                // Info
                infoChecklists.add(b);
            } else if(checklist.is_warranty()) {
                //warranty
                warrantyChecklists.add(b);
            } else {
                // Normal checks
                carChecklists.add(b);

            }

            // A checklist also goes into the brand tab when one of its brands has a non-empty VIN
            // prefix that the appointment's VIN starts with. Example: VIN "ABC123..." matches a
            // brand with prefix "ABC". brand_txt is overwritten on each match, so the tab title
            // comes from the last checklist in sorted order that matched.
            if (!vin_nr.isEmpty() && !checklist.getBrands().isEmpty()) {
                Optional<Brand> brand = checklist.getBrands().stream().filter(brnd ->  !brnd.getVin_prefix().isEmpty() &&  vin_nr.startsWith(brnd.getVin_prefix())).findAny();
                if(brand.isPresent()){
                    brandChecklists.add(b);
                    brand_txt = brand.get().getName();

                }
            }

        }

        if(!carChecklists.isEmpty()){

            // Badge counts only real checklists. Example: 5 buttons including both banners gives
            // checkInAdded=1 and inProgressWarning=1, so the badge shows 3.
            TabLayout.Tab tab = mTabs.newTab().setTag("normal").setText(getText(R.string.normal)).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_assignment_white_24dp));

            BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
            int carChecks = carChecklists.size();
            if(checkInAdded == 1) carChecks--;
            if(inProgressWarning == 1) carChecks--;
            badgeDrawable.setNumber(carChecks);

            mTabs.addTab(tab);

            for(Button button: carChecklists){
                mChecklist.addView(button);
            }
            normalTabCreated = true;
        }

        // The remaining tabs show their list size as the badge and fill the container only if no
        // earlier tab has already done so.
        if(!warrantyChecklists.isEmpty()){

            TabLayout.Tab tab = mTabs.newTab().setTag("warranty").setText(getText(R.string.warranty)).setIcon(AppCompatResources.getDrawable(this, R.drawable.shield_white));

            BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
            badgeDrawable.setNumber(warrantyChecklists.size());

            mTabs.addTab(tab);

            if(!normalTabCreated) {
                for(Button button: warrantyChecklists){
                    mChecklist.addView(button);
                }
                normalTabCreated = true;
            }

        }

        if(!infoChecklists.isEmpty()){

            TabLayout.Tab tab = mTabs.newTab().setTag("info").setText(getText(R.string.info)).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_report_problem));

            BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
            badgeDrawable.setNumber(infoChecklists.size());

            mTabs.addTab(tab);

            if(!normalTabCreated) {
                for(Button button: infoChecklists){
                    mChecklist.addView(button);
                }
                normalTabCreated = true;
            }

        }

        if(!qualityChecklists.isEmpty()){

            TabLayout.Tab tab = mTabs.newTab().setTag("quality").setText(getText(R.string.quality)).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_verified_user_white));

            BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
            badgeDrawable.setNumber(qualityChecklists.size());

            mTabs.addTab(tab);

            if(!normalTabCreated) {
                for(Button button: qualityChecklists){
                    mChecklist.addView(button);
                }
                normalTabCreated = true;
            }
        }

        if(!testDriveChecklists.isEmpty()){

            TabLayout.Tab tab = mTabs.newTab().setTag("testdrive").setText(getText(R.string.test_drive)).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_steering_wheel_white_24dp));

            BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
            badgeDrawable.setNumber(testDriveChecklists.size());

            mTabs.addTab(tab);

            if(!normalTabCreated) {
                for(Button button: testDriveChecklists){
                    mChecklist.addView(button);
                }
                normalTabCreated = true;
            }

        }

        // Falls back to the generic brand label when no matched brand name was stored; as the last
        // tab it does not need to set normalTabCreated.
        if(!brandChecklists.isEmpty()){

            if(brand_txt.isEmpty()) brand_txt = getText(R.string.brand).toString();
            TabLayout.Tab tab = mTabs.newTab().setTag("brand").setText(brand_txt).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_directions_car_white_24dp));

            BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
            badgeDrawable.setNumber(brandChecklists.size());

            mTabs.addTab(tab);

            if(!normalTabCreated) {
                for(Button button: brandChecklists){
                    mChecklist.addView(button);
                }
            }

        }

        // Registered after all tabs are added, so the automatic selection of the first added tab
        // does not reach it; the starting content comes from the normalTabCreated logic above.
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each case clears the container and re-adds that tab's buttons; the case strings
                // must match the tags set when the tabs were created, and an unknown tag leaves
                // the container unchanged.
                switch (tab.getTag().toString()){
                    case "normal":
                        mChecklist.removeAllViews();
                        for(Button b : carChecklists){
                            mChecklist.addView(b);
                        }
                        break;
                    case "warranty":
                        mChecklist.removeAllViews();
                        for(Button b : warrantyChecklists){
                            mChecklist.addView(b);
                        }
                        break;
                    case "info":
                        mChecklist.removeAllViews();
                        for(Button b : infoChecklists){
                            mChecklist.addView(b);
                        }
                        break;
                    case "testdrive":
                        mChecklist.removeAllViews();
                        for(Button b : testDriveChecklists){
                            mChecklist.addView(b);
                        }
                        break;
                    case "quality":
                        mChecklist.removeAllViews();
                        for(Button b : qualityChecklists){
                            mChecklist.addView(b);
                        }
                        break;
                    case "brand":
                        mChecklist.removeAllViews();
                        for(Button b : brandChecklists){
                            mChecklist.addView(b);
                        }
                        break;

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

    }


    /**
     * Re-fetches the appointment before starting, since the list may have been built from a stale
     * status; askToResume is true only for buttons of checklists with an unfinished check.
     */
    public void clickOnChecklist(final View v, final boolean askToResume, Checklist checklist) {
        showProgress(true);

        // get current appointment; it is refreshed from the server before the checklist is started
        Map<String, Object> dataFields = new HashMap<>();
        final Appointment a = ClaireApplication.getAppointment(self);
        final Location currentLocation = ClaireApplication.getLocation(this);
        final User user = ClaireApplication.getUser(this);

        // Any missing shared object aborts the tap with a toast and no request.
        if (a == null || currentLocation == null || user == null) {
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }

        dataFields.put("id", a.getId());
        // The embed list depends on next_km: when it is 0 or below, last_know_metrics is requested
        // as well.
        if(a.getNext_km() > 0) {
            dataFields.put("embed", "car,appointment_status,customer_owner,customer_driver,customer_contract,customcom,keycom,kioskcom,pin");
        } else {
            dataFields.put("embed", "car,appointment_status,customer_owner,customer_driver,customer_contract,pin,customcom,keycom,kioskcom,last_know_metrics");
        }

        ClaireApplication.getClientV2(this)
                .getAppointment(dataFields).enqueue(new Callback<Envelope<Appointment>>() {
            @Override
            public void onResponse(Call<Envelope<Appointment>> call, Response<Envelope<Appointment>> response) {

                // An empty body is treated like a failed response.
                final Appointment appointment = response.body() == null ? null : response.body().getData(new Appointment());

                if(!response.isSuccessful() || appointment == null){
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    showProgress(false);
                    // 401 means the session is no longer valid, so the login dialog is shown in
                    // addition to the error toast.
                    if(response.code() == 401){
                        new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                    }
                    return;
                }

                // The refreshed appointment keeps the car object of the cached one and then
                // replaces it, so later steps such as initiateCheck and startPausedCheck read the
                // fresh status.
                appointment.setCar(a.getCar());
                ClaireApplication.setAppointment(self, appointment); // we refresh the appointment

                //sort descending
                appointment.getStatus_history().sort((s1,s2) -> s2.getTimestamp().compareTo(s1.getTimestamp()));

                // Re-evaluated against the server's status; if the checklist can no longer be
                // started, for example because someone else began a check in the meantime, the
                // screen closes.
                if(!canStartChecklistType(checklist, appointment, currentLocation, user)) {
                    Toast.makeText(self, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                    goToDashboard();
                    return;
                }

                // The count of assigned appointments is fetched only when the location has both
                // the day planner and automatic assignment on check start enabled.
                if(currentLocation.is_dayplanner_enabled() && currentLocation.isAutomatically_assign_wo_when_check_started()) {
                    Map<String, Integer> data = new HashMap<>();
                    data.put("dealer_location_id", currentLocation.getId());
                    data.put("user_id", user.getId());

                    showProgress(true);

                    // check number of active checks of the mechanic
                    ClaireApplication.getAppointmentClient(self).assignedCount(data).enqueue(new Callback<Envelope<AssignedCount>>() {
                        @Override
                        public void onResponse(Call<Envelope<AssignedCount>> call, Response<Envelope<AssignedCount>> response) {
                            Envelope<AssignedCount> envelope = response.body();

                            if(response.isSuccessful() && envelope != null) {

                                int nrAppointments = envelope.getData(new AssignedCount()).getCount();

                                // A count above 9, so 10 or more, blocks the start unless the
                                // appointment is already assigned to this user. Example: count 10,
                                // assigned mechanic 7, user 3 is blocked; count 10 with user 7
                                // goes ahead.
                                if(nrAppointments > 9 && a.getAssigned_mechanic_id() != user.getId()) {
                                    Toast.makeText(self, getString(R.string.too_many_assigned_appointments), Toast.LENGTH_SHORT).show();
                                    showProgress(false);
                                } else {
                                    // The same branch as when no count check is needed: resume
                                    // prompt for unfinished checks, otherwise load the question
                                    // groups.
                                    if(askToResume) {
                                        askToResumeCheck(v);
                                    } else {
                                        onChecklistButtonClick(v);
                                    }
                                }

                            } else {
                                // error
                                if(response.code() == 401){
                                    new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                                }
                                Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                                showProgress(false);
                            }

                        }

                        @Override
                        public void onFailure(Call<Envelope<AssignedCount>> call, Throwable t) {
                            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                            showProgress(false);
                        }
                    });
                } else {

                    if(askToResume) {
                        askToResumeCheck(v);
                    } else {
                        onChecklistButtonClick(v);
                    }


                }
            }

            @Override
            public void onFailure(Call<Envelope<Appointment>> call, Throwable t) {
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        });


    }

    /**
     * Rules are checked in order and the first one that returns decides. Callers must sort the
     * status history newest-first before calling, because the status 10 rule reads entry 0.
     */
    public boolean canStartChecklistType(Checklist checklistToCheck, Appointment a, Location location, User user){

        // check if checklist is active. If not, by-pass it
        if(!checklistToCheck.isActive() || checklistToCheck.is_extra()) {
            return false;
        }

        // check if the checklist is active for the mechanic
        if(user.getRole_id() == 60 && !checklistToCheck.is_active_for_mechanic()) {
            return false;
        }

        // Test-drive checklists and templates that skip the status update are allowed regardless
        // of the appointment status.
        if(checklistToCheck.is_test_drive()) {
            return true;
        }

        // skip check if checklist don't update appointment status
        if(checklistToCheck.getTemplate().skip_update_appointment_status()) {
            return true;
        }

        switch (a.getAppointment_status().getIdentifier()){
            case 10:
                // BUSY checking car

                if(a.getCheck_paused_at().isEmpty() && !user.getEmail().equals(a.getCheck_initiator().getEmail())){
                    return false;
                }

                return a.getStatus_history().isEmpty() || a.getStatus_history().get(0).getChecklist_id() == checklistToCheck.getId();
            // Status 6 allows only info checklists.
            case 6:
                return checklistToCheck.is_info();
        }

        // Quality checklists are allowed in status 5 only, whatever other flags they have.
        if(checklistToCheck.is_quality()){


            switch (a.getAppointment_status().getIdentifier()) {
                case 5:
                    return true;
            }

            return false;
        }

        // aanname checklists skip the check-in rule below but are refused for role id 60.
        if(checklistToCheck.is_aanname()){

            if(user.getRole_id() == 60) return false;

        } else {

            // customer check-in answers are mandatory
            if (location.is_customer_answered_checkin_mandatory() && !a.isCheck_in_com_answered() && (user.getRole_id() == 60 || !checklistToCheck.canCheck_in_customer())) {
                return false;
            }
        }

        // Statuses 1, 2, 7 and 10 allow the start; any other status refuses it.
        switch (a.getAppointment_status().getIdentifier()){
            case 1:
            case 2:
            case 7:
            case 10:
                return true;

            default:
                return false;
        }
    }

    /**
     * Reads the unfinished check from the button's tag; without one, or with an empty URL, it
     * falls back to a fresh start. Otherwise it asks the user: "yes" downloads and resumes, "no"
     * only closes the dialog.
     */
    public void askToResumeCheck(final View view) {

        final UnfinishedCheck checkData = ((Checklist)view.getTag()).getUnfinished_check();

        if(checkData == null || checkData.getUrl().equals("")) {
            onChecklistButtonClick(view);

            return;
        }

        // Hidden so the dialog is shown over the list rather than over the spinner.
        showProgress(false);

        new AlertDialog.Builder(self).setMessage(getString(R.string.resume_check))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startPausedCheck(checkData.getUrl());
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Downloads selected, saved checklist from the server, and launches activity to resume it
     */
    public void startPausedCheck(final String downloadUrl) {

        // The work runs off the main thread because it does network and file I/O; every UI change
        // inside goes through runOnUiThread.
        showProgress(true);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    final Appointment appointment = ClaireApplication.getAppointment(self);

                    if(appointment == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                                showProgress(false);
                            }
                        });
                        return;
                    }

                    final HashMap<String,Object> state;

                    // Copies the download into the appointment's saved-state file, deleting any
                    // older file first, then reads one HashMap back with StateInputStream; the
                    // copy loop ends when read returns 0 or -1.
                    try (InputStream in = new URL(downloadUrl).openStream();
                         DataInputStream is = new DataInputStream(in)) {
                    byte[] buffer = new byte[1024];
                    int length;

                    File file = ProgressHelper.GetSavedStateFile(self, appointment.getId());

                    if (file.exists()) {
                        file.delete();
                    }

                    try (FileOutputStream outstream = new FileOutputStream(file)) {
                        while ((length = is.read(buffer)) > 0) {
                            outstream.write(buffer, 0, length);
                        }
                    }

                    try (FileInputStream fi = new FileInputStream(file)) {
                        StateInputStream ois = new StateInputStream(fi);

                        state = (HashMap<String,Object>) ois.readObject();
                    }
                    }

                    // GROUP_VIEW and TYPE are required; a missing key, a missing checklist or an
                    // unknown type throws into the outer catch, which shows the communication
                    // error.
                    final Serializable groupView = (Serializable) state.get("GROUP_VIEW");

                    if (groupView == null) {
                        throw new Exception();
                    }

                    final String checkType = (String) state.get("TYPE");

                    Intent resumeIntent;

                    if (checkType == null) {
                        throw new Exception();
                    }

                    // CAR_CHECK restores the saved checklist as the current one and picks the
                    // category or plain check screen by its mode, passing the saved start time
                    // along.
                    if (checkType.equals("CAR_CHECK")) {

                        Checklist checklist = (Checklist)state.get("CHECKLIST");

                        if (checklist == null) {
                            throw new Exception();
                        }

                        ClaireApplication.setChecklist(self, checklist); // add current checklist pointer to app data

                        resumeIntent = new Intent(self, checklist.is_category_mode() ? CarCheckCategoryListActivity.class : CarCheckActivity.class);


                        resumeIntent.putExtra("STARTED_AT", (Serializable) state.get("STARTED_AT"));

                        // Category answers, pictures and videos are merged into the group view map
                        // when present; a failed cast is ignored so the resume still goes ahead
                        // without them.
                        if(state.containsKey("CATEGORIES_ANSWERS")) {

                            try {
                                ((HashMap) groupView).put("CATEGORIES_ANSWERS", (Serializable) state.get("CATEGORIES_ANSWERS"));
                                ((HashMap) groupView).put("CATEGORIES_PICTURES", (Serializable) state.get("CATEGORIES_PICTURES"));
                                ((HashMap) groupView).put("CATEGORIES_VIDEOS", (Serializable) state.get("CATEGORIES_VIDEOS"));
                            } catch (Exception e) {
                                // Ignore
                            }

                        }

                    } else if (checkType.equals("FINAL_CHECK")) {
                        // FINAL_CHECK resumes on the final check screen and does not restore a
                        // checklist.
                        resumeIntent = new Intent(self, FinalCheckActivity.class);
                    } else {
                        throw new Exception();
                    }

                    // The server is told the paused check resumes for this appointment; only after
                    // a successful response is the check screen started with GROUP_VIEW and
                    // IS_RESUMED and this screen closed.
                    HashMap<String, Integer> data = new HashMap<>();
                    data.put("appointment_id", appointment.getId());

                    final Intent intent = resumeIntent;

                    ClaireApplication.getClientV2(self).resumePausedCheck(data).enqueue(new Callback<Object>() {
                        @Override
                        public void onResponse(Call<Object> call, Response<Object> response) {
                            if(response.isSuccessful()) {
                                intent.putExtra("GROUP_VIEW", (Serializable) groupView);
                                intent.putExtra("IS_RESUMED", true);
                                startActivity(intent);
                                CarChecklistsActivity.this.finish();
                            } else {
                                if(response.code() == 401){
                                    new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                                        showProgress(false);
                                    }
                                });
                            }

                        }

                        @Override
                        public void onFailure(Call<Object> call, Throwable t) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                                    showProgress(false);
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                            showProgress(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * The spinner and the list area are mutually exclusive: the spinner shows while list and tabs
     * are gone, and the reverse.
     */
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mChecklist.setVisibility(show ?  View.GONE : View.VISIBLE);
        mTabs.setVisibility(show ?  View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_checklists, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_ticket:
                // The support portal opens only for a signed-in support user; otherwise a toast
                // explains the connection failure.
                if (ClaireApplication.getDeskInstance(getApplication()).isUserSignedIn()) {
                    ZDPortalHome.show(this);
                } else {
                    Toast.makeText(self,
                            getString(R.string.could_not_connect_to_support),
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back always opens the car overview screen and closes this one, whatever activity is below.
     */
    @Override
    public void onBackPressed() {
        goToOverview();
    }

    /**
     * Shared error exit for the two loading requests: the list is shown again, the message is
     * toasted and the overview screen opened.
     */
    public void goBackWithError(int send_error_msg) {
        showProgress(false);
        Toast.makeText(self, getString(send_error_msg), Toast.LENGTH_SHORT).show();
        goToOverview();
    }

    public void goToOverview() {
        startActivity(new Intent(self, CarOverviewActivity.class));
        finish();
    }

    /**
     * Only closes this screen, returning to whichever activity is below it.
     */
    public void  goToDashboard() {
        finish();
    }

    /**
     * Quality checklists never count as completed. Any other checklist counts as completed when an
     * existing check has its id and that check's template does not allow multi use; the button is
     * then painted green with white text. Example: a check for checklist 4 with multi-use off
     * makes checklist 4's button green and returns true.
     */
    public boolean isAlreadyCompleted(Checklist checklist, Button button){

        if(checklist.is_quality()) return false;

        if(carChecks != null) {

            for (Check check : carChecks) {

                if(check.getChecklist_id() == checklist.getId() && !check.getChecklist().getTemplate().isMulti_use_enabled()) {

                    button.setBackgroundResource(R.drawable.round_corner_green_bg);
                    button.setTextColor(Color.parseColor("#FFFFFF"));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Loads the full checklist with its question groups; purpose, intervention id and pinned state
     * are reset, and the template is taken from the list entry tied to the button.
     */
    public void onChecklistButtonClick(View v) {

        final Checklist c = (Checklist) v.getTag();

        HashMap<String, Object> data = new HashMap<>();

        data.put("id", c.getId());
        data.put("embed", "question_group");

        ClaireApplication.getClientV2(this).questionListRequest(data)
                .enqueue(new Callback<Envelope<Checklist>>() {
                    @Override
                    public void onResponse(Call<Envelope<Checklist>> call, Response<Envelope<Checklist>> response) {

                        Envelope<Checklist> envelope = response.body();

                        if (!response.isSuccessful() || envelope == null) {
                            if(response.code() == 401){
                                new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                            }
                            Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                            showProgress(false);
                            return;
                        }

                        Checklist checklist = envelope.getData(new Checklist());

                        checklist.setPurpose("");
                        checklist.set_intervention_id(null);
                        checklist.setIsPinned(false);
                        checklist.setTemplate(c.getTemplate());

                        // A checklist without question groups cannot run, so the start stops with
                        // an error.
                        if (checklist.getQuestion_groups().isEmpty()) {
                            Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                            showProgress(false);
                        } else {
                            processQuestionGroup(checklist);
                        }

                    }

                    @Override
                    public void onFailure(Call<Envelope<Checklist>> call, Throwable t) {
                        Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }
                });

    }

    /**
     * In each group, inactive questions and questions without elements are removed. The first
     * question with a tyre, truck_tyre or heavy_van_tyre element reduces the group to that one
     * question holding only that element, flags the group's tyre kind and moves to the next group.
     * Example: questions A (inactive), B (tyre), C: A is removed, the group becomes [B] and C is
     * never examined.
     */
    public void processQuestionGroup(final Checklist checklist) {

        boolean hasTyres = false;

        loop:
        for (QuestionGroup group : checklist.getQuestion_groups()) {
            Iterator<QuestionGroup.Question> it = group.getQuestions().iterator();

            while(it.hasNext())
            {
                QuestionGroup.Question question = it.next();

                if(!question.isActive() || question.getQuestion_elements().size() == 0) {
                    // Removal goes through the iterator so the list can shrink while it is being
                    // walked.
                    it.remove(); // remove inactive questions
                } else {
                    for(QuestionGroup.Question.QuestionElement element: question.getQuestion_elements()) {
                        if(element.getTemplate().equals("tyre") || element.getTemplate().equals("truck_tyre") || element.getTemplate().equals("heavy_van_tyre")) {

                            final ArrayList<QuestionGroup.Question> questions = new ArrayList<>();
                            final ArrayList<QuestionGroup.Question.QuestionElement> elements = new ArrayList<>();

                            elements.add(element);
                            questions.add(question);

                            question.setQuestion_elements(elements);
                            // The group's question list is replaced here, so the labelled continue
                            // is required to stop using the iterator over the old list.
                            group.setQuestions(questions);

                            if(element.getTemplate().equals("tyre")) {
                                group._setIsTyreGroup(true);
                            } else if(element.getTemplate().equals("truck_tyre")) {
                                group._setIsTruckTyreGroup(true);
                            } else {
                                group._setIsHeavyVanGroup(true);
                            }

                            hasTyres = true;
                            // the group now only holds the tyre question, go to the next group
                            continue loop;
                        }
                    }
                }
            }
        }

        // When any tyre group was found, the local tyre database is refreshed before continuing; a
        // failed refresh only shows a toast and the start continues.
        if (hasTyres) {

            SQLiteHelper sqliteHelper = new SQLiteHelper(this);

            SQLiteHelper.FetchNewHelper fetch = new SQLiteHelper.FetchNewHelper(this, new SQLiteHelper.FetchNewHelper.TaskListener() {
                @Override
                public void onFinished(Boolean result) {
                    if(!result) {
                        Toast.makeText(getApplicationContext(), "Error while updating the tablet tyres database", Toast.LENGTH_SHORT).show();
                    }
                    endProcessQuestionGroup(checklist);
                }
            });
            fetch.execute(sqliteHelper);
        } else {
            endProcessQuestionGroup(checklist);
        }

    }

    /**
     * Stores the prepared checklist as current, then either opens the purpose dialog, whose
     * SetCheckPurpose callback continues the start, or dispatches directly in the order test
     * drive, skip-status start, server initiation.
     */
    public void endProcessQuestionGroup(Checklist checklist) {
        ClaireApplication.setChecklist(self, checklist); // add current checklist pointer to app data

        showProgress(false);

        if(checklist.getTemplate().want_purpose()) {
            // The dialog is not shown on a finishing activity, and any exception from showing it
            // is ignored.
            if (isFinishing()) return; // activity dying
            try {
                CheckPurposeDialog newFragment = new CheckPurposeDialog();
                newFragment.show(getSupportFragmentManager(), "CheckPurposeDialog");
            } catch (Exception e) {
                // Ignore
            }
        } else {
            if(checklist.is_test_drive()) {
                startTestDrive();
            } else if(checklist.getTemplate().skip_update_appointment_status()) {
                startCheck(checklist, 0, false);
            } else {
                initiateCheck();
            }
        }
    }

    /**
     * Starts the check screen in test-drive mode for the current checklist without any server
     * call, then closes this screen.
     */
    public void startTestDrive() {
        final Checklist c = ClaireApplication.getChecklist(this); // get current checklist
        if (c == null) {
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(self, c.is_category_mode() ? CarCheckCategoryListActivity.class : CarCheckActivity.class);
        intent.putExtra(EXTRA_TEST_DRIVE, true);
        intent.putExtra("com.dev.claireit.claireitdev.EXTRA_OPEN_CAR_DIALOG", false);
        startActivity(intent);
        CarChecklistsActivity.this.finish();
    }

    /**
     * Asks the server to initiate the check for the appointment and current checklist; the cached
     * status is changed only after a successful response.
     */
    public void initiateCheck() {
        final Appointment a = ClaireApplication.getAppointment(this);
        final Checklist c = ClaireApplication.getChecklist(this); // get current checklist

        if (a == null || c == null) {
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress(true); // show progress

        Map<String, Integer> data = new HashMap<>();
        data.put("id", a.getId());
        data.put("checklist_id", c.getId());

        ClaireApplication.getClientV2(this)
                .initiateCheckRequest(data).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {

                if (!response.isSuccessful()) {

                    showProgress(false);
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();

                    if(response.code() == 401){
                        new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                    }

                    return;
                }

                final Appointment fresh_app = ClaireApplication.getAppointment(self);
                if(fresh_app == null) {
                    showProgress(false);
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Example: an appointment in status 2 passes 2 on as EXTRA_PREVIOUS_STATUS while
                // the cached appointment now reads 10, the in-progress status.
                int oldStatus = fresh_app.getAppointment_status().getIdentifier();

                // the check is now in progress
                fresh_app.getAppointment_status().setIdentifier(10);
                ClaireApplication.setAppointment(self, fresh_app);

                startCheck(c, oldStatus, open_car_dialog);

            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        });

    }

    /**
     * Picks the category or plain check screen by the checklist's mode, passes the quality flag,
     * car dialog flag and previous status, and closes this screen.
     */
    private void startCheck(Checklist checklist, int oldStatus, boolean open_car_dialog) {
        Intent intent = new Intent(self, checklist.is_category_mode() ? CarCheckCategoryListActivity.class : CarCheckActivity.class);
        intent.putExtra(EXTRA_QUALITY_CHECK, checklist.is_quality());
        intent.putExtra("com.dev.claireit.claireitdev.EXTRA_OPEN_CAR_DIALOG", open_car_dialog);
        intent.putExtra(EXTRA_PREVIOUS_STATUS, oldStatus);
        startActivity(intent);
        CarChecklistsActivity.this.finish();
    }

    /**
     * Called by CheckPurposeDialog; repeats the refresh and start check from clickOnChecklist so
     * the rule is evaluated against the server's current status, then stores the purpose and
     * intervention id on the current checklist and dispatches like endProcessQuestionGroup.
     */
    @Override
    public void SetCheckPurpose(final String purpose, final Integer intervention_id) {

        Map<String, Object> data = new HashMap<>();

        // get current appointment (we need the location of the appointment here)
        final Appointment appoint = ClaireApplication.getAppointment(this);
        final Location currentLocation = ClaireApplication.getLocation(this);
        final User user = ClaireApplication.getUser(this);

        if (appoint == null || currentLocation == null || user == null) {
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }

        data.put("id", appoint.getId());
        // Same embed choice as in clickOnChecklist: last_know_metrics is added only when next_km
        // is 0 or below.
        if(appoint.getNext_km() > 0) {
            data.put("embed", "car,appointment_status,customer_owner,customer_driver,customer_contract,customcom,keycom,kioskcom,pin");
        } else {
            data.put("embed", "car,appointment_status,customer_owner,customer_driver,customer_contract,customcom,keycom,kioskcom,pin,last_know_metrics");
        }

        ClaireApplication.getClientV2(this)
                .getAppointment(data).enqueue(new Callback<Envelope<Appointment>>() {
            @Override
            public void onResponse(Call<Envelope<Appointment>> call, Response<Envelope<Appointment>> response) {

                final Appointment appointment = response.body() == null ? null : response.body().getData(new Appointment());

                if(!response.isSuccessful() || appointment == null){
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    if(response.code() == 401){
                        new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                    }
                    return;
                }

                appointment.setCar(appoint.getCar());
                ClaireApplication.setAppointment(self, appointment); // we refresh the appointment

                // get back current checklist
                final Checklist checklist = ClaireApplication.getChecklist(self);

                if (checklist == null) {
                    Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    return;
                }

                //sort descending
                appointment.getStatus_history().sort((s1,s2) -> s2.getTimestamp().compareTo(s1.getTimestamp()));

                // Check if appointment can be started
                if(!canStartChecklistType(checklist, appointment, currentLocation, user)) {
                    Toast.makeText(self, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                    goToDashboard();
                    return;
                }

                // Set only after the start check passes, so a refused start leaves the stored
                // checklist without a purpose.
                checklist.setPurpose(purpose);
                checklist.set_intervention_id(intervention_id);

                ClaireApplication.setChecklist(self, checklist);


                if(checklist.is_test_drive()) {
                    startTestDrive();
                } else if(checklist.getTemplate().skip_update_appointment_status()) {
                    startCheck(checklist, 0, false);
                } else {
                    initiateCheck();
                }
            }

            @Override
            public void onFailure(Call<Envelope<Appointment>> call, Throwable t) {
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        });

    }

}
