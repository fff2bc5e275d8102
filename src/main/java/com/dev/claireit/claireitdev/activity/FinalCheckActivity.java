/*
 * Builds the final check screen for the current appointment and sends its results through an
 * upload dialog. onCreate sorts the appointment's interventions into one list, and processChecks
 * sorts the checks passed in the intent into a second list of customer-approved results that are
 * not yet fixed. Every row created goes into finalCheckItems, which is later used to save state,
 * build the upload body, run video uploads and clean up pictures. A shared "GROUP_VIEW" map in
 * savedState is handed to each row and written back on save. When a check has tyres and swapping
 * is allowed, a second page with a tyre swap view is added behind the ViewSwitcher.
 */
package com.dev.claireit.claireitdev.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.dialog.LoginDialog;
import com.dev.claireit.claireitdev.dialog.UploadProgressDialog;
import com.dev.claireit.claireitdev.dialog.UploadProgressDialogInterface;
import com.dev.claireit.claireitdev.model.Answer;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Check;
import com.dev.claireit.claireitdev.model.Dealer;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Intervention;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.model.QuestionResult;
import com.dev.claireit.claireitdev.model.Tyre;
import com.dev.claireit.claireitdev.model.TyreReplacement;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.util.LocaleHelper;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.view.CarCheckTyreSwitchView;
import com.dev.claireit.claireitdev.view.FinalCheckItem;
import com.dev.claireit.claireitdev.view.UploadProgressInterface;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.zoho.desk.asap.ZDPortalHome;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements UploadProgressDialogInterface, so the upload dialog shown by editAppointment can read
 * readiness, the request body and the groups from this activity and report toasts back to it.
 */
public class FinalCheckActivity extends AppCompatActivity implements UploadProgressDialogInterface
{
    /**
     * Intent key for the serializable List<Check> read in processChecks; if it is absent, the
     * screen shows an error and returns to the overview.
     */
    public static final String EXTRA_CHECKS = "com.dev.claireit.claireitdev.FinalCheckActivity.EXTRA_CHECKS";

    /**
     * Lets the anonymous listeners and callbacks below pass the activity as a Context.
     */
    private FinalCheckActivity self = this;
    private ViewSwitcher mSwitcher;
    private ScrollView mTyreScrollView;
    private View mProgressView;
    private LinearLayout mDmsList;
    private LinearLayout mClaireList;
    private MenuItem switchTires;
    private MenuItem backToList;
    private MenuItem finalCheck;
    private MenuItem webclock;
    private List<Check> carChecks;

    /**
     * Stays null unless some check has a tyre question and swapping is not disabled; when set,
     * getGroups appends it after the rows.
     */
    public CarCheckTyreSwitchView carCheckTyreSwitchView;
    /**
     * Holds every row created, including interventions that are never added to the screen, so
     * hidden rows still save state and contribute results; each row's index is its position here.
     */
    private List<UploadProgressInterface> finalCheckItems = new ArrayList<>();
    /**
     * Set from the truck flag in onCreate and set again in processChecks by any accepted tyre
     * replacement; the menu and the swap question both check it.
     */
    private boolean disableSwitch;     // No tyre switch for trucks or tyre replacements
    /**
     * Chosen by the answer in displayCarReadyPopup2 through editAppointment, kept across
     * recreation under "CAR_READY", and read by getCheckBody to decide whether a status change is
     * requested.
     */
    private boolean car_ready;
    private boolean hasTyre;
    private boolean hasReplacement;
    /**
     * Either the restored bundle or a new one; after the first steps of onCreate it always holds a
     * "GROUP_VIEW" map, and that same map object is given to every row.
     */
    private Bundle savedState;

    @Override
    protected void attachBaseContext(Context newBase) {
        // A language code of two or more characters (for example "en") sets the locale explicitly;
        // a shorter or empty code leaves LocaleHelper to pick its default.
        User user = ClaireApplication.getUser(newBase);
        if (user.getLanguageCode().length() > 1)
            super.attachBaseContext(LocaleHelper.onAttach(newBase, ClaireApplication.getUser(newBase).getLanguageCode()));
        else
            super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Reuses the map that was handed to the rows in onCreate, so each row writes its state
        // into the shared map before it is stored again.
        HashMap<String, Serializable> groups = (HashMap<String, Serializable>)savedState.get("GROUP_VIEW");
        for (UploadProgressInterface item : finalCheckItems) item.saveState(groups);

        outState.putSerializable("GROUP_VIEW", groups);
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // Stores the ready flag so that a recreated activity still sends the status change if the
        // upload had already been started.
        outState.putBoolean("CAR_READY", car_ready);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored bundle brings back car_ready; a fresh start uses a new empty bundle, and
        // car_ready stays false.
        savedState = savedInstanceState;
        if (savedState == null)
            savedState = new Bundle();
        else
            car_ready = savedState.getBoolean("CAR_READY");

        // When nothing was restored, the intent's "GROUP_VIEW" map is used instead, or an empty
        // map if the intent has none, so the rows never receive null.
        if (savedState.getSerializable("GROUP_VIEW") == null) {
            HashMap<String, Serializable> s = (HashMap<String, Serializable>) getIntent().getSerializableExtra("GROUP_VIEW");
            savedState.putSerializable("GROUP_VIEW", s == null ? new HashMap<String, Serializable>() : s);
        }

        setContentView(R.layout.activity_final_check);

        setTitle(R.string.title_activity_final_check);
        mSwitcher = (ViewSwitcher) findViewById(R.id.final_switcher);
        mTyreScrollView = (ScrollView) findViewById(R.id.swap_tyres_scroller);
        mProgressView = findViewById(R.id.finalcheck_progress);
        mDmsList = findViewById(R.id.dms_list);
        mClaireList = findViewById(R.id.claire_list);

        // The progress view stays visible while both lists are built and is hidden again at the
        // end of onCreate.
        showProgress(true);

        // Load appointment
        final Appointment appointment = ClaireApplication.getAppointment(this);
        // Without an appointment nothing can be shown, so this toasts, opens the overview and
        // stops before any list is built.
        if (appointment == null) {
            goBackWithError(R.string.com_error);
            return;
        }
        disableSwitch = appointment.getCar().is_truck();

        //Fill texts
        TextView wo = findViewById(R.id.woTextView);
        wo.append(" " + appointment.getWo_nr());

        TextView user = findViewById(R.id.userTextView);
        user.append(": " + ClaireApplication.getUser(this).getFirst_name() + " " + ClaireApplication.getUser(this).getLast_name());

        // Calculate max image width
        float scale = getResources().getDisplayMetrics().density;
        // Converts the screen width to dp, takes 64 dp off, then converts back to pixels; for
        // example, a density of 2 and a width of 1080 px give 540 dp, then 476 dp, then a maxWidth
        // of 952 px.
        float dpWidthInPx = (getResources().getDisplayMetrics().widthPixels/scale) - 64;
        final int maxWidth = (int)Math.ceil(dpWidthInPx * scale);

        // Order list
        Collections.sort(appointment.getInterventions(), new Comparator< Intervention >() {
            @Override
            public int compare(Intervention item1, Intervention item2) {

                // Both empty, order by id
                if (item1.getDms_nr().equals("") && item2.getDms_nr().equals("")) return item1.getId() - item2.getId();

                // One empty, empty goes last
                if (item1.getDms_nr().equals("")) return 1;
                if (item2.getDms_nr().equals("")) return -1;

                // Both filled
                try {
                    int number1 = Integer.parseInt(item1.getDms_nr());
                    int number2 = Integer.parseInt(item2.getDms_nr());
                    return number1 - number2;
                } catch (Exception e) {
                    // Reached when either number is not an integer, such as "A1" against "10"; the
                    // two strings are then compared lexicographically.
                    return  item1.getDms_nr().compareTo(item2.getDms_nr());
                }
            }
        });

        // Add list of DMS check items
        for( Intervention item : appointment.getInterventions()) {
            // The parent is given only for layout parameters; the row is attached later, and only
            // if it passes the visibility test below.
            FinalCheckItem list_item = (FinalCheckItem) LayoutInflater.from(this).inflate(R.layout.item_final_check, mDmsList, false);
            list_item.setIntervention(item, (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW"));
            finalCheckItems.add(list_item);
            // indexOf returns the position just added, which is the row's index in
            // finalCheckItems.
            list_item.setIndex(finalCheckItems.indexOf(list_item));
            list_item.setImages(appointment.getFinal_check_images(), maxWidth);
            list_item.setVideos(appointment.getFinal_check_videos());
            // Only interventions the customer approved that the mechanic has not fixed are shown,
            // but every intervention has already been added to finalCheckItems.
            if (item.isCustomer_ok() && !item.isMechanic_fixed()) mDmsList.addView(list_item);
        }

         // Load checks from previous activity
        processChecks(maxWidth);

        // From here IsReady reports true.
        isReady = true;
        showProgress(false);
    }

    public void processChecks(final int maxWidth)
    {
        // An absent extra sends the user back with an error; processChecks then returns without
        // building the tyre view or showing the ready popup.
        carChecks = (List<Check>)getIntent().getSerializableExtra(EXTRA_CHECKS);
        if (carChecks == null) {
            goBackWithError(R.string.com_error);
            return;
        }

        // Order Checks
        if (carChecks.size() > 0) Collections.sort(carChecks, new Comparator<Check>() {
            @Override
            public int compare(Check check1, Check check2) {
                if (check1.getChecklist().getChecklist_type() == 4 && check2.getChecklist().getChecklist_type() != 4) return -1;
                if (check1.getChecklist().getChecklist_type() != 4 && check2.getChecklist().getChecklist_type() == 4) return 1;
                if (check1.getChecklist().getDisplay_order() < check2.getChecklist().getDisplay_order()) return -1;
                if (check1.getChecklist().getDisplay_order() > check2.getChecklist().getDisplay_order()) return 1;
                return Integer.compare(check1.getId(), check2.getId());
            }
        });

        // Tracks the check with the latest created_on among checks that contain a tyre question;
        // its id is passed to the tyre swap view.
        Check best_time_entry = null;

        //Filter checks
        for (Check item: carChecks) {

            // Order questionresults
            Collections.sort(item.getQuestion_items(), new Comparator<QuestionResult>() {
                @Override
                public int compare(QuestionResult item1, QuestionResult item2) {
                    if (item1.getGroup_order() < item2.getGroup_order()) return -1;
                    if (item1.getGroup_order() > item2.getGroup_order()) return 1;
                    if (item1.getQuestion_order() < item2.getQuestion_order()) return -1;
                    if (item1.getQuestion_order() > item2.getQuestion_order()) return 1;
                    return Integer.compare(item1.getId(), item2.getId());
                }
            });

            for (QuestionResult subItem: item.getQuestion_items()) {

                // Setup tyre data
                if (subItem.getTyre() != null) {

                    hasTyre = true;

                    // Only a strictly later created_on replaces the current entry, so on a tie the
                    // check seen first in the sorted order is kept.
                    if (best_time_entry == null || item.getCreated_on().compareTo(best_time_entry.getCreated_on()) > 0)
                        best_time_entry = item;

                    if (subItem.isApprovedAndNotFixed() || subItem.getAcceptedReplacementNotFixed() != null) {

                        FinalCheckItem list_item = (FinalCheckItem) LayoutInflater.from(self).inflate(R.layout.item_final_check, mClaireList, false);

                        TyreReplacement tyreReplacement = subItem.getAcceptedReplacementNotFixed();
                        // An accepted replacement disables the tyre swap and rewrites the question
                        // in carChecks itself: the title gets a replace prefix, the raw text
                        // describes the new tyre and its remark, and the mechanic notes are
                        // cleared.
                        if (tyreReplacement != null) {
                            hasReplacement = true;
                            disableSwitch = true;
                            subItem.setTitle(getString(R.string.to_replace) + ": " + subItem.getTitle());
                            subItem.setRaw(getString(R.string.replace_with) + ":\n\n" + getTyreDescription(tyreReplacement.getTyre()) + "\n" + getString(R.string.remarks) + ": " + tyreReplacement.getRemark());
                            list_item.setReplacement(tyreReplacement);
                            subItem.setMechanic_notes("");
                        } else {
                            subItem.setTitle(getString(R.string.to_fix) + ": " + subItem.getTitle());
                            // The original raw text is read before setRaw overwrites it, so it
                            // ends up as the remarks line after the tyre description and profile.
                            subItem.setRaw(getTyreDescription(subItem.getTyre()) + "\n" + getString(R.string.profile) + ": " + subItem.getTyre_profile() + "\n" + getString(R.string.remarks) + ": " + subItem.getRaw());
                        }

                        // The question is rewritten before this call, so the row shows the
                        // prefixed title and the combined text.
                        list_item.setQuestion(subItem, (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW"), maxWidth);
                        finalCheckItems.add(list_item);
                        list_item.setIndex(finalCheckItems.indexOf(list_item));
                        mClaireList.addView(list_item);
                    }
                }

                // Add list of Claire check items
                else if (subItem.isCustomer_approved() && !subItem.isMechanic_fixed()) {
                    FinalCheckItem list_item = (FinalCheckItem) LayoutInflater.from(self).inflate(R.layout.item_final_check, mClaireList, false);
                    list_item.setQuestion(subItem, (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW"), maxWidth);
                    finalCheckItems.add(list_item);
                    list_item.setIndex(finalCheckItems.indexOf(list_item));
                    mClaireList.addView(list_item);
                }
            }
        }
        // The options menu may not exist yet, so each item is null-checked; onCreateOptionsMenu
        // applies the same visibility rule once the menu has been built.
        if (hasTyre && !disableSwitch) {
            if (mSwitcher.getDisplayedChild() == 0) {
                if (switchTires != null) switchTires.setVisible(true);
            } else {
                if (backToList != null) backToList.setVisible(true);
            }

            // Builds one group in code with id 1, order 0 and a single "final_tyre" question
            // element holding a blank Answer, which the tyre swap view then shows.
            QuestionGroup group = new QuestionGroup();
            group.setId(1);
            group.setName(getString(R.string.tires_swap));
            group.setOrder(0);
            group.addQuestion(1, getString(R.string.tires_swap), 0).addQuestionElement("question", 0, "final_tyre", "", new Answer());
            carCheckTyreSwitchView =  (CarCheckTyreSwitchView) LayoutInflater.from(getBaseContext()).inflate(R.layout.view_car_check_tyre_switch, mTyreScrollView, false);
            // generateViewId gives the inflated view an id that no other view in the hierarchy
            // uses.
            carCheckTyreSwitchView.setId(View.generateViewId());
            carCheckTyreSwitchView.setQuestion(group, (HashMap<String, Serializable>)savedState.getSerializable("GROUP_VIEW"));
            mTyreScrollView.addView(carCheckTyreSwitchView);
        }

        // The view only exists when tyres were found, and in that case best_time_entry has been
        // set as well.
        if (carCheckTyreSwitchView != null && best_time_entry != null) carCheckTyreSwitchView.setCheckID(best_time_entry.getId());

        // Counts only the rows actually on screen; when no intervention or question is shown, the
        // ready popup opens right away.
        if (mDmsList.getChildCount() + mClaireList.getChildCount() == 0) displayCarReadyPopup(R.string.all_checked_car_ready);
    }

    /**
     * Produces the brand, the description and a rim size line in which size, width, height and
     * speed are joined by the _dash_ string resource.
     */
    public String getTyreDescription(Tyre tyre) {
        return getString(R.string.brand) + ": " + tyre.getManufacturer() + "\n" + getString(R.string.description) + ": " + tyre.getDescription() + "\n" + getString(R.string.rim_size) + ": " + tyre.getSize() + getString(R.string._dash_) + tyre.getWidth() + getString(R.string._dash_) + tyre.getHeight() + getString(R.string._dash_) + tyre.getSpeed();
    }

    private boolean isReady = false;
    /**
     * Becomes true at the end of onCreate.
     */
    @Override
    public boolean IsReady() {
        return isReady;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void finishWithError() {
        Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Every exit through finish, including goToOverview and goToDashboard, deletes the saved
     * progress file for the appointment that is currently stored.
     */
    @Override
    public void finish() {
        super.finish();
        Appointment appointment = ClaireApplication.getAppointment(this);
        if (appointment != null) ProgressHelper.DeletedSavedStateFile(this, appointment.getId());
    }

    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * Keeps references to the menu items so that other methods can change their visibility later,
     * then applies the tyre swap rule for whichever page is currently shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_final_check, menu);
        finalCheck = menu.findItem(R.id.action_end_final_check);
        switchTires = menu.findItem(R.id.action_switch_tires);
        backToList = menu.findItem(R.id.action_back_to_list);
        webclock = menu.findItem(R.id.action_webclock);

        if (hasTyre && !disableSwitch) {
            if (mSwitcher.getDisplayedChild() == 0) {
                switchTires.setVisible(true);
            } else {
                backToList.setVisible(true);
            }
        }

        processMenuOptions();
        return true;
    }

    /**
     * The web clock item is shown only when the location has a positive web clock id, the dealer
     * has a non-empty URL and the user has a non-empty DMS number; this method never hides it.
     */
    public void processMenuOptions() {

        Location location = ClaireApplication.getLocation(this);
        Dealer dealer = ClaireApplication.getDealer(this);
        User user = ClaireApplication.getUser(this);

        if (location != null && location.getWeb_clock_omgeving_id() > 0 && dealer != null && !dealer.getWeb_clock_url().equals("") && user != null && !user.getDms_nr().equals("")) {
            webclock.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Ending the final check runs the same flow as an empty list does, but with a
            // different message for the ready question.
            case R.id.action_end_final_check:
                displayCarReadyPopup(R.string.car_ready);
                return true;
            // Child 0 of the switcher is the list page and child 1 is the tyre swap page; the two
            // menu items are swapped to match the page shown.
            case R.id.action_switch_tires:
                switchTires.setVisible(false);
                backToList.setVisible(true);
                mSwitcher.showNext();
                return true;
            case R.id.action_back_to_list:
                switchTires.setVisible(true);
                backToList.setVisible(false);
                mSwitcher.showPrevious();
                return true;
            case R.id.action_ticket:
                // The support portal opens only for a signed-in desk user; otherwise a toast is
                // shown.
                if (ClaireApplication.getDeskInstance(getApplication()).isUserSignedIn()) ZDPortalHome.show(this);
                else Toast.makeText(self, getString(R.string.could_not_connect_to_support), Toast.LENGTH_SHORT).show();
                return true;
            case R.id.action_qr_login:
                openQRLoginScanner();
                return true;
            case R.id.action_webclock:
                	// Fills the placeholders in the dealer's URL; for example, "@omgvid" becomes a
                	// location id such as 12, "@mwnt" becomes the user's DMS number and "@dsornr"
                	// becomes the work order number. If any of the four objects is missing,
                	// nothing opens, but the item still counts as handled.
                	Dealer dealer = ClaireApplication.getDealer(this);
                	Location location = ClaireApplication.getLocation(this);
                	User user = ClaireApplication.getUser(this);
                	Appointment appointment = ClaireApplication.getAppointment(this);
                	if (dealer != null && location != null && user != null && appointment != null) {
                		String webClockUrl = dealer.getWeb_clock_url()
                			.replace("@omgvid", location.getWeb_clock_omgeving_id() + "")
                			.replace("@mwnt", user.getDms_nr())
                			.replace("@dsornr", appointment.getWo_nr());
                		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webClockUrl));
                		startActivity(intent);
                	}
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scans QR codes only with the ML Kit code scanner: a success passes the raw value to
     * handleResult, a failed scan shows a toast, and exceptions thrown while starting the scan are
     * ignored.
     */
    public void openQRLoginScanner() {

        try {
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(
                            Barcode.FORMAT_QR_CODE)
                    .build();

            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);
            scanner.startScan()
                    .addOnSuccessListener(
                            barcode -> {
                                handleResult(barcode.getRawValue());
                            })
                    .addOnFailureListener(
                            exception -> {
                                Toast.makeText(this, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                            });

        } catch (Exception ignored) {
        }
    }

    /**
     * Ignores a null or empty token and does nothing without an appointment; otherwise it posts
     * the token with the appointment id, and only a failed or unsuccessful call gives the user any
     * feedback.
     */
    public void handleResult(String token) {

        if (token == null || token.equals("")) return;

        final Appointment appointment = ClaireApplication.getAppointment(this);
        if (appointment == null) return;

        HashMap<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("appointment_id", appointment.getId());

        ClaireApplication.getAuthClient(this).scanLoginQRCode(map).enqueue(new Callback<Object>(){
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (!response.isSuccessful()) Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Asks about swapping tyres first, but only when there are tyres, swapping is allowed, the
     * user has not opted out for this appointment and the list page is showing. Yes records the
     * opt-out and opens the tyre page, so the user has to end the check again from there. No
     * records the opt-out and goes on to the ready question. "Ask me later" goes on without
     * recording anything.
     */
    public void displayCarReadyPopup(final int message)
    {
        final Appointment appointment = ClaireApplication.getAppointment(this);
        final User user = ClaireApplication.getUser(this);
        if (appointment == null || user == null) {
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }
        if (hasTyre && !disableSwitch && user.canAskToSwitchTires(appointment.getId()) && mSwitcher.getDisplayedChild() == 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int answer) {
                    // The appointment and user are fetched again when the button is clicked, and
                    // setUser stores the opt-out flag so that later calls skip this question.
                    final Appointment appointment = ClaireApplication.getAppointment(self);
                    final User user = ClaireApplication.getUser(self);
                    switch (answer) {
                        case DialogInterface.BUTTON_POSITIVE:
                            user.doNotAskToSwitchTires(appointment.getId());
                            ClaireApplication.setUser(self, user);
                            if (switchTires != null) switchTires.setVisible(false);
                            if (backToList != null) backToList.setVisible(true);
                            mSwitcher.showNext();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            user.doNotAskToSwitchTires(appointment.getId());
                            ClaireApplication.setUser(self, user);
                            displayCarReadyPopup2(message);
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            displayCarReadyPopup2(message);
                            break;
                    }
                }
            };

            new AlertDialog.Builder(this)
                    .setMessage(R.string.did_you_swap_tires)
                    .setNeutralButton(R.string.ask_me_later, dialogClickListener)
                    .setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener)
                    .show();
        } else {
            displayCarReadyPopup2(message);
        }
    }

    /**
     * When the status identifier is not 4 and any question is advised or critical, the question is
     * skipped and the upload starts with car_ready false. Otherwise the given message is asked,
     * and yes or no chooses whether the car is marked ready.
     */
    public void displayCarReadyPopup2(int message)
    {
        // Get appointment
        final Appointment appointment = ClaireApplication.getAppointment(this);
        if (appointment == null) {
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }

        // Skip dialog when status is not 4 and there are advised or critical items
        if (appointment.getAppointment_status().getIdentifier() != 4 && hasAdvisedOrCriticalItems()) {
            editAppointment(false);
            return;
        }

        // Warning dialog, then close
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int answer) {
                switch (answer) {
                    case DialogInterface.BUTTON_POSITIVE:
                        editAppointment(true);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        editAppointment(false);
                        break;
                }
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(getString(message))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Goes through every question of every check, including tyre questions and questions without a
     * row, and stops at the first advised or critical one.
     */
    private boolean hasAdvisedOrCriticalItems() {
        if (carChecks != null)
            for (Check check : carChecks) {
                for (QuestionResult item : check.getQuestion_items()) {
                    if (item.isAdvisedOrCritical()) return true;
                }
            }
        return false;
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it records the ready choice, hides
     * the end item so the flow cannot start twice, cancels video uploads in progress on every row
     * and opens the upload dialog in FINAL_CHECK mode; any exception from showing the dialog is
     * ignored.
     */
    public void editAppointment(boolean ready)
    {
        if (isFinishing()) return;
        car_ready = ready;

        if (finalCheck != null) finalCheck.setVisible(false);

        Bundle extras = new Bundle();
        extras.putInt("mode", UploadProgressDialog.FINAL_CHECK);

        if (isUploadingVideo) {
            for (UploadProgressInterface item: finalCheckItems) item.cancelVideoUpload();
        }

        try {
            DialogFragment upload = new UploadProgressDialog();
            upload.setArguments(extras);
            upload.show(getSupportFragmentManager(), "UploadProgressDialog");
        } catch (Exception ignored) { }
    }

    @Override
    public void onBackPressed()  {
        // On the tyre page, back returns to the list; on the list page it deletes the rows'
        // pictures, cancels their image tasks and opens the overview.
        if (mSwitcher.getDisplayedChild() == 1) {
            switchTires.setVisible(true);
            backToList.setVisible(false);
            mSwitcher.showPrevious();
        } else {
            for (UploadProgressInterface item: finalCheckItems) {
                item.deletePictures();  // clean up  old images
                item.cancelImageTaskList();
            }
            goToOverview();
        }
    }

    public void goBackWithError(int message) {
        Toast.makeText(self, getString(message), Toast.LENGTH_SHORT).show();
        goToOverview();
    }

    /**
     * Returns a new list on each call with the rows first and the tyre swap view, if present,
     * last.
     */
    public List<UploadProgressInterface> getGroups() {
        List<UploadProgressInterface> all_groups = new ArrayList<>();
        all_groups.addAll(finalCheckItems);
        if (carCheckTyreSwitchView != null) all_groups.add(carCheckTyreSwitchView);
        return all_groups;
    }

    /**
     * This screen has no car dialog, so there is never a failure to report and no body to send.
     */
    public boolean failedCarDialog() { return false; }
    public Map<String, Object> getCarDialogBody() { return null; }

    /**
     * Collects results only from rows that are not multi-request and that return a non-null
     * result, adds the appointment id and, when car_ready is set, the current status identifier
     * with a new status identifier of 5.
     */
    @Override
    public Map<String, Object> getCheckBody() {

        Map<String, Object> body = new HashMap<>();

        // Save interventions
        List<Map<String, Object>> interventions = new ArrayList<>();
        for (UploadProgressInterface item: finalCheckItems) {
            if (!item.isMultiRequest()) {
                Map<String, Object> data = item.getResult();
                if (data != null) interventions.add(data);
            }
        }
        body.put("interventions", interventions);

        // Save status
        Appointment appointment = ClaireApplication.getAppointment(self);

        body.put("id", (appointment).getId());
        if (car_ready) {
            body.put("appointment_status_id", (appointment).getAppointment_status().getIdentifier());
            body.put("new_status_identifier", 5);
        }
        return body;
    }

    /**
     * Cleans up the pictures and image tasks of every row. A positive newStatus is written into
     * the stored appointment, and false is returned only when that appointment is missing.
     * nextAction 2 reloads the appointment; any other value finishes the activity.
     */
    public boolean finishCarCheck(int newStatus, int nextAction)
    {
        for (UploadProgressInterface item: finalCheckItems) {
            item.deletePictures();  // clean up  old images
            item.cancelImageTaskList();
        }
        if (newStatus > 0) {
            Appointment appointment = ClaireApplication.getAppointment(self);
            if (appointment == null) return false;
            appointment.getAppointment_status().setIdentifier(newStatus);
            ClaireApplication.setAppointment(this, appointment);
        }
        if (nextAction == 2) {
            reloadAppointmentForReplacements();
        } else {
            goToDashboard();
        }
        return true;
    }

    /**
     * Reloads only when a tyre replacement was shown; otherwise it goes straight to the overview.
     * The embed list asks for last_know_metrics as well when next_km is zero or less. During the
     * request the switcher is hidden behind a progress view.
     */
    public void reloadAppointmentForReplacements()
    {
        if (hasReplacement) {
            final Appointment appointment = ClaireApplication.getAppointment(self);
            if (appointment == null) return;

            Map<String, Object> body = new HashMap<>();
            body.put("id", appointment.getId());
            if (appointment.getNext_km() > 0) {
                body.put("embed", "car,appointment_status,customer_owner,customer_driver,customer_contract,pin");
            } else {
                body.put("embed", "car,appointment_status,customer_owner,customer_driver,customer_contract,pin,last_know_metrics");
            }

            findViewById(R.id.gotooverview_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.final_switcher).setVisibility(View.GONE);
            ClaireApplication.getClientV2(this).getAppointment(body).enqueue(new Callback<Envelope<Appointment>>(){
                @Override
                public void onResponse(Call<Envelope<Appointment>> call, Response<Envelope<Appointment>> response) {

                    // A missing body gives a null appointment, so it is handled like an
                    // unsuccessful response; a 401 also opens the login dialog.
                    Appointment appointment = response.body() == null ? null : response.body().getData(new Appointment());
                    if (response.isSuccessful() && appointment != null) {
                        ClaireApplication.setAppointment(self, appointment);
                        goToOverview();
                    } else {
                        Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                        findViewById(R.id.gotooverview_progress).setVisibility(View.GONE);
                        findViewById(R.id.final_switcher).setVisibility(View.VISIBLE);
                        if (response.code() == 401) new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                    }
                }

                @Override
                public void onFailure(Call<Envelope<Appointment>> call, Throwable t) {
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    findViewById(R.id.gotooverview_progress).setVisibility(View.GONE);
                    findViewById(R.id.final_switcher).setVisibility(View.VISIBLE);
                }
            });
        } else {
            goToOverview();
        }
    }

    /**
     * Only finishes, which also deletes the saved progress file, and returns to whatever activity
     * is below this one.
     */
    public void goToDashboard()
    {
        finish();
    }

    /**
     * Starts the car overview before finishing, so the saved progress file is deleted on this path
     * too.
     */
    public void goToOverview()
    {
        startActivity(new Intent(self, CarOverviewActivity.class));
        finish();
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread, including network
     * callbacks.
     */
    @Override
    public void makeToast(final int message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), getString(message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Set through setUploadingVideo; editAppointment reads it to cancel uploads, and
     * startNextVideoUpload reads it to avoid starting a second one.
     */
    private boolean isUploadingVideo = false;

    public void setUploadingVideo(boolean state) {
        isUploadingVideo = state;
    }

    /**
     * Starts at most one video upload per call: the rows are asked in order, and the first one
     * that reports starting an upload ends the loop.
     */
    public void startNextVideoUpload()
    {
        if (isUploadingVideo) return;
        for (UploadProgressInterface item: finalCheckItems) {
            if (item.startNextVideoUpload()) return;
        }
    }

}
