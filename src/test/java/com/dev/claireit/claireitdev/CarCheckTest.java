package com.dev.claireit.claireitdev;

import static com.dev.claireit.claireitdev.AppTestHost.logIn;
import static com.dev.claireit.claireitdev.AppTestHost.openChecklists;
import static com.dev.claireit.claireitdev.AppTestHost.next;
import static com.dev.claireit.claireitdev.AppTestHost.openAppointment;
import static com.dev.claireit.claireitdev.AppTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dev.claireit.claireitdev.activity.CarCheckActivity;
import com.dev.claireit.claireitdev.activity.CarChecklistsActivity;
import com.dev.claireit.claireitdev.activity.CarOverviewActivity;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.DashboardActivity;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.view.CarCheckGroupView;
import com.dev.claireit.claireitdev.view.CarCheckItemView;
import com.dev.claireit.claireitdev.view.CarCheckSolution;
import com.dev.claireit.claireitdev.view.CarCheckSpinner;
import com.dev.claireit.claireitdev.view.DatePickerView;
import com.dev.claireit.claireitdev.view.SignaturePadView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import backend.BackendServer;

/**
 * Checklists and car checks against the backend stand-in: picking a checklist, answering it page
 * by page, the car control, sending the results and the extra-parts checklist.
 */
@RunWith(RobolectricTestRunner.class)
public class CarCheckTest {
    /**
     * Read once when the class loads; with the current year Y, every date the tests enter is in Y
     * + 1, so it always lies in the future.
     */
    private static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;
    private final ClaireApplication app = (ClaireApplication) RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = AppTestHost.startBackend();
        // The app can see a camera and may use it without asking, so taking a photo leads straight
        // to the camera screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    // --- the user's way there ---

    private DashboardActivity dashboard() {
        // A mechanic's account; several tests rely on that role, for example that the intake
        // checklist is hidden.
        return logIn("monteur@vandijk.test", "Monteur#2024");
    }

    /** The checklist button showing the name on the selected tab. */
    private static Button checklist(CarChecklistsActivity lists, String name) {
        // Looks only at the buttons under R.id.checklist, that is, those of the selected tab;
        // every child is cast to Button.
        ViewGroup buttons = lists.findViewById(R.id.checklist);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(name)) return (Button) buttons.getChildAt(i);
        }
        // null means no button with that name, which the tests use to assert that a checklist is
        // absent.
        return null;
    }

    /** Picks "Car check" for the purpose "Replace wiper blades". */
    private CarCheckActivity startCarCheck(CarChecklistsActivity lists) {
        checklist(lists, "Car check").performClick();
        AlertDialog purpose = (AlertDialog) dialog(lists, "CheckPurposeDialog").getDialog();
        ((Spinner) purpose.findViewById(R.id.purpose_spinner)).setSelection(2);
        // A Spinner reports its selection through a posted callback, so the looper must run before
        // the button is pressed or the app would not yet know the purpose.
        idle();
        purpose.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // peek leaves the started intent queued, so next can build the activity from it.
        waitUntil("the car check", () -> shadowOf(lists).peekNextStartedActivity() != null);
        return next(lists, CarCheckActivity.class);
    }

    /** Logs in, opens 12-ABC-3, starts the car check and fills in the car control. */
    private CarCheckActivity carCheck() {
        CarCheckActivity check = startCarCheck(openChecklists(openAppointment(dashboard(), "12-ABC-3")));
        carControl(check);
        return check;
    }

    /** The km now, the next km and a next date in March next year. */
    private void carControl(CarCheckActivity check) {
        // The car check opens this dialog by itself. DatePicker months are zero-based, so month 2
        // further down is March, stored as -03-15.
        AlertDialog control = (AlertDialog) dialog(check, "CarControlDialog").getDialog();
        ((EditText) control.findViewById(R.id.current_km)).setText("45250");
        ((EditText) control.findViewById(R.id.next_km)).setText("60000");
        ((DatePicker) control.findViewById(R.id.next_date)).updateDate(NEXT_YEAR, 2, 15);
        control.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the km", () -> appointment().get("current_km").getAsInt() == 45250);
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Dialog fragments are added after the call that shows them, so the tag is awaited first;
        // a fragment that is not a DialogFragment fails the cast.
        waitUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void idle() {
        // Runs every task due now on the main looper without moving its clock, so delayed posts
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // --- the check's pages ---

    /** The nth question with this title on the page shown. */
    private static CarCheckGroupView question(CarCheckActivity check, String title, int nth) {
        // Only the page the ViewAnimator shows is searched; every child is taken as a
        // CarCheckGroupView.
        ViewGroup page = (ViewGroup) ((ViewAnimator) check.findViewById(R.id.carchecks)).getCurrentView();
        for (int i = 0; i < page.getChildCount(); i++) {
            CarCheckGroupView q = (CarCheckGroupView) page.getChildAt(i);
            // nth counts down over matching titles: with nth = 1, the first match compares 1 with
            // 0, fails and leaves nth at 0, so the second match is returned.
            if (q.mButton0.getText().toString().equals(title) && nth-- == 0) return q;
        }
        // The page title in the message shows which page was searched.
        throw new AssertionError("no question " + title + " on the page " + check.getTitle());
    }

    private static CarCheckGroupView question(CarCheckActivity check, String title) {
        return question(check, title, 0);
    }

    /** The input view of the question's first element. */
    private static View input(CarCheckGroupView q) {
        // The view at index 1 of the first item view; each test casts it to the kind that question
        // uses.
        return ((CarCheckItemView) q.mQuestionLayout.getChildAt(0)).getChildAt(1);
    }

    /** Opens the question with the status button, types the text and closes it with Done. */
    private static void answer(CarCheckGroupView q, View status, String text) {
        // The status button must come first, since it is the click that opens the question for
        // input.
        status.performClick();
        ((EditText) input(q)).setText(text);
        q.mDone.performClick();
    }

    /** "OK" (button 0) on every question of the page that is not answered yet. */
    private static void allOk(CarCheckActivity check) {
        ViewGroup page = (ViewGroup) ((ViewAnimator) check.findViewById(R.id.carchecks)).getCurrentView();
        for (int i = 0; i < page.getChildCount(); i++) {
            CarCheckGroupView q = (CarCheckGroupView) page.getChildAt(i);
            // Answered questions are skipped, so answers given before are not overwritten with OK.
            if (!q.question.isAnswered()) q.mButton0.performClick();
        }
    }

    private static void forward(CarCheckActivity check) {
        shadowOf(check).clickMenuItem(R.id.action_forward);
        // The page switch happens on the looper, so the next lookup sees the new page.
        idle();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // As in startCarCheck, the selection callback is posted and must run before the next step.
        idle();
    }

    /** Draws a stroke on the signature pad. */
    private static void sign(CarCheckGroupView q) {
        View pad = ((SignaturePadView) input(q)).signaturePad;
        // Views get no size without a layout pass under Robolectric, so the pad is measured and
        // laid out at 600 x 300 for the touches to fall inside it.
        pad.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 600, 300);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // Nine moves of 40 right and 20 down, 20 ms apart, go from (50, 50) to (410, 230); the up
        // event at 220 ms ends the stroke at (450, 250).
        for (int i = 1; i < 10; i++) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50 + i * 40, 50 + i * 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 450, 250, 0));
    }

    /** Taps the question's camera button and hands back a JPEG as the camera screen's result. */
    private static void takePhoto(CarCheckActivity check, CarCheckGroupView q) throws Exception {
        q.mImageButton.performClick();
        // The app starts the camera screen for a result and names in EXTRA_OUTPUT the file it
        // expects.
        Intent camera = shadowOf(check).getNextStartedActivityForResult().intent;
        String path = camera.getStringExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A real 40 x 30 JPEG at the app's path stands for the photo.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The reply carries the path and the _CALLER_ extra copied back from the request, which
        // the app uses to match the result to its question.
        shadowOf(check).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, path).putExtra("_CALLER_", camera.getStringExtra("_CALLER_")));
        idle();
    }

    /** OK on the pages of the car check and both signatures, then End: the upload dialog. */
    private static DialogFragment answerAndEnd(CarCheckActivity check) {
        // Three pages answered OK and passed, which leaves the signatures page showing.
        for (int page = 0; page < 3; page++) {
            allOk(check);
            forward(check);
        }
        sign(question(check, "Signature mechanic"));
        sign(question(check, "Signature customer"));
        shadowOf(check).clickMenuItem(R.id.action_end_carcheck);
        // Ending the check opens the upload dialog, returned for the caller to watch.
        return dialog(check, "UploadProgressDialog");
    }

    private static boolean shown(DialogFragment upload, int id) {
        return upload.getDialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the upload dialog offers the choice after sending, or its retry. */
    private static void waitForUpload(DialogFragment upload) {
        // Success shows go_back_to_section; a failed step shows the positive button, the retry.
        // Either one ends the wait.
        waitUntil("the end of the upload", () -> shown(upload, R.id.go_back_to_section)
                || ((AlertDialog) upload.getDialog()).getButton(Dialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
    }

    // --- the stand-in's data ---

    private JsonObject appointment() {
        return backend.getStore().find("appointments", "id", 1001);
    }

    /** The checks stored for appointment 1001. */
    private List<JsonObject> checks() {
        List<JsonObject> checks = new ArrayList<>();
        // Kept in the table's order; the tests take the last one as the newest.
        for (JsonObject c : backend.getStore().table("checks")) if (c.get("appointment_id").getAsInt() == 1001) checks.add(c);
        return checks;
    }

    private static JsonObject item(JsonObject check, String title, int nth) {
        for (JsonElement e : check.getAsJsonArray("question_items")) {
            // The same countdown over nth as in question, here over the stored results with that
            // title.
            if (e.getAsJsonObject().get("title").getAsString().equals(title) && nth-- == 0) return e.getAsJsonObject();
        }
        throw new AssertionError("no result for " + title);
    }

    private static String raw(JsonObject check, String title) {
        return item(check, title, 0).get("raw").getAsString();
    }

    private static String lastToast() {
        // The newest toast only; an earlier one shown in the same step is not seen.
        return ShadowToast.getTextOfLatestToast();
    }

    // --- the jobs ---

    @Test
    public void pickingAChecklistStartsItOnTheServer() {
        // One dashboard is used for both visits to the checklists further down.
        DashboardActivity dashboard = dashboard();
        CarChecklistsActivity lists = openChecklists(openAppointment(dashboard, "12-ABC-3"));

        // a mechanic sees the checklists active for mechanics, by type; the VW prefix of the VIN adds a brand tab
        TabLayout tabs = lists.findViewById(R.id.tabs);
        // Five tabs: the checklist types and, last, the brand tab.
        assertEquals(5, tabs.getTabCount());
        assertEquals("normal", tabs.getTabAt(0).getTag());
        // The badge on the first tab counts its checklists, here three.
        assertEquals(3, tabs.getTabAt(0).getBadge().getNumber());
        assertEquals("Volkswagen", tabs.getTabAt(4).getText().toString());
        assertNotNull(checklist(lists, "Tyre check"));
        assertNull("intake is not for mechanics", checklist(lists, "Intake"));
        // Warranty inspection is found only after its tab is selected, since checklist searches
        // the selected tab.
        tabs.getTabAt(4).select();
        assertNotNull(checklist(lists, "Warranty inspection"));
        // Back to the first tab so startCarCheck finds "Car check".
        tabs.getTabAt(0).select();

        CarCheckActivity check = startCarCheck(lists);
        // The extra that makes the car check open the car control dialog.
        assertTrue(check.getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_OPEN_CAR_DIALOG", false));
        // The status the appointment had before the start, 1, is passed on; the extra-parts test
        // shows it kept.
        assertEquals(1, check.getIntent().getIntExtra(CarChecklistsActivity.EXTRA_PREVIOUS_STATUS, 0));
        JsonObject a = appointment();
        assertEquals(10, a.get("appointment_status_identifier").getAsInt());
        assertEquals("monteur@vandijk.test", a.get("check_initiator_email").getAsString());
        assertEquals("the day planner assigns the work order", 1, a.get("assigned_mechanic_id").getAsInt());
        JsonArray history = a.getAsJsonArray("status_history");
        // The last history entry names checklist 5, the car check.
        assertEquals(5, history.get(history.size() - 1).getAsJsonObject().get("checklist_id").getAsInt());
        assertEquals("Replace wiper blades", ClaireApplication.getChecklist(app).getPurpose());

        // while the check runs, only its own checklist can be started (a test drive aside)
        CarChecklistsActivity again = openChecklists(openAppointment(dashboard, "12-ABC-3"));
        // Opening the same car again finds Car check but not Tyre check.
        assertNotNull(checklist(again, "Car check"));
        assertNull(checklist(again, "Tyre check"));
    }

    @Test
    public void theCheckIsAnsweredPageByPage() throws Exception {
        CarCheckActivity check = carCheck();

        // Exterior is the first page.
        assertEquals("Exterior", check.getTitle().toString());
        CarCheckGroupView damage = question(check, "Bodywork damage");
        answer(damage, damage.mButton2, "Front bumper");
        // The copy button adds a second question with the same title, answered below as match
        // number 1 and stored as its own result.
        damage.mButtonCopy.performClick();
        CarCheckGroupView copy = question(check, "Bodywork damage", 1);
        answer(copy, copy.mButton1, "Left door");
        question(check, "Windscreen").mButton0.performClick();
        forward(check);

        assertEquals("Measurements", check.getTitle().toString());
        CarCheckGroupView pads = question(check, "Brake pads front");
        pads.mButton3.performClick();
        // the units wheel of the thickness: typed into the wheel's own field, then left
        NumberPicker units = ((CarCheckSpinner) input(pads)).digitPickerList.get(1);
        // The wheel's text field is the framework's numberpicker_input view, looked up by its
        // Android id.
        EditText wheel = units.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        wheel.requestFocus();
        wheel.setText("2");
        // NumberPicker takes over typed text when its field loses focus; without requestFocus and
        // clearFocus the 2 would not be set. It is stored as "2.0 mm".
        wheel.clearFocus();
        pads.mDone.performClick();
        // Status 1 with the text "11".
        answer(question(check, "Battery"), question(check, "Battery").mButton1, "11");
        CarCheckGroupView spare = question(check, "Spare wheel");
        spare.mButton1.performClick();
        // Spinner position 1 is stored as "No".
        select((Spinner) input(spare), 1);
        spare.mDone.performClick();
        CarCheckGroupView wipers = question(check, "Wiper blades");
        wipers.mButton2.performClick();
        select(input(wipers).findViewById(R.id.spinner), 1);
        // Two picks in the same spinner, 1 and then 3; the stored raw text holds both, "Front left
        // Rear".
        select(input(wipers).findViewById(R.id.spinner), 3);
        wipers.mDone.performClick();

        // back to the first page and forward again: the answers stay
        check.onBackPressed();
        assertEquals("Exterior", check.getTitle().toString());
        assertEquals("Front bumper", ((TextView) input(question(check, "Bodywork damage"))).getText().toString());
        // Two forwards, passing through Measurements again, reach the Advice page.
        forward(check);
        assertEquals("Measurements", check.getTitle().toString());
        forward(check);

        assertEquals("Advice", check.getTitle().toString());
        // Zero-based month 5 is June, so the stored date reads 01-06- and the next year.
        CarCheckGroupView date = question(check, "Next brake fluid change");
        date.mButton1.performClick();
        ((DatePickerView) input(date)).datePicker.updateDate(NEXT_YEAR, 5, 1);
        date.mDone.performClick();
        CarCheckGroupView fluid = question(check, "Brake fluid");
        fluid.mButton2.performClick();
        // Type, value and unit make up the solution; a value is stored only once all three are
        // chosen.
        select(((CarCheckSolution) input(fluid)).mType, 1);
        assertFalse("no solution before all three are chosen",
                ((CarCheckItemView) fluid.mQuestionLayout.getChildAt(0)).getResult().containsKey("solution_value"));
        select(((CarCheckSolution) input(fluid)).mValue, 2);
        select(((CarCheckSolution) input(fluid)).mUnit, 1);
        // With type 1, value 2 and unit 1, the stored solution reads "Replace 1 litre".
        fluid.mDone.performClick();
        CarCheckGroupView odometer = question(check, "Photo of the odometer");
        odometer.mButton1.performClick();
        takePhoto(check, odometer);
        // The photo is uploaded in the background; the question holds its url only after that.
        waitUntil("the photo's upload", () -> odometer.images.size() == 1);
        odometer.mDone.performClick();
        // The video question is answered OK, with no video.
        question(check, "Video of the engine sound").mButton0.performClick();
        forward(check);

        assertEquals("Signatures", check.getTitle().toString());
        sign(question(check, "Signature mechanic"));
        sign(question(check, "Signature customer"));
        shadowOf(check).clickMenuItem(R.id.action_end_carcheck);
        DialogFragment upload = dialog(check, "UploadProgressDialog");
        waitForUpload(upload);
        // After sending, the detail page button leads to the car overview.
        upload.getDialog().findViewById(R.id.detail_page_button).performClick();
        idle();
        assertEquals(CarOverviewActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());

        JsonObject stored = checks().get(checks().size() - 1);
        assertEquals(5, stored.get("checklist_id").getAsInt());
        // Thirteen results, the copied question counted as its own.
        assertEquals(13, stored.getAsJsonArray("question_items").size());
        assertEquals("Front bumper", raw(stored, "Bodywork damage"));
        assertEquals(2, item(stored, "Bodywork damage", 0).get("status").getAsInt());
        assertEquals("the copy", "Left door", item(stored, "Bodywork damage", 1).get("raw").getAsString());
        assertEquals(0, item(stored, "Windscreen", 0).get("status").getAsInt());
        assertEquals("2.0 mm", raw(stored, "Brake pads front"));
        assertEquals("11", raw(stored, "Battery"));
        assertEquals("No", raw(stored, "Spare wheel"));
        assertEquals("Front left Rear", raw(stored, "Wiper blades"));
        assertEquals("01-06-" + NEXT_YEAR, raw(stored, "Next brake fluid change"));
        JsonObject solution = item(stored, "Brake fluid", 0);
        assertEquals("Replace 1 litre", solution.get("solution_type").getAsString() + " " + solution.get("solution_value").getAsString()
                + " " + solution.get("solution_unit").getAsString());
        // The raw value of a photo question is the time it was taken.
        assertFalse("the time the photo was taken", raw(stored, "Photo of the odometer").isEmpty());
        // The stored url is the one the question got from the photo's upload.
        assertEquals(odometer.images.get(0), item(stored, "Photo of the odometer", 0).getAsJsonArray("images").get(0).getAsJsonObject().get("url").getAsString());
        assertEquals("the signature's upload", 1, item(stored, "Signature customer", 0).getAsJsonArray("images").size());
    }

    @Test
    public void anAfternoonTimestampKeepsItsHour() {
        CarCheckActivity check = carCheck();
        // Two pages answered OK reach the page with the odometer photo.
        for (int page = 0; page < 2; page++) {
            allOk(check);
            forward(check);
        }
        CarCheckGroupView odometer = question(check, "Photo of the odometer");
        odometer.mButton1.performClick();
        // closed in a zone where it is three in the afternoon now
        TimeZone zone = TimeZone.getDefault();
        // The UTC hour at this moment decides the zone.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is ((51 - utcHour) mod 24) - 12 hours, which always makes it 15:00 there. UTC
        // 10 gives 41 mod 24 = 17, minus 12 = GMT+5, and 10 + 5 = 15; UTC 3 gives 0 - 12 = GMT-12,
        // and 3 - 12 = 15 on the day before.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (51 - utcHour) % 24 - 12)));
        try {
            odometer.mDone.performClick();
        } finally {
            TimeZone.setDefault(zone);
        }
        String taken = ((CarCheckItemView) odometer.mQuestionLayout.getChildAt(0)).result;
        // The first two characters must be an hour of 13 or more; a 12-hour clock would give 03
        // and fail.
        assertTrue(taken, Integer.parseInt(taken.substring(0, 2)) >= 13);
    }

    @Test
    public void theCarControlHandsOnTheKmAndTheNextDate() {
        CarCheckActivity check = startCarCheck(openChecklists(openAppointment(dashboard(), "12-ABC-3")));
        AlertDialog control = (AlertDialog) dialog(check, "CarControlDialog").getDialog();
        // The dialog shows the km the dealer system knows, 45210.
        assertEquals("the km known to the DMS", "45210", ((EditText) control.findViewById(R.id.dms_km)).getText().toString());
        ((EditText) control.findViewById(R.id.current_km)).setText("45250");
        ((EditText) control.findViewById(R.id.next_km)).setText("40000");
        ((DatePicker) control.findViewById(R.id.next_date)).updateDate(NEXT_YEAR, 2, 15);
        // A next km of 40000, below the current 45250, is refused with a toast.
        control.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(check.getString(R.string.error_next_km_less_current), lastToast());
        assertTrue("the dialog stays for a correction", control.isShowing());

        ((EditText) control.findViewById(R.id.next_km)).setText("60000");
        // With 60000 the dialog closes and the values are sent.
        control.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(control.isShowing());
        waitUntil("the km", () -> appointment().get("current_km").getAsInt() == 45250);
        assertEquals(60000, appointment().get("next_km").getAsInt());
        // The date is stored at midnight UTC; zero-based month 2 gives -03-.
        assertEquals(NEXT_YEAR + "-03-15T00:00:00Z", appointment().get("next_date").getAsString());
        // The app's own copy of the appointment holds the new km too.
        assertEquals(45250, ClaireApplication.getAppointment(app).getCurrent_km());
    }

    @Test
    public void sendingStoresTheCheckAndOpensTheChoice() {
        CarCheckActivity check = carCheck();
        DialogFragment upload = answerAndEnd(check);
        waitForUpload(upload);

        // All three ticks: connection, pictures and check.
        assertTrue(shown(upload, R.id.connectionChecked) && shown(upload, R.id.pictureChecked) && shown(upload, R.id.checkChecked));
        // Two of two pictures: just the signatures, since every other answer was OK.
        assertEquals(String.format(check.getString(R.string.uploading_pictures), "2", "2"),
                ((TextView) upload.getDialog().findViewById(R.id.textPictures)).getText().toString());
        assertEquals("both signatures", 2, backend.getStore().table("files").size());
        JsonObject stored = checks().get(checks().size() - 1);
        assertEquals("Replace wiper blades", stored.get("purpose").getAsString());
        // The check is tied to intervention 5002.
        assertEquals(5002, stored.get("intervention_id").getAsInt());
        assertEquals("car check done", 2, appointment().get("appointment_status_identifier").getAsInt());
        // The second intervention's pin history ends with a note that this checklist was
        // completed.
        JsonArray pins = appointment().getAsJsonArray("interventions").get(1).getAsJsonObject().getAsJsonArray("pin_history");
        assertEquals(check.getString(R.string.pin_check_completed) + " Car check", pins.get(pins.size() - 1).getAsJsonObject().get("note").getAsString());
        // After a successful upload the saved progress is removed.
        assertFalse("the saved state is deleted", ProgressHelper.GetSavedStateFile(app, 1001).exists());

        // "New check" leads back to the checklists.
        upload.getDialog().findViewById(R.id.new_check_button).performClick();
        idle();
        CarChecklistsActivity lists = next(check, CarChecklistsActivity.class);
        waitUntil("the checklists", () -> checklist(lists, "Car check") != null);
        // A done checklist's button stays visible but has no click listener.
        assertFalse("the car check is done", checklist(lists, "Car check").hasOnClickListeners());
        assertTrue(checklist(lists, "Quick check").hasOnClickListeners());
    }

    @Test
    public void theExtraPartsChecklistRunsThroughTheSameScreens() {
        CarOverviewActivity overview = openAppointment(dashboard(), "12-ABC-3");
        // the entry does nothing until the extra parts checklist has arrived
        waitUntil("the extra parts check", () -> {
            shadowOf(overview).clickMenuItem(R.id.action_extra_parts);
            return shadowOf(overview).peekNextStartedActivity() != null;
        });
        CarCheckActivity check = next(overview, CarCheckActivity.class);

        assertEquals("Extra parts", check.getTitle().toString());
        // This checklist skips the car control.
        assertNull("no car control", check.getSupportFragmentManager().findFragmentByTag("CarControlDialog"));
        // Its default status answers Floor mats before any click.
        assertTrue("the default status answers it", question(check, "Floor mats").question.isAnswered());
        CarCheckGroupView flaps = question(check, "Mud flaps");
        flaps.mButton1.performClick();
        // Spinner position 1 is stored as "Rear".
        select((Spinner) input(flaps), 1);
        flaps.mDone.performClick();
        shadowOf(check).clickMenuItem(R.id.action_end_carcheck);
        DialogFragment upload = dialog(check, "UploadProgressDialog");
        waitForUpload(upload);
        // After extra parts there is no new check button.
        assertFalse("no new check after extra parts", shown(upload, R.id.new_check_button));
        upload.getDialog().findViewById(R.id.home_button).performClick();
        idle();
        assertTrue("back to the dashboard", check.isFinishing());

        JsonObject stored = checks().get(checks().size() - 1);
        assertEquals(10, stored.get("checklist_id").getAsInt());
        // The stored check asks for no status change.
        assertTrue(stored.get("no_status_update").getAsBoolean());
        JsonObject mats = item(stored, "Floor mats", 0);
        assertEquals(2, mats.get("status").getAsInt());
        assertEquals("FM-2210", mats.get("raw").getAsString());
        // The answer carries a default image, which ends in floor_mats.jpg.
        assertTrue(mats.getAsJsonArray("images").get(0).getAsJsonObject().get("url").getAsString().endsWith("floor_mats.jpg"));
        assertEquals("Rear", raw(stored, "Mud flaps"));
        // The appointment keeps status 1, as the flag asked.
        assertEquals("the status stays", 1, appointment().get("appointment_status_identifier").getAsInt());
    }

    // --- rules and error paths ---

    @Test
    public void anUnansweredQuestionStopsTheMoveForward() throws Exception {
        CarChecklistsActivity lists = openChecklists(openAppointment(dashboard(), "12-ABC-3"));
        ((TabLayout) lists.findViewById(R.id.tabs)).getTabAt(3).select();
        // A test drive starts straight away, with no purpose dialog.
        checklist(lists, "Test drive").performClick();
        waitUntil("the test drive", () -> shadowOf(lists).peekNextStartedActivity() != null);
        CarCheckActivity check = next(lists, CarCheckActivity.class);

        CarCheckGroupView mileage = question(check, "Mileage of the test drive");
        mileage.mButton1.performClick();
        // Done without a photo is refused first.
        mileage.mDone.performClick();
        assertEquals(check.getString(R.string.add_at_least_one_pic), lastToast());
        takePhoto(check, mileage);
        waitUntil("the photo's upload", () -> mileage.images.size() == 1);
        // With a photo but no text, Done is refused again.
        mileage.mDone.performClick();
        assertEquals(check.getString(R.string.answer_the_question), lastToast());
        ((EditText) input(mileage)).setText("12");
        mileage.mDone.performClick();
        assertTrue(mileage.question.isAnswered());

        shadowOf(check).clickMenuItem(R.id.action_end_carcheck);
        // Ending with other questions open is refused with a toast, and no upload dialog appears.
        assertEquals(check.getString(R.string.answer_all_question), lastToast());
        assertNull(check.getSupportFragmentManager().findFragmentByTag("UploadProgressDialog"));
    }

    @Test
    public void theSavedStateSurvivesAClosedAndReopenedCheck() {
        DashboardActivity dashboard = dashboard();
        CarCheckActivity check = startCarCheck(openChecklists(openAppointment(dashboard, "12-ABC-3")));
        carControl(check);
        CarCheckGroupView damage = question(check, "Bodywork damage");
        answer(damage, damage.mButton3, "Rear bumper");
        // One answer is enough to write the saved state for appointment 1001.
        assertTrue(ProgressHelper.GetSavedStateFile(app, 1001).exists());

        // the app is closed without finishing the check; the dashboard opens the car again
        CarOverviewActivity overview = openAppointment(dashboard, "12-ABC-3");
        // The resume offer is taken to be the showing AlertDialog with a neutral button; its
        // positive button resumes.
        waitUntil("the offer to resume", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        CarCheckActivity reopened = next(overview, CarCheckActivity.class);

        CarCheckGroupView restored = question(reopened, "Bodywork damage");
        // The restored question shows status button 3 and its text, while the untouched Windscreen
        // stays open.
        assertEquals(3, restored.selectedBtn);
        assertTrue(restored.question.isAnswered());
        assertEquals("Rear bumper", ((TextView) input(restored)).getText().toString());
        assertFalse(question(reopened, "Windscreen").question.isAnswered());
    }

    @Test
    public void aFailedUploadStepKeepsTheResultsForTheRetry() {
        CarCheckActivity check = carCheck();
        // the office switches the checklist off while the mechanic works
        backend.getStore().find("checklists", "id", 5).addProperty("active", false);
        DialogFragment upload = answerAndEnd(check);
        waitForUpload(upload);

        assertTrue(shown(upload, R.id.pictureChecked) && shown(upload, R.id.checkFailed));
        // Nothing is stored and the saved state stays on the tablet for the retry.
        assertTrue(checks().isEmpty());
        assertTrue("the results stay on the tablet", ProgressHelper.GetSavedStateFile(app, 1001).exists());
        ((AlertDialog) upload.getDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        DialogFragment details = dialog(check, "UploadErrorDialog");
        assertTrue(((TextView) details.getDialog().findViewById(R.id.request)).getText().toString().contains("/api/v2/checks/create"));
        assertTrue(((TextView) details.getDialog().findViewById(R.id.response)).getText().toString().contains("checklist 5 not found"));
        ((AlertDialog) details.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // With the checklist active again, the retry button sends once more.
        backend.getStore().find("checklists", "id", 5).addProperty("active", true);
        ((AlertDialog) upload.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the retry", () -> shown(upload, R.id.go_back_to_section));
        assertEquals(1, checks().size());
        // The files table still holds two entries, so the signatures from the first attempt were
        // not uploaded again.
        assertEquals("the signatures are not sent twice", 2, backend.getStore().table("files").size());
        // Once the retry succeeds, the saved state is removed.
        assertFalse(ProgressHelper.GetSavedStateFile(app, 1001).exists());
    }

    @Test
    public void tooManyAssignedAppointmentsKeepTheChecklistClosed() {
        // Ten copies of appointment 1005, with ids 3001 to 3010, all assigned to mechanic 1.
        for (int id = 3001; id <= 3010; id++) {
            JsonObject other = backend.getStore().find("appointments", "id", 1005).deepCopy();
            other.addProperty("id", id);
            other.addProperty("assigned_mechanic_id", 1);
            backend.getStore().add("appointments", other);
        }
        // The mechanic's own appointment 1001 is assigned to them too.
        appointment().addProperty("assigned_mechanic_id", 1);
        // Logging in comes after the seeding, so the dashboard loads the extra appointments.
        DashboardActivity dashboard = dashboard();

        CarChecklistsActivity others = openChecklists(openAppointment(dashboard, "G-123-BB"));
        checklist(others, "Car check").performClick();
        // Another car's checklist is refused with a toast, and no purpose dialog appears.
        waitUntil("the refusal", () -> others.getString(R.string.too_many_assigned_appointments).equals(lastToast()));
        assertNull(others.getSupportFragmentManager().findFragmentByTag("CheckPurposeDialog"));

        // the mechanic's own appointment is not held back
        CarChecklistsActivity own = openChecklists(openAppointment(dashboard, "12-ABC-3"));
        checklist(own, "Car check").performClick();
        // On the mechanic's own appointment, dialog waits for the purpose dialog, so the checklist
        // still opens.
        dialog(own, "CheckPurposeDialog");
    }
}
