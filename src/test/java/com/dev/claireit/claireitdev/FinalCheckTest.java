/*
 * Tests the final check, the desk intake with customer check-in, and the check screens' options
 * menu. Each test gets its own BackendServer and asserts both on the screens and on the server's
 * JSON store. openFinalCheck opens a mechanic's appointment, and carReadyAndBackToTheOverview
 * confirms the car-ready dialog, waits for the upload and returns to the overview. intake takes a
 * desk user through the car control dialog and two pages of questions to a finished upload, and
 * sendAnswer replays the check-in page's POST through the WebView client. The QR test sets a
 * process-wide system property that tearDown clears.
 */
package com.dev.claireit.claireitdev;

import static com.dev.claireit.claireitdev.AppTestHost.logIn;
import static com.dev.claireit.claireitdev.AppTestHost.next;
import static com.dev.claireit.claireitdev.AppTestHost.openAppointment;
import static com.dev.claireit.claireitdev.AppTestHost.row;
import static com.dev.claireit.claireitdev.AppTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;

import com.acsbendi.requestinspectorwebview.RequestInspectorWebViewClient;
import com.dev.claireit.claireitdev.activity.CarCheckActivity;
import com.dev.claireit.claireitdev.activity.CarChecklistsActivity;
import com.dev.claireit.claireitdev.activity.CarOverviewActivity;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.CustomerCheckInActivity;
import com.dev.claireit.claireitdev.activity.DealerDocumentationListActivity;
import com.dev.claireit.claireitdev.activity.FinalCheckActivity;
import com.dev.claireit.claireitdev.view.CarCheckGroupView;
import com.dev.claireit.claireitdev.view.FinalCheckItem;
import com.google.gson.JsonObject;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** The final check, the customer check-in and the check screens' shared menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FinalCheckTest {
    /**
     * Started fresh for each test, so store changes do not carry over.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = AppTestHost.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // The image property is process-wide, and clearing it keeps a later test's scanner from
        // reading the QR image left by the menu test.
        System.clearProperty(GmsBarcodeScanning.IMAGE_PROPERTY);
        backend.shutdown();
    }

    /** Opens the final check of the appointment from the overview's menu. */
    private static FinalCheckActivity openFinalCheck(String plate) {
        CarOverviewActivity overview = openAppointment(logIn("monteur@vandijk.test", "Monteur#2024"), plate);
        shadowOf(overview).clickMenuItem(R.id.action_final_check);
        // The final check starts only after the overview finishes work on the backend, so next
        // would find no started activity without this wait.
        waitUntil("the final check", () -> shadowOf(overview).peekNextStartedActivity() != null);
        return next(overview, FinalCheckActivity.class);
    }

    /** The activity's options menu as the framework builds it (Robolectric keeps none for these). */
    private static Menu menu(Activity activity) {
        // Robolectric holds no real menu for these activities, so a MenuBuilder is filled by hand.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu runs after onCreateOptionsMenu because it can only change the
        // visibility of items that creation added; the reversed order would find no items.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void clickDialogButton(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the click's handlers and any dialog or activity they post run before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers "car ready?" with yes, waits for the upload and goes back to the overview. */
    private static void carReadyAndBackToTheOverview(FinalCheckActivity check) {
        // The positive button answers yes to the car-ready question and starts the upload.
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        waitUntil("the upload dialog", () -> check.getSupportFragmentManager().findFragmentByTag("UploadProgressDialog") != null);
        Dialog upload = ((DialogFragment) check.getSupportFragmentManager().findFragmentByTag("UploadProgressDialog")).getDialog();
        // The back-to-section view becomes visible only when the upload has finished, so it marks
        // completion.
        waitUntil("the upload", () -> upload.findViewById(R.id.go_back_to_section).getVisibility() == View.VISIBLE);
        upload.findViewById(R.id.detail_page_button).performClick();
        waitUntil("the overview", () -> shadowOf(check).peekNextStartedActivity() != null);
        // Takes the started overview so the check activity's pending intent is consumed.
        next(check, CarOverviewActivity.class);
    }

    @Test
    public void finalCheckSendsWhatWasFixedAndTheSwappedTyres() {
        FinalCheckActivity check = openFinalCheck("TX-901-F");
        ViewGroup interventions = check.findViewById(R.id.dms_list);
        ViewGroup results = check.findViewById(R.id.claire_list);
        // The appointment's other interventions are left out of this list.
        assertEquals("only the accepted, unfixed intervention", 1, interventions.getChildCount());
        assertEquals("the approved brake pads and the worn tyre", 2, results.getChildCount());

        View belt = row(interventions, "REPLACE TIMING BELT");
        // The thumb marks the intervention fixed, the pencil opens its note field, and done closes
        // it, so the note is sent with the fix.
        belt.findViewById(R.id.thumb).performClick();
        belt.findViewById(R.id.pencil).performClick();
        ((EditText) belt.findViewById(R.id.note)).setText("Belt and pump replaced");
        belt.findViewById(R.id.done).performClick();
        row(results, "BRAKE PADS FRONT").findViewById(R.id.thumb).performClick();

        // The tyre switch view is opened from the menu, its switch records the swap, and
        // back-to-list returns to the check before ending it.
        shadowOf(check).clickMenuItem(R.id.action_switch_tires);
        check.carCheckTyreSwitchView.findViewById(R.id.tyre_switch).performClick();
        shadowOf(check).clickMenuItem(R.id.action_back_to_list);

        shadowOf(check).clickMenuItem(R.id.action_end_final_check);
        // Because the swap was already recorded, no is the answer to the tyres-swapped question
        // that follows ending the check.
        clickDialogButton(Dialog.BUTTON_NEGATIVE);  // tyres swapped? no (done above)
        carReadyAndBackToTheOverview(check);

        JsonObject appointment = backend.getStore().find("appointments", "id", 1091);
        // Status 5 is checked both in the backend store and in the appointment the app keeps, so
        // the local copy must be updated from the upload.
        assertEquals(5, appointment.get("appointment_status_identifier").getAsInt());
        assertEquals(5, ClaireApplication.getAppointment(check).getAppointment_status().getIdentifier());
        JsonObject intervention = appointment.getAsJsonArray("interventions").get(0).getAsJsonObject();
        assertTrue(intervention.get("mechanic_fixed").getAsBoolean());
        assertEquals("Belt and pump replaced", intervention.get("mechanic_notes").getAsString());
        JsonObject pads = backend.getStore().find("checks", "id", 9091).getAsJsonArray("question_items").get(0).getAsJsonObject();
        assertTrue(pads.get("mechanic_fixed").getAsBoolean());
        JsonObject car = backend.getStore().find("cars", "id", 191);
        // Tyre id 2 on the front left means the set from storage is now on the car, and the
        // removed set has taken the storage location.
        assertEquals("the winter set from storage is on the car", 2, car.getAsJsonObject("on_car_tyres").get("front_left_tyre_id").getAsInt());
        assertEquals("Rack B", car.getAsJsonObject("in_storage_tyres").get("dbb_location_name").getAsString());
    }

    @Test
    public void aTyreReplacementIsMarkedFittedOnlyWithAProfileAboveZero() {
        FinalCheckActivity check = openFinalCheck("TX-902-F");
        // The row is found by its upper-cased title, the to_replace text followed by the tyre's
        // name.
        FinalCheckItem tyre = (FinalCheckItem) row(check.findViewById(R.id.claire_list),
                (check.getString(R.string.to_replace) + ": Rear right tyre").toUpperCase());
        tyre.findViewById(R.id.thumb).performClick();
        // A first tap without the tyre details answered shows the answer-all-questions toast and
        // leaves the item unfixed.
        assertEquals(check.getString(R.string.answer_all_question), ShadowToast.getTextOfLatestToast());
        assertFalse(tyre.status);

        // the tap opened the details, where the profile spinner starts at 8 mm
        tyre.findViewById(R.id.thumb).performClick();
        // The second tap succeeds because the opened details hold the spinner's starting profile
        // of 8 mm, which is above zero.
        assertTrue(tyre.status);
        // In this test only the car-ready dialog follows ending the check, so no tyres-swapped
        // answer is given.
        shadowOf(check).clickMenuItem(R.id.action_end_final_check);
        carReadyAndBackToTheOverview(check);
        JsonObject replacement = backend.getStore().find("checks", "id", 9092).getAsJsonArray("question_items").get(0)
                .getAsJsonObject().getAsJsonArray("tyre_replacements").get(0).getAsJsonObject();
        assertTrue(replacement.get("mechanic_fixed").getAsBoolean());
        // The profile saved with the replacement is the spinner's default of 8.
        assertEquals(8, replacement.get("profile").getAsInt());
    }

    /** The desk's intake of 12-ABC-3 up to the upload dialog's choice. */
    private static CarCheckActivity intake() {
        // A desk user opens the car control checklists for this plate.
        CarOverviewActivity overview = openAppointment(logIn("balie@vandijk.test", "Balie#2024"), "12-ABC-3");
        shadowOf(overview).clickMenuItem(R.id.action_control);
        waitUntil("the checklists", () -> shadowOf(overview).peekNextStartedActivity() != null);
        CarChecklistsActivity lists = next(overview, CarChecklistsActivity.class);
        ViewGroup buttons = lists.findViewById(R.id.checklist);
        // The checklist buttons are added after loading, so the Intake button is polled for.
        waitUntil("the intake", () -> row(buttons, "Intake") != null);
        row(buttons, "Intake").performClick();
        waitUntil("the check", () -> shadowOf(lists).peekNextStartedActivity() != null);
        CarCheckActivity check = next(lists, CarCheckActivity.class);
        waitUntil("the car control", () -> check.getSupportFragmentManager().findFragmentByTag("CarControlDialog") != null);
        AlertDialog control = (AlertDialog) ((DialogFragment) check.getSupportFragmentManager().findFragmentByTag("CarControlDialog")).getDialog();
        ((EditText) control.findViewById(R.id.current_km)).setText("45250");
        ((EditText) control.findViewById(R.id.next_km)).setText("60000");
        ((DatePicker) control.findViewById(R.id.next_date)).updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 2, 15);
        control.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The intake has two pages: each question's first button is tapped on both, then page 0
        // moves forward and page 1 ends the check.
        for (int page = 0; page < 2; page++) {
            ViewGroup questions = (ViewGroup) ((ViewAnimator) check.findViewById(R.id.carchecks)).getCurrentView();
            for (int i = 0; i < questions.getChildCount(); i++) ((CarCheckGroupView) questions.getChildAt(i)).mButton0.performClick();
            shadowOf(check).clickMenuItem(page == 0 ? R.id.action_forward : R.id.action_end_carcheck);
            // Runs the page change or the end-of-check handling before the next page is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil("the upload dialog", () -> check.getSupportFragmentManager().findFragmentByTag("UploadProgressDialog") != null);
        Dialog upload = ((DialogFragment) check.getSupportFragmentManager().findFragmentByTag("UploadProgressDialog")).getDialog();
        // The method returns once the upload has finished, with the upload dialog still open for
        // the caller.
        waitUntil("the upload", () -> upload.findViewById(R.id.go_back_to_section).getVisibility() == View.VISIBLE);
        return check;
    }

    /**
     * Does what the check-in page does when the customer sends the answer: its script reports the
     * POST to the WebView's client, which is asked for the request's answer.
     */
    private static WebResourceResponse sendAnswer(CustomerCheckInActivity checkIn, String customerName) throws Exception {
        WebView web = checkIn.findViewById(R.id.checkin_webview);
        // The check-in page's address carries the desk communication key after '#'.
        String page = shadowOf(web).getLastLoadedUrl();
        // Resolving against the page drops the fragment and goes one directory up, so a page at
        // /a/b/page gives /a/v1/customers/set_answer.
        String url = URI.create(page).resolve("../v1/customers/set_answer").toString();
        // With no '#' in the address, indexOf gives -1 and the whole address becomes the key.
        String body = new JSONObject().put("key", page.substring(page.indexOf('#') + 1))
                .put("customer_name", customerName).put("agreed", true).toString();
        RequestInspectorWebViewClient client = (RequestInspectorWebViewClient) shadowOf(web).getWebViewClient();
        // Records the method, headers and body under the URL, as the page's script would, so
        // shouldInterceptRequest can find the body for this POST.
        client.record(url, "POST", "{\"Content-Type\": \"application/json\"}", body);
        // The request the WebView would pass in is built by hand, with only the URL and the POST
        // method carrying information.
        return client.shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "POST"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    @Test
    public void customerCheckInSendsTheAnswerInTabletModeAndCloses() throws Exception {
        CarCheckActivity check = intake();
        Dialog upload = ((DialogFragment) check.getSupportFragmentManager().findFragmentByTag("UploadProgressDialog")).getDialog();
        // The check-in button on the finished upload dialog opens the customer check-in screen.
        upload.findViewById(R.id.check_in_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CustomerCheckInActivity checkIn = next(check, CustomerCheckInActivity.class);
        WebView web = checkIn.findViewById(R.id.checkin_webview);
        waitUntil("the check-in page", () -> web.getVisibility() == View.VISIBLE);
        // The check-in address is the configured desk URL, followed by '#' and the key.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(checkIn.getString(R.string.desk_check_in_url) + "#"));
        JsonObject communication = backend.getStore().table("desk_communications").get(0);
        // The questions sent to the customer are the intake's three results.
        assertEquals("the intake's three results", 3, communication.getAsJsonArray("questions").size());

        // A non-null response means the client sent the answer itself rather than leaving it to
        // the WebView.
        assertNotNull(sendAnswer(checkIn, "Jan Bakker"));
        assertTrue(checkIn.isFinishing());
        JsonObject answer = communication.getAsJsonObject("answer");
        // The answer records that it was given in tablet mode, along with the customer name.
        assertTrue(answer.get("user_tablet_mode").getAsBoolean());
        assertEquals("Jan Bakker", answer.get("customer_name").getAsString());
        assertTrue(backend.getStore().find("appointments", "id", 1001).get("check_in_com_answered").getAsBoolean());
    }

    @Test
    public void aCheckInAnswerTheServerRefusesLeavesTheScreenOpen() throws Exception {
        logIn("balie@vandijk.test", "Balie#2024");
        // The screen is built directly with appointment 1001 rather than reached through an
        // intake, so the test needs only a logged-in desk user.
        CustomerCheckInActivity checkIn = Robolectric.buildActivity(CustomerCheckInActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), CustomerCheckInActivity.class).putExtra(CustomerCheckInActivity.APPOINTMENT_ID, 1001)).setup().get();
        waitUntil("the check-in page", () -> checkIn.findViewById(R.id.checkin_webview).getVisibility() == View.VISIBLE);

        // the refusal reaches the page with its status, so the WebView does not send the answer again
        assertEquals("no name, no answer", 400, sendAnswer(checkIn, " ").getStatusCode());
        assertFalse(checkIn.isFinishing());
        // The refused answer leaves the desk communication without an answer.
        assertFalse(backend.getStore().table("desk_communications").get(0).has("answer"));
    }

    @Test
    public void theCheckScreensMenuLogsInByQRCodeAndOpensTheWebClockTheTyreReportAndTheDocumentation() throws Exception {
        // The user's DMS number is set before the screen opens so the web clock address can carry
        // it.
        backend.getStore().find("users", "id", 1).addProperty("dms_nr", "M-12");
        CarOverviewActivity overview = openAppointment(logIn("monteur@vandijk.test", "Monteur#2024"), "TX-901-F");
        // The extra parts item turns visible only after the overview loads its data, so the menu
        // is rebuilt on each poll.
        waitUntil("the extra parts checklist", () -> menu(overview).findItem(R.id.action_extra_parts).isVisible());
        shadowOf(overview).clickMenuItem(R.id.action_extra_parts);
        waitUntil("the check screen", () -> shadowOf(overview).peekNextStartedActivity() != null);
        CarCheckActivity check = next(overview, CarCheckActivity.class);
        Menu menu = menu(check);
        assertTrue(menu.findItem(R.id.action_webclock).isVisible() && menu.findItem(R.id.action_tyrescanner).isVisible());

        // the QR code another device shows, held in front of the scanner
        File code = File.createTempFile("qr-login", ".png");
        code.deleteOnExit();
        // Encodes the text into a 200 by 200 QR matrix.
        BitMatrix matrix = new QRCodeWriter().encode("qr-login-7f3a9c2e", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Draws set modules black (0) and the rest white (0xFFFFFF).
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        ImageIO.write(image, "png", code);
        // Points the scanner at the PNG written above, so tapping QR log-in scans it.
        System.setProperty(GmsBarcodeScanning.IMAGE_PROPERTY, code.getPath());
        shadowOf(check).clickMenuItem(R.id.action_qr_login);
        JsonObject login = backend.getStore().table("qr_logins").get(0);
        // The log-in row gains a user id only after the app has sent the scanned code, so the test
        // polls for it.
        waitUntil("the QR log-in", () -> login.has("user_id"));
        // The log-in is tied to the open appointment, 1091.
        assertEquals(1091, login.get("appointment_id").getAsInt());

        shadowOf(check).clickMenuItem(R.id.action_webclock);
        // The web clock address carries the DMS number set above, along with the order.
        assertEquals("https://webclock.example/vandijk?omgeving=3&monteur=M-12&order=WO-50191",
                shadowOf(check).getNextStartedActivity().getDataString());
        shadowOf(check).clickMenuItem(R.id.action_tyrescanner);
        // The tyre report opens as a view intent for a PDF file served by the local backend.
        assertEquals("http://127.0.0.1:18089/files/tyrescan-TX901F.pdf", shadowOf(check).getNextStartedActivity().getDataString());
        shadowOf(check).clickMenuItem(R.id.action_dealer_doc);
        // The documentation item on the check screen opens the dealer documentation list.
        next(check, DealerDocumentationListActivity.class);
    }
}
