/*
 * Builds a read-only workshop screen for one stored appointment. It shows the vehicle header, car
 * or truck tyres, customer contacts, interventions, notes, remarks, car check results, check
 * history, public registry data, a service box link and oil norms. Data comes from the
 * appointment, location and dealer kept by ClaireApplication, plus several Retrofit calls started
 * in onCreate whose callbacks each fill their own section. A web socket pushes updates that change
 * the stored appointment and redraw parts of the screen. The options menu, recomputed from the
 * appointment status, leads on to checklists, the final check, the extra parts check, key locker
 * dialogs and the web clock. A saved progress file can offer to resume an unfinished check.
 */
package com.dev.claireit.claireitdev.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.dialog.AttachmentDialogInterface;
import com.dev.claireit.claireitdev.dialog.AttachmentsDialog;
import com.dev.claireit.claireitdev.dialog.BarcodeDialog;
import com.dev.claireit.claireitdev.dialog.KeylockerSecurityDialog;
import com.dev.claireit.claireitdev.dialog.LoginDialog;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.AssignedCount;
import com.dev.claireit.claireitdev.model.Attachment;
import com.dev.claireit.claireitdev.model.Brandstof;
import com.dev.claireit.claireitdev.model.Car;
import com.dev.claireit.claireitdev.model.CarAttachment;
import com.dev.claireit.claireitdev.model.Check;
import com.dev.claireit.claireitdev.model.Checklist;
import com.dev.claireit.claireitdev.model.Checks;
import com.dev.claireit.claireitdev.model.CustomerRemark;
import com.dev.claireit.claireitdev.model.DMSNote;
import com.dev.claireit.claireitdev.model.Dealer;
import com.dev.claireit.claireitdev.model.Driver;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.HistoryAppointment;
import com.dev.claireit.claireitdev.model.HistoryAppointments;
import com.dev.claireit.claireitdev.model.Image;
import com.dev.claireit.claireitdev.model.Intervention;
import com.dev.claireit.claireitdev.model.InterventionElement;
import com.dev.claireit.claireitdev.model.KeylockerCommunication;
import com.dev.claireit.claireitdev.model.KioskCommunication;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Note;
import com.dev.claireit.claireitdev.model.QuestionResult;
import com.dev.claireit.claireitdev.model.ServiceBox;
import com.dev.claireit.claireitdev.model.Status;
import com.dev.claireit.claireitdev.model.TruckTyreProfile;
import com.dev.claireit.claireitdev.model.TyreProfile;
import com.dev.claireit.claireitdev.model.TyreReplacement;
import com.dev.claireit.claireitdev.model.Url;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.model.VehicleOilNorm;
import com.dev.claireit.claireitdev.model.Video;
import com.dev.claireit.claireitdev.model.Voertuigen;
import com.dev.claireit.claireitdev.model.WSMessage;
import com.dev.claireit.claireitdev.retrofit.ApiClient;
import com.dev.claireit.claireitdev.util.AppointmentWebSocket;
import com.dev.claireit.claireitdev.util.AppointmentWebSocketInterface;
import com.dev.claireit.claireitdev.util.DownloadImageTask;
import com.dev.claireit.claireitdev.util.LocaleHelper;
import com.dev.claireit.claireitdev.util.Parser;
import com.dev.claireit.claireitdev.util.PhotoHelper;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.util.StateInputStream;
import com.dev.claireit.claireitdev.view.CarCheckHistoryExtraInfoView;
import com.dev.claireit.claireitdev.view.CarCheckHistoryView;
import com.dev.claireit.claireitdev.view.CarInterventionItem;
import com.dev.claireit.claireitdev.view.NoteView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.zoho.desk.asap.ZDPortalHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the web socket callbacks and the attachment dialog callback. Screen data fetched here
 * is kept in fields so that onSaveInstanceState can store it and onCreate can rebuild the screen
 * without fetching it again.
 */
public class CarOverviewActivity extends AppCompatActivity implements AppointmentWebSocketInterface, AttachmentDialogInterface {

    /**
     * When this intent extra is true, no options menu is created, no saved progress is offered and
     * leaving does not clear the stored appointment. Every restart of this activity copies the
     * flag onto the new intent.
     */
    public static final String HEADLESS = "com.dev.claireit.claireitdev.HEADLESS";
    /**
     * Boolean extra passed to CarChecklistsActivity and CarCheckActivity;
     * executeOptionsItemSelected decides the value for the checklist screen, and goToCarCheck
     * always sends false.
     */
    public static final String EXTRA_OPEN_CAR_DIALOG = "com.dev.claireit.claireitdev.EXTRA_OPEN_CAR_DIALOG";
    /**
     * Boolean extra that goToCarCheck sets to true when it opens CarCheckActivity for the extra
     * parts checklist.
     */
    public static final String EXTRA_IS_EXTRA_PARTS = "com.dev.claireit.claireitdev.EXTRA_IS_EXTRA_PARTS";
    /**
     * Refers to the activity from inside anonymous listener and callback classes, where a bare
     * this would mean the inner object.
     */
    private final CarOverviewActivity self = this;
    /**
     * Small progress indicator shown by showProgress while a network call that can leave or change
     * the screen is running.
     */
    private View mProgressView;
    /**
     * History progress indicator; it is hidden once the check history call succeeds or fails.
     */
    private View mProgressHistoryView;
    /**
     * Shown together with hiding mGlobalContainer during a full refresh, so the user cannot act on
     * stale data.
     */
    private View mGlobalProgress;
    private LinearLayout mGlobalContainer;
    /**
     * Containers for car check results: approved, fixed, not approved, test drive and extra parts.
     * processCarChecks and displayTireIntervention put each question result into one of them.
     */
    private LinearLayout mCarCheckOK;
    private LinearLayout mCarCheckFixed;
    private LinearLayout mCarCheckNOK;
    private LinearLayout mCarCheckTestDrive;
    private LinearLayout mCarCheckExtraParts;
    /**
     * Section titles stay hidden in the layout until their container receives at least one child
     * in processCarChecks.
     */
    private TextView mCarCheckTitleOK;
    private TextView mCarCheckTitleFixed;
    private TextView mCarCheckTitleNOK;
    private TextView mCarCheckTestDriveTitle;
    private TextView mCarCheckExtraPartsTitle;
    /**
     * Divider shown when any of the four non-extra check sections has content; the extra parts
     * section has its own divider below.
     */
    private TextView mCarCheckLine;
    private TextView mCarCheckExtraPartsLine;
    /**
     * Every image download started on this screen is added here, so cancelImageTaskList can stop
     * all of them before the screen is left.
     */
    private final List<DownloadImageTask> imageTaskList = new ArrayList<>();
    private LinearLayout history_container;
    private TextView no_appointment;
    private RelativeLayout profile_picture;
    /**
     * The switcher flips between the interventions view and the extra info view via the more info
     * button. The history switcher flips between the history summary and a history detail list.
     */
    private ViewSwitcher switcher, history_switcher;
    /**
     * The second child of history_switcher. onBackPressed compares the shown view with it to
     * decide whether back should close the detail list or leave the screen.
     */
    private View appointmentHistoryList;
    private TextView mTitleMain;
    private TextView mTitleMain2;
    /**
     * Live connection for this appointment. onCreate and onResume create a new one, and it is
     * disconnected before the screen is left or restarted.
     */
    private AppointmentWebSocket wsAppointment;
    private ImageView wsConnection;
    /**
     * Banner shown by wsRefreshMessage when the server reports a change for this appointment that
     * is not applied field by field.
     */
    private LinearLayout refreshMsg;
    private Button refreshButton;
    /**
     * Kept so that web socket attachment messages can refresh the list of an open dialog.
     */
    private AttachmentsDialog attachmentDialog;
    /**
     * Assigned in onCreateOptionsMenu and null until then; in headless mode the menu is never
     * inflated.
     */
    private MenuItem attachments, final_check, extraParts, pick_up_key, drop_back_key, assist_pick_up, webclock;
    /**
     * Pixel width passed to image downloads of interventions and check results; set in onCreate
     * before any check results are processed.
     */
    private int targetW;
    private ImageView status;
    /**
     * Set by processMenuOptions from the appointment status; executeOptionsItemSelected checks
     * them again after the appointment has been fetched fresh.
     */
    private boolean bExtra_parts = false, bFinal_check = false;
    /**
     * Checklist for extra parts, loaded in the background. The extra parts item is only shown once
     * it is loaded and active.
     */
    private Checklist extraChecklist = null;
    /**
     * Last car checks fetched. onSaveInstanceState stores it so a recreated screen can replay
     * processCarChecks.
     */
    private Checks checks = new Checks();
    private CarCheckHistoryExtraInfoView extra_info_view;
    /**
     * Last check history fetched, saved and replayed in the same way as checks.
     */
    private HistoryAppointments apps = new HistoryAppointments();
    /**
     * True while the switcher shows its first view; the more info button flips it on each tap.
     */
    private boolean show_interventions = true;
    /**
     * Guards the one-time oil norm lookup. Set to true in onCreate when the dealer lacks the
     * feature, so loadOilNormIfNeeded returns at once.
     */
    private boolean oilNormFetched = false;

    /**
     * Wraps the base context in the user's locale before any resource is loaded. A language code
     * of two or more characters is cut to its first two, so "nl-BE" becomes "nl"; shorter codes
     * use the helper's default.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (ClaireApplication.getUser(newBase).getLanguageCode().length() > 1) {
            super.attachBaseContext(LocaleHelper.onAttach(newBase, ClaireApplication.getUser(self).getLanguageCode().substring(0, 2)));
        } else {
            super.attachBaseContext(LocaleHelper.onAttach(newBase));
        }
    }

    /**
     * Saves the fetched extra checklist, checks and history, plus the extra info view's own state.
     * onCreate reads them back under the same keys and rebuilds the screen without fetching them
     * again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";

        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);

        // These keys must stay identical to the ones read in onCreate, where the values are cast
        // back to Checklist, Checks and HistoryAppointments.
        outState.putSerializable("EXTRA_CHECKLIST", extraChecklist);
        outState.putSerializable("CHECKS", checks);
        outState.putSerializable("APPS", apps);

        extra_info_view.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the whole screen in one pass: check the stored data, fill the static sections from
     * the appointment, then start the network calls whose callbacks fill the rest. A
     * saved-progress prompt comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Headless?
        Intent _intent = getIntent();
        // A headless launch rebuilds the menu at once; onCreateOptionsMenu and
        // onPrepareOptionsMenu then return false, so no menu is shown.
        if (_intent.getBooleanExtra(HEADLESS, false)) {
            invalidateOptionsMenu();
        }

        setContentView(R.layout.activity_car_overview);

        setTitle(R.string.title_activity_car_overview);

        // views
        mGlobalProgress = findViewById(R.id.global_progress);
        mProgressView = findViewById(R.id.overview_progress);
        mProgressHistoryView = findViewById(R.id.overview_history_progress);
        mGlobalContainer = findViewById(R.id.global_container);
        TextView mModel = findViewById(R.id.model);
        TextView mPlateNumber = findViewById(R.id.plate_number);
        TextView mWONumber = findViewById(R.id.wo_number);
        TextView mCarMake = findViewById(R.id.car_make);
        TextView mRegDate = findViewById(R.id.reg_date);
        TextView mVINNumber = findViewById(R.id.vin_number);
        TextView mEngineNumber = findViewById(R.id.engine_nr);
        TextView mApkDate = findViewById(R.id.apk_date);
        LinearLayout mApkDateLayout = findViewById(R.id.apk_date_layout);
        TextView mApkDateTitle = findViewById(R.id.apk_date_title);
        TextView mHuDate = findViewById(R.id.hu_date);
        LinearLayout mHuDateLayout = findViewById(R.id.hu_date_layout);
        TextView mHuDateTitle = findViewById(R.id.hu_date_title);
        LinearLayout mInterventionsOk = findViewById(R.id.interventions_ok);
        LinearLayout mInterventionsFixed = findViewById(R.id.interventions_fixed);
        mCarCheckOK = findViewById(R.id.car_check_interventions_ok);
        mCarCheckFixed = findViewById(R.id.car_check_interventions_fixed);
        mCarCheckTestDrive = findViewById(R.id.car_check_test_drive);
        LinearLayout mInterventionsNok = findViewById(R.id.interventions_nok);
        mCarCheckNOK = findViewById(R.id.car_check_interventions_nok);
        mCarCheckExtraParts = findViewById(R.id.car_check_extra_parts);
        LinearLayout mInterventionsCustomerRemarksTitle = findViewById(R.id.interventions_customer_remarks_title);
        LinearLayout mInterventionsCustomerRemarks = findViewById(R.id.interventions_customer_remarks);
        TextView mInterventionsOkTitle = findViewById(R.id.interventions_ok_title);
        TextView mInterventionsFixedTitle = findViewById(R.id.interventions_fixed_title);
        mCarCheckTitleOK = findViewById(R.id.car_check_interventions_ok_title);
        mCarCheckTitleFixed = findViewById(R.id.car_check_interventions_fixed_title);
        mCarCheckExtraPartsLine = findViewById(R.id.car_check_extra_parts_line);
        mCarCheckLine = findViewById(R.id.car_check_interventions_line);
        TextView mInterventionsNokTitle = findViewById(R.id.interventions_nok_title);
        mCarCheckTitleNOK = findViewById(R.id.car_check_interventions_nok_title);
        mCarCheckTestDriveTitle = findViewById(R.id.car_check_test_drive_title);
        mCarCheckExtraPartsTitle = findViewById(R.id.car_check_extra_parts_title);
        Button moreInfoButton = findViewById(R.id.more_info_button);
        Button serviceboxButton = findViewById(R.id.car_service_button);
        history_container = findViewById(R.id.car_checks_history);
        no_appointment = findViewById(R.id.no_appointment);
        profile_picture = findViewById(R.id.image_layout);
        ImageButton picture_button = findViewById(R.id.picture_button);
        switcher = findViewById(R.id.switcher);
        history_switcher = findViewById(R.id.history_switcher);
        // While the first child is displayed, getNextView returns the hidden second child, which
        // is the history detail list that onBackPressed later compares against.
        appointmentHistoryList = history_switcher.getNextView();
        // The extra info view is the second page of the main switcher; the more info button shows
        // it.
        extra_info_view = switcher.getNextView().findViewById(R.id.history_extra_info);
        mTitleMain = findViewById(R.id.title_main);
        mTitleMain2 = findViewById(R.id.title2_main);
        wsConnection = findViewById(R.id.wsConnection);
        refreshMsg = findViewById(R.id.refreshMSG);
        refreshButton = findViewById(R.id.refresh_button);
        status = findViewById(R.id.status);

        // The appointment, location and dealer all come from ClaireApplication; other screens
        // store them there before starting this one.
        final Appointment appointment = ClaireApplication.getAppointment(self);
        final Location location = ClaireApplication.getLocation(self);
        Dealer dealer = ClaireApplication.getDealer(self);

        // Without any one of the three, the screen cannot be drawn, so it closes after a toast and
        // builds nothing else.
        if (appointment == null || location == null || dealer == null) {
            Toast.makeText(self, R.string.error_try_again, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Marking the oil norm as fetched up front makes the more info button skip the oil lookup
        // for dealers without the feature.
        if (!dealer.IsPonOilEnabled()) {
            oilNormFetched = true;
        }

        // Status
        setStatus(appointment, location);

        // Status-only refresh: fetches the latest appointment but copies only its status and
        // paused time into the stored one. Because onlyStatus is true, the activity is not
        // restarted.
        refresh(appointment.getId(), true);
        setKioskLabelNumber(appointment.getKiosk_label_number());

        // A manual refresh is a full refresh: on success it stores the fetched appointment and
        // restarts this activity, so every section is rebuilt from it.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(appointment.getId(), false);
            }
        });

        if (wsAppointment != null) {
            wsAppointment.disconnectWS();
            wsAppointment = null;
        }
        // The socket reports back through the ws* methods of this class. onResume replaces this
        // instance again with a new connection.
        wsAppointment = new AppointmentWebSocket(self, getString(R.string.wss_url));

        // Car tyres are shown when the on-car front-left tyre has a non-zero id. Otherwise truck
        // tyres are shown if the list is not empty, and otherwise no tyre section appears.
        if (appointment.getCar().getOn_car_tyres().getFront_left_tyre().getId() != 0) {
            TyreProfile onCarTyres = appointment.getCar().getOn_car_tyres();

            ImageView tireFRSeason = findViewById(R.id.tire_overview_season_front_left);
            setSeasonIcon(tireFRSeason, onCarTyres.getFront_left_tyre().getSeason());
            ImageView tireFRSeasonRight = findViewById(R.id.tire_overview_season_front_right);
            setSeasonIcon(tireFRSeasonRight, onCarTyres.getFront_right_tyre().getSeason());
            ImageView tireFRSeasonRearLeft = findViewById(R.id.tire_overview_season_rear_left);
            setSeasonIcon(tireFRSeasonRearLeft, onCarTyres.getRear_left_tyre().getSeason());
            ImageView tireFRSeasonRearRight = findViewById(R.id.tire_overview_season_rear_right);
            setSeasonIcon(tireFRSeasonRearRight, onCarTyres.getRear_right_tyre().getSeason());

            // The subtitle keeps its layout text and gets the last update date appended as "
            // dd-MM-yyyy". A value that cannot be parsed appends " 00-00-0000" instead.
            TextView tire_title = findViewById(R.id.tire_overview_subtitle);
            String sub_title = tire_title.getText().toString();
            try {
                // The input is an ISO timestamp with a literal Z and is parsed in UTC. The output
                // pattern starts with a space, so the date stays apart from the label text.
                SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                form.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat postFormater = new SimpleDateFormat(" dd-MM-yyyy", Locale.ENGLISH);
                sub_title += postFormater.format(form.parse(onCarTyres.getUpdated_on()));
            } catch (ParseException e) {
                sub_title += " 00-00-0000";
            }
            tire_title.setText(sub_title);

            // The alignment notice is shown only inside the car tyre branch, so truck appointments
            // never show it.
            if (appointment.getCar().isAlignment_recommended()) {
                findViewById(R.id.tire_alignment_recommended).setVisibility(View.VISIBLE);
            }

            // setSeason picks the green, orange or red letter for each wheel by comparing its
            // tread depth with the location's thresholds for the tyre's season.
            float front_left_profile = onCarTyres.getFl_profile();
            int onCarFrontLeftTyreSeason = onCarTyres.getFront_left_tyre().getSeason();
            setSeason(onCarFrontLeftTyreSeason, front_left_profile, location, R.id.tire_overview_front_left_letter_green, R.id.tire_overview_front_left_letter_orange, R.id.tire_overview_front_left_letter_red);

            TextView frontLeftTireProfile = findViewById(R.id.tire_overview_front_left_profile);
            // The float is printed as is, so a tread of 4.5 shows as "4.5 mm" and 7 shows as "7.0
            // mm".
            frontLeftTireProfile.setText(front_left_profile + " mm");
            ((TextView) findViewById(R.id.tire_overview_front_left_brand)).setText(onCarTyres.getFront_left_tyre().getManufacturer());
            ((TextView) findViewById(R.id.tire_overview_front_left_description)).setText(onCarTyres.getFront_left_tyre().getDescription());

            float front_right_profile = onCarTyres.getFr_profile();
            setSeason(onCarTyres.getFront_right_tyre().getSeason(), front_right_profile, location, R.id.tire_overview_front_right_letter_green, R.id.tire_overview_front_right_letter_orange, R.id.tire_overview_front_right_letter_red);

            TextView frontRightTireProfile = findViewById(R.id.tire_overview_front_right_profile);
            frontRightTireProfile.setText(front_right_profile + " mm");
            ((TextView) findViewById(R.id.tire_overview_front_right_brand)).setText(onCarTyres.getFront_right_tyre().getManufacturer());
            ((TextView) findViewById(R.id.tire_overview_front_right_description)).setText(onCarTyres.getFront_right_tyre().getDescription());

            float rear_left_profile = onCarTyres.getRl_profile();
            setSeason(onCarTyres.getRear_left_tyre().getSeason(), rear_left_profile, location, R.id.tire_overview_rear_left_letter_green, R.id.tire_overview_rear_left_letter_orange, R.id.tire_overview_rear_left_letter_red);

            TextView rearLeftTireProfile = findViewById(R.id.tire_overview_rear_left_profile);
            rearLeftTireProfile.setText(rear_left_profile + " mm");
            ((TextView) findViewById(R.id.tire_overview_rear_left_brand)).setText(onCarTyres.getRear_left_tyre().getManufacturer());
            ((TextView) findViewById(R.id.tire_overview_rear_left_description)).setText(onCarTyres.getRear_left_tyre().getDescription());

            float rear_right_profile = onCarTyres.getRr_profile();
            setSeason(onCarTyres.getRear_right_tyre().getSeason(), rear_right_profile, location, R.id.tire_overview_rear_right_letter_green, R.id.tire_overview_rear_right_letter_orange, R.id.tire_overview_rear_right_letter_red);

            TextView rearRightTireProfile = findViewById(R.id.tire_overview_rear_right_profile);
            rearRightTireProfile.setText(rear_right_profile + " mm");
            ((TextView) findViewById(R.id.tire_overview_rear_right_brand)).setText(onCarTyres.getRear_right_tyre().getManufacturer());
            ((TextView) findViewById(R.id.tire_overview_rear_right_description)).setText(onCarTyres.getRear_right_tyre().getDescription());
            // The section is revealed only after all four wheels are filled.
            findViewById(R.id.tire_overview).setVisibility(View.VISIBLE);

            // Storage tyres are handled only inside the on-car branch and only when their own
            // front-left tyre has a non-zero id.
            if (appointment.getCar().getIn_storage_tyres().getFront_left_tyre().getId() != 0) {
                TyreProfile inStorageTyres = appointment.getCar().getIn_storage_tyres();

                // The storage location name is added after the layout's label with ": ", and the
                // label is shown only when a name exists.
                if (!inStorageTyres.getDbb_location_name().equals("")) {
                    TextView tire_overview_garage_location = findViewById(R.id.tire_overview_garage_location);
                    tire_overview_garage_location.setText(tire_overview_garage_location.getText() + ": " + inStorageTyres.getDbb_location_name());
                    tire_overview_garage_location.setVisibility(View.VISIBLE);
                }

                ImageView tireGarageSeasonFL = findViewById(R.id.tire_overview_garage_season_front_left);
                setSeasonIcon(tireGarageSeasonFL, inStorageTyres.getFront_left_tyre().getSeason());
                ImageView tireGarageSeasonFR = findViewById(R.id.tire_overview_garage_season_front_right);
                setSeasonIcon(tireGarageSeasonFR, inStorageTyres.getFront_right_tyre().getSeason());
                ImageView tireGarageSeasonRl = findViewById(R.id.tire_overview_garage_season_rear_left);
                setSeasonIcon(tireGarageSeasonRl, inStorageTyres.getRear_left_tyre().getSeason());
                ImageView tireGarageSeasonRr = findViewById(R.id.tire_overview_garage_season_rear_right);
                setSeasonIcon(tireGarageSeasonRr, inStorageTyres.getRear_right_tyre().getSeason());

                // Same date rule as the on-car subtitle: the update date as " dd-MM-yyyy", or "
                // 00-00-0000" if it cannot be parsed.
                TextView tire_title_garage = findViewById(R.id.tire_overview_garage_subtitle);
                String sub_title_garage = tire_title_garage.getText().toString();
                try {
                    SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                    form.setTimeZone(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat postFormater = new SimpleDateFormat(" dd-MM-yyyy", Locale.ENGLISH);
                    sub_title_garage += postFormater.format(form.parse(inStorageTyres.getUpdated_on()));
                } catch (ParseException e) {
                    sub_title_garage += " 00-00-0000";
                }
                tire_title_garage.setText(sub_title_garage);

                float garage_front_left_profile = inStorageTyres.getFl_profile();
                setSeason(inStorageTyres.getFront_left_tyre().getSeason(), garage_front_left_profile, location, R.id.tire_overview_garage_front_left_letter_green, R.id.tire_overview_garage_front_left_letter_orange, R.id.tire_overview_garage_front_left_letter_red);

                TextView frontLeftTireProfileGarage = findViewById(R.id.tire_overview_garage_front_left_profile);
                frontLeftTireProfileGarage.setText(garage_front_left_profile + " mm");
                ((TextView) findViewById(R.id.tire_overview_garage_front_left_brand)).setText(inStorageTyres.getFront_left_tyre().getManufacturer());
                ((TextView) findViewById(R.id.tire_overview_garage_front_left_description)).setText(inStorageTyres.getFront_left_tyre().getDescription());

                float garage_front_right_profile = inStorageTyres.getFr_profile();
                setSeason(inStorageTyres.getFront_right_tyre().getSeason(), garage_front_right_profile, location, R.id.tire_overview_garage_front_right_letter_green, R.id.tire_overview_garage_front_right_letter_orange, R.id.tire_overview_garage_front_right_letter_red);

                TextView frontRightTireProfileGarage = findViewById(R.id.tire_overview_garage_front_right_profile);
                frontRightTireProfileGarage.setText(garage_front_right_profile + " mm");
                ((TextView) findViewById(R.id.tire_overview_garage_front_right_brand)).setText(inStorageTyres.getFront_right_tyre().getManufacturer());
                ((TextView) findViewById(R.id.tire_overview_garage_front_right_description)).setText(inStorageTyres.getFront_right_tyre().getDescription());

                float garage_rear_left_profile = inStorageTyres.getRl_profile();
                setSeason(inStorageTyres.getRear_left_tyre().getSeason(), garage_rear_left_profile, location, R.id.tire_overview_garage_rear_left_letter_green, R.id.tire_overview_garage_rear_left_letter_orange, R.id.tire_overview_garage_rear_left_letter_red);

                TextView rearLeftTireProfileGarage = findViewById(R.id.tire_overview_garage_rear_left_profile);
                rearLeftTireProfileGarage.setText(garage_rear_left_profile + " mm");
                ((TextView) findViewById(R.id.tire_overview_garage_rear_left_brand)).setText(inStorageTyres.getRear_left_tyre().getManufacturer());
                ((TextView) findViewById(R.id.tire_overview_garage_rear_left_description)).setText(inStorageTyres.getRear_left_tyre().getDescription());

                float garage_rear_right_profile = inStorageTyres.getRr_profile();
                setSeason(inStorageTyres.getRear_right_tyre().getSeason(), garage_rear_right_profile, location, R.id.tire_overview_garage_rear_right_letter_green, R.id.tire_overview_garage_rear_right_letter_orange, R.id.tire_overview_garage_rear_right_letter_red);

                TextView rearRightTireProfileGarage = findViewById(R.id.tire_overview_garage_rear_right_profile);
                rearRightTireProfileGarage.setText(garage_rear_right_profile + " mm");
                ((TextView) findViewById(R.id.tire_overview_garage_rear_right_brand)).setText(inStorageTyres.getRear_right_tyre().getManufacturer());
                ((TextView) findViewById(R.id.tire_overview_garage_rear_right_description)).setText(inStorageTyres.getRear_right_tyre().getDescription());
                // Shown only after every storage wheel is filled, and only when storage tyres
                // exist.
                findViewById(R.id.tire_overview_garage).setVisibility(View.VISIBLE);
            }
        } else if (appointment.getCar().getTruck_tyres().size() > 0) {
            ArrayList<TruckTyreProfile> truckTireProfiles = appointment.getCar().getTruck_tyres();

            TextView tire_title = findViewById(R.id.truck_tire_overview_subtitle);
            String sub_title = tire_title.getText().toString();
            try {
                SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                form.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat postFormater = new SimpleDateFormat(" dd-MM-yyyy", Locale.ENGLISH);
                // The truck subtitle date is taken from the first profile in the list; the other
                // profiles' dates are not read.
                sub_title += postFormater.format(form.parse(truckTireProfiles.get(0).getUpdated_on()));
            } catch (ParseException e) {
                sub_title += " 00-00-0000";
            }
            tire_title.setText(sub_title);

            LinearLayout layout = findViewById(R.id.truck_tire_overview_axles);

            // Profiles are grouped by axle number. Axle rows are appended in HashMap key iteration
            // order, which Java does not tie to insertion order.
            Map<Integer, ArrayList<TruckTyreProfile>> map = new HashMap<>();

            for (TruckTyreProfile truckTireProfile : truckTireProfiles) {
                if (!map.containsKey(truckTireProfile.getAxle())) {
                    map.put(truckTireProfile.getAxle(), new ArrayList<>());
                }

                map.get(truckTireProfile.getAxle()).add(truckTireProfile);
            }

            // Counts spare rows, so successive spare rows are titled "Spare 1", "Spare 2" and so
            // on, whatever their axle numbers.
            int spare_count = 0;
            for (int axle : map.keySet()) {
                RelativeLayout axle_layout;
                ArrayList<TruckTyreProfile> tires = map.get(axle);

                // The row layout depends on the tyre count of the axle: one tyre uses the spare
                // layout, two the two-tyre layout and four the four-tyre layout. Any other count,
                // such as three, skips the axle entirely.
                if (tires.size() == 1) {
                    axle_layout = (RelativeLayout) LayoutInflater.from(self).inflate(R.layout.item_spare_axle_truck_overview, layout, false);
                } else if (tires.size() == 2) {
                    axle_layout = (RelativeLayout) LayoutInflater.from(self).inflate(R.layout.item_two_tires_axle_truck_overview, layout, false);
                } else if (tires.size() == 4) {
                    axle_layout = (RelativeLayout) LayoutInflater.from(self).inflate(R.layout.item_four_tires_axle_truck_overview, layout, false);
                } else {
                    continue;
                }

                // The title uses the first tyre's position. Position 16 gets a numbered spare
                // title; any other position gets the axle label and number.
                if (tires.get(0).getPosition() != 16) {
                    ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_title)).setText(getString(R.string.axle) + " " + tires.get(0).getAxle());
                } else {
                    spare_count++;
                    ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_title)).setText(getString(R.string.spare) + " " + spare_count);
                }

                // Positions 10 to 16 each fill the matching view group of the row. A tyre at any
                // other position adds no text and no letter.
                for (TruckTyreProfile tire : tires) {
                    switch (tire.getPosition()) {
                        case 10:
                            // setTruckThreshold runs first for each tyre to set its season icon
                            // and traffic-light letter; its own errors are swallowed, so the texts
                            // below are still set.
                            setTruckThreshold(location, tire, axle_layout);
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_left_profile)).setText(tire.getProfile() + " mm");
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_left_brand)).setText(tire.getTyre().getManufacturer());
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_left_description)).setText(tire.getTyre().getDescription());
                            break;
                        case 11:
                            setTruckThreshold(location, tire, axle_layout);
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_right_profile)).setText(tire.getProfile() + " mm");
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_right_brand)).setText(tire.getTyre().getManufacturer());
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_right_description)).setText(tire.getTyre().getDescription());
                            break;
                        case 12:
                            setTruckThreshold(location, tire, axle_layout);
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_exterior_left_profile)).setText(tire.getProfile() + " mm");
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_exterior_left_brand)).setText(tire.getTyre().getManufacturer());
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_exterior_left_description)).setText(tire.getTyre().getDescription());
                            break;
                        case 13:
                            setTruckThreshold(location, tire, axle_layout);
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_exterior_right_profile)).setText(tire.getProfile() + " mm");
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_exterior_right_brand)).setText(tire.getTyre().getManufacturer());
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_exterior_right_description)).setText(tire.getTyre().getDescription());
                            break;
                        case 14:
                            setTruckThreshold(location, tire, axle_layout);
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_interior_left_profile)).setText(tire.getProfile() + " mm");
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_interior_left_brand)).setText(tire.getTyre().getManufacturer());
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_interior_left_description)).setText(tire.getTyre().getDescription());
                            break;
                        case 15:
                            setTruckThreshold(location, tire, axle_layout);
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_interior_right_profile)).setText(tire.getProfile() + " mm");
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_interior_right_brand)).setText(tire.getTyre().getManufacturer());
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_interior_right_description)).setText(tire.getTyre().getDescription());
                            break;
                        case 16:
                            setTruckThreshold(location, tire, axle_layout);
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_spare_profile)).setText(tire.getProfile() + " mm");
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_spare_brand)).setText(tire.getTyre().getManufacturer());
                            ((TextView) axle_layout.findViewById(R.id.truck_tire_overview_spare_description)).setText(tire.getTyre().getDescription());
                            break;
                    }
                }

                // The row is added even if none of its tyres matched a known position.
                layout.addView(axle_layout);
            }

            findViewById(R.id.truck_tire_overview).setVisibility(View.VISIBLE);
        }

        // Owner, driver and contractor share one routine. The key string ("owner", "driver",
        // "contractor") selects the view ids through getCustomerViewID.
        Driver customer_owner = appointment.getCustomer_owner();
        if (customer_owner != null) {
            setCustomerCells(customer_owner, "owner", R.id.owner_informations_title,
                    R.id.owner_informations_row2, R.id.owner_informations_row_border_2,
                    R.id.owner_informations_row3, R.id.owner_informations_row_border_3);
        }

        Driver customer_driver = appointment.getCustomer_driver();
        if (customer_driver != null) {
            setCustomerCells(customer_driver, "driver", R.id.driver_informations_title,
                    R.id.driver_informations_row2, R.id.driver_informations_row_border_2,
                    R.id.driver_informations_row3, R.id.driver_informations_row_border_3);
        }

        Driver customer_contract = appointment.getCustomer_contract();
        if (customer_contract != null) {
            setCustomerCells(customer_contract, "contractor", R.id.contractor_informations_title,
                    R.id.contractor_informations_row2, R.id.contractor_informations_row_border_2,
                    R.id.contractor_informations_row3, R.id.contractor_informations_row_border_3);
        }

        // The first time the second page is shown, the oil norm lookup starts. Later taps only
        // flip pages, because loadOilNormIfNeeded runs once.
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (show_interventions) {
                    switcher.setInAnimation(self, R.anim.in_from_top);
                    switcher.setOutAnimation(self, R.anim.out_from_bottom);
                    switcher.showNext();
                    ((Button) v).setText(getString(R.string.back));
                    loadOilNormIfNeeded(appointment.getCar_id(), appointment.getVin_nr());
                } else {
                    switcher.setInAnimation(self, R.anim.in_from_bottom);
                    switcher.setOutAnimation(self, R.anim.out_from_top);
                    switcher.showPrevious();
                    ((Button) v).setText(getString(R.string.more_info));
                }
                // Flipped after the page change, so it always matches the page now visible.
                show_interventions = !show_interventions;
            }
        });

        // Target width is the screen width in dp minus 64 dp, converted back to pixels. For
        // example, 1080 px at density 3 gives (360 − 64) × 3 = 888 px. This local value hides the
        // field of the same name.
        if (appointment.getCar().getProfile_picture().length() > 0) {
            final float scale = getResources().getDisplayMetrics().density;
            int targetW = (int) Math.ceil(((float) (getResources().getDisplayMetrics().widthPixels) / scale - 64f) * scale);
            DownloadImageTask downloadImageTask = new DownloadImageTask(profile_picture, targetW);
            downloadImageTask.execute(appointment.getCar().getProfile_picture());
            imageTaskList.add(downloadImageTask);
        } else {
            // Without a stored picture, the spinner is hidden and an add-photo icon invites the
            // user to take one.
            ProgressBar progress = profile_picture.findViewById(R.id.progress);
            progress.setVisibility(View.GONE);
            ImageView imageView = profile_picture.findViewById(R.id.image);
            imageView.setImageResource(R.drawable.ic_add_a_photo_black_24dp);
        }

        // Registered during onCreate, because AndroidX requires result launchers to be registered
        // before the activity is started. A cancelled or empty result shows a retry toast.
        ActivityResultLauncher<Intent> pictureTakerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        onPictureTaken(result.getData());
                    } else {
                        Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // Checks for a camera, then for permission, then creates a target file named for this
        // appointment and opens the picture taker with that path and the VIN as text stamp.
        picture_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Toast.makeText(self, getString(R.string.no_camera), Toast.LENGTH_SHORT).show();
                } else {
                    int cameraRights = ActivityCompat.checkSelfPermission(self, Manifest.permission.CAMERA);
                    if (cameraRights != PackageManager.PERMISSION_GRANTED) {
                        // Requests the permission only. This tap does not take a photo; a later
                        // tap that finds the permission granted does.
                        ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        File output;
                        try {
                            // The file must exist before PictureTakerActivity starts, because its
                            // path is sent as the output extra.
                            output = PhotoHelper.createImageFile(self, appointment.getId());
                        } catch (IOException e) {
                            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent takePictureIntent = new Intent(self, PictureTakerActivity.class);
                        takePictureIntent.putExtra("output", output.getAbsolutePath());
                        takePictureIntent.putExtra("textStamp", appointment.getCar().getVin_nr());

                        pictureTakerLauncher.launch(takePictureIntent);
                    }
                }
            }
        });

        // The planned return time is shown as dd-MM-yyyy HH:mm and turns red when it is already
        // past. If it cannot be parsed, the section stays hidden.
        if (!appointment.getCar_return_time().equals("")) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date time = dateFormat.parse(appointment.getCar_return_time());

                dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
                TextView scheduled_out = findViewById(R.id.car_scheduled_out);
                scheduled_out.setText(dateFormat.format(time));
                if (time.before(new Date())) {
                    scheduled_out.setTextColor(getResources().getColor(R.color.red_dark));
                }
                findViewById(R.id.scheduled_out).setVisibility(View.VISIBLE);
            } catch (ParseException e) {
            }
        }

        ((TextView) findViewById(R.id.woTextView)).append(" " + appointment.getWo_nr());
        ((TextView) findViewById(R.id.userTextView)).append(": " + ClaireApplication.getUser(self).getFirst_name() + " " + ClaireApplication.getUser(self).getLast_name());
        mModel.setText(appointment.getCar().getModel());
        mPlateNumber.setText(appointment.getCar().getReg_nr());

        if (appointment.is_lease_company()) {
            findViewById(R.id.is_lease_company).setVisibility(View.VISIBLE);
        }

        mWONumber.setText(appointment.getWo_nr());
        // Tapping the work order number opens the barcode dialog; any exception thrown while
        // showing it is ignored.
        mWONumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new BarcodeDialog().show(getSupportFragmentManager(), "BarcodeDialog");
                } catch (Exception _e) { }
            }
        });
        mCarMake.setText(appointment.getCar().getMake());

        // Each registration date keeps "00-00-0000" unless the ISO UTC value parses, and is then
        // shown as dd-MM-yyyy.
        String regDate = "00-00-0000";
        try {
            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            form.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            regDate = postFormater.format(form.parse(appointment.getCar().getDms_registration()));
        } catch (ParseException e) {
        }
        mRegDate.setText(regDate);

        String first_registration = "00-00-0000";
        try {
            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            form.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            first_registration = postFormater.format(form.parse(appointment.getCar().getRdw_first_registration()));
        } catch (ParseException e) {
        }
        ((TextView) findViewById(R.id.reg_date_rdw)).setText(first_registration);

        String first_registration_nl = "00-00-0000";
        try {
            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            form.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            first_registration_nl = postFormater.format(form.parse(appointment.getCar().getRdw_first_registration_nl()));
        } catch (ParseException e) {
        }
        ((TextView) findViewById(R.id.reg_date_rdw_nl)).setText(first_registration_nl);

        mEngineNumber.setText(appointment.getCar().getEngine_number());

        // When the location enables it, the status value 0 to 6 selects a fixed pair of text and
        // background colours. Any other value keeps the layout's colours.
        if (ClaireApplication.getLocation(self).isMcc_button_visible()) {
            findViewById(R.id.mcc).setVisibility(View.VISIBLE);
            switch (appointment.getCar().getMcc_status()) {
                case 0:
                    ((TextView) findViewById(R.id.mcc)).setTextColor(Color.parseColor("#000000"));
                    findViewById(R.id.mcc_background).setBackgroundColor(Color.parseColor("#ffffff"));
                    break;
                case 1:
                    ((TextView) findViewById(R.id.mcc)).setTextColor(Color.parseColor("#c6c6c6"));
                    findViewById(R.id.mcc_background).setBackgroundColor(Color.parseColor("#eaeaea"));
                    break;
                case 2:
                    ((TextView) findViewById(R.id.mcc)).setTextColor(Color.parseColor("#ffffff"));
                    findViewById(R.id.mcc_background).setBackgroundColor(Color.parseColor("#FF0000"));
                    break;
                case 3:
                    ((TextView) findViewById(R.id.mcc)).setTextColor(Color.parseColor("#ffffff"));
                    findViewById(R.id.mcc_background).setBackgroundColor(Color.parseColor("#FFA500"));
                    break;
                case 4:
                    ((TextView) findViewById(R.id.mcc)).setTextColor(Color.parseColor("#ffffff"));
                    findViewById(R.id.mcc_background).setBackgroundColor(Color.parseColor("#00FF00"));
                    break;
                case 5:
                    ((TextView) findViewById(R.id.mcc)).setTextColor(Color.parseColor("#ffffff"));
                    findViewById(R.id.mcc_background).setBackgroundColor(Color.parseColor("#62cbfd"));
                    break;
                case 6:
                    ((TextView) findViewById(R.id.mcc)).setTextColor(Color.parseColor("#ffffff"));
                    findViewById(R.id.mcc_background).setBackgroundColor(Color.parseColor("#00008b"));
                    break;
            }
        }

        mVINNumber.setText(appointment.getVin_nr());
        // Tapping the VIN copies it to the clipboard, with the plate number plus " VIN" as the
        // clip label.
        mVINNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(appointment.getCar().getReg_nr() + " VIN", appointment.getVin_nr()));
                Toast.makeText(self, getString(R.string.vin_copied), Toast.LENGTH_SHORT).show();
            }
        });

        // APK date rules. A value starting with "0001-01-01T00:00:00" shows blank. A past date
        // gets a coloured background with white text. A date before two calendar months from now
        // gets a second colour. A later date gets black text. An unparsable value shows
        // "00-00-0000".
        if (ClaireApplication.getLocation(self).isApk_visible()) {
            String apkDate;
            if (appointment.getCar().getApk_date_dms().startsWith("0001-01-01T00:00:00")) {
                apkDate = "";
            } else {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date time = dateFormat.parse(appointment.getCar().getApk_date_dms());

                    SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                    apkDate = postFormater.format(time);
                    if (time.before(new Date())) {
                        mApkDateLayout.setBackgroundColor(Color.parseColor("#FF3300"));
                        mApkDateTitle.setTextColor(Color.parseColor("#FFFFFF"));
                        mApkDate.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        // The warning window is measured from the current moment: any due date
                        // earlier than now plus two months counts as coming soon.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MONTH, 2);
                        if (time.before(cal.getTime())) {
                            mApkDate.setTextColor(Color.parseColor("#FFFFFF"));
                            mApkDateLayout.setBackgroundColor(Color.parseColor("#FF66CC"));
                            mApkDateTitle.setTextColor(Color.parseColor("#FFFFFF"));
                        } else {
                            mApkDate.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                } catch (ParseException e) {
                    apkDate = "00-00-0000";
                }
            }
            mApkDate.setText(apkDate);
        }
        // The HU date follows exactly the same blank, overdue, two-month and fallback rules as the
        // APK date above.
        if (ClaireApplication.getLocation(self).isHu_visible()) {
            String huDate;
            if (appointment.getCar().getHu_date_dms().startsWith("0001-01-01T00:00:00")) {
                huDate = "";
            } else {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date time = dateFormat.parse(appointment.getCar().getHu_date_dms());

                    SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                    huDate = postFormater.format(time);
                    if (time.before(new Date())) {
                        mHuDateLayout.setBackgroundColor(Color.parseColor("#FF3300"));
                        mHuDateTitle.setTextColor(Color.parseColor("#FFFFFF"));
                        mHuDate.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MONTH, 2);
                        if (time.before(cal.getTime())) {
                            mHuDate.setTextColor(Color.parseColor("#FFFFFF"));
                            mHuDateLayout.setBackgroundColor(Color.parseColor("#FF66CC"));
                            mHuDateTitle.setTextColor(Color.parseColor("#FFFFFF"));
                        } else {
                            mHuDate.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                } catch (ParseException e) {
                    huDate = "00-00-0000";
                }
            }
            mHuDate.setText(huDate);
        }

        final float scale = getResources().getDisplayMetrics().density;
        // Computed here, before processCarChecks can run, because both restored and fetched check
        // results use this width for their images.
        targetW = (int) Math.ceil(((float) (getResources().getDisplayMetrics().widthPixels) / scale - 64f) * scale);
        if (!appointment.getInterventions().isEmpty()) {
            // Sorts in place. Interventions with a DMS number come first, compared as integers
            // when both parse ("2" before "10") and as strings otherwise ("A10" before "A2").
            // Those without a number go last, ordered by id.
            appointment.getInterventions().sort(new Comparator<Intervention>() {
                @Override
                public int compare(Intervention o1, Intervention o2) {
                    // If not DMS nr set, set sort with higer index
                    if (o1.getDms_nr().isEmpty() && o2.getDms_nr().isEmpty()) {
                        return o1.getId() - o2.getId();
                    } else if (o1.getDms_nr().isEmpty()) {
                        return 1;
                    } else if (o2.getDms_nr().isEmpty()) {
                        return -1;
                    }

                    try {
                        int i1 = Integer.parseInt(o1.getDms_nr());
                        int i2 = Integer.parseInt(o2.getDms_nr());
                        return i1 - i2;
                    } catch (Exception _e) {
                        // Reached when either DMS number is not a plain integer, so mixed values
                        // fall back to string order.
                        return o1.getDms_nr().compareTo(o2.getDms_nr());
                    }
                }
            });

            for (int i = 0; i < appointment.getInterventions().size(); i++) {
                int finalI = i;
                // Images and videos are matched by comparing their intervention_index with this
                // position in the sorted list.
                Intervention intervention = appointment.getInterventions().get(i);

                LinearLayout target_layout;
                // Fixed takes priority over customer approval; an intervention that is neither
                // goes to the not-approved group.
                if (intervention.isMechanic_fixed()) {
                    target_layout = mInterventionsFixed;
                } else if (intervention.isCustomer_ok()) {
                    target_layout = mInterventionsOk;
                } else {
                    target_layout = mInterventionsNok;
                }
                CarInterventionItem interventionItem = (CarInterventionItem) LayoutInflater.from(self).inflate(R.layout.item_intervention_car_overview, target_layout, false);
                // Runs of two or more whitespace characters in the title become one space.
                interventionItem.setTexts(
                        intervention.getTitle().replaceAll("\\s{2,}", " "),
                        getInterventionDescription(intervention),
                        intervention.getMechanic_notes(),
                        intervention.getPin_history()
                );
                for (Image image : appointment.getFinal_check_images()) {
                    if (image.getIntervention_index() == finalI) {
                        // Each matching image starts a download tracked in imageTaskList, so it
                        // can be cancelled when the screen is left.
                        imageTaskList.add(interventionItem.addImage(image.getUrl(), targetW));
                    }
                }

                ArrayList<Video> interventionVideos = new ArrayList<>();
                for (Video video : appointment.getFinal_check_videos()) {
                    if (video.getIntervention_index() == finalI) {
                        interventionVideos.add(video);
                    }
                }
                if (!interventionVideos.isEmpty()) {
                    interventionItem.addVideos(interventionVideos);
                }

                if (intervention.isCustomer_ok()) {
                    interventionItem.isApproved();
                }

                target_layout.addView(interventionItem);
            }
        }

        listNotes(appointment);

        // Only remarks visible to the mechanic are shown. A non-empty title is put on its own line
        // above the description. The shared remarks section is revealed on the first remark shown.
        List<CustomerRemark> customerRemarks = appointment.getCheck_in_remarks();
        if (!customerRemarks.isEmpty()) {
            for (CustomerRemark customerRemark : customerRemarks) {
                if (!customerRemark.isVisible_to_mechanic()) {
                    continue;
                }
                String description = !customerRemark.getTitle().isEmpty() ? customerRemark.getTitle() + "\n" : "";
                description += customerRemark.getDescription();

                mInterventionsCustomerRemarksTitle.setVisibility(View.VISIBLE);
                mInterventionsCustomerRemarks.setVisibility(View.VISIBLE);

                NoteView customerRemarkView = (NoteView) LayoutInflater.from(self).inflate(R.layout.view_note, mInterventionsCustomerRemarks, false);
                ArrayList<String> attachments = new ArrayList<>();
                for (Attachment att : customerRemark.getAttachments()) {
                    attachments.add(att.getUrl());
                }
                customerRemarkView.setTexts(description, attachments, customerRemark.getCreated_on());

                mInterventionsCustomerRemarks.addView(customerRemarkView);
            }
        }

        // Diagnose overview remarks use the same visibility and title rules and go into the same
        // remarks container as check-in remarks.
        List<CustomerRemark> remarks = appointment.getDiagnose_overview_remarks();
        if (!remarks.isEmpty()) {
            for (CustomerRemark remark : remarks) {
                if (!remark.isVisible_to_mechanic()) {
                    continue;
                }
                String description = !remark.getTitle().isEmpty() ? remark.getTitle() + "\n" : "";
                description += remark.getDescription();

                mInterventionsCustomerRemarksTitle.setVisibility(View.VISIBLE);
                mInterventionsCustomerRemarks.setVisibility(View.VISIBLE);

                NoteView remarkView = (NoteView) LayoutInflater.from(self).inflate(R.layout.view_note, mInterventionsCustomerRemarks, false);
                ArrayList<String> remarkAttachments = new ArrayList<>();
                for (Attachment att : remark.getAttachments()) {
                    remarkAttachments.add(att.getUrl());
                }
                remarkView.setTexts(description, remarkAttachments, remark.getCreated_on());

                mInterventionsCustomerRemarks.addView(remarkView);
            }
        }
        // Key locker and kiosk remarks show only their description, with no title and no
        // attachments, in the same container.
        for (KeylockerCommunication communication : appointment.getKeylocker_communications()) {
            if (communication.getRemark().isVisible_to_mechanic()) {
                CustomerRemark remark = communication.getRemark();
                mInterventionsCustomerRemarksTitle.setVisibility(View.VISIBLE);
                mInterventionsCustomerRemarks.setVisibility(View.VISIBLE);

                NoteView remarkView = (NoteView) LayoutInflater.from(self).inflate(R.layout.view_note, mInterventionsCustomerRemarks, false);
                remarkView.setTexts(remark.getDescription(), null, remark.getCreated_on());

                mInterventionsCustomerRemarks.addView(remarkView);
            }
        }
        for (KioskCommunication communication : appointment.getKiosk_communications()) {
            if (communication.getRemark().isVisible_to_mechanic()) {
                CustomerRemark remark = communication.getRemark();
                mInterventionsCustomerRemarksTitle.setVisibility(View.VISIBLE);
                mInterventionsCustomerRemarks.setVisibility(View.VISIBLE);

                NoteView remarkView = (NoteView) LayoutInflater.from(self).inflate(R.layout.view_note, mInterventionsCustomerRemarks, false);
                remarkView.setTexts(remark.getDescription(), null, remark.getCreated_on());

                mInterventionsCustomerRemarks.addView(remarkView);
            }
        }

        // Intervention groups that received no items are hidden along with their titles.
        if (mInterventionsOk.getChildCount() == 0) {
            mInterventionsOkTitle.setVisibility(View.GONE);
            mInterventionsOk.setVisibility(View.GONE);
        }
        if (mInterventionsFixed.getChildCount() == 0) {
            mInterventionsFixedTitle.setVisibility(View.GONE);
            mInterventionsFixed.setVisibility(View.GONE);
        }
        if (mInterventionsNok.getChildCount() == 0) {
            mInterventionsNokTitle.setVisibility(View.GONE);
            mInterventionsNok.setVisibility(View.GONE);
        }

        setDates(appointment);
        setKms(appointment);
        // After recreation, the saved values are replayed instead of fetched. extraChecklist can
        // be null if it was saved before its fetch finished.
        if (savedInstanceState != null) {
            extraChecklist = (Checklist) savedInstanceState.getSerializable("EXTRA_CHECKLIST");

            checks = (Checks) savedInstanceState.getSerializable("CHECKS");
            apps = (HistoryAppointments) savedInstanceState.getSerializable("APPS");

            // Rebuilds the menu, so the extra parts item reflects the restored checklist.
            invalidateOptionsMenu();

            processCarChecks(checks);
            processHistoryAppointments(apps);
            extra_info_view.restoreState(savedInstanceState);
        } else {
            // This progress is hidden only by the car checks callback, not by the other two calls
            // started beside it.
            showProgress(true);
            HashMap<String, Integer> params = new HashMap<>();
            params.put("appointment_id", appointment.getId());
            // On failure only a toast appears. extraChecklist stays null, so the extra parts item
            // stays hidden.
            ClaireApplication.getClientV2(self).getExtraPartChecklist(params).enqueue(new Callback<Envelope<Checklist>>() {
                @Override
                public void onResponse(Call<Envelope<Checklist>> call, Response<Envelope<Checklist>> response) {
                    Envelope<Checklist> envelope = response.body();
                    if (response.isSuccessful() && envelope != null) {
                        Checklist checklist = envelope.getData(new Checklist());
                        extraChecklist = checklist;

                        // Re-runs onPrepareOptionsMenu, which shows the extra parts item if
                        // bExtra_parts is set and the checklist is active.
                        invalidateOptionsMenu();
                    }
                }

                @Override
                public void onFailure(Call<Envelope<Checklist>> call, Throwable t) {
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                }
            });

            HashMap<String, Object> params2 = new HashMap<>();
            params2.put("appointment_id", appointment.getId());
            params2.put("embed", "pin");
            // The car checks are essential: if the call fails, the screen shows an error and
            // leaves through goBack.
            ClaireApplication.getClientV2(self).getCarChecks(params2).enqueue(new Callback<Envelope<Checks>>() {
                @Override
                public void onResponse(Call<Envelope<Checks>> call, Response<Envelope<Checks>> response) {
                    showProgress(false);
                    Envelope<Checks> envelope = response.body();
                    if (response.isSuccessful() && envelope != null) {
                        Checks checks_tmp = envelope.getData(new Checks());
                        checks = checks_tmp;

                        // The fetched checks are kept in the field as well, so onSaveInstanceState
                        // can store them.
                        processCarChecks(checks);
                    } else {
                        goBackWithError(R.string.com_error);
                    }
                }

                @Override
                public void onFailure(Call<Envelope<Checks>> call, Throwable t) {
                    showProgress(false);

                    goBackWithError(R.string.com_error);
                }
            });

            HashMap<String, Integer> params3 = new HashMap<>();
            params3.put("id", appointment.getCar_id());
            // The history is looked up by car id, not appointment id, so it covers other
            // appointments for the same car. A failure only shows a toast.
            ClaireApplication.getClientV2(self).getCarChecksHistory(params3).enqueue(new Callback<Envelope<HistoryAppointments>>() {
                @Override
                public void onResponse(Call<Envelope<HistoryAppointments>> call, Response<Envelope<HistoryAppointments>> response) {
                    mProgressHistoryView.setVisibility(View.GONE);

                    Envelope<HistoryAppointments> envelope = response.body();
                    if (response.isSuccessful() && envelope != null) {
                        HistoryAppointments hApps = envelope.getData(new HistoryAppointments());
                        apps = hApps;

                        processHistoryAppointments(apps);
                    } else {
                        Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Envelope<HistoryAppointments>> call, Throwable t) {
                    mProgressHistoryView.setVisibility(View.GONE);

                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The registry is queried with the plate number minus dashes, so "AB-12-CD" is sent as
        // "AB12CD". Only the first vehicle in the reply is used.
        ApiClient.getRdwClient(getString(R.string.rdw_url), getString(R.string.rdw_token)).getCilindersWielbasis(appointment.getCar().getReg_nr().replace("-", "")).enqueue(new Callback<ArrayList<Voertuigen>>() {
            @Override
            public void onResponse(Call<ArrayList<Voertuigen>> call, Response<ArrayList<Voertuigen>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().size() > 0) {
                        Voertuigen appCar = response.body().get(0);
                        ((TextView) findViewById(R.id.wieldbasis)).setText(appCar.getWielbasis());
                        ((TextView) findViewById(R.id.cilinders)).setText(appCar.getAantal_cilinders());

                        // Registry dates arrive as eight-digit yyyyMMdd strings. They are shown as
                        // dd-MM-yyyy by cutting substrings, and since today is in the same
                        // fixed-width format, plain string comparison gives date order.
                        String now = new SimpleDateFormat("yyyyMMdd").format(new Date());
                        // APK date
                        if (appCar.getVervaldatum_apk().length() == 8) {
                            ((TextView) findViewById(R.id.rdw_apk_date)).setText(
                                    appCar.getVervaldatum_apk().substring(6, 8) + "-" +
                                            appCar.getVervaldatum_apk().substring(4, 6) + "-" +
                                            appCar.getVervaldatum_apk().substring(0, 4)
                            );
                            // A due date earlier than today turns red; values not exactly eight
                            // characters long are not shown at all.
                            if (appCar.getVervaldatum_apk().substring(0, 8).compareTo(now) < 0) {
                                ((TextView) findViewById(R.id.rdw_apk_date)).setTextColor(getColor(R.color.red_dark));
                            }
                        }
                        // EU Tachograaf keuringsdatum
                        if (appCar.getVervaldatum_tachograaf().length() == 8) {
                            ((TextView) findViewById(R.id.vervaldatum_tachograaf)).setText(
                                    appCar.getVervaldatum_tachograaf().substring(6, 8) + "-" +
                                            appCar.getVervaldatum_tachograaf().substring(4, 6) + "-" +
                                            appCar.getVervaldatum_tachograaf().substring(0, 4)
                            );
                            if (appCar.getVervaldatum_tachograaf().substring(0, 8).compareTo(now) < 0) {
                                ((TextView) findViewById(R.id.vervaldatum_tachograaf)).setTextColor(getColor(R.color.red_dark));
                            }
                        }

                        // Either registry call that returns data reveals the section and hides the
                        // no-data text, so the order in which the two replies arrive does not
                        // matter.
                        findViewById(R.id.rdw_informations).setVisibility(View.VISIBLE);
                        findViewById(R.id.rdw_no_data).setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.rdw_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Voertuigen>> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.rdw_error), Toast.LENGTH_SHORT).show();
            }
        });
        ApiClient.getRdwClient(getString(R.string.rdw_url), getString(R.string.rdw_token)).getBrandstof(appointment.getCar().getReg_nr().replace("-", "")).enqueue(new Callback<ArrayList<Brandstof>>() {
            @Override
            public void onResponse(Call<ArrayList<Brandstof>> call, Response<ArrayList<Brandstof>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().size() > 0) {
                        Brandstof appCar = response.body().get(0);
                        ((TextView) findViewById(R.id.brandstof)).setText(appCar.getBrandstof_omschrijving());

                        findViewById(R.id.rdw_informations).setVisibility(View.VISIBLE);
                        findViewById(R.id.rdw_no_data).setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.rdw_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Brandstof>> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.rdw_error), Toast.LENGTH_SHORT).show();
            }
        });

        // The service box button is wired and shown only when the reply carries a non-empty
        // redirect URL; otherwise it keeps its layout visibility.
        HashMap<String, Object> serviceboxParams = new HashMap<>();
        serviceboxParams.put("location_id", ClaireApplication.getLocation(self).getId());
        serviceboxParams.put("car_id", appointment.getCar_id());
        ClaireApplication.getDealerClient(self).getServiceBox(serviceboxParams).enqueue(new Callback<Envelope<ServiceBox>>() {
            @Override
            public void onResponse(Call<Envelope<ServiceBox>> call, Response<Envelope<ServiceBox>> response) {
                Envelope<ServiceBox> envelope = response.body();
                if (!response.isSuccessful() || envelope == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.servicebox_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                ServiceBox box = envelope.getData(new ServiceBox());
                String url = box.getRedirectURL();
                if (!url.isEmpty()) {
                    serviceboxButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    });
                    serviceboxButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<Envelope<ServiceBox>> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.servicebox_error), Toast.LENGTH_SHORT).show();
            }
        });

        // Runs last, so the resume prompt appears over a screen that is already built.
        loadSavedData(appointment);
    }

    /**
     * Fills three note sections from the appointment. General notes are those visible to the
     * mechanic whose type is not 12. Notes of type 12 go to their own section whatever their
     * visibility. The car's DMS notes form the third. Each section is cleared before refilling, so
     * web socket handlers can call this again without duplicates.
     */
    public void listNotes(final Appointment appointment) {
        LinearLayout mInterventionsNotesTitle = findViewById(R.id.interventions_notes_title);
        LinearLayout mInterventionsNotes = findViewById(R.id.interventions_notes);
        LinearLayout mInterventionsDMSNotesTitle = findViewById(R.id.interventions_dms_notes_title);
        LinearLayout mInterventionsDMSNotes = findViewById(R.id.interventions_dms_notes);
        LinearLayout mInterventionsDMSCarNotesTitle = findViewById(R.id.dms_car_notes_title);
        LinearLayout mInterventionsDMSCarNotes = findViewById(R.id.dms_car_notes);

        // The visibility flag is applied only here, so a hidden note of type 12 still appears in
        // the DMS section below.
        List<Note> noneDMSNotes = appointment.getNotes().stream()
                .filter(n -> n.getAppointment_note_type_id() != 12 && n.isVisible_for_mechanic())
                .collect(Collectors.toList());
        if (!noneDMSNotes.isEmpty()) {
            mInterventionsNotes.removeAllViews();
            for (Note n : noneDMSNotes) {
                NoteView note = (NoteView) LayoutInflater.from(self).inflate(R.layout.view_note, mInterventionsNotes, false);
                note.setNote(n);
                // The note type id decides which badge is shown. Types without a case get no
                // badge, and type 8 also cannot be expanded.
                switch (n.getAppointment_note_type_id()) {
                    case 1:
                        note.findViewById(R.id.note_wo).setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        note.findViewById(R.id.note_main).setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        note.findViewById(R.id.note_call).setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        note.findViewById(R.id.note_backorder).setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        note.findViewById(R.id.note_info).setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        note.findViewById(R.id.note_attachment).setVisibility(View.VISIBLE);
                        break;
                    case 8:
                        note.findViewById(R.id.note_tyrescanner).setVisibility(View.VISIBLE);
                        note.setCanExpand(false);
                        break;
                    case 10:
                        note.findViewById(R.id.note_recurring_car).setVisibility(View.VISIBLE);
                        break;
                    case 11:
                        note.findViewById(R.id.note_parking_location).setVisibility(View.VISIBLE);
                        break;
                }

                mInterventionsNotes.addView(note);
                mInterventionsNotesTitle.setVisibility(View.VISIBLE);
                mInterventionsNotes.setVisibility(View.VISIBLE);
            }
        } else {
            mInterventionsNotesTitle.setVisibility(View.GONE);
            mInterventionsNotes.setVisibility(View.GONE);
        }

        // Type 12 notes show only their text through setTexts, not the full note binding used
        // above.
        List<Note> dmsNotes = appointment.getNotes().stream()
                .filter(n -> n.getAppointment_note_type_id() == 12)
                .collect(Collectors.toList());
        if (!dmsNotes.isEmpty()) {
            mInterventionsDMSNotes.removeAllViews();
            for (int i = 0; i < dmsNotes.size(); i++) {
                Note n = dmsNotes.get(i);
                NoteView note = (NoteView) LayoutInflater.from(self).inflate(R.layout.view_note, mInterventionsDMSNotes, false);
                note.setTexts(n.getNote());

                mInterventionsDMSNotes.addView(note);
                mInterventionsDMSNotesTitle.setVisibility(View.VISIBLE);
                mInterventionsDMSNotes.setVisibility(View.VISIBLE);
            }
        } else {
            mInterventionsDMSNotesTitle.setVisibility(View.GONE);
            mInterventionsDMSNotes.setVisibility(View.GONE);
        }

        // Car DMS notes come from the car, not the appointment, so appointment note messages do
        // not change them.
        List<DMSNote> dmsCarNotes = appointment.getCar().getDms_notes();
        if (!dmsCarNotes.isEmpty()) {
            mInterventionsDMSCarNotes.removeAllViews();
            for (int i = 0; i < dmsCarNotes.size(); i++) {
                DMSNote n = dmsCarNotes.get(i);
                NoteView note = (NoteView) LayoutInflater.from(self).inflate(R.layout.view_note, mInterventionsDMSCarNotes, false);
                note.setTexts(n.getNote());

                mInterventionsDMSCarNotes.addView(note);
                mInterventionsDMSCarNotesTitle.setVisibility(View.VISIBLE);
                mInterventionsDMSCarNotes.setVisibility(View.VISIBLE);
            }
        } else {
            mInterventionsDMSCarNotesTitle.setVisibility(View.GONE);
            mInterventionsDMSCarNotes.setVisibility(View.GONE);
        }
    }

    /**
     * Offers to resume an unfinished check saved for this appointment. Every early return or
     * thrown exception, including a missing or unreadable file, ends without showing anything.
     */
    public void loadSavedData(final Appointment appointment) {
        // Headless?
        Intent _intent = getIntent();
        // Headless launches never offer a resume.
        if (_intent.getBooleanExtra(HEADLESS, false))
            return;

        try {
            File file = ProgressHelper.GetSavedStateFile(self, appointment.getId());
            // try-with-resources closes the file stream whichever way the block is left.
            try (FileInputStream fis = new FileInputStream(file)) {
            StateInputStream is = new StateInputStream(fis);
            HashMap<String, Object> saved_state = (HashMap<String, Object>) is.readObject();

            if (saved_state == null || saved_state.size() <= 0) {
                return;
            }

            Appointment tmpAppointment = (Appointment) saved_state.get("APPOINTMENT");

            if (tmpAppointment == null) {
                return;
            } else if (appointment.getId() != tmpAppointment.getId()) {
                return;
            }

            String saved_state_text = "\n\n" + getString(R.string.wo_number) + ": " + tmpAppointment.getWo_nr();
            saved_state_text += "\n" + getString(R.string.brand) + ": " + tmpAppointment.getCar().getMake();
            saved_state_text += "\n" + getString(R.string.kenteken) + ": " + tmpAppointment.getCar().getReg_nr();

            // The saved appointment replaces the stored one as soon as the ids match, even if a
            // later check returns without showing the dialog.
            ClaireApplication.setAppointment(self, tmpAppointment);

            HashMap<String, Object> group_view = (HashMap<String, Object>) saved_state.get("GROUP_VIEW");
            if (group_view == null) {
                return;
            }

            Intent saved_state_intent = null;
            // The resume rules below use the status of the appointment this screen received, not
            // the status inside the saved state.
            int status = appointment.getAppointment_status().getIdentifier();

            saved_state_text += "\n\n" + getString(R.string.work_in_progress) + " ";

            String tmpType = (String) saved_state.get("TYPE");
            if (tmpType == null) {
                return;
            } else if (tmpType.equals("CAR_CHECK")) {
                Checklist tmpChecklist = (Checklist) saved_state.get("CHECKLIST");
                if (tmpChecklist == null) {
                    return;
                }

                // Extra parts work may be resumed only at status 1 to 4, 6 to 10 or 12; status 5,
                // 11 or anything above 12 drops the offer.
                Boolean tmpIsExtraParts = (Boolean) group_view.get("IS_EXTRA_PARTS");
                if (tmpIsExtraParts != null && tmpIsExtraParts) {
                    if ((status > 0 && status < 5) ||
                            (status > 5 && status < 11) ||
                            (status == 12)) {
                        saved_state_text += getString(R.string.extra_parts);
                    } else {
                        return;
                    }
                } else {
                    // Other checklists resume only when the template skips status updates, the
                    // checklist type is 6, or the status is 10 or 6 and the current user's e-mail
                    // matches the check initiator's.
                    if (tmpChecklist.getTemplate().skip_update_appointment_status() || tmpChecklist.getChecklist_type() == 6
                            || ((status == 10 || status == 6) && appointment.getCheck_initiator().getEmail().equals(ClaireApplication.getUser(self).getEmail()))) {
                        // A saved quality control flag changes only the label in the prompt, not
                        // the activity that is opened.
                        Boolean tmpQualityControl = (Boolean) group_view.get("QUALITY_CONTROL");
                        if (tmpQualityControl != null && tmpQualityControl) {
                            saved_state_text += getString(R.string.quality_check);
                        } else {
                            saved_state_text += tmpChecklist.getName();
                        }
                    } else {
                        return;
                    }
                }

                // The saved checklist becomes the current one before the check activity starts,
                // because that activity reads it from ClaireApplication.
                ClaireApplication.setChecklist(self, tmpChecklist);
                // Category mode opens the category list screen instead of the direct check screen.
                if (tmpChecklist.is_category_mode()) {
                    saved_state_intent = new Intent(self, CarCheckCategoryListActivity.class);
                } else {
                    saved_state_intent = new Intent(self, CarCheckActivity.class);
                }
                saved_state_intent.putExtra("STARTED_AT", (Serializable) saved_state.get("STARTED_AT"));
            } else if (tmpType.equals("FINAL_CHECK")) {
                // A final check resumes only at status 2 to 4, 8 or 9.
                if ((status > 1 && status < 5) ||
                        (status > 7 && status < 10)) {
                    saved_state_text += getString(R.string.action_final_check);
                    saved_state_intent = new Intent(self, FinalCheckActivity.class);
                } else {
                    return;
                }
            } else {
                return;
            }

            // The saved group view and a restored marker go to whichever activity was chosen, so
            // it can rebuild its progress.
            saved_state_intent.putExtra("GROUP_VIEW", group_view);
            saved_state_intent.putExtra("IS_RESTORED", true);

            final Intent intent = saved_state_intent;

            // The prompt cannot be dismissed. Yes closes the socket and opens the saved check. No
            // closes this screen. Delete removes the saved file and leaves this screen open.
            new AlertDialog.Builder(self)
                    .setCancelable(false)
                    .setMessage(getString(R.string.resume_check) + saved_state_text + "\n")
                    .setPositiveButton(getString(R.string.yes), (d, _w) -> {
                        if (wsAppointment != null) {
                            wsAppointment.disconnectWS();
                        }
                        showProgress(true);
                        startActivity(intent);
                        finish();
                    })
                    .setNegativeButton(getString(R.string.no), (d, _w) -> {
                        d.dismiss();
                        finish();
                    })
                    .setNeutralButton(getString(R.string.delete), (d, _w) -> {
                        ProgressHelper.DeletedSavedStateFile(self, tmpAppointment.getId());
                    })
                    .show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs at most once per screen instance. The flag is set before the call, so a failed lookup
     * is not retried until the screen is rebuilt.
     */
    private void loadOilNormIfNeeded(int carID, String vin) {
        if (oilNormFetched)
            return;
        oilNormFetched = true;

        findViewById(R.id.oil_title).setVisibility(View.VISIBLE);
        // A VIN not exactly 17 characters long is not looked up; the no-data text is shown
        // instead.
        if (vin.length() != 17) {
            findViewById(R.id.oil_no_data).setVisibility(View.VISIBLE);
            return;
        }

        findViewById(R.id.progress_oil).setVisibility(View.VISIBLE);

        Map<String, Integer> params = new HashMap<>();
        params.put("car_id", carID);
        ClaireApplication.getCarClient(self).vehicleOilNorm(params).enqueue(new Callback<Envelope<VehicleOilNorm>>() {
            @Override
            public void onResponse(@NonNull Call<Envelope<VehicleOilNorm>> call, @NonNull Response<Envelope<VehicleOilNorm>> response) {
                Envelope<VehicleOilNorm> envelope = response.body();
                if (!response.isSuccessful() || envelope == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    findViewById(R.id.progress_oil).setVisibility(View.GONE);
                    return;
                }

                VehicleOilNorm vehicleOilNorm = envelope.getData(new VehicleOilNorm());
                // When both the fixed and the flexible list are empty, the no-data text is shown
                // instead of a table.
                if (vehicleOilNorm.getFix().getOil_norm().length < 1 && vehicleOilNorm.getFlexible().getOil_norm().length < 1) {
                    findViewById(R.id.oil_no_data).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_oil).setVisibility(View.GONE);
                    return;
                }

                LinearLayout informations = findViewById(R.id.oil_informations);
                informations.setVisibility(View.VISIBLE);

                // fix
                for (String fix : vehicleOilNorm.getFix().getOil_norm()) {
                    // Each oil type gets a row with its type label, the norm text and the shared
                    // amount followed by the unit.
                    TableRow mTrNorm = (TableRow) getLayoutInflater().inflate(R.layout.table_row_oil_norm, null, false);
                    ((TextView) mTrNorm.findViewById(R.id.type_title)).setText("Fix");
                    ((TextView) mTrNorm.findViewById(R.id.type_value)).setText(fix);
                    ((TextView) mTrNorm.findViewById(R.id.quantity)).setText(vehicleOilNorm.getFix().getAmount() + " " + vehicleOilNorm.getUnit());

                    informations.addView(mTrNorm);
                }

                // variable
                for (String flexible : vehicleOilNorm.getFlexible().getOil_norm()) {
                    TableRow mTrNorm = (TableRow) getLayoutInflater().inflate(R.layout.table_row_oil_norm, null, false);
                    ((TextView) mTrNorm.findViewById(R.id.type_title)).setText("Flexible");
                    ((TextView) mTrNorm.findViewById(R.id.type_value)).setText(flexible);
                    ((TextView) mTrNorm.findViewById(R.id.quantity)).setText(vehicleOilNorm.getFlexible().getAmount() + " " + vehicleOilNorm.getUnit());

                    // Flexible rows are added after all fixed rows, so fixed norms are always
                    // listed first.
                    informations.addView(mTrNorm);
                }

                findViewById(R.id.progress_oil).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NonNull Call<Envelope<VehicleOilNorm>> call, @NonNull Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                findViewById(R.id.progress_oil).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches the appointment with its car, status, PIN, three customer records and the three
     * communication lists. With onlyStatus, only status and paused time are merged into the stored
     * appointment. Without it, the whole appointment is stored and the screen restarts.
     */
    private void refresh(int id, final boolean onlyStatus) {
        // During a manual refresh the button is greyed out and the content hidden until the call
        // ends.
        if (!onlyStatus) {
            refreshButton.setEnabled(false);
            refreshButton.setBackground(getDrawable(R.drawable.button_grey));
            showGlobalProgress(true);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("embed", "car,appointment_status,pin,customer_owner,customer_driver,customer_contract,customcom,keycom,kioskcom");
        params.put("id", id);
        ClaireApplication.getClientV2(self).getAppointment(params).enqueue(new Callback<Envelope<Appointment>>() {
            @Override
            public void onResponse(@NonNull Call<Envelope<Appointment>> call, @NonNull Response<Envelope<Appointment>> response) {
                Envelope<Appointment> envelope = response.body();
                Appointment appointment = envelope == null ? null : envelope.getData(new Appointment());

                // A status-only refresh fails silently. A manual one restores the button and
                // content, shows a toast and asks for login on a 401.
                if (!response.isSuccessful() || appointment == null) {
                    if (!onlyStatus) {
                        refreshButton.setEnabled(true);
                        refreshButton.setBackground(getDrawable(R.drawable.button_green_dark));
                        showGlobalProgress(false);
                        Toast.makeText(self, getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();

                        if (response.code() == 401) {
                            new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                        }
                    }
                    return;
                }

                if (onlyStatus) {
                    Appointment localAppointment = ClaireApplication.getAppointment(self);
                    Location location = ClaireApplication.getLocation(self);
                    // Nothing is merged if the stored appointment or location was cleared while
                    // the call was running.
                    if (location == null || localAppointment == null) {
                        return;
                    }
                    // Only these two fields are copied, so other local changes pushed by the web
                    // socket are kept.
                    localAppointment.setAppointment_status(appointment.getAppointment_status());
                    localAppointment.setCheck_paused_at(appointment.getCheck_paused_at());

                    setStatus(localAppointment, location);
                    ClaireApplication.setAppointment(self, localAppointment);
                } else {
                    // Storing first makes the restarted activity read the fresh appointment in its
                    // onCreate.
                    ClaireApplication.setAppointment(self, appointment);

                    // Recall activity
                    if (wsAppointment != null) {
                        wsAppointment.disconnectWS();
                    }
                    // The new instance keeps the headless flag of this one.
                    Intent intent = new Intent(self, CarOverviewActivity.class);

                    // Headless?
                    intent.putExtra(HEADLESS, getIntent().getBooleanExtra(HEADLESS, false));

                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Envelope<Appointment>> call, @NonNull Throwable t) {
                if (!onlyStatus) {
                    refreshButton.setEnabled(true);
                    refreshButton.setBackground(getDrawable(R.drawable.button_green_dark));
                    showGlobalProgress(false);
                    Toast.makeText(self, getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Zero or a negative label number hides the label.
     */
    private void setKioskLabelNumber(int kioskLabelNumber) {
        if (kioskLabelNumber > 0) {
            ((TextView) findViewById(R.id.kiosk_label_number)).setText("" + kioskLabelNumber);
            findViewById(R.id.kiosk_label_number).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.kiosk_label_number).setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the location's own status entry with the same identifier, which supplies the colour
     * and icon. If none matches, the appointment's extended status is used. A colour that cannot
     * be parsed skips the icon as well.
     */
    private void setStatus(Appointment appointment, Location location) {
        Status appointmentStatus = appointment.getExtendedAppointment_status();
        for (Status status : location.getStatuses()) {
            if (status.getIdentifier() == appointmentStatus.getIdentifier()) {
                appointmentStatus = status;
                break;
            }
        }

        try {
            this.status.setBackgroundColor(Color.parseColor(appointmentStatus.getColor()));
            setStatusIcon(appointment, appointmentStatus);
        } catch (Exception _e) { }
    }

    /**
     * Chooses the icon name. Status 10 with a paused time uses "pause". Status 1 with the car in
     * the shop and not yet out uses "car_garage". Otherwise the status's own icon is used. That
     * name then becomes a drawable name.
     */
    private void setStatusIcon(Appointment appointment, Status s) {
        String icon;
        if (appointment != null && !appointment.getCheck_paused_at().isEmpty() && s.getIdentifier() == 10) {
            icon = "pause";
        } else {
            icon = s.getIcon();
        }

        if (appointment != null
                && s.getIdentifier() == 1
                && !appointment.getCar_in_shop().isEmpty()
                && appointment.getCar_out_of_shop().isEmpty()
        ) {
            icon = "car_garage";
        }

        // Everything up to the first colon is dropped and dashes become underscores, so
        // "x:car-check" becomes "car_check". Without a colon, indexOf gives −1 and the whole name
        // is kept.
        icon = icon.substring(icon.indexOf(":") + 1);
        icon = icon.replace("-", "_");

        String endPath = "_black_24dp";

        // The drawable name is "ic_" + name + "_black_24dp". If no such drawable exists the
        // identifier is 0, and the current icon stays.
        int resourceID = getResources().getIdentifier("ic_" + icon + endPath, "drawable", getPackageName());
        if (resourceID != 0) {
            status.setImageResource(resourceID);
        }
    }

    /**
     * Dates in the form yyyy-MM-ddTtime become dd-MM-yyyy by splitting the part before the T.
     * Strings without a T are shown unchanged.
     */
    private void setDates(Appointment appointment) {
        String datePlanned = appointment.getTime_car_app();
        String nextDate = appointment.getNext_date();

        // An empty or sentinel planned date shows "00-00-0000", while an empty or sentinel next
        // date shows "0000-00-00".
        if (datePlanned.isEmpty() || datePlanned.startsWith("0001-01-01T") || datePlanned.equals("0001-01-01")) {
            datePlanned = "00-00-0000";
        } else {
            if (datePlanned.indexOf('T') > 0) {
                String tmpDate = datePlanned.substring(0, datePlanned.indexOf('T'));
                String[] fragments = tmpDate.split("-");
                datePlanned = fragments[2] + "-" + fragments[1] + "-" + fragments[0];
            }
        }

        if (nextDate.isEmpty() || nextDate.startsWith("0001-01-01T") || nextDate.equals("0001-01-01")) {
            nextDate = "0000-00-00";
        } else {
            if (nextDate.indexOf('T') > 0) {
                String tmpDate = nextDate.substring(0, nextDate.indexOf('T'));
                String[] fragments = tmpDate.split("-");
                nextDate = fragments[2] + "-" + fragments[1] + "-" + fragments[0];
            }
        }

        if (appointment.is_recurring()) {
            findViewById(R.id.recurring_title).setVisibility(View.VISIBLE);
        }

        // Both dates go into one header line separated by " | "; web socket updates to the next
        // date call this again.
        mTitleMain.setText(getString(R.string.date) + ": " + datePlanned + " | " + getString(R.string.next_date) + ": " + nextDate);
    }

    private void setKms(Appointment appointment) {
        // Web socket updates to either kilometre value call this again to rewrite the whole line.
        mTitleMain2.setText(getString(R.string.current_km) + ": " + appointment.getCurrent_km() + " | " + getString(R.string.next_km) + ": " + appointment.getNext_km());
    }

    /**
     * Returns one SpannableString per line. Index 0 is the description line and index i + 1
     * belongs to element i after sorting. A blank description with no elements gives an empty
     * array. An element of unknown type leaves its slot null.
     */
    private SpannableString[] getInterventionDescription(Intervention intervention) {
        if (intervention.getDescription().trim().equals("") && intervention.getElements().size() < 1) {
            return new SpannableString[0];
        }

        SpannableString[] descriptions = new SpannableString[intervention.getElements().size() + 1];
        descriptions[0] = new SpannableString(getString(R.string.description) + ": " + intervention.getDescription());

        // Sorts the intervention's own element list in place. Elements with a DMS number come
        // first, numerically when both parse and as strings otherwise. Elements without one go
        // last in created_on string order.
        Collections.sort(intervention.getElements(), new Comparator<InterventionElement>() {
            @Override
            public int compare(InterventionElement o1, InterventionElement o2) {
                // If not DMS nr set, set sort with higer index
                if (o1.getDms_nr().equals("") && o2.getDms_nr().equals("")) {
                    return o1.getCreated_on().compareTo(o2.getCreated_on());
                } else if (o1.getDms_nr().equals("")) {
                    return 1;
                } else if (o2.getDms_nr().equals("")) {
                    return -1;
                }

                try {
                    int i1 = Integer.parseInt(o1.getDms_nr());
                    int i2 = Integer.parseInt(o2.getDms_nr());
                    return i1 - i2;
                } catch (Exception e) {
                    return o1.getDms_nr().compareTo(o2.getDms_nr());
                }
            }
        });

        // Icon size is 24 dp in pixels, so 72 px at density 3.
        final int size = (int) (24 * getResources().getDisplayMetrics().density);

        ImageSpan imageSpan;
        String prefix;
        for (int i = 0; i < intervention.getElements().size(); i++) {
            InterventionElement interventionElement = intervention.getElements().get(i);
            // Labour, part and text elements each get their own icon; mutate keeps the shared
            // drawable state of these resources unchanged when setBounds resizes them.
            switch (interventionElement.getElement_type()) {
                case InterventionElement.LABOR:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_account_circle_black_24dp);
                    drawable.mutate();
                    drawable.setBounds(0, 0, size, size);
                    imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                    prefix = "- ";
                    break;
                case InterventionElement.PART:
                    drawable = getResources().getDrawable(R.drawable.ic_settings_black_24dp);
                    drawable.mutate();
                    drawable.setBounds(0, 0, size, size);
                    imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                    prefix = "- ";
                    // A non-zero quantity goes after the dash, so a quantity of 2 gives "- 2x "
                    // before the description. A zero quantity adds nothing.
                    if (interventionElement.getQuantity().compareTo(new BigDecimal(0)) != 0) {
                        prefix += interventionElement.getQuantity() + "x ";
                    }
                    break;
                case InterventionElement.TEXT:
                    drawable = getResources().getDrawable(R.drawable.file_text_outline_black);
                    drawable.mutate();
                    drawable.setBounds(0, 0, size, size);
                    imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                    prefix = "- ";
                    break;
                default:
                    continue;
            }

            String elementDescription = prefix + interventionElement.getDescription().replaceAll("\\s{2,}", " ");
            if (!interventionElement.getPrivate_note().equals("")) {
                // The private note goes on an indented second line. Here runs of two or more
                // whitespace characters are removed entirely, while the description above replaces
                // them with one space.
                elementDescription += "\n\t\t" + getString(R.string.private_note) + ": " + interventionElement.getPrivate_note().replaceAll("\\s{2,}", "");
            }
            descriptions[i + 1] = new SpannableString(elementDescription);

            // The span covers the first character, the "-" of the prefix, so the icon is drawn in
            // place of the dash.
            descriptions[i + 1].setSpan(imageSpan, 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return descriptions;
    }

    /**
     * Fills up to six contact cells in fixed order and counts the filled ones. The counter starts
     * at 1 and ends at filled + 1. For example, two values give 3, which reveals row 2; four or
     * more give at least 5, which reveals row 3.
     */
    private void setCustomerCells(Driver customer, String key, int title_id, int row2, int row2_border, int row3, int row3_border) {
        if (!customer.getName().equals("")) {
            TextView title = findViewById(title_id);
            title.setVisibility(View.VISIBLE);
            // The title is shown only when a name exists, and the name is appended after the
            // layout text.
            title.setText(title.getText().toString() + ": " + customer.getName());
        }
        int r = 1;
        r = setCustomerCell(customer.getTel_mobile_private(), R.string.mobile_private, key, r);
        r = setCustomerCell(customer.getTel_mobile_business(), R.string.mobile_business, key, r);
        r = setCustomerCell(customer.getTel_private_nr(), R.string.tel_private, key, r);
        r = setCustomerCell(customer.getTel_business_nr(), R.string.tel_business, key, r);
        r = setCustomerCell(customer.getEmail_private(), R.string.email_private, key, r);
        r = setCustomerCell(customer.getEmail_business(), R.string.email_business, key, r);
        if (r >= 3) {
            findViewById(row2).setVisibility(View.VISIBLE);
            findViewById(row2_border).setVisibility(View.VISIBLE);
        }
        if (r >= 5) {
            findViewById(row3).setVisibility(View.VISIBLE);
            findViewById(row3_border).setVisibility(View.VISIBLE);
        }
        // Only the owner's table starts hidden and has a no-contact text; the driver's and the
        // contractor's tables always show.
        if (!key.equals("owner")) return;
        // For the owner, at least one contact value shows the table; a name with no contact values
        // shows the no-contact text instead. With neither, both stay hidden.
        if (r > 1) { // there's at least a phone number or an e-mail address
            findViewById(R.id.owner_informations_table).setVisibility(View.VISIBLE);
        } else if (!customer.getName().equals("")) { // there's neither a phone number nor an e-mail address
            findViewById(R.id.owner_no_contact).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the given cell with a label and value when the value is not empty and returns the next
     * free cell number. Empty values do not use up a cell, so filled cells stay contiguous.
     */
    private int setCustomerCell(String value, int res, String key, int cell) {
        if (!value.equals("")) {
            ((TextView) findViewById(getCustomerViewID(key + "_title", cell))).setText(getString(res));
            ((TextView) findViewById(getCustomerViewID(key, cell))).setText(value);
            cell++;
        }
        return cell;
    }

    /**
     * Shows the season icon when the season is not negative, then the traffic-light letter. Below
     * the location's truck N threshold, green is swapped for red; otherwise below the A threshold,
     * for orange. Any exception, such as a letter view missing from the inflated layout, is
     * ignored.
     */
    private void setTruckThreshold(Location location, TruckTyreProfile tire, RelativeLayout axle_layout) {
        try {
            int season = tire.getTyre().getSeason();
            int pos = tire.getPosition();
            if (season > -1) {
                switch (pos) {
                    case 10:
                        setSeasonIcon(axle_layout.findViewById(R.id.truck_tire_overview_left_season), tire.getTyre().getSeason());
                        break;
                    case 11:
                        setSeasonIcon(axle_layout.findViewById(R.id.truck_tire_overview_right_season), tire.getTyre().getSeason());
                        break;
                    case 12:
                        setSeasonIcon(axle_layout.findViewById(R.id.truck_tire_overview_exterior_left_season), tire.getTyre().getSeason());
                        break;
                    case 13:
                        setSeasonIcon(axle_layout.findViewById(R.id.truck_tire_overview_exterior_right_season), tire.getTyre().getSeason());
                        break;
                    case 14:
                        setSeasonIcon(axle_layout.findViewById(R.id.truck_tire_overview_interior_left_season), tire.getTyre().getSeason());
                        break;
                    case 15:
                        setSeasonIcon(axle_layout.findViewById(R.id.truck_tire_overview_interior_right_season), tire.getTyre().getSeason());
                        break;
                    case 16:
                        setSeasonIcon(axle_layout.findViewById(R.id.truck_tire_overview_spare_season), tire.getTyre().getSeason());
                        break;
                }
            }

            // The N threshold is checked first, so a tread below both thresholds always shows red,
            // never orange.
            if (tire.getProfile() < location.getTruck_tyre_n_threshold()) {
                axle_layout.findViewById(getTruckTyreGreenLetterResourceId(pos)).setVisibility(View.INVISIBLE);
                axle_layout.findViewById(getTruckTyreRedLetterResourceId(pos)).setVisibility(View.VISIBLE);
            } else if (tire.getProfile() < location.getTruck_tyre_a_threshold()) {
                axle_layout.findViewById(getTruckTyreGreenLetterResourceId(pos)).setVisibility(View.INVISIBLE);
                axle_layout.findViewById(getTruckTyreOrangeLetterResourceId(pos)).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each season code (0, 1 or 2) has its own pair of thresholds, and the N threshold is checked
     * before the A threshold. For example, with summer thresholds of 1.6 and 3.0, a 2.5 mm summer
     * tyre shows orange. Any other season code, or a tread at or above the A threshold, leaves
     * green showing.
     */
    private void setSeason(int season, float profile, Location location, int green,
                           int orange, int red) {
        if (season == 0 && profile < location.getAll_season_n_threshold()) {
            findViewById(green).setVisibility(View.INVISIBLE);
            findViewById(red).setVisibility(View.VISIBLE);
        } else if (season == 0 && profile < location.getAll_season_a_threshold()) {
            findViewById(green).setVisibility(View.INVISIBLE);
            findViewById(orange).setVisibility(View.VISIBLE);
        } else if (season == 1 && profile < location.getWinter_n_threshold()) {
            findViewById(green).setVisibility(View.INVISIBLE);
            findViewById(red).setVisibility(View.VISIBLE);
        } else if (season == 1 && profile < location.getWinter_a_threshold()) {
            findViewById(green).setVisibility(View.INVISIBLE);
            findViewById(orange).setVisibility(View.VISIBLE);
        } else if (season == 2 && profile < location.getSummer_n_threshold()) {
            findViewById(green).setVisibility(View.INVISIBLE);
            findViewById(red).setVisibility(View.VISIBLE);
        } else if (season == 2 && profile < location.getSummer_a_threshold()) {
            findViewById(green).setVisibility(View.INVISIBLE);
            findViewById(orange).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a key and a cell number to a view id. A title key for the owner falls back to the first
     * title for cell 1 and any other cell. Every combination without a case returns the owner's
     * first title.
     */
    private int getCustomerViewID(String key, int cell) {
        switch (key) {
            case "owner_title":
                switch (cell) {
                    case 2:
                        return R.id.owner_informations_title_2;
                    case 3:
                        return R.id.owner_informations_title_3;
                    case 4:
                        return R.id.owner_informations_title_4;
                    case 5:
                        return R.id.owner_informations_title_5;
                    case 6:
                        return R.id.owner_informations_title_6;
                    default:
                        return R.id.owner_informations_title_1;
                }

            case "owner":
                switch (cell) {
                    case 1:
                        return R.id.owner_informations_1;
                    case 2:
                        return R.id.owner_informations_2;
                    case 3:
                        return R.id.owner_informations_3;
                    case 4:
                        return R.id.owner_informations_4;
                    case 5:
                        return R.id.owner_informations_5;
                    case 6:
                        return R.id.owner_informations_6;
                    default:
                        break;
                }
                break;

            case "driver_title":
                switch (cell) {
                    case 1:
                        return R.id.driver_informations_title_1;
                    case 2:
                        return R.id.driver_informations_title_2;
                    case 3:
                        return R.id.driver_informations_title_3;
                    case 4:
                        return R.id.driver_informations_title_4;
                    case 5:
                        return R.id.driver_informations_title_5;
                    case 6:
                        return R.id.driver_informations_title_6;
                    default:
                        break;
                }
                break;

            case "driver":
                switch (cell) {
                    case 1:
                        return R.id.driver_informations_1;
                    case 2:
                        return R.id.driver_informations_2;
                    case 3:
                        return R.id.driver_informations_3;
                    case 4:
                        return R.id.driver_informations_4;
                    case 5:
                        return R.id.driver_informations_5;
                    case 6:
                        return R.id.driver_informations_6;
                    default:
                        break;
                }
                break;

            case "contractor_title":
                switch (cell) {
                    case 1:
                        return R.id.contractor_informations_title_1;
                    case 2:
                        return R.id.contractor_informations_title_2;
                    case 3:
                        return R.id.contractor_informations_title_3;
                    case 4:
                        return R.id.contractor_informations_title_4;
                    case 5:
                        return R.id.contractor_informations_title_5;
                    case 6:
                        return R.id.contractor_informations_title_6;
                    default:
                        break;
                }
                break;

            case "contractor":
                switch (cell) {
                    case 1:
                        return R.id.contractor_informations_1;
                    case 2:
                        return R.id.contractor_informations_2;
                    case 3:
                        return R.id.contractor_informations_3;
                    case 4:
                        return R.id.contractor_informations_4;
                    case 5:
                        return R.id.contractor_informations_5;
                    case 6:
                        return R.id.contractor_informations_6;
                    default:
                        break;
                }
                break;
        }
        return R.id.owner_informations_title_1;
    }

    /**
     * The icon is made visible whatever the season; a code other than 0, 1 or 2 keeps the drawable
     * set in the layout.
     */
    public void setSeasonIcon(ImageView imageView, int season) {
        imageView.setVisibility(View.VISIBLE);

        switch (season) {
            case 0:
                imageView.setImageDrawable(getDrawable(R.drawable.ic_all_season_grey));
                break;
            case 1:
                imageView.setImageDrawable(getDrawable(R.drawable.ic_snow_grey));
                break;
            case 2:
                imageView.setImageDrawable(getDrawable(R.drawable.ic_wb_sunny_grey_24dp));
                break;
        }
    }

    @Override
    protected void onResume() {
        // A new socket is created on every resume and any old one is disconnected first, so only
        // the newest connection reports to this screen.
        if (wsAppointment == null) {
            wsAppointment = new AppointmentWebSocket(self, getString(R.string.wss_url));
        } else {
            wsAppointment.disconnectWS();
            wsAppointment = new AppointmentWebSocket(self, getString(R.string.wss_url));
        }

        // Redraws the menu in case the stored appointment changed while another screen was in
        // front.
        invalidateOptionsMenu();

        super.onResume();
    }

    /**
     * Sorts the checks and their question results in place, then routes every result that is not
     * hidden into a section. Tyre results go through displayTireIntervention. Sections that end up
     * with content are then revealed.
     */
    public void processCarChecks(Checks cChecks) {
        if (cChecks.getChecks().size() > 0) {
            ArrayList<Check> cCheckList = cChecks.getChecks();
            // Checklists of type 4 sort ahead of all others. The rest sort by display order, and
            // equal display orders sort by check id.
            Collections.sort(cCheckList, new Comparator<Check>() {
                @Override
                public int compare(Check arg0, Check arg1) {
                    // checklist type 4 comes first
                    if (arg0.getChecklist().getChecklist_type() == 4) return -1;
                    if (arg1.getChecklist().getChecklist_type() == 4) return 1;
                    // same display order: sort by id
                    if (arg0.getChecklist().getDisplay_order() == arg1.getChecklist().getDisplay_order()) {
                        return arg0.getId() >= arg1.getId() ? 1 : -1;
                    } else {
                        return arg0.getChecklist().getDisplay_order() >= arg1.getChecklist().getDisplay_order() ? 1 : -1;
                    }
                }
            });

            for (final Check check : cCheckList) {
                ArrayList<QuestionResult> questionResultArrayList = check.getQuestion_items();
                // Results sort by group order, then question order, then id, so results of the
                // same group always appear in the same place.
                Collections.sort(questionResultArrayList, new Comparator<QuestionResult>() {
                    @Override
                    public int compare(QuestionResult arg0, QuestionResult arg1) {
                        // Make sure the same group_order items are always at the same position
                        if (arg0.getGroup_order() == arg1.getGroup_order()) {
                            if (arg0.getQuestion_order() == arg1.getQuestion_order()) {
                                return (arg0.getId() == arg1.getId()) ? 0 : (arg0.getId() >= arg1.getId() ? 1 : -1);
                            } else {
                                return (arg0.getQuestion_order() >= arg1.getQuestion_order() ? 1 : -1);
                            }
                        } else {
                            return arg0.getGroup_order() >= arg1.getGroup_order() ? 1 : -1;
                        }
                    }
                });
                for (final QuestionResult questionResult : questionResultArrayList) {
                    if (questionResult.isHidden()) continue;

                    // An extra checklist sends every result to extra parts. Otherwise fixed beats
                    // approved, approved beats test drive, and anything else stays in not
                    // approved.
                    LinearLayout targetLayout = mCarCheckNOK;
                    if (check.getChecklist().is_extra()) {
                        targetLayout = mCarCheckExtraParts;
                    } else {
                        if (questionResult.isMechanic_fixed()) {
                            targetLayout = mCarCheckFixed;
                        } else if (questionResult.isCustomer_approved()) {
                            targetLayout = mCarCheckOK;
                        } else if (check.getChecklist().is_test_drive()) {
                            targetLayout = mCarCheckTestDrive;
                        }
                    }

                    // Tyre results ignore the extra parts and test drive routing above;
                    // displayTireIntervention picks only between fixed, approved and not approved.
                    if (questionResult.getTyre() == null) {
                        CarInterventionItem mCarInterventionItem = (CarInterventionItem) LayoutInflater.from(self).inflate(R.layout.item_intervention_car_overview, targetLayout, false);
                        mCarInterventionItem.setTexts(
                                questionResult.getTitle(),
                                questionResult.getRaw(),
                                questionResult.getMechanic_notes(),
                                questionResult.getPin_history()
                        );
                        mCarInterventionItem.setIcon(questionResult.getStatus());
                        mCarInterventionItem.addVideos(questionResult.getVideo());
                        for (Image image : questionResult.getImages()) {
                            imageTaskList.add(mCarInterventionItem.addImage(image.getUrl(), targetW));
                        }
                        if (questionResult.isCustomer_approved()) {
                            mCarInterventionItem.isApproved();
                        }
                        targetLayout.addView(mCarInterventionItem);
                    } else {
                        displayTireIntervention(questionResult);
                    }
                }
            }
        }

        if (mCarCheckOK.getChildCount() > 0) {
            mCarCheckTitleOK.setVisibility(View.VISIBLE);
            mCarCheckOK.setVisibility(View.VISIBLE);
        }
        if (mCarCheckFixed.getChildCount() > 0) {
            mCarCheckTitleFixed.setVisibility(View.VISIBLE);
            mCarCheckFixed.setVisibility(View.VISIBLE);
        }
        if (mCarCheckNOK.getChildCount() > 0) {
            mCarCheckTitleNOK.setVisibility(View.VISIBLE);
            mCarCheckNOK.setVisibility(View.VISIBLE);
        }
        if (mCarCheckTestDrive.getChildCount() > 0) {
            mCarCheckTestDriveTitle.setVisibility(View.VISIBLE);
            mCarCheckTestDrive.setVisibility(View.VISIBLE);
        }
        // The shared divider appears when any of the four non-extra sections has content; extra
        // parts reveals its own divider below.
        if (mCarCheckOK.getChildCount() > 0 || mCarCheckFixed.getChildCount() > 0 || mCarCheckNOK.getChildCount() > 0 || mCarCheckTestDrive.getChildCount() > 0) {
            mCarCheckLine.setVisibility(View.VISIBLE);
        }

        // Extra parts
        if (mCarCheckExtraParts.getChildCount() > 0) {
            mCarCheckExtraParts.setVisibility(View.VISIBLE);
            mCarCheckExtraPartsTitle.setVisibility(View.VISIBLE);
            mCarCheckExtraPartsLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tries the fixed, approved and not-approved tyre texts in that order, and the first that
     * accepts the result decides the section. A result that none accepts is not shown.
     */
    public void displayTireIntervention(QuestionResult questionResult) {
        StringBuilder tire_raw = new StringBuilder();

        if (setTireRawAndDescriptionFixed(questionResult, tire_raw)) {
            CarInterventionItem mCarInterventionItem = (CarInterventionItem) LayoutInflater.from(self).inflate(R.layout.item_intervention_car_overview, mCarCheckFixed, false);
            mCarInterventionItem.setTexts(
                    questionResult.getTitle(),
                    tire_raw.toString(),
                    questionResult.getMechanic_notes(),
                    questionResult.getPin_history()
            );
            mCarInterventionItem.setIcon(questionResult.getStatus());
            // Tyre items in the fixed and approved sections are always marked approved, whatever
            // the result's own approval flag.
            mCarInterventionItem.isApproved();
            mCarInterventionItem.addVideos(questionResult.getVideo());
            for (Image image : questionResult.getImages()) {
                imageTaskList.add(mCarInterventionItem.addImage(image.getUrl(), targetW));
            }
            mCarCheckFixed.addView(mCarInterventionItem);
        } else if (setTireRawAndDescriptionOK(questionResult, tire_raw)) {
            CarInterventionItem mCarInterventionItem = (CarInterventionItem) LayoutInflater.from(self).inflate(R.layout.item_intervention_car_overview, mCarCheckOK, false);
            mCarInterventionItem.setTexts(
                    questionResult.getTitle(),
                    tire_raw.toString(),
                    questionResult.getMechanic_notes(),
                    questionResult.getPin_history()
            );
            mCarInterventionItem.setIcon(questionResult.getStatus());
            mCarInterventionItem.isApproved();
            mCarInterventionItem.addVideos(questionResult.getVideo());
            for (Image image : questionResult.getImages()) {
                imageTaskList.add(mCarInterventionItem.addImage(image.getUrl(), targetW));
            }
            mCarCheckOK.addView(mCarInterventionItem);
        } else if (setTireRawAndDescriptionNOK(questionResult, tire_raw)) {
            CarInterventionItem mCarInterventionItem = (CarInterventionItem) LayoutInflater.from(self).inflate(R.layout.item_intervention_car_overview, mCarCheckNOK, false);
            mCarInterventionItem.setTexts(
                    questionResult.getTitle(),
                    tire_raw.toString(),
                    questionResult.getMechanic_notes(),
                    questionResult.getPin_history()
            );
            mCarInterventionItem.setIcon(questionResult.getStatus());
            mCarInterventionItem.addVideos(questionResult.getVideo());
            for (Image image : questionResult.getImages()) {
                imageTaskList.add(mCarInterventionItem.addImage(image.getUrl(), targetW));
            }
            mCarCheckNOK.addView(mCarInterventionItem);
        }
    }

    /**
     * Accepts a result with no replacements that the mechanic fixed, or one with replacements that
     * has a fixed replacement. The heading says "to replace" when there is a replacement and "to
     * fix" otherwise, followed by profile, remarks, mechanic note and the replacement tyre.
     */
    public boolean setTireRawAndDescriptionFixed(QuestionResult questionResult, StringBuilder tire_raw) {
        boolean replaced = questionResult.getTyreReplacements().size() > 0;
        TyreReplacement tp = questionResult.getFixedReplacement();

        if ((!replaced && questionResult.isMechanic_fixed()) || (replaced && tp != null)) {
            if (tp != null) {
                tire_raw.append(getString(R.string.to_replace)).append("\n\n");
            } else {
                tire_raw.append(getString(R.string.to_fix)).append("\n\n");
            }
            // The profile is shown with "mm" added straight after the value, with no space.
            tire_raw.append(getString(R.string.profile)).append(": ").append(questionResult.getTyre_profile()).append("mm\n");
            if (!questionResult.getRaw().equals("")) {
                tire_raw.append(getString(R.string.remarks)).append(": ").append(questionResult.getRaw()).append("\n");
            }
            if (!questionResult.getMechanic_notes().trim().equals("")) {
                tire_raw.append(getString(R.string.mechanic_note)).append(": ").append(questionResult.getMechanic_notes().trim()).append("\n");
            }
            if (tp != null) {
                tire_raw.append("\n").append(getString(R.string.replaced_with)).append(": ").append(tp.getTyre().getManufacturer()).append(" ").append(tp.getTyre().getDescription()).append("\n");
                if (!tp.getRemark().equals("")) {
                    tire_raw.append(getString(R.string.remarks)).append(": ").append(tp.getRemark()).append("\n");
                }
            }
            tire_raw.append("\n");
        } else {
            return false;
        }
        return true;
    }

    /**
     * Accepts a result with no replacements that the customer approved but the mechanic did not
     * fix, or one with an accepted replacement not yet fixed. The text is built the same way as in
     * the fixed variant.
     */
    public boolean setTireRawAndDescriptionOK(QuestionResult questionResult, StringBuilder tire_raw) {
        // Starts from an empty builder, whatever earlier calls left in it.
        tire_raw.setLength(0);
        boolean replaced = questionResult.getTyreReplacements().size() > 0;
        TyreReplacement tp = questionResult.getAcceptedReplacementNotFixed();

        if ((!replaced && questionResult.isCustomer_approved() && !questionResult.isMechanic_fixed()) || (replaced && tp != null)) {
            if (tp != null) {
                tire_raw.append(getString(R.string.to_replace)).append("\n\n");
            } else {
                tire_raw.append(getString(R.string.to_fix)).append("\n\n");
            }
            tire_raw.append(getString(R.string.profile)).append(": ").append(questionResult.getTyre_profile()).append("mm\n");
            if (!questionResult.getRaw().equals("")) {
                tire_raw.append(getString(R.string.remarks)).append(": ").append(questionResult.getRaw()).append("\n");
            }
            if (!questionResult.getMechanic_notes().trim().equals("")) {
                tire_raw.append(getString(R.string.mechanic_note)).append(": ").append(questionResult.getMechanic_notes().trim()).append("\n");
            }
            if (tp != null) {
                tire_raw.append("\n").append(getString(R.string.replaced_with)).append(": ").append(tp.getTyre().getManufacturer()).append(" ").append(tp.getTyre().getDescription()).append("\n");
                if (!tp.getRemark().equals("")) {
                    tire_raw.append(getString(R.string.remarks)).append(": ").append(tp.getRemark()).append("\n");
                }
            }
            tire_raw.append("\n");
        } else {
            return false;
        }
        return true;
    }

    /**
     * Accepts a result with no replacements that the customer did not approve, or one with
     * replacements none of which is accepted. The text holds only profile, remarks and mechanic
     * note, with no heading.
     */
    public boolean setTireRawAndDescriptionNOK(QuestionResult questionResult, StringBuilder tire_raw) {
        tire_raw.setLength(0);
        boolean replaced = questionResult.getTyreReplacements().size() > 0;

        if ((!replaced && !questionResult.isCustomer_approved()) || (replaced && questionResult.getAcceptedReplacement() == null)) {
            tire_raw.append(getString(R.string.profile)).append(": ").append(questionResult.getTyre_profile()).append("mm\n");
            if (!questionResult.getRaw().equals("")) {
                tire_raw.append(getString(R.string.remarks)).append(": ").append(questionResult.getRaw()).append("\n");
            }
            if (!questionResult.getMechanic_notes().trim().equals("")) {
                tire_raw.append(getString(R.string.mechanic_note)).append(": ").append(questionResult.getMechanic_notes().trim()).append("\n");
            }

            tire_raw.append("\n");
        } else {
            return false;
        }
        return true;
    }

    /**
     * Keys 1 to 4 and 5 to 8 map to the same four wheel names, so 1 and 5 both give front left.
     * Any other key gives an empty string.
     */
    public String getTitle(int key) {
        switch (key) {
            case 1:
            case 5:
                return getString(R.string.front_left);
            case 2:
            case 6:
                return getString(R.string.front_right);
            case 3:
            case 7:
                return getString(R.string.rear_left);
            case 4:
            case 8:
                return getString(R.string.rear_right);
        }

        return "";
    }

    /**
     * Sorts newest first by date string, drops the most recent entry and lists up to four of the
     * rest. The list is sorted in place, and it is the same object kept in apps. An empty list
     * shows the no-appointment text; a list of exactly one lists nothing and shows no text.
     */
    public void processHistoryAppointments(HistoryAppointments apps) {
        List<HistoryAppointment> appointments = apps.getAppointments();
        if (appointments.size() > 0) {
            if (appointments.size() > 1) {
                Collections.sort(appointments, new Comparator<HistoryAppointment>() {
                    @Override
                    public int compare(HistoryAppointment arg0, HistoryAppointment arg1) {
                        // Date strings are compared as text in reverse, so newest comes first as
                        // long as every date uses the same fixed-width format.
                        return arg1.getDate().compareTo(arg0.getDate());
                    }
                });
            }

            // Remove the first (most recent) appointment
            appointments = appointments.subList(1, appointments.size());

            // Stops after four history views, whatever the list size.
            int max = 4;
            for (HistoryAppointment appointment : appointments) {
                CarCheckHistoryView carCheckHistoryView = (CarCheckHistoryView) LayoutInflater.from(self).inflate(R.layout.view_car_check_history, history_container, false);
                carCheckHistoryView.setSwitcher(history_switcher);
                carCheckHistoryView.setHistory(appointment);
                history_container.addView(carCheckHistoryView);

                max--;
                if (max == 0) {
                    break;
                }
            }
        } else {
            no_appointment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the new photo scaled down, then uploads it. PhotoCallback then saves the returned URL
     * on the car and removes the local file. A missing output path does nothing.
     */
    private void onPictureTaken(Intent data) {
        String part = data.getStringExtra("output");

        if (part != null) {
            ImageView imageView = profile_picture.findViewById(R.id.image);
            ProgressBar progress = profile_picture.findViewById(R.id.progress);

            progress.setVisibility(View.VISIBLE);

            final float scale = getResources().getDisplayMetrics().density;
            // This preview uses a 100 dp margin, unlike the 64 dp used for downloads. For example,
            // 1080 px at density 3 gives (360 − 100) × 3 = 780 px.
            int targetW = (int) Math.ceil(((float) (getResources().getDisplayMetrics().widthPixels) / scale - 100f) * scale);

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first decode reads only the size, and the larger side picks the sample factor
            // for the real decode, so a large photo is not loaded in full.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(part, bmOptions);
            final int photoW = Math.max(bmOptions.outWidth, bmOptions.outHeight);

            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = PhotoHelper.getSample(photoW, targetW);

            try {
                Bitmap bitmap = BitmapFactory.decodeFile(part, bmOptions);
                imageView.setImageBitmap(bitmap);

                PhotoCallback photoCallback = new PhotoCallback(profile_picture, part, progress);
                File file = new File(part);
                final Appointment appointment = ClaireApplication.getAppointment(self);
                // The upload folder is the dealer location id, then up to the first three
                // characters of the escaped plate number as separate levels, then the full plate.
                // For example, location 7 and plate "AB12CD" give "7/A/B/1/AB12CD". Without an
                // appointment the folder is "unknown".
                String folder = "unknown";
                if (appointment != null) {
                    String reg_nr = appointment.getReg_nr_escaped();
                    folder = "" + appointment.getDealer_location_id();
                    if (!reg_nr.equals("")) {
                        char[] chars = reg_nr.toCharArray();
                        for (int i = 0; i < 3 && chars.length > i; i++) {
                            folder += "/" + chars[i];
                        }
                        folder += "/" + appointment.getReg_nr_escaped();
                    }
                }

                ClaireApplication.getClientV2(self).uploadCarPicture(
                        MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file)),
                        RequestBody.create(MediaType.parse("text/plain"), folder)
                ).enqueue(photoCallback);
            } catch (OutOfMemoryError _e) {
                // Running out of memory while decoding gets its own message; any other failure
                // shows a retry toast.
                Toast.makeText(self, getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
            } catch (Exception _e) {
                Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void finishWithError() {
        Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * After the normal finish, stops the downloads held by the extra info view and by each history
     * view. A child that is not a CarCheckHistoryView throws on the cast and is skipped.
     */
    @Override
    public void finish() {
        super.finish();

        if (extra_info_view != null) {
            extra_info_view.clearTaskList();
        }

        if (history_container != null) {
            int childCount = history_container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                try {
                    CarCheckHistoryView childView = (CarCheckHistoryView) history_container.getChildAt(i);
                    childView.clearTaskList();
                } catch (Exception _e) { }
            }
        }
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The global progress and the content are always swapped, so only one of them is visible.
     */
    private void showGlobalProgress(boolean show) {
        mGlobalProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mGlobalContainer.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Headless?
        Intent _intent = getIntent();
        // Returning false for headless launches leaves the menu fields null and shows no menu.
        if (_intent.getBooleanExtra(HEADLESS, false)) {
            return false;
        }

        getMenuInflater().inflate(R.menu.menu_overview, menu);

        final_check = menu.findItem(R.id.action_final_check);
        extraParts = menu.findItem(R.id.action_extra_parts);
        attachments = menu.findItem(R.id.action_attachments);
        pick_up_key = menu.findItem(R.id.action_can_pick_up_key);
        drop_back_key = menu.findItem(R.id.action_can_drop_back_key);
        assist_pick_up = menu.findItem(R.id.action_can_assist_pick_up_back);
        webclock = menu.findItem(R.id.action_webclock);

        // Visibility is decided as soon as the items exist.
        processMenuOptions();

        return true;
    }

    /**
     * Derives the menu flags from the stored appointment's status and sets the visibility of the
     * final check, extra parts, key and web clock items. It also rebuilds the attachment badge and
     * its click handler.
     */
    public void processMenuOptions() {
        final Appointment appointment = ClaireApplication.getAppointment(self);

        if (appointment == null) {
            return;
        }

        // Sorts the stored status history in place, newest timestamp first.
        appointment.getStatus_history().sort((s1, s2) -> s2.getTimestamp().compareTo(s1.getTimestamp()));

        bFinal_check = false;
        bExtra_parts = false;

        // Status 1, 6 or 7 allows only extra parts. Status 2, 3, 4, 8, 9 or 12 allows both final
        // check and extra parts. Any other status allows neither.
        switch (appointment.getAppointment_status().getIdentifier()) {
            case 1:
            case 6:
            case 7:
                bExtra_parts = true;
                break;
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 12:
                bFinal_check = true;
                bExtra_parts = true;
                break;
        }

        // The badge shows the appointment's and the car's attachments together, so 2 plus 1 shows
        // "3".
        int attachmentsCount = appointment.getAttachments().isEmpty() && appointment.getCar().getAttachments().isEmpty() ? 0 : appointment.getAttachments().size() + appointment.getCar().getAttachments().size();
        // Setting the action view again each time replaces the earlier one, so the click listener
        // is attached anew.
        attachments.setActionView(R.layout.attachment_menu_layout);
        ((TextView) attachments.getActionView().findViewById(R.id.actionbar_notification_text)).setText("" + attachmentsCount);
        attachments.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttachmentsDialog();
            }
        });

        final_check.setVisible(bFinal_check);
        extraParts.setVisible(bExtra_parts && extraChecklist != null && extraChecklist.isActive());

        Location location = ClaireApplication.getLocation(self);

        // Pick-up takes priority. Only when it is not possible can a user with role 50, at a
        // location with sharebox or key locker enabled, see drop back, or else assist pick-up.
        if (appointment.canPickUpKey()) {
            pick_up_key.setVisible(true);
        } else {
            User user = ClaireApplication.getUser(self);
            if (user != null && user.getRole_id() == 50) {
                if (location != null &&
                        (location.is_sharebox_enabled() || location.is_keylocker_enabled())) {
                    if (appointment.canDropBackKey()) {
                        drop_back_key.setVisible(true);
                    } else if (appointment.canAssistPickUpKeyBack()) {
                        assist_pick_up.setVisible(true);
                    }
                }
            }
        }

        Dealer dealer = ClaireApplication.getDealer(self);
        User user = ClaireApplication.getUser(self);
        // The web clock needs an environment id on the location, a URL on the dealer and a DMS
        // number on the user.
        if (location != null && location.getWeb_clock_omgeving_id() > 0 &&
                dealer != null && !dealer.getWeb_clock_url().isEmpty() && user != null && !user.getDms_nr().equals("")) {
            webclock.setVisible(true);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Headless?
        Intent _intent = getIntent();
        if (_intent.getBooleanExtra(HEADLESS, false)) {
            return false;
        }

        // Recomputed on every invalidation, so the extra parts item appears once the checklist
        // fetch completes or after a restore.
        extraParts.setVisible(bExtra_parts && extraChecklist != null && extraChecklist.isActive());

        return true;
    }

    @Override
    public void onBackPressed() {
        // While a history detail list is shown, back returns to the history summary instead of
        // leaving the screen.
        if (history_switcher.getCurrentView() == appointmentHistoryList) {
            history_switcher.setInAnimation(self, R.anim.in_from_left);
            history_switcher.setOutAnimation(self, R.anim.out_from_right);
            history_switcher.showPrevious();
        } else {
            goBack();
        }
    }

    public void goBack() {
        goToDashboard();
    }

    /**
     * Outside headless mode the stored appointment is cleared on leaving. Downloads are cancelled
     * before finish.
     */
    public void goToDashboard() {
        // Headless?
        Intent _intent = getIntent();
        if (!_intent.getBooleanExtra(HEADLESS, false)) {
            ClaireApplication.clearAppointment(self);
        }
        cancelImageTaskList();

        finish();
    }

    /**
     * Shows the message if possible, then leaves the screen.
     */
    public void goBackWithError(@StringRes int messageRes) {
        if (self != null) {
            Toast.makeText(self, getString(messageRes), Toast.LENGTH_SHORT).show();
        }
        goBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Location location = ClaireApplication.getLocation(self);
        final Appointment appointment = ClaireApplication.getAppointment(self);
        final User user = ClaireApplication.getUser(self);
        final Dealer dealer = ClaireApplication.getDealer(self);

        switch (item.getItemId()) {
            case R.id.action_dealer_doc:
                startActivity(new Intent(self, DealerDocumentationListActivity.class));
                return true;
            case R.id.action_ticket:
                if (ClaireApplication.getDeskInstance(getApplication()).isUserSignedIn()) {
                    ZDPortalHome.show(this);
                } else {
                    Toast.makeText(self, getString(R.string.could_not_connect_to_support), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_extra_parts:
                clickOptionsItemSelected(item.getItemId());
                return true;
            case R.id.action_final_check:
                // When the location uses the day planner and assigns work orders automatically,
                // the user's assigned count is checked before the final check. Otherwise the final
                // check goes straight on.
                if (location != null && user != null && location.is_dayplanner_enabled() &&
                        location.isAutomatically_assign_wo_when_intervention_fixed()
                ) {
                    Map<String, Integer> params = new HashMap<>();
                    params.put("dealer_location_id", location.getId());
                    params.put("user_id", user.getId());

                    showProgress(true);
                    ClaireApplication.getAppointmentClient(self).assignedCount(params).enqueue(new Callback<Envelope<AssignedCount>>() {
                        @Override
                        public void onResponse(@NonNull Call<Envelope<AssignedCount>> call, @NonNull Response<Envelope<AssignedCount>> response) {
                            Envelope<AssignedCount> envelope = response.body();
                            if (!response.isSuccessful() || envelope == null) {
                                Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                                showProgress(false);

                                if (response.code() == 401) {
                                    new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                                }

                                return;
                            }

                            // More than nine assigned appointments blocks the final check unless
                            // this appointment is already assigned to the user. For example, a
                            // count of 10 on another mechanic's appointment shows the refusal.
                            if (envelope.getData(new AssignedCount()).getCount() > 9 && appointment != null
                                    && appointment.getAssigned_mechanic_id() != user.getId()
                            ) {
                                Toast.makeText(self, getString(R.string.too_many_assigned_appointments), Toast.LENGTH_SHORT).show();
                                showProgress(false);
                            } else {
                                showProgress(false);
                                clickOptionsItemSelected(item.getItemId());
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Envelope<AssignedCount>> call, @NonNull Throwable t) {
                            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                            showProgress(false);
                        }
                    });

                    return true;
                }

                clickOptionsItemSelected(item.getItemId());
                return true;
            case R.id.action_control:
                clickOptionsItemSelected(item.getItemId());
                return true;
            case R.id.action_attachments:
                openAttachmentsDialog();
                return true;
            // Opens the dialog for the first kind of key that was dropped and not yet picked up,
            // checked in this order: sharebox, key locker, then the third kind. If none applies,
            // nothing opens.
            case R.id.action_can_pick_up_key:
                if (appointment == null || user == null) {
                    return true;
                } else if (!user.is_keylocker_allowed()) {
                    Toast.makeText(self, getString(R.string.keylocker_not_allowed), Toast.LENGTH_SHORT).show();
                    return true;
                } else if (!appointment.getSharebox_key_dropped_at().isEmpty() && appointment.getSharebox_key_picked_up_at().isEmpty()) {
                    KeylockerSecurityDialog.newInstance(KeylockerSecurityDialog.PICK_UP_SHAREBOX).show(getSupportFragmentManager(), "ShareboxDialogSecurity");
                } else if (!appointment.getKey_dropped_at().isEmpty() && appointment.getKey_picked_up_at().isEmpty()) {
                    KeylockerSecurityDialog.newInstance(KeylockerSecurityDialog.PICK_UP_CLAIRE).show(getSupportFragmentManager(), "ScanKeyLockerQRCodeDialogPickupSecurity");
                } else if (!appointment.getAcses_key_dropped_at().isEmpty() && appointment.getAcses_key_picked_up_at().isEmpty()) {
                    KeylockerSecurityDialog.newInstance(KeylockerSecurityDialog.PICK_UP_ACSES).show(getSupportFragmentManager(), "AcsesDialogSecurity");
                }
                return true;
            case R.id.action_can_drop_back_key:
                if (user == null) {
                    return true;
                } else if (!user.is_keylocker_allowed()) {
                    Toast.makeText(self, getString(R.string.keylocker_not_allowed), Toast.LENGTH_SHORT).show();
                    return true;
                }

                KeylockerSecurityDialog.newInstance(KeylockerSecurityDialog.DROP_BACK).show(getSupportFragmentManager(), "DropKeyBackDialogSecurity");
                return true;
            case R.id.action_can_assist_pick_up_back:
                if (user == null) {
                    return true;
                } else if (!user.is_keylocker_allowed()) {
                    Toast.makeText(self, getString(R.string.keylocker_not_allowed), Toast.LENGTH_SHORT).show();
                    return true;
                }

                KeylockerSecurityDialog.newInstance(KeylockerSecurityDialog.ASSIST_PICK_UP).show(getSupportFragmentManager(), "AssistPickUpKeyBackDialogSecurity");
                return true;
            case R.id.action_qr_login:
                openQRLoginScanner();
                return true;
            case R.id.action_webclock:
                if (appointment != null && dealer != null && location != null && user != null) {
                    // The placeholders in the dealer's template are replaced with the location's
                    // environment id, the user's DMS number and the work order number.
                    String url = dealer.getWeb_clock_url()
                            .replace("@omgvid", "" + location.getWeb_clock_omgeving_id())
                            .replace("@mwnt", user.getDms_nr())
                            .replace("@dsornr", appointment.getWo_nr())
                    ;

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    public void openQRLoginScanner() {
        try {
            // The Google code scanner is limited to QR codes; a scan's raw text goes to
            // handleResult, and a failure shows a toast.
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build();

            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);
            scanner.startScan()
                    .addOnSuccessListener(
                            barcode -> {
                                String token = barcode.getRawValue();
                                handleResult(token);
                            })
                    .addOnFailureListener(
                            e -> Toast.makeText(this, getString(R.string.com_error), Toast.LENGTH_SHORT).show()
                    );
        } catch (Exception _e) { }
    }

    /**
     * Sends the scanned token together with the current appointment id. Only failures are
     * reported; an empty token or no appointment sends nothing.
     */
    public void handleResult(String token) {
        if (token == null || token.equals("")) {
            return;
        }
        final Appointment appointment = ClaireApplication.getAppointment(self);
        if (appointment == null) {
            return;
        }

        HashMap<String, Object> scanParams = new HashMap<>();
        scanParams.put("token", token);
        scanParams.put("appointment_id", appointment.getId());
        ClaireApplication.getAuthClient(self).scanLoginQRCode(scanParams).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the latest appointment before acting, so the menu flags and the chosen action rely
     * on the current status, not on the one the screen was built with.
     */
    public void clickOptionsItemSelected(final int itemId) {
        final Appointment appointment = ClaireApplication.getAppointment(self);
        if (appointment == null) {
            return;
        }
        showProgress(true);

        Map<String, Object> params = new HashMap<>();
        params.put("id", appointment.getId());
        params.put("embed", "car,appointment_status,pin,customer_owner,customer_driver,customer_contract,customcom,keycom,kioskcom");

        ClaireApplication.getClientV2(self).getAppointment(params).enqueue(new Callback<Envelope<Appointment>>() {
            @Override
            public void onResponse(@NonNull Call<Envelope<Appointment>> call, @NonNull Response<Envelope<Appointment>> response) {
                Envelope<Appointment> envelope = response.body();
                Appointment appointment = envelope == null ? null : envelope.getData(new Appointment());

                if (!response.isSuccessful() || appointment == null) {
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                    if (response.code() == 401) {
                        new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                    }
                } else {
                    ClaireApplication.setAppointment(self, appointment);
                    // The flags must be recomputed before executeOptionsItemSelected, which checks
                    // bExtra_parts and bFinal_check.
                    processMenuOptions();
                    executeOptionsItemSelected(itemId);
                }
                showProgress(false);
            }

            @Override
            public void onFailure(@NonNull Call<Envelope<Appointment>> call, @NonNull Throwable t) {
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        });
    }

    /**
     * Runs a menu action after a fresh fetch. Extra parts needs its flag and an active checklist,
     * and is refused at status 10 unless the check is paused. The final check needs its flag.
     */
    public void executeOptionsItemSelected(int itemId) {
        switch (itemId) {
            case R.id.action_extra_parts:
                final Appointment appointment = ClaireApplication.getAppointment(self);
                if (appointment == null) {
                    return;
                }

                if (bExtra_parts && extraChecklist != null && extraChecklist.isActive()) {
                    if (appointment.getAppointment_status().getIdentifier() != 10 || !appointment.getCheck_paused_at().isEmpty()) {
                        goToCarCheck();
                    }
                }
                break;
            case R.id.action_final_check:
                if (bFinal_check) {
                    goToFinalCheck();
                }
                break;
            case R.id.action_control:
                final Appointment appointment2 = ClaireApplication.getAppointment(self);
                if (appointment2 == null) {
                    return;
                }

                // Role 50 at status 7 or 2, or role 60 at status 2, opens the checklist screen
                // without the car dialog; every other case opens it with the dialog.
                if ((ClaireApplication.getUser(this).getRole_id() == 50 && (appointment2.getAppointment_status().getIdentifier() == 7 || appointment2.getAppointment_status().getIdentifier() == 2)) ||
                        ClaireApplication.getUser(this).getRole_id() == 60 && appointment2.getAppointment_status().getIdentifier() == 2) {
                    goToCheckList(false);
                } else {
                    goToCheckList(true);
                }
                break;
            default:
                break;
        }
    }

    public void openAttachmentsDialog() {
        try {
            // The dialog is kept in a field so web socket attachment messages can refresh its
            // list.
            attachmentDialog = new AttachmentsDialog();
            attachmentDialog.show(getSupportFragmentManager(), "AttachmentsDialog");
        } catch (Exception _e) { }
    }

    /**
     * Gives the socket and the attachment dialog this activity as their context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    public void cancelImageTaskList() {
        for (DownloadImageTask downloadImageTask : imageTaskList) {
            downloadImageTask.cancel(true);
        }
    }

    /**
     * Downloads are cancelled before the checklist screen takes over and this one finishes.
     */
    private void goToCheckList(boolean open_car_dialog) {
        cancelImageTaskList();
        Intent intent = new Intent(self, CarChecklistsActivity.class);
        intent.putExtra(EXTRA_OPEN_CAR_DIALOG, open_car_dialog);
        startActivity(intent);
        finish();
    }

    /**
     * Fetches the current checks, without the PIN embed used in onCreate, and hands the list to
     * the final check screen. This screen finishes only on success.
     */
    private void goToFinalCheck() {
        final Appointment appointment = ClaireApplication.getAppointment(self);
        if (appointment == null) {
            return;
        }
        showProgress(true);

        HashMap<String, Object> params2 = new HashMap<>();
        params2.put("appointment_id", appointment.getId());
        ClaireApplication.getClientV2(this).getCarChecks(params2).enqueue(new Callback<Envelope<Checks>>() {
            @Override
            public void onResponse(Call<Envelope<Checks>> call, Response<Envelope<Checks>> response) {
                Envelope<Checks> envelope = response.body();
                if (!response.isSuccessful() || envelope == null) {
                    if (response.code() == 401) {
                        new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                    }
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                } else {
                    cancelImageTaskList();

                    Checks checks = envelope.getData(new Checks());
                    Intent intent = new Intent(self, FinalCheckActivity.class);
                    intent.putExtra("com.dev.claireit.claireitdev.FinalCheckActivity.EXTRA_CHECKS", checks.getChecks());
                    startActivity(intent);
                    finish();
                }
                showProgress(false);
            }

            @Override
            public void onFailure(Call<Envelope<Checks>> call, Throwable t) {
                showProgress(false);
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The extra checklist becomes the current checklist, because CarCheckActivity reads it from
     * ClaireApplication.
     */
    private void goToCarCheck() {
        ClaireApplication.setChecklist(self, extraChecklist);

        Intent intent = new Intent(self, CarCheckActivity.class);
        intent.putExtra("com.dev.claireit.claireitdev.EXTRA_QUALITY_CHECK", false);
        intent.putExtra(EXTRA_OPEN_CAR_DIALOG, false);
        intent.putExtra(EXTRA_IS_EXTRA_PARTS, true);
        startActivity(intent);
        finish();
    }

    /**
     * Socket callbacks may come from a background thread, so the views are updated on the UI
     * thread. A restart reopens this activity with the same headless flag, so the whole screen is
     * rebuilt.
     */
    @Override
    public void wsConnected(boolean restart) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wsConnection.setImageResource(R.drawable.ic_cast_connected_green_24dp);

                if (restart) {
                    Intent intent = new Intent(self, CarOverviewActivity.class);
                    intent.putExtra(HEADLESS, getIntent().getBooleanExtra(HEADLESS, false));
                    startActivity(intent);

                    finish();
                }
            }
        });
    }

    /**
     * Turns the connection icon red; nothing else changes until the socket connects again.
     */
    @Override
    public void wsDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wsConnection.setImageResource(R.drawable.ic_cast_connected_red_24dp);
            }
        });
    }

    /**
     * Maps the message topic to an action on notes or car attachments and updates the stored
     * appointment. Note messages are filtered by appointment id and attachment messages by car id.
     * A message with an unknown topic goes straight to the UI refresh at the end.
     */
    @Override
    public synchronized void wsAttachmentMessage(final WSMessage msg) {
        final Appointment appointment = ClaireApplication.getAppointment(self);
        if (appointment == null) {
            return;
        }

        int type = -1;
        switch (msg.get_topic()) {
            case "AppointmentNoteCreatedMessage":
                type = 0;
                break;
            case "AppointmentNoteUpdatedMessage":
                type = 1;
                break;
            case "AppointmentNoteDeletedMessage":
                type = 2;
                break;
            case "CarAttachmentAddedMessage":
                type = 3;
                break;
            case "CarAttachmentRemovedMessage":
                type = 4;
                break;
        }

        switch (type) {
            case 0:
                final Appointment appointmentTmp = appointment;
                // A message for another appointment returns here, which also skips the UI refresh
                // at the end.
                if (appointment.getId() != msg.get_appointment_id()) {
                    return;
                }

                try {
                    Gson gson = new GsonBuilder().create();
                    // The untyped update map is turned into a JSON tree and read back into a typed
                    // object; any failure leaves the appointment unchanged.
                    JsonElement jso = gson.toJsonTree(msg.getUpdates());
                    String jsonString = jso.getAsJsonObject().toString();
                    Note note;
                    gson = new GsonBuilder().create();
                    note = gson.fromJson(jsonString, Note.class);

                    appointmentTmp.getNotes().add(note);
                    ClaireApplication.setAppointment(self, appointmentTmp);
                } catch (Exception e) {
                }
                break;
            case 1:
                final Appointment appointmentTmp3 = appointment;
                if (appointment.getId() != msg.get_appointment_id()) {
                    return;
                }

                try {
                    Note tmpNote;
                    Gson gson = new GsonBuilder().create();
                    JsonElement jso = gson.toJsonTree(msg.getUpdates());
                    String jsonString = jso.getAsJsonObject().toString();
                    gson = new GsonBuilder().create();
                    tmpNote = gson.fromJson(jsonString, Note.class);

                    // An updated note replaces the note with the same id; notes with other ids
                    // stay as they are.
                    List<Note> tmpNotes = appointmentTmp3.getNotes().stream()
                            .map(n -> n.getId() != tmpNote.getId() ? n : tmpNote)
                            .collect(Collectors.toList());
                    appointmentTmp3.setNotes(tmpNotes);
                    ClaireApplication.setAppointment(self, appointmentTmp3);
                } catch (Exception e) {
                }
                break;
            case 2:
                final Appointment appointmentTmp2 = appointment;
                if (appointment.getId() != msg.get_appointment_id()) {
                    return;
                }

                try {
                    Note tmpNote;
                    Gson gson = new GsonBuilder().create();
                    JsonElement jso = gson.toJsonTree(msg.getUpdates());
                    String jsonString = jso.getAsJsonObject().toString();
                    gson = new GsonBuilder().create();
                    tmpNote = gson.fromJson(jsonString, Note.class);

                    // A deleted note is matched only by id.
                    List<Note> tmpNotes = appointmentTmp2.getNotes().stream()
                            .filter(n -> n.getId() != tmpNote.getId())
                            .collect(Collectors.toList());
                    appointmentTmp2.setNotes(tmpNotes);
                    ClaireApplication.setAppointment(self, appointmentTmp2);
                } catch (Exception e) {
                }
                break;
            case 3:
                if (appointment.getCar().getId() != msg.get_car_id()) {
                    return;
                }

                try {
                    CarAttachment attachment;
                    Gson gson = new GsonBuilder().create();
                    JsonElement jso = gson.toJsonTree(msg.getUpdates());
                    String jsonString = jso.getAsJsonObject().toString();
                    gson = new GsonBuilder().create();
                    attachment = gson.fromJson(jsonString, CarAttachment.class);

                    appointment.getCar().getAttachments().add(attachment);
                    ClaireApplication.setAppointment(self, appointment);
                } catch (Exception e) {
                }
                break;
            case 4:
                if (appointment.getCar().getId() != msg.get_car_id()) {
                    return;
                }

                try {
                    CarAttachment attachment;
                    Gson gson = new GsonBuilder().create();
                    JsonElement jso = gson.toJsonTree(msg.getUpdates());
                    String jsonString = jso.getAsJsonObject().toString();
                    gson = new GsonBuilder().create();
                    attachment = gson.fromJson(jsonString, CarAttachment.class);

                    // The attachment is matched by id or URL, and the loop stops right after the
                    // remove, so the list is never iterated again after it changed.
                    for (CarAttachment att : appointment.getCar().getAttachments()) {
                        if (attachment.getId() == att.getId() || attachment.getUrl().equals(att.getUrl())) {
                            appointment.getCar().getAttachments().remove(att);
                            ClaireApplication.setAppointment(self, appointment);
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }

        // Runs even when a parse failed: the menu badge, any open attachment dialog and the note
        // sections are redrawn from the stored appointment.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();

                if (attachmentDialog != null && attachmentDialog.isAdded()) {
                    attachmentDialog.invalidateList();
                }

                listNotes(appointment);
            }
        });
    }

    @Override
    public void wsCarInOutOfShopMessage(WSMessage msg) {
    }

    /**
     * Applies each non-null field in the update map to the stored appointment on the UI thread,
     * redrawing what depends on it. A key without a case shows the refresh banner instead.
     * Messages for another appointment are ignored.
     */
    @Override
    public synchronized void wsAppointmentMessage(final WSMessage msg) {
        final Appointment appointment = ClaireApplication.getAppointment(self);
        final Location location = ClaireApplication.getLocation(self);

        if (appointment == null || location == null || self == null) {
            return;
        }

        if (appointment.getId() != msg.get_appointment_id()) {
            return;
        }

        Map<String, Object> map = msg.getUpdates();
        for (String key : map.keySet()) {
            final Object object = map.get(key);
            if (object == null) {
                continue;
            }

            switch (key) {
                case "current_km":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The value goes through Parser.parseFloat and is cast to int, so
                            // 1234.9 becomes 1234.
                            appointment.setCurrent_km((int) Parser.parseFloat(object.toString()));
                            setKms(appointment);
                            ClaireApplication.setAppointment(self, appointment);
                        }
                    });
                    break;
                case "next_km":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setNext_km((int) Parser.parseFloat(object.toString()));
                            setKms(appointment);
                            ClaireApplication.setAppointment(self, appointment);
                        }
                    });
                    break;
                case "next_date":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setNext_date(object.toString());
                            setDates(appointment);
                            ClaireApplication.setAppointment(self, appointment);
                        }
                    });
                    break;
                case "appointment_status":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The status arrives as a nested map and is converted to a Status. The
                            // location's own entry with the same identifier then replaces it, as
                            // in setStatus.
                            Gson gson = new GsonBuilder().create();
                            JsonElement jso = gson.toJsonTree(object);
                            String jsonString = jso.getAsJsonObject().toString();
                            gson = new GsonBuilder().create();
                            Status status = gson.fromJson(jsonString, Status.class);

                            for (Status locationStatus : location.getStatuses()) {
                                if (locationStatus.getIdentifier() == status.getIdentifier()) {
                                    status = locationStatus;
                                    break;
                                }
                            }

                            try {
                                CarOverviewActivity.this.status.setBackgroundColor(Color.parseColor(status.getColor()));
                            } catch (Exception _e) { }
                            appointment.setAppointment_status(status);
                            setStatusIcon(appointment, status);
                            ClaireApplication.setAppointment(self, appointment);
                        }
                    });
                    break;
                case "kiosk_label_number":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only a Double passes the cast, and its fraction is dropped, so
                                // 12.0 gives 12. Any other value throws and is ignored.
                                int kioskLabelNumber = (int) ((double) ((Double) object));
                                appointment.setKiosk_label_number(kioskLabelNumber);
                                ClaireApplication.setAppointment(self, appointment);
                                setKioskLabelNumber(kioskLabelNumber);
                            } catch (Exception _e) { } // value may not be a number
                        }
                    });
                    break;

                // The pick-up handler in onOptionsItemSelected reads these drop and pick-up times,
                // so each change rebuilds the menu.
                case "key_dropped_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setKey_dropped_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;
                case "key_dropped_in":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setKey_dropped_in(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;
                case "key_picked_up_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setKey_picked_up_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;

                case "key_dropped_back_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setKey_dropped_back_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;
                case "key_dropped_back_in":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setKey_dropped_back_in(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;
                case "key_picked_up_back_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setKey_picked_up_back_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;

                case "sharebox_key_dropped_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setSharebox_key_dropped_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;
                case "sharebox_key_dropped_in_location":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setSharebox_key_dropped_in_location(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;
                case "sharebox_key_picked_up_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setSharebox_key_picked_up_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;

                case "sharebox_key_dropped_back_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setSharebox_key_dropped_back_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;
                case "sharebox_key_dropped_back_in_location":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setSharebox_key_dropped_back_in_location(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                        }
                    });
                    break;
                case "sharebox_key_picked_up_back_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setSharebox_key_picked_up_back_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;

                case "acses_key_dropped_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setAcses_key_drop_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;
                case "acses_key_drop_in":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setAcses_key_drop_in(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;
                case "acses_key_picked_up_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setAcses_key_picked_up_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;

                case "acses_key_dropped_back_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setAcses_key_dropped_back_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;
                case "acses_key_drop_back_in":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setAcses_key_drop_back_in(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                        }
                    });
                    break;
                case "acses_key_picked_up_back_at":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appointment.setAcses_key_picked_up_back_at(object.toString());
                            ClaireApplication.setAppointment(self, appointment);
                            invalidateOptionsMenu();
                            invalidateMenu();
                        }
                    });
                    break;

                default:
                    // Each unknown key calls this again; the banner only becomes visible, so
                    // repeated calls change nothing further.
                    wsRefreshMessage(msg.get_appointment_id());
                    break;
            }
        }
    }

    /**
     * Shows the refresh banner only for the appointment on screen. The stored appointment is
     * written back unchanged either way.
     */
    @Override
    public void wsRefreshMessage(final int appointment_id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Appointment appointment = ClaireApplication.getAppointment(self);
                if (appointment != null && self != null) {
                    if (appointment_id == appointment.getId()) {
                        refreshMsg.setVisibility(View.VISIBLE);
                    }
                    ClaireApplication.setAppointment(self, appointment);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The socket is closed here as well, so a destroyed screen no longer receives updates.
        super.onDestroy();

        if (wsAppointment != null) {
            wsAppointment.disconnectWS();
        }
    }

    /**
     * Rebuilding the menu recounts the attachment badge after the dialog adds one.
     */
    @Override
    public void attachmentAdded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Maps a truck tyre position from 10 to 16 to the green letter view of its row. Any other
     * position returns 0, so findViewById finds no view and setTruckThreshold's catch absorbs the
     * failure.
     */
    private int getTruckTyreGreenLetterResourceId(int position) {
        switch (position) {
            case 16:
                return R.id.truck_tire_overview_spare_letter_green;
            case 15:
                return R.id.truck_tire_overview_interior_right_letter_green;
            case 14:
                return R.id.truck_tire_overview_interior_left_letter_green;
            case 13:
                return R.id.truck_tire_overview_exterior_right_letter_green;
            case 12:
                return R.id.truck_tire_overview_exterior_left_letter_green;
            case 11:
                return R.id.truck_tire_overview_right_letter_green;
            case 10:
                return R.id.truck_tire_overview_left_letter_green;
        }

        return 0;
    }

    /**
     * Same position mapping as the green letters, for the orange letter views.
     */
    private int getTruckTyreOrangeLetterResourceId(int position) {
        switch (position) {
            case 16:
                return R.id.truck_tire_overview_spare_letter_orange;
            case 15:
                return R.id.truck_tire_overview_interior_right_letter_orange;
            case 14:
                return R.id.truck_tire_overview_interior_left_letter_orange;
            case 13:
                return R.id.truck_tire_overview_exterior_right_letter_orange;
            case 12:
                return R.id.truck_tire_overview_exterior_left_letter_orange;
            case 11:
                return R.id.truck_tire_overview_right_letter_orange;
            case 10:
                return R.id.truck_tire_overview_left_letter_orange;
        }

        return 0;
    }

    /**
     * Same position mapping again, for the red letter views.
     */
    private int getTruckTyreRedLetterResourceId(int position) {
        switch (position) {
            case 16:
                return R.id.truck_tire_overview_spare_letter_red;
            case 15:
                return R.id.truck_tire_overview_interior_right_letter_red;
            case 14:
                return R.id.truck_tire_overview_interior_left_letter_red;
            case 13:
                return R.id.truck_tire_overview_exterior_right_letter_red;
            case 12:
                return R.id.truck_tire_overview_exterior_left_letter_red;
            case 11:
                return R.id.truck_tire_overview_right_letter_red;
            case 10:
                return R.id.truck_tire_overview_left_letter_red;
        }

        return 0;
    }

    /**
     * Handles the upload of a new car picture in two steps: the upload returns a URL, which is
     * then saved as the car's profile picture. The local file is deleted when the second step
     * succeeds or when either step fails.
     */
    private class PhotoCallback implements Callback<Envelope<Url>> {
        private RelativeLayout layout;
        private String path;
        private ProgressBar progress;

        private PhotoCallback(RelativeLayout layout, String path, ProgressBar progress) {
            this.layout = layout;
            this.path = path;
            this.progress = progress;
        }

        /**
         * Removes the local photo file; any exception from deleting is ignored.
         */
        void deleteImage() {
            try {
                new File(path).delete();
            } catch (Exception e) {
            }
        }

        /**
         * Shows an error, replaces the preview with a blank 1×1 bitmap, deletes the local file and
         * hides the spinner.
         */
        void failImage() {
            Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            ((ImageView) layout.findViewById(R.id.image)).setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));

            deleteImage();

            progress.setVisibility(View.GONE);
        }

        @Override
        public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response) {
            final Appointment appointment = ClaireApplication.getAppointment(self);
            Url url = response.body() == null ? null : response.body().getData(new Url());

            // A failed call, an empty URL or no stored appointment all count as failure; a 401
            // also opens the login dialog.
            if (!response.isSuccessful() || url == null || url.getUrl().equals("") || appointment == null) {
                failImage();

                if (response.code() == 401) {
                    new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                }

                return;
            }
            final String newImageUrl = url.getUrl();

            Map<String, Object> params = new HashMap<>();
            params.put("id", appointment.getCar_id());
            params.put("profile_picture", newImageUrl);
            // Saves the uploaded URL as the car's profile picture on the server.
            ClaireApplication.getClientV2(self).carUpdateRequest(params).enqueue(new Callback<Envelope<Car>>() {
                @Override
                public void onResponse(@NonNull Call<Envelope<Car>> call, @NonNull Response<Envelope<Car>> response) {
                    if (response.isSuccessful()) {
                        deleteImage();
                        progress.setVisibility(View.GONE);

                        final Appointment appointment = ClaireApplication.getAppointment(self);
                        if (appointment == null || self == null) {
                            return;
                        }

                        // The stored appointment gets the new URL only after the server accepts
                        // it, so a later rebuild downloads the new picture.
                        appointment.getCar().setProfile_picture(newImageUrl);
                        ClaireApplication.setAppointment(self, appointment);
                    } else {
                        failImage();

                        if (response.code() == 401) {
                            new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Envelope<Car>> call, @NonNull Throwable t) {
                    failImage();
                }
            });
        }

        @Override
        public void onFailure(Call<Envelope<Url>> call, Throwable t) {
            failImage();
        }
    }
}
