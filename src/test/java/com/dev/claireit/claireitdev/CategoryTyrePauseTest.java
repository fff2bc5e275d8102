/*
 * Drives the app's screens under Robolectric against a backend started fresh for each test, then
 * checks what the backend's store holds after the user's actions. The helpers model the user's
 * path: logging in, opening an appointment, picking a checklist through start, and finding
 * questions and categories by their visible titles. Other helpers feed spinner and number picker
 * input, and hand camera or category results back to the calling screen by hand. The pause and
 * resume helpers push a check back to the overview through the pause menu item and its dialogs,
 * and the store helpers read appointments, stored checks and Base64 progress files back. Every
 * test starts from the state setUp creates, and tearDown shuts the backend down afterwards.
 */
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
import android.provider.MediaStore;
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
import com.dev.claireit.claireitdev.activity.CarCheckCategoryActivity;
import com.dev.claireit.claireitdev.activity.CarCheckCategoryListActivity;
import com.dev.claireit.claireitdev.activity.CarChecklistsActivity;
import com.dev.claireit.claireitdev.activity.CarOverviewActivity;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.DashboardActivity;
import com.dev.claireit.claireitdev.activity.FinalCheckActivity;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.util.StateInputStream;
import com.dev.claireit.claireitdev.view.CarCheckCategoryView;
import com.dev.claireit.claireitdev.view.CarCheckGroupView;
import com.dev.claireit.claireitdev.view.CarCheckHeavyVanTyreGroupView;
import com.dev.claireit.claireitdev.view.CarCheckItemView;
import com.dev.claireit.claireitdev.view.CarCheckTruckTyreGroupView;
import com.dev.claireit.claireitdev.view.CarCheckTyreGroupView;
import com.dev.claireit.claireitdev.view.FinalCheckItem;
import com.dev.claireit.claireitdev.view.HeavyVanTyreDropdownView;
import com.dev.claireit.claireitdev.view.TruckTyreDropdownView;
import com.dev.claireit.claireitdev.view.TyreDropdownView;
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

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;
import backend.Store;

/**
 * Checks by category, tyre checks, pausing and resuming a check, against the backend stand-in:
 * the category list and its categories, the car, truck and heavy-van tyre groups with the tyre
 * catalogue, the pause dialogs and the ways back into a paused or saved check.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTyrePauseTest {
    /**
     * Application instance Robolectric creates for the test; its shadow receives the camera
     * feature and permission, and it is passed to ProgressHelper to find the tablet's saved-state
     * file for an appointment.
     */
    private final ClaireApplication app = (ClaireApplication) RuntimeEnvironment.getApplication();
    /**
     * Replaced in every setUp; all store lookups below read through it, so it must exist before
     * any helper touches data.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        // A new backend per test keeps the rows one test adds or removes (unfinished checks,
        // files, tyres) out of the next test.
        backend = AppTestHost.startBackend();
        // Camera feature and permission are set before any screen starts, because takePhoto
        // expects the question's camera button to start an activity for result.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after failing tests too, so the next setUp can start its own backend.
        backend.shutdown();
    }

    // --- the user's way there ---

    private static DashboardActivity mechanic() {
        // Every test logs in with the same mechanic account; the returned dashboard is where
        // openAppointment starts.
        return logIn("monteur@vandijk.test", "Monteur#2024");
    }

    /** The checklist button showing the name on the selected tab. */
    private static Button checklist(CarChecklistsActivity lists, String name) {
        // Searches only the buttons currently in the checklist container, that is, those of the
        // selected tab.
        ViewGroup buttons = lists.findViewById(R.id.checklist);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Matches the exact button text and casts each child to Button, so any other child
            // type in the container throws ClassCastException.
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(name)) return (Button) buttons.getChildAt(i);
        }
        // Failing here with the name makes a renamed or hidden checklist show up at once instead
        // of as a later null.
        throw new AssertionError("no checklist " + name);
    }

    /** Picks the checklist (with the first purpose when it asks for one) and returns its screen. */
    private static <T extends Activity> T start(CarOverviewActivity overview, String name, Class<T> type) {
        CarChecklistsActivity lists = openChecklists(overview);
        checklist(lists, name).performClick();
        // A click either starts the checklist's screen directly or first shows the purpose dialog,
        // so the wait ends on whichever of the two comes first.
        waitUntil(name, () -> shadowOf(lists).peekNextStartedActivity() != null
                || lists.getSupportFragmentManager().findFragmentByTag("CheckPurposeDialog") != null);
        DialogFragment purpose = (DialogFragment) lists.getSupportFragmentManager().findFragmentByTag("CheckPurposeDialog");
        // Only checklists that ask for a purpose show this fragment; its positive button accepts
        // the preselected first purpose, and the second wait then covers the screen starting
        // afterwards.
        if (purpose != null) {
            ((AlertDialog) purpose.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            waitUntil(name, () -> shadowOf(lists).peekNextStartedActivity() != null);
        }
        // Both waits above ensure a started activity is queued on lists before next is asked for
        // the expected screen class.
        return next(lists, type);
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // The tagged fragment can appear later than the action that triggers it, so it is polled
        // first; the cast assumes the fragment under the tag is a DialogFragment.
        waitUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static AlertDialog latestDialog() {
        // Robolectric keeps the latest dialog across screens, so this can return an older dialog;
        // callers that care check isShowing or the message text.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work such as selection callbacks
        // and delivered results is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // --- questions and categories ---

    /** The question with this title on the check's page. */
    private static CarCheckGroupView question(CarCheckActivity check, String title) {
        // A check screen shows one page of the ViewAnimator at a time; only the questions of the
        // current page are searched.
        return question((ViewGroup) ((ViewAnimator) check.findViewById(R.id.carchecks)).getCurrentView(), title);
    }

    private static CarCheckGroupView question(CarCheckCategoryActivity category, String title) {
        return question((ViewGroup) category.findViewById(R.id.questiongroup), title);
    }

    private static CarCheckGroupView question(ViewGroup questions, String title) {
        for (int i = 0; i < questions.getChildCount(); i++) {
            // Every child of the container is cast to CarCheckGroupView, so the container must
            // hold nothing else.
            CarCheckGroupView q = (CarCheckGroupView) questions.getChildAt(i);
            // The title is read from mButton0 and compared exactly; the first match wins.
            if (q.mButton0.getText().toString().equals(title)) return q;
        }
        throw new AssertionError("no question " + title);
    }

    /** The input view of the question's first element. */
    private static View input(CarCheckGroupView q) {
        // The input sits at index 1 of the first item view; callers cast it to what the question
        // uses, an EditText or a Spinner.
        return ((CarCheckItemView) q.mQuestionLayout.getChildAt(0)).getChildAt(1);
    }

    private static CarCheckCategoryView category(CarCheckCategoryListActivity list, String name) {
        ViewGroup categories = list.findViewById(R.id.categories);
        for (int i = 0; i < categories.getChildCount(); i++) {
            // Same exact-match search as for questions, over the category rows of the list.
            CarCheckCategoryView c = (CarCheckCategoryView) categories.getChildAt(i);
            if (c.mButton0.getText().toString().equals(name)) return c;
        }
        throw new AssertionError("no category " + name);
    }

    /** Taps the category and returns the screen it opens for its result. */
    private static CarCheckCategoryActivity open(CarCheckCategoryListActivity list, String name) {
        // The category screen is started for a result; idle lets the start request be queued
        // before next reads it, and back returns the result later by hand.
        category(list, name).mButton0.performClick();
        idle();
        return next(list, CarCheckCategoryActivity.class);
    }

    /** Goes back from the category and hands its result to the list. */
    private static void back(CarCheckCategoryListActivity list, CarCheckCategoryActivity category) {
        // Back on the category sets its result code and intent; Robolectric does not pass them to
        // the list by itself.
        category.onBackPressed();
        // Taking the started-for-result intent gives the original request, so receiveResult can
        // pair the category's result with the list's request.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(intent, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
        // Lets the list process the result, so the category row's selectedBtn is updated before
        // the caller asserts on it.
        idle();
    }

    /** In the Lights category: Headlights OK, Brake lights "Not OK" with the given status button. */
    private static CarCheckCategoryActivity answerLights(CarCheckCategoryListActivity list, int status) {
        CarCheckCategoryActivity lights = open(list, "Lights");
        question(lights, "Headlights").mButton0.performClick();
        CarCheckGroupView brake = question(lights, "Brake lights");
        (status == 3 ? brake.mButton3 : brake.mButton2).performClick();
        // Position 1 of the follow-up spinner is the answer stored as "Not OK" in the uploaded
        // check and shown again after a resume.
        select((Spinner) input(brake), 1);
        return lights;
    }

    private static void select(Spinner spinner, int position) {
        // setSelection alone posts its callbacks, so idle follows to run the listeners before
        // anything reads the new state.
        spinner.setSelection(position);
        idle();
    }

    /** Selects the item showing the value. */
    private static void pick(Spinner spinner, String value) {
        // Compares each item's toString, so it works whatever the adapter's item type is.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(value)) {
                select(spinner, i);
                return;
            }
        }
        // The failure lists every item shown, which makes a catalogue filter that left the wanted
        // value out visible.
        throw new AssertionError("no " + value + " in " + items(spinner));
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    /** Types the digit into the number picker as a user does. */
    private static void turn(NumberPicker picker, int digit) {
        // The picker's text field has a framework id looked up at run time; it is null if the
        // platform has no such id.
        EditText typed = picker.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        typed.requestFocus();
        typed.setText(String.valueOf(digit));
        // Dropping focus makes NumberPicker parse and commit the typed text, the same path a
        // user's typed entry takes.
        typed.clearFocus();
        idle();
    }

    /** Taps the question's camera button and hands back a JPEG as the camera screen's result. */
    private static void takePhoto(Activity activity, CarCheckGroupView q) throws Exception {
        // The app names the target file in EXTRA_OUTPUT of the intent it starts for the photo; the
        // test writes the image there itself.
        q.mImageButton.performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        String path = camera.getStringExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A 40 by 30 bitmap at quality 90 keeps the file small; only a readable JPEG at the
            // path matters for the upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK is returned with the same path and the _CALLER_ extra copied unchanged from
        // the request intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, path).putExtra("_CALLER_", camera.getStringExtra("_CALLER_")));
        idle();
    }

    // --- pausing and resuming ---

    /** Confirms the pause from the menu and waits until the dialog has gone back to the overview. */
    private static CarOverviewActivity pause(FragmentActivity check, String dialogTag) {
        // The menu item first shows a plain confirmation dialog; its positive button starts the
        // pause, after which the fragment with dialogTag must appear.
        shadowOf(check).clickMenuItem(R.id.action_pause_check);
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waiting for the tagged fragment confirms the pause dialog opened on this screen before
        // the clock is advanced.
        dialog(check, dialogTag);
        // the dialog closes 1.3 s after the pause is stored
        waitUntil("the overview", () -> {
            // The clock is advanced in 200 ms steps, each of which also runs due tasks; with the
            // 1.3 s delay this takes at least seven steps before the overview can start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(check).peekNextStartedActivity() != null;
        });
        // The pause ends on the overview, returned so callers can open the checklists again.
        return next(check, CarOverviewActivity.class);
    }

    /** Page by page, the car check of 12-ABC-3 with the damage at the left door, paused. */
    private static CarOverviewActivity pausedCarCheck() {
        // Appointment 12-ABC-3 with the Car check, which the pause test finds stored as checklist
        // 5.
        CarCheckActivity check = start(openAppointment(mechanic(), "12-ABC-3"), "Car check", CarCheckActivity.class);
        // The car control dialog is dismissed unanswered, so no km values are saved in this path.
        dialog(check, "CarControlDialog").dismiss();
        CarCheckGroupView damage = question(check, "Bodywork damage");
        // mButton2 marks damage and shows the text input filled in next; the pause test looks for
        // this text in the progress file.
        damage.mButton2.performClick();
        ((EditText) input(damage)).setText("Left door");
        // Closing the question with mDone before pausing, like the category tests do.
        damage.mDone.performClick();
        return pause(check, "PauseCheckDialog");
    }

    /** Answers yes to the question whether to resume the paused check of the checklist. */
    private static void resume(CarChecklistsActivity lists, String name) {
        checklist(lists, name).performClick();
        // Another dialog can be the latest one, so the wait also requires the message to equal
        // resume_check before the positive button is pressed.
        waitUntil("the question to resume", () -> latestDialog() != null && latestDialog().isShowing()
                && ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().equals(lists.getString(R.string.resume_check)));
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** The overview's offer to resume the check saved on the tablet, once it shows. */
    private static AlertDialog offer() {
        // A neutral button tells the offer apart from the plain dialogs waited on elsewhere; its
        // positive button reopens the check saved on the tablet.
        waitUntil("the offer to resume", () -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().getButton(Dialog.BUTTON_NEUTRAL) != null);
        return latestDialog();
    }

    // --- the stand-in's data ---

    private JsonObject appointment(int id) {
        // Each call reads the store again, so a waitUntil on it sees updates the app makes later.
        return backend.getStore().find("appointments", "id", id);
    }

    private JsonObject lastCheck() {
        List<JsonObject> checks = backend.getStore().table("checks");
        // The most recently added check row is taken as the one just uploaded; with no checks
        // stored, get(-1) throws.
        return checks.get(checks.size() - 1);
    }

    private static JsonObject item(JsonObject check, String group, String title) {
        for (JsonElement e : check.getAsJsonArray("question_items")) {
            JsonObject item = e.getAsJsonObject();
            // Group and title are matched together because titles such as Axle 1 Left occur in
            // both the truck and the heavy van group.
            if (item.get("group_name").getAsString().equals(group) && item.get("title").getAsString().equals(title)) return item;
        }
        throw new AssertionError("no result for " + group + " / " + title);
    }

    private static List<String> titles(JsonObject check) {
        List<String> titles = new ArrayList<>();
        // Titles are collected in stored order, so equality with a list also checks the order of
        // the results.
        for (JsonElement e : check.getAsJsonArray("question_items")) titles.add(e.getAsJsonObject().get("title").getAsString());
        return titles;
    }

    /** The stored file with this URL, as the map the progress file holds. */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> progressFile(String url) throws Exception {
        for (JsonObject file : backend.getStore().table("files")) {
            if (file.get("url").getAsString().equals(url)) {
                // Files are stored as Base64 text; the decoded bytes are read back through
                // StateInputStream.
                byte[] bytes = Base64.getDecoder().decode(file.get("content").getAsString());
                try (StateInputStream in = new StateInputStream(new ByteArrayInputStream(bytes))) {
                    // The unchecked cast assumes a HashMap at the top of the stream; any other
                    // object makes it fail with ClassCastException.
                    return (HashMap<String, Object>) in.readObject();
                }
            }
        }
        throw new AssertionError("no file " + url);
    }

    // --- the jobs ---

    @Test
    public void theCategoriesAreAnsweredOneByOneAndSentTogether() throws Exception {
        // Quick check opens the category list rather than the paged check screen.
        CarCheckCategoryListActivity list = start(openAppointment(mechanic(), "12-ABC-3"), "Quick check", CarCheckCategoryListActivity.class);
        AlertDialog control = (AlertDialog) dialog(list, "CarControlDialog").getDialog();
        ((EditText) control.findViewById(R.id.current_km)).setText("45250");
        ((EditText) control.findViewById(R.id.next_km)).setText("60000");
        ((DatePicker) control.findViewById(R.id.next_date)).updateDate(2031, 2, 15);
        // Confirming saves the km to the appointment; waiting for current_km 45250 on appointment
        // 1001 proves the save reached the server before categories are answered.
        control.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the km", () -> appointment(1001).get("current_km").getAsInt() == 45250);
        // -1 means no status chosen for the category yet.
        assertEquals(-1, category(list, "Lights").selectedBtn);

        // the category's answers and photo come back into the list, which shows the worst status
        CarCheckCategoryActivity lights = answerLights(list, 3);
        assertEquals("Lights", lights.getTitle().toString());
        CarCheckGroupView brake = question(lights, "Brake lights");
        takePhoto(lights, brake);
        // The upload runs in the background; images then holds the URL that the stored check must
        // carry for this result.
        waitUntil("the photo's upload", () -> brake.images.size() == 1);
        brake.mDone.performClick();
        back(list, lights);
        // The row shows 3 only after back has handed the category's result to the list.
        assertEquals(3, category(list, "Lights").selectedBtn);

        CarCheckCategoryActivity fluids = open(list, "Fluids");
        question(fluids, "Oil level").mButton0.performClick();
        question(fluids, "Coolant").mButton0.performClick();
        back(list, fluids);
        // Both fluid questions answered with button 0 give the row 0.
        assertEquals(0, category(list, "Fluids").selectedBtn);
        // Button 4 on the row itself marks the category not applicable without opening it.
        category(list, "Interior").mButton4.performClick();
        assertEquals("not applicable", 4, category(list, "Interior").selectedBtn);

        shadowOf(list).clickMenuItem(R.id.action_end_carcheck);
        DialogFragment upload = dialog(list, "CategoryListUploadProgressDialog");
        // The go_back_to_section button turning visible is taken as the end of the upload.
        waitUntil("the upload", () -> upload.getDialog().findViewById(R.id.go_back_to_section).getVisibility() == View.VISIBLE);
        JsonObject stored = lastCheck();
        // Checklist 8 is the Quick check, as the category pause test also finds.
        assertEquals(8, stored.get("checklist_id").getAsInt());
        assertEquals("the not applicable category is left out", List.of("Headlights", "Brake lights", "Oil level", "Coolant"), titles(stored));
        JsonObject brakeLights = item(stored, "Lights", "Brake lights");
        assertEquals(3, brakeLights.get("status").getAsInt());
        assertEquals("Not OK", brakeLights.get("raw").getAsString());
        // The photo URL from the question is the first entry of the stored images.
        assertEquals(brake.images.get(0), brakeLights.getAsJsonArray("images").get(0).getAsJsonObject().get("url").getAsString());
        assertEquals("car check done", 2, appointment(1001).get("appointment_status_identifier").getAsInt());
        // Ending the check deletes the tablet's saved state for appointment 1001.
        assertFalse(ProgressHelper.GetSavedStateFile(app, 1001).exists());
    }

    @Test
    public void theTyreGroupsTakeTyresFromTheCatalogueAndSendThemWithTheCheck() {
        CarCheckActivity check = start(openAppointment(mechanic(), "12-ABC-3"), "Tyre check", CarCheckActivity.class);
        // The control dialog is dismissed unanswered; the tyre pages follow directly.
        dialog(check, "CarControlDialog").dismiss();
        ViewAnimator pages = check.findViewById(R.id.carchecks);

        // car: winter tyres go on the front left, with a profile below the winter threshold
        CarCheckTyreGroupView car = (CarCheckTyreGroupView) ((ViewGroup) pages.getCurrentView()).getChildAt(0);
        // mButton1 opens the tyre items; item 0 is the season, item 1 the catalogue dropdown and
        // item 2 the profile picker, as the indexes below use them.
        car.cfl.mButton1.performClick();
        car.cfl.items.get(0).season.winter.performClick();
        TyreDropdownView tyre = car.cfl.items.get(1).tyreDropdown;
        // Choosing winter narrows the widths to the single one the catalogue offers for winter.
        assertEquals("the winter tyres of the catalogue", List.of("205"), items(tyre.width));
        pick(tyre.height, "55");
        pick(tyre.rim, "16");
        pick(tyre.speed, "91/H");
        pick(tyre.brand, "Continental");
        pick(tyre.desc, "WinterContact TS 870");
        // This first digit gives the stored profile of 3.5, and the question's status becomes 2
        // without a button press, which the next line checks.
        turn(car.cfl.items.get(2).tyreSpinners.spinner.digitPickerList.get(0), 3);
        assertEquals("advised", 2, car.cfl.selectedBtn);
        car.cfl.mDone.performClick();
        // The remaining seven questions are only answered with mButton1 and closed; the stored
        // check still gives Storage tire Rear right the tyre_id 2 chosen for the front left.
        for (CarCheckGroupView q : new CarCheckGroupView[]{car.cfr, car.crl, car.crr, car.sfl, car.sfr, car.srl, car.srr}) {
            q.mButton1.performClick();
            q.mDone.performClick();
        }
        // action_forward moves the animator to the next page; idle lets the title change before it
        // is read.
        shadowOf(check).clickMenuItem(R.id.action_forward);
        idle();

        // truck: a second axle, each tyre from the catalogue with its profile
        assertEquals("Truck tyres", check.getTitle().toString());
        CarCheckTruckTyreGroupView truck = (CarCheckTruckTyreGroupView) ((ViewGroup) pages.getCurrentView()).getChildAt(0);
        // Adding a two-tyre axle brings axlesTyres to 4, giving the Axle 2 questions checked
        // later.
        truck.findViewById(R.id.add_two_tyre_axle).performClick();
        assertEquals(4, truck.axlesTyres.size());
        for (CarCheckGroupView q : truck.axlesTyres) {
            q.mButton1.performClick();
            TruckTyreDropdownView truckTyre = q.items.get(0).truckTyreDropdown;
            pick(truckTyre.width, "215");
            pick(truckTyre.height, "65");
            pick(truckTyre.rim, "16");
            pick(truckTyre.speed, "109/T");
            pick(truckTyre.brand, "Michelin");
            pick(truckTyre.desc, "Agilis 3");
            // Digit 8 gives the stored profile of 8.0 on every truck tyre.
            turn(q.items.get(1).truckTyreSpinners.spinner.digitPickerList.get(0), 8);
            q.mDone.performClick();
        }
        shadowOf(check).clickMenuItem(R.id.action_forward);
        idle();

        // heavy van: the season per tyre filters the catalogue
        assertEquals("Heavy van tyres", check.getTitle().toString());
        CarCheckHeavyVanTyreGroupView van = (CarCheckHeavyVanTyreGroupView) ((ViewGroup) pages.getCurrentView()).getChildAt(0);
        for (CarCheckGroupView q : van.axlesTyres) {
            q.mButton1.performClick();
            // The truck season filters the van catalogue, so the same tyre as on the truck page,
            // tyre 6, is offered.
            q.items.get(0).season.truck.performClick();
            HeavyVanTyreDropdownView vanTyre = q.items.get(1).heavyVanTyreDropdown;
            pick(vanTyre.width, "215");
            pick(vanTyre.height, "65");
            pick(vanTyre.rim, "16");
            pick(vanTyre.speed, "109/T");
            pick(vanTyre.brand, "Michelin");
            pick(vanTyre.desc, "Agilis 3");
            // Profile 4 is low enough that the stored status of this tyre becomes 2.
            turn(q.items.get(2).tyreSpinners.spinner.digitPickerList.get(0), 4);
            q.mDone.performClick();
        }
        shadowOf(check).clickMenuItem(R.id.action_end_carcheck);
        // The paged check uses its own upload dialog tag, unlike the category list's.
        DialogFragment upload = dialog(check, "UploadProgressDialog");
        waitUntil("the upload", () -> upload.getDialog().findViewById(R.id.go_back_to_section).getVisibility() == View.VISIBLE);

        JsonObject stored = lastCheck();
        assertEquals(9, stored.get("checklist_id").getAsInt());
        assertEquals("8 car, 4 truck and 2 heavy van tyres", 14, stored.getAsJsonArray("question_items").size());
        JsonObject frontLeft = item(stored, "Car tyres", "Car tire Front left");
        assertEquals(2, frontLeft.get("tyre_id").getAsInt());
        assertEquals(3.5, frontLeft.get("tyre_profile").getAsDouble(), 0.01);
        assertEquals(1, frontLeft.get("tyre_position").getAsInt());
        assertEquals(2, frontLeft.get("status").getAsInt());
        assertEquals("the storage set", 2, item(stored, "Car tyres", "Storage tire Rear right").get("tyre_id").getAsInt());
        JsonObject axle2 = item(stored, "Truck tyres", "Axle 2 Right");
        assertEquals(6, axle2.get("tyre_id").getAsInt());
        assertEquals(2, axle2.get("truck_axle").getAsInt());
        assertEquals(11, axle2.get("tyre_position").getAsInt());
        assertEquals(8.0, axle2.get("tyre_profile").getAsDouble(), 0.01);
        JsonObject vanLeft = item(stored, "Heavy van tyres", "Axle 1 Left");
        assertEquals(6, vanLeft.get("tyre_id").getAsInt());
        assertEquals(4.0, vanLeft.get("tyre_profile").getAsDouble(), 0.01);
        assertEquals("below the truck tyre threshold", 2, vanLeft.get("status").getAsInt());
    }

    @Test
    public void pausingUploadsTheProgressAndGoesBackToTheOverview() throws Exception {
        // pausedCarCheck leaves the app on the overview with the pause already stored.
        CarOverviewActivity overview = pausedCarCheck();

        // One pause adds one unfinished_checks row whose url points at the progress file in the
        // files table.
        List<JsonObject> paused = backend.getStore().table("unfinished_checks");
        assertEquals(1, paused.size());
        // Checklist 5 is the Car check started by pausedCarCheck.
        assertEquals(5, paused.get(0).get("checklist_id").getAsInt());
        HashMap<String, Object> progress = progressFile(paused.get(0).get("url").getAsString());
        assertEquals("CAR_CHECK", progress.get("TYPE"));
        // Only the string form of GROUP_VIEW is searched, for the damage text typed before the
        // pause.
        assertTrue("the answer", progress.get("GROUP_VIEW").toString().contains("Left door"));
        assertFalse(appointment(1001).get("check_paused_at").getAsString().isEmpty());
        assertEquals("still started", 10, appointment(1001).get("appointment_status_identifier").getAsInt());
        // The pause moves the progress to the server, so no copy stays on the tablet.
        assertFalse("the tablet's copy is deleted", ProgressHelper.GetSavedStateFile(app, 1001).exists());

        // the checklist shows that its check is paused
        assertNotNull(checklist(openChecklists(overview), "Car check").getCompoundDrawables()[2]);
    }

    @Test
    public void checksSavedOnTheTabletReopenInTheirScreens() {
        DashboardActivity dashboard = mechanic();
        CarCheckCategoryListActivity list = start(openAppointment(dashboard, "12-ABC-3"), "Quick check", CarCheckCategoryListActivity.class);
        dialog(list, "CarControlDialog").dismiss();
        // With status 2 the brake lights get mButton2; the check is neither paused nor ended, so
        // only the tablet's saved state holds it.
        CarCheckCategoryActivity lights = answerLights(list, 2);
        question(lights, "Brake lights").mDone.performClick();
        back(list, lights);

        // the app is closed; the car is opened again
        CarOverviewActivity overview = openAppointment(dashboard, "12-ABC-3");
        AlertDialog offer = offer();
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("Quick check"));
        offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        CarCheckCategoryListActivity reopened = next(overview, CarCheckCategoryListActivity.class);
        // Lights comes back at 2 from the saved answers while Fluids, never opened, stays at -1.
        assertEquals(2, category(reopened, "Lights").selectedBtn);
        assertEquals(-1, category(reopened, "Fluids").selectedBtn);
        assertEquals(2, question(open(reopened, "Lights"), "Brake lights").selectedBtn);

        // the final check too
        CarOverviewActivity other = openAppointment(dashboard, "TX-901-F");
        // The final check is started from the overview's menu, not from the checklist screen.
        shadowOf(other).clickMenuItem(R.id.action_final_check);
        waitUntil("the final check", () -> shadowOf(other).peekNextStartedActivity() != null);
        FinalCheckActivity finalCheck = next(other, FinalCheckActivity.class);
        ((ViewGroup) finalCheck.findViewById(R.id.dms_list)).getChildAt(0).findViewById(R.id.thumb).performClick();
        CarOverviewActivity again = openAppointment(dashboard, "TX-901-F");
        offer().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        FinalCheckActivity reopenedFinal = next(again, FinalCheckActivity.class);
        assertTrue("fixed", ((FinalCheckItem) ((ViewGroup) reopenedFinal.findViewById(R.id.dms_list)).getChildAt(0)).status);
    }

    // --- rules and error paths ---

    @Test
    public void theTyreCatalogueSyncAddsOnlyTheTyresNewerThanTheLastUpdate() throws Exception {
        DashboardActivity dashboard = mechanic();
        // starting a tyre check fills the catalogue
        start(openAppointment(dashboard, "12-ABC-3"), "Tyre check", CarCheckActivity.class);
        // Waiting 1.1 s before Store.now() makes the new tyre's updated_on later than the first
        // sync.
        Thread.sleep(1100);
        // later on the server: a new winter tyre, and an old one changed without a new date
        JsonObject added = backend.getStore().find("tyres", "id", 2).deepCopy();
        added.addProperty("id", 7);
        added.addProperty("manufacturer", "Vredestein");
        added.addProperty("description", "Wintrac");
        added.addProperty("updated_on", Store.now());
        backend.getStore().add("tyres", added);
        // Tyre 2 is changed in place without a new updated_on, so a sync that only asks for newer
        // tyres never receives the changed description.
        backend.getStore().find("tyres", "id", 2).addProperty("description", "WinterContact TS 870 P");

        // the next tyre check syncs again
        CarCheckActivity check = start(openAppointment(dashboard, "G-123-BB"), "Tyre check", CarCheckActivity.class);
        CarCheckTyreGroupView car = (CarCheckTyreGroupView) ((ViewGroup) ((ViewAnimator) check.findViewById(R.id.carchecks)).getCurrentView()).getChildAt(0);
        car.cfl.mButton1.performClick();
        car.cfl.items.get(0).season.winter.performClick();
        TyreDropdownView tyre = car.cfl.items.get(1).tyreDropdown;
        pick(tyre.width, "205");
        pick(tyre.height, "55");
        pick(tyre.rim, "16");
        pick(tyre.speed, "91/H");
        // Vredestein appears next to Continental because the new tyre shares tyre 2's size and
        // speed.
        assertEquals(List.of("Continental", "Vredestein"), items(tyre.brand));
        pick(tyre.brand, "Continental");
        assertTrue(items(tyre.desc).contains("WinterContact TS 870"));
        // The old description stays, proving the changed tyre 2 was not fetched again.
        assertFalse(items(tyre.desc).contains("WinterContact TS 870 P"));
    }

    @Test
    public void aResumedCheckShowsTheAnswersItWasPausedWith() {
        CarCheckCategoryListActivity list = start(openAppointment(mechanic(), "12-ABC-3"), "Quick check", CarCheckCategoryListActivity.class);
        dialog(list, "CarControlDialog").dismiss();
        CarCheckCategoryActivity lights = answerLights(list, 3);
        question(lights, "Brake lights").mDone.performClick();
        back(list, lights);
        // Pausing from the category list uses its own dialog tag.
        CarOverviewActivity overview = pause(list, "PauseCategoryCheckDialog");

        CarChecklistsActivity lists = openChecklists(overview);
        resume(lists, "Quick check");
        waitUntil("the resumed check", () -> shadowOf(lists).peekNextStartedActivity() != null);
        CarCheckCategoryListActivity resumed = next(lists, CarCheckCategoryListActivity.class);
        // Resuming clears check_paused_at to an empty string.
        assertEquals("", appointment(1001).get("check_paused_at").getAsString());
        assertEquals(3, category(resumed, "Lights").selectedBtn);
        assertEquals(-1, category(resumed, "Fluids").selectedBtn);
        CarCheckCategoryActivity reopened = open(resumed, "Lights");
        CarCheckGroupView brake = question(reopened, "Brake lights");
        assertEquals(3, brake.selectedBtn);
        // The spinner answer comes back too, not only the status button.
        assertEquals("Not OK", ((Spinner) input(brake)).getSelectedItem().toString());
        back(resumed, reopened);

        // the server refuses the pause (its paused check is gone): the list shows again
        JsonObject row = backend.getStore().table("unfinished_checks").remove(0);
        // Two back presses reach the leave confirmation, whose positive button tries to pause the
        // resumed check again.
        resumed.onBackPressed();
        resumed.onBackPressed();
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the refusal", () -> resumed.getString(R.string.com_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the category list is visible again instead of leaving the screen.
        assertEquals(View.VISIBLE, resumed.findViewById(R.id.categories).getVisibility());
        backend.getStore().table("unfinished_checks").add(row);
        // Advancing 2 s runs delayed tasks left from the failed attempt, longer than the 1.3 s
        // closing delay noted in pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // left again without changes: the check is paused again with its progress file
        resumed.onBackPressed();
        resumed.onBackPressed();
        // With no changes since the resume, the confirmation shows confirm_abort_resumed_check.
        assertEquals(resumed.getString(R.string.confirm_abort_resumed_check),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the overview", () -> shadowOf(resumed).peekNextStartedActivity() != null);
        next(resumed, CarOverviewActivity.class);
        assertFalse(appointment(1001).get("check_paused_at").getAsString().isEmpty());
        // Exactly one unfinished check remains after the second pause.
        assertEquals(1, backend.getStore().table("unfinished_checks").size());
    }

    @Test
    public void aProgressFileTheServerNoLongerHasLeavesTheCheckUnstarted() {
        CarOverviewActivity overview = pausedCarCheck();
        String url = backend.getStore().table("unfinished_checks").get(0).get("url").getAsString();
        // Deleting only the file keeps the unfinished_checks row, so the server lists a paused
        // check whose progress cannot be fetched.
        backend.getStore().table("files").removeIf(f -> f.get("url").getAsString().equals(url));

        CarChecklistsActivity lists = openChecklists(overview);
        // Clearing toasts keeps the wait below from matching a toast shown earlier in the test.
        ShadowToast.reset();
        resume(lists, "Car check");
        waitUntil("the message", () -> lists.getString(R.string.com_error).equals(ShadowToast.getTextOfLatestToast()));
        idle();
        // Nothing is started and the checklist stays shown, so the user stays on the checklist
        // screen.
        assertNull("nothing is started", shadowOf(lists).peekNextStartedActivity());
        assertEquals(View.VISIBLE, lists.findViewById(R.id.checklist).getVisibility());
        // The failed resume does not clear check_paused_at.
        assertFalse("still paused", appointment(1001).get("check_paused_at").getAsString().isEmpty());
        assertFalse(ProgressHelper.GetSavedStateFile(app, 1001).exists());
    }

    @Test
    public void aCategoryCheckPausesBeforeAnyCategoryWasOpened() throws Exception {
        CarCheckCategoryListActivity list = start(openAppointment(mechanic(), "12-ABC-3"), "Quick check", CarCheckCategoryListActivity.class);
        dialog(list, "CarControlDialog").dismiss();
        // Only the Interior row is answered, from the list, so no category screen opens before the
        // pause.
        category(list, "Interior").mButton4.performClick();
        pause(list, "PauseCategoryCheckDialog");

        JsonObject paused = backend.getStore().table("unfinished_checks").get(0);
        assertEquals(8, paused.get("checklist_id").getAsInt());
        // In a category check GROUP_VIEW holds a map of category state keyed by strings.
        HashMap<?, ?> categories = (HashMap<?, ?>) progressFile(paused.get("url").getAsString()).get("GROUP_VIEW");
        // The key is read exactly as stored; its value 4 matches the not applicable button tapped
        // above.
        assertEquals("not applicable", 4, categories.get("Interior383CATEGORY_SELECTED_BTN"));
    }
}
