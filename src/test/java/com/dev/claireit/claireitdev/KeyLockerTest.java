/*
 * Drives the app's key-locker flows under Robolectric against a backend started anew for each
 * test, then checks both the dialogs on screen and the rows the backend stored. Each test logs in
 * at the desk, opens a car overview through overview(), picks a menu item, answers the security
 * dialog that item opens and walks the dialog that follows. Results are awaited with waitUntil,
 * because the app's requests are answered off the main thread. Scanning goes through a system
 * property: scan() writes a QR code PNG to a temporary file and points scanner.qr_image at it, and
 * tearDown clears it. Dialogs are found by their fragment tags, so the tags here must match the
 * ones the app uses.
 */
package com.dev.claireit.claireitdev;

import static com.dev.claireit.claireitdev.AppTestHost.logIn;
import static com.dev.claireit.claireitdev.AppTestHost.openAppointment;
import static com.dev.claireit.claireitdev.AppTestHost.row;
import static com.dev.claireit.claireitdev.AppTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dev.claireit.claireitdev.activity.CarOverviewActivity;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.DashboardActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backend.BackendServer;

/**
 * Key lockers against the backend stand-in, from the car overview's menu at the desk: picking up
 * the customer's key (keylocker QR scan, sharebox, ACSES PIN), dropping it back for the customer
 * and the assisted pick-up. The QR scanner stand-in reads the image file named by the system
 * property scanner.qr_image.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyLockerTest {
    /** What the QR code on the keylocker's terminal holds (backend data keylockers.json). */
    private static final String KEYLOCKER_CODE = "KL1-VANDIJK-UTRECHT-8f2c61d0";
    /** The security code of Van Dijk Utrecht (locations.json). */
    private static final String UTRECHT_CODE = "2580";

    /**
     * Gives each test its own temporary folder for the images scan() writes, and JUnit removes it
     * after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started in setUp and shut down in tearDown, so store rows and expired tokens do not carry
     * over from one test to the next.
     */
    private BackendServer backend;
    /**
     * The app keeps the current appointment and location on this application object, and the waits
     * below read them from it.
     */
    private final ClaireApplication app = (ClaireApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        backend = AppTestHost.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // The property is JVM-wide, so it is cleared here to keep a later test's scanner from
        // reading this test's image.
        System.clearProperty("scanner.qr_image");
        backend.shutdown();
    }

    @Test
    public void pickUpFromTheKeylockerByScanningItsQrCode() throws Exception {
        // A null search takes the appointment from today's list instead of from search results.
        CarOverviewActivity overview = overview(null, "G-123-BB");
        assertTrue(menu(overview).findItem(R.id.action_can_pick_up_key).isVisible());
        // Answering the security dialog with the location's code is what opens the pick-up scanner
        // dialog, which has the same tag without the Security suffix.
        securityCode(overview, R.id.action_can_pick_up_key, "ScanKeyLockerQRCodeDialogPickupSecurity", UTRECHT_CODE);
        AlertDialog scanner = dialog(overview, "ScanKeyLockerQRCodeDialogPickup");
        assertEquals("Keylocker entrance, slot 4", text(scanner, R.id.claire_keylocker_pickup_location));

        // The image is put in place before the positive click, so the scan that the click starts
        // finds the keylocker's code.
        scan(KEYLOCKER_CODE);
        scanner.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The scanner fragment leaving the manager shows the scan was handled; only after that is
        // the backend's key row for appointment 1002 expected to carry taken_at.
        waitUntil("the scanner closed", () -> fragment(overview, "ScanKeyLockerQRCodeDialogPickup") == null);
        assertTrue(key(1002).has("taken_at"));
        waitUntil("the key picked up", () -> !ClaireApplication.getAppointment(app).getKey_picked_up_at().isEmpty());
        // A picked-up key is what makes the menu offer drop-back, so this wait also checks that
        // the menu is refreshed after the pick-up.
        waitUntil("drop-back offered", () -> menu(overview).findItem(R.id.action_can_drop_back_key).isVisible());
    }

    @Test
    public void pickUpFromTheShareboxWithItsLocationId() {
        // This appointment is not on today's list, so it is searched for by its plate written
        // without dashes.
        CarOverviewActivity overview = overview("7tvr52", "7-TVR-52");
        securityCode(overview, R.id.action_can_pick_up_key, "ShareboxDialogSecurity", UTRECHT_CODE);
        // closed before the server refuses a wrong location id, the dialog takes no answer
        AlertDialog closed = dialog(overview, "ShareboxDialog");
        ((EditText) closed.findViewById(R.id.sharebox_location_id)).setText("1");
        // The first try sends location id 1 and is cancelled while the backend's answers are held.
        // The refusal then reaches a closed dialog, and the test has to start again from the menu.
        closedBeforeTheAnswer(overview, "ShareboxDialog", () -> closed.getButton(Dialog.BUTTON_POSITIVE).performClick());
        // Each pick from the menu goes through the security dialog again before the sharebox
        // dialog opens.
        securityCode(overview, R.id.action_can_pick_up_key, "ShareboxDialogSecurity", UTRECHT_CODE);
        AlertDialog sharebox = dialog(overview, "ShareboxDialog");
        assertEquals("Sharebox location: Sharebox front door", text(sharebox, R.id.sharebox_locker_location));
        assertEquals("Locker no. 3", text(sharebox, R.id.sharebox_locker_no));

        ((EditText) sharebox.findViewById(R.id.sharebox_location_id)).setText("4471");
        // With the right location id the dialog closes by itself, and the backend marks the key of
        // appointment 1005 as taken.
        sharebox.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the dialog closed", () -> !sharebox.isShowing());
        assertTrue(key(1005).has("taken_at"));
        waitUntil("the key picked up", () -> !ClaireApplication.getAppointment(app).getSharebox_key_picked_up_at().isEmpty());
    }

    @Test
    public void pickUpFromAcsesShowsThePin() {
        // Van Dijk Amersfoort uses ACSES lockers; its security code is 1234
        CarOverviewActivity overview = overview("HN802S", "HN-802-S");
        // This appointment belongs to another location, whose security code is 1234 rather than
        // UTRECHT_CODE.
        securityCode(overview, R.id.action_can_pick_up_key, "AcsesDialogSecurity", "1234");
        AlertDialog acses = dialog(overview, "AcsesDialog");
        assertEquals("ACSES wall, locker 3", text(acses, R.id.acses_locker_location));

        acses.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The PIN view becomes visible only after the backend has answered the click.
        waitUntil("the PIN", () -> acses.findViewById(R.id.acses_pin).getVisibility() == View.VISIBLE);
        // Takes the first acses_pins row, which relies on the store starting with no PIN rows; the
        // PIN on screen must equal the stored one.
        JsonObject pin = backend.getStore().table("acses_pins").get(0);
        assertEquals(pin.get("pin").getAsString(), text(acses, R.id.acses_pin));
        assertEquals("AMF-03", pin.get("tablekey").getAsString());
        assertTrue(key(1006).has("taken_at"));
        waitUntil("the key picked up", () -> !ClaireApplication.getAppointment(app).getAcses_key_picked_up_at().isEmpty());
    }

    @Test
    public void dropBackInTheKeylockerForTheCustomersMobile() throws Exception {
        CarOverviewActivity overview = overview(null, "XK-45-LP");
        assertTrue(menu(overview).findItem(R.id.action_can_drop_back_key).isVisible());
        // The first drop-back dialog is cancelled while its lockers and recipients are still
        // unanswered. The dialog opened next must not be disturbed by those late answers.
        closedBeforeTheAnswer(overview, "DropKeyBackDialog", () ->
                securityCode(overview, R.id.action_can_drop_back_key, "DropKeyBackDialogSecurity", UTRECHT_CODE));
        // openDropBack passes the security dialog again and waits until both spinners are loaded.
        AlertDialog dropBack = openDropBack(overview);
        Spinner lockers = dropBack.findViewById(R.id.drop_key_back_keylocker_dropdown);
        // Three entries: the scan choice that openDropBack finds selected comes first, and the
        // sharebox is at index 2.
        assertEquals(3, lockers.getCount());
        assertEquals("Sharebox car park", lockers.getItemAtPosition(2));
        // back from the background, the dialog loads its lockers again and lists each once
        AppTestHost.backgroundAndBack(overview);
        waitUntil("the lockers again", () -> lockers.getVisibility() == View.VISIBLE);
        // Still three after the reload, so loading again replaces the list instead of adding to
        // it.
        assertEquals(3, lockers.getCount());
        // Laying out lets the locker spinner report its selection, and the recipients are then
        // loaded again.
        layout(dropBack);
        waitUntil("the recipients again", () -> dropBack.findViewById(R.id.drop_key_back_customer_dropdown).getVisibility() == View.VISIBLE);
        Spinner customers = dropBack.findViewById(R.id.drop_key_back_customer_dropdown);
        // the dealer sends SMS, so the mobile number is offered next to the e-mail address
        assertEquals("Mobile (private): +31 6 30430430", customers.getItemAtPosition(1));
        // Index 1 is the mobile number; the layout that follows lets the spinner report the new
        // selection before the positive click reads it.
        customers.setSelection(1);
        layout(dropBack);
        dropBack.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Drop-back uses the general scanner tag, without the Pickup suffix of the pick-up
        // scanner.
        AlertDialog scanner = dialog(overview, "ScanKeyLockerQRCodeDialog");
        scan(KEYLOCKER_CODE);
        scanner.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the key dropped back", () -> !ClaireApplication.getAppointment(app).getKey_dropped_back_at().isEmpty());
        // The drop-back slot (1) differs from the pick-up slot (4), so the locker name comes from
        // the drop-back answer and not from the earlier pick-up.
        assertEquals("Keylocker entrance, slot 1", ClaireApplication.getAppointment(app).getKey_dropped_back_in());
        // The contact stored on the key row is the mobile number chosen in the spinner, not the
        // e-mail address.
        assertEquals("+31 6 30430430", key(1003).get("contact").getAsString());
    }

    @Test
    public void assistedPickUpScansWithAssist() throws Exception {
        // This appointment is searched for by its own number, which is also the text of its row.
        CarOverviewActivity overview = overview("WO-50098", "WO-50098");
        assertTrue(menu(overview).findItem(R.id.action_can_assist_pick_up_back).isVisible());
        securityCode(overview, R.id.action_can_assist_pick_up_back, "AssistPickUpKeyBackDialogSecurity", UTRECHT_CODE);
        AlertDialog assist = dialog(overview, "AssistPickUpKeyBackDialog");
        assertEquals("Keylocker entrance, slot 7", text(assist, R.id.assist_pick_up_key_back_location));
        // Confirming the assist dialog opens the same general scanner that drop-back uses.
        assist.getButton(Dialog.BUTTON_POSITIVE).performClick();

        AlertDialog scanner = dialog(overview, "ScanKeyLockerQRCodeDialog");
        scan(KEYLOCKER_CODE);
        scanner.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the key picked up", () -> !ClaireApplication.getAppointment(app).getKey_picked_up_back_at().isEmpty());
        // The backend's key row for appointment 1004 is checked only after the app has recorded
        // the pick-up time.
        assertTrue(key(1004).has("taken_at"));
    }

    @Test
    public void aWrongSecurityCodeOpensNothing() {
        CarOverviewActivity overview = overview(null, "G-123-BB");
        // 1234 is the code of the other location (and the model's default)
        AlertDialog security = securityCode(overview, R.id.action_can_pick_up_key, "ScanKeyLockerQRCodeDialogPickupSecurity", "1234");
        // A code that is accepted by another location still counts as wrong here, and a retry
        // toast is shown.
        assertEquals(overview.getString(R.string.retry), ShadowToast.getTextOfLatestToast());

        ((EditText) security.findViewById(R.id.keylocker_securty_code)).setText("");
        security.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(overview.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        // Lets any pending close or open run, so the next two asserts see the dialog's settled
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(security.isShowing());
        // No scanner fragment was added, so neither failure got past the security dialog.
        assertNull(fragment(overview, "ScanKeyLockerQRCodeDialogPickup"));
    }

    @Test
    public void aScanAnswered401ShowsItsMessageAndReopensTheScanner() throws Exception {
        CarOverviewActivity overview = overview(null, "G-123-BB");
        securityCode(overview, R.id.action_can_pick_up_key, "ScanKeyLockerQRCodeDialogPickupSecurity", UTRECHT_CODE);
        AlertDialog scanner = dialog(overview, "ScanKeyLockerQRCodeDialogPickup");
        scan(KEYLOCKER_CODE);
        // Tokens expire after the image is in place but before the click, so the scan request is
        // answered 401.
        backend.expireTokens();
        // The toast count is taken before the click, so the waits count only the toasts this scan
        // causes.
        int toasts = ShadowToast.shownToastCount();
        scanner.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the 401 message", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(overview.getString(R.string.unauthorized), ShadowToast.getTextOfLatestToast());

        // The reopened scanner reads the code again at once; with no image it is backed out of.
        System.clearProperty("scanner.qr_image");
        // The second toast comes from the reopened scanner's own scan, which is also answered 401
        // because the tokens stay expired.
        waitUntil("the second scan's answer", () -> ShadowToast.shownToastCount() >= toasts + 2);
        assertEquals(overview.getString(R.string.unauthorized), ShadowToast.getTextOfLatestToast());
        // Neither 401 left the key of appointment 1002 taken.
        assertFalse(key(1002).has("taken_at"));
    }

    @Test
    public void aDropBackTheServerRefusesShowsTheCodesMessage() throws Exception {
        CarOverviewActivity overview = overview(null, "XK-45-LP");
        AlertDialog dropBack = openDropBack(overview);
        dropBack.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AlertDialog scanner = dialog(overview, "ScanKeyLockerQRCodeDialog");
        // not a keylocker's code: the server answers 404
        scan("WO-50123");
        // The toast count is taken before the click, so the wait counts only the refusal's toast.
        int toasts = ShadowToast.shownToastCount();
        scanner.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the refusal", () -> ShadowToast.shownToastCount() > toasts);
        // The 404 for a code that is not a keylocker's is shown with the general communication
        // error text.
        assertEquals(overview.getString(R.string.com_error), ShadowToast.getTextOfLatestToast());

        System.clearProperty("scanner.qr_image");
        waitUntil("the reopened scanner's answer", () -> ShadowToast.shownToastCount() >= toasts + 2);
        // No key row exists at all for appointment 1003, and the appointment has no drop-back
        // time.
        assertNull(key(1003));
        assertFalse(backend.getStore().find("appointments", "id", 1003).has("key_dropped_back_at"));
    }

    // --- helpers ---

    /**
     * Logs in at the desk (role 50, may use the key lockers) and opens the appointment from the
     * day's list or, with a search term, from the search results; returns once the overview
     * listens to the location's live updates.
     */
    private CarOverviewActivity overview(String search, String rowText) {
        // The desk account is the one whose role lets it use the key lockers.
        DashboardActivity dashboard = logIn("balie@vandijk.test", "Balie#2024");
        if (search != null) {
            RecyclerView list = dashboard.findViewById(R.id.dashboard_appointments);
            // The wait is always on G-123-BB, a row of today's list, whatever appointment is
            // wanted, so the search starts only once the list has loaded.
            waitUntil("today's appointments", () -> row(list, "G-123-BB") != null);
            ((SearchView) dashboard.findViewById(R.id.dashboard_search)).setQuery(search, true);
        }
        CarOverviewActivity overview = openAppointment(dashboard, rowText);
        // The backend counts subscribers on the channel named location- followed by the location's
        // notifier key; returning before that would let live updates sent early go unheard.
        waitUntil("the live updates", () -> backend.getSockets().subscribers(
                "location-" + ClaireApplication.getLocation(app).getNotifier_key()) > 0);
        return overview;
    }

    /** The options menu, as the action bar holds it. */
    private static Menu menu(AppCompatActivity activity) {
        // Idling first lets pending menu invalidations run, so item visibility is read after the
        // menu is rebuilt.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Picks the menu item and types the code into the security dialog it opens. */
    private static AlertDialog securityCode(AppCompatActivity activity, int menuItem, String tag, String code) {
        shadowOf(activity).clickMenuItem(menuItem);
        AlertDialog security = dialog(activity, tag);
        ((EditText) security.findViewById(R.id.keylocker_securty_code)).setText(code);
        // Returns the security dialog so a caller can type another code into it if the first one
        // is refused.
        security.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return security;
    }

    /** Opens the drop-back dialog and waits for its lockers; the keylocker is picked, as it is first. */
    private static AlertDialog openDropBack(CarOverviewActivity overview) {
        securityCode(overview, R.id.action_can_drop_back_key, "DropKeyBackDialogSecurity", UTRECHT_CODE);
        AlertDialog dropBack = dialog(overview, "DropKeyBackDialog");
        Spinner lockers = dropBack.findViewById(R.id.drop_key_back_keylocker_dropdown);
        waitUntil("the free lockers", () -> lockers.getVisibility() == View.VISIBLE);
        // The scan choice is the first entry and is selected by default, so the keylocker is the
        // drop-back target.
        assertEquals(overview.getString(R.string.scan_qr_code), lockers.getSelectedItem());
        // The first layout makes the locker spinner report its selection, which starts loading the
        // recipients; the second lays out the recipient spinner once it has appeared.
        layout(dropBack);
        waitUntil("the recipients", () -> dropBack.findViewById(R.id.drop_key_back_customer_dropdown).getVisibility() == View.VISIBLE);
        layout(dropBack);
        return dropBack;
    }

    /**
     * Holds the backend's answers while the step sends its requests and the dialog is closed, then
     * lets them reach the app.
     */
    private void closedBeforeTheAnswer(AppCompatActivity activity, String tag, Runnable step) {
        // Counted before the step, so the wait below sees only the requests the step sends.
        int requests = backend.getRequestCount();
        // While this monitor is held, backend code that synchronizes on the store cannot answer,
        // so the step's requests stay unanswered until the dialog has closed.
        synchronized (backend.getStore()) {
            step.run();
            dialog(activity, tag).getButton(Dialog.BUTTON_NEGATIVE).performClick();
            waitUntil("the dialog closed", () -> fragment(activity, tag) == null);
            waitUntil("the requests sent", () -> backend.getRequestCount() > requests);
        }
        // After the lock is released, one second is allowed for the held answers to reach the app
        // before the test goes on.
        long answered = System.currentTimeMillis() + 1000;
        waitUntil("the answers handled", () -> System.currentTimeMillis() > answered);
    }

    /** Lays the dialog out as a frame would: spinners report their selection then. */
    private static void layout(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        // Measures at an exact width of 1080 with at most 1920 of height, then lays out at
        // whatever height was measured.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment fragment(AppCompatActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static AlertDialog dialog(AppCompatActivity activity, String tag) {
        // The fragment can be in the manager before its dialog is created, so both must be present
        // before the cast.
        waitUntil(tag, () -> fragment(activity, tag) != null && fragment(activity, tag).getDialog() != null);
        return (AlertDialog) fragment(activity, tag).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Puts a QR code of the text in front of the scanner stand-in: a PNG it is pointed at. */
    private void scan(String text) throws Exception {
        // Encodes the text as a 240 by 240 module matrix, which is then copied pixel by pixel into
        // an image of the same size.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            // Set modules become black and unset ones white, the usual dark-on-light look of a QR
            // code.
            for (int y = 0; y < 240; y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        // newFile gives every image a unique name, so two scans in one test do not overwrite each
        // other.
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        System.setProperty("scanner.qr_image", file.getPath());
    }

    /** The backend's latest key row of the appointment, or null. */
    private JsonObject key(int appointmentId) {
        // Every row is visited and the last match is kept, so a later row for the same appointment
        // wins; null means the appointment has no key row.
        JsonObject found = null;
        for (JsonObject key : backend.getStore().table("keys")) {
            if (key.get("appointment_id").getAsInt() == appointmentId) found = key;
        }
        return found;
    }
}
