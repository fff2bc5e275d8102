/*
 * Robolectric tests that log a mechanic in, open the car overview for a plate, and then check its
 * views, dialogs and started intents against data served by an in-process backend. setUp starts a
 * new backend and registers the Documents provider before each test. tearDown destroys every
 * activity that was added to `opened` and then shuts the backend down, so each test runs open,
 * check, destroy, shut down in that order. A second client path (logInOverHttp, call, get) reaches
 * the backend over plain HTTP as another device, so changes made there can reach the overview only
 * through its web socket. pick and Documents together answer the system document picker with a
 * file whose name, type, size and bytes the test chooses.
 */
package com.dev.claireit.claireitdev;

import static com.dev.claireit.claireitdev.AppTestHost.logIn;
import static com.dev.claireit.claireitdev.AppTestHost.openAppointment;
import static com.dev.claireit.claireitdev.AppTestHost.row;
import static com.dev.claireit.claireitdev.AppTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dev.claireit.claireitdev.activity.CarChecklistsActivity;
import com.dev.claireit.claireitdev.activity.CarOverviewActivity;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.DashboardActivity;
import com.dev.claireit.claireitdev.activity.DealerDocumentationListActivity;
import com.dev.claireit.claireitdev.activity.PictureTakerActivity;
import com.dev.claireit.claireitdev.model.Note;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.view.CarInterventionItem;
import com.dev.claireit.claireitdev.view.DialogAttachmentsItem;
import com.dev.claireit.claireitdev.view.NoteView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The car overview (CarOverviewActivity) and what it opens, from the log-in on, against the
 * backend stand-in: the car with its tyres, interventions and notes, live updates over the web
 * socket, the vehicle look-ups, the check history, the car's photo, the WO barcode, the
 * attachments and the warranty pins.
 */
@RunWith(RobolectricTestRunner.class)
public class CarOverviewTest {
    /**
     * Credentials of the mechanic account that open() logs in with, so every test enters the app
     * as this user.
     */
    private static final String MECHANIC = "monteur@vandijk.test";
    private static final String PASSWORD = "Monteur#2024";
    /**
     * Web-socket queue the overview subscribes to. Tests wait until the backend counts a
     * subscriber here before they send a change, so the message is not sent while nobody listens.
     */
    private static final String QUEUE = "location-vandijk-utrecht";
    /**
     * Authority of the Documents provider. setUp registers the provider under it and pick builds
     * its content URIs with it, so both must use the same string.
     */
    private static final String DOCUMENTS = "com.dev.claireit.claireitdev.test.documents";

    /**
     * Replaced in every setUp. Tests edit its store directly to change what the app's next fetch
     * returns.
     */
    private BackendServer backend;
    /**
     * Every activity a test opens is added here so that tearDown can destroy it. An activity left
     * out would keep its web socket alive past the test.
     */
    private final List<Activity> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // A new server for each test, so store edits made by one test do not carry into the next.
        backend = AppTestHost.startBackend();
        // Registers the provider that the content resolver consults when the app queries a picked
        // content URI for its display name, size and type.
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the overviews closes their web sockets, which would reconnect to the next
        // test's server otherwise.
        for (Activity activity : opened) {
            // Activities the app already finished and destroyed are skipped; only live ones are
            // destroyed here.
            if (!activity.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        // Runs after all activities are destroyed, so no overview is still connected when the
        // server stops.
        backend.shutdown();
    }

    @Test
    public void overviewShowsTheCarItsTyresInterventionsAndNotesAndRefreshes() {
        // Logs in and opens the appointment of this plate. The checks that follow read fields
        // filled from that appointment and its car.
        CarOverviewActivity overview = open("12-ABC-3");

        assertEquals("Golf 1.5 TSI", text(overview, R.id.model));
        assertEquals("WO-50121", text(overview, R.id.wo_number));
        assertEquals("WVWZZZAUZKW123456", text(overview, R.id.vin_number));
        // Only the suffix is compared, so the check does not depend on the label text placed
        // before the colon.
        assertTrue(text(overview, R.id.owner_informations_title).endsWith(": Dhr. Jan Bakker"));
        assertEquals("12-04-2019", text(overview, R.id.reg_date));
        assertEquals("12-04-2025", text(overview, R.id.apk_date));
        // status 1 "set:car-clock" becomes ic_car_clock_black_24dp
        assertEquals(R.drawable.ic_car_clock_black_24dp, drawableOf(overview.findViewById(R.id.status)));

        // summer tyres on the car (2.5 mm is under the summer advice threshold of 3), winter ones stored
        assertEquals("6.5 mm", text(overview, R.id.tire_overview_front_left_profile));
        // Front-left row shows the brand of the summer tyre mounted on the car.
        assertEquals("Michelin", text(overview, R.id.tire_overview_front_left_brand));
        // The orange letter on the rear right marks the advice level that the comment above
        // describes.
        assertEquals(View.VISIBLE, overview.findViewById(R.id.tire_overview_rear_right_letter_orange).getVisibility());
        // The garage section shows because a second, stored tyre set exists for this car.
        assertEquals(View.VISIBLE, overview.findViewById(R.id.tire_overview_garage).getVisibility());
        assertTrue(text(overview, R.id.tire_overview_garage_location).endsWith(": Rack A-14"));
        assertEquals("WinterContact TS 870", text(overview, R.id.tire_overview_garage_front_left_description));

        // Approved interventions are added as CarInterventionItem children, two for this
        // appointment.
        ViewGroup approved = overview.findViewById(R.id.interventions_ok);
        assertEquals(2, approved.getChildCount());
        // The title is cut at the first " - ", so anything appended after the intervention name
        // does not affect the check.
        assertEquals("Periodic maintenance", ((CarInterventionItem) approved.getChildAt(0)).mTitle.getText().toString().split(" - ")[0]);
        // row returns the child that shows the given text, or null, so a non-null result means the
        // note is listed.
        assertNotNull(row(overview.findViewById(R.id.interventions_notes), "Customer waits in the lounge"));
        assertNotNull(row(overview.findViewById(R.id.interventions_dms_notes), "2nd key handed in"));
        assertNotNull(row(overview.findViewById(R.id.dms_car_notes), "Recall 23R7"));

        // Changing the store sends no socket message, so the new WO number can only appear through
        // the refresh below.
        backend.getStore().find("appointments", "id", 1001).addProperty("wo_nr", "WO-50121-B");
        // The refresh finishes this overview and starts a new one, which fetches the appointment
        // again.
        overview.findViewById(R.id.refresh_button).performClick();
        waitUntil("the overview to reopen", () -> overview.isFinishing());
        // next builds the activity that the finishing overview started. It goes into `opened` so
        // that tearDown also destroys it.
        CarOverviewActivity reopened = AppTestHost.next(overview, CarOverviewActivity.class);
        opened.add(reopened);
        assertEquals("WO-50121-B", text(reopened, R.id.wo_number));
    }

    @Test
    public void aTrucksTyresAreShownPerAxle() {
        // A truck appointment, which switches the overview to the per-axle layout.
        CarOverviewActivity overview = open("VK-418-T");

        assertEquals(View.VISIBLE, overview.findViewById(R.id.truck_tire_overview).getVisibility());
        ViewGroup axles = overview.findViewById(R.id.truck_tire_overview_axles);
        List<String> titles = new ArrayList<>();
        // Each axle row holds its own title and tyre cells, so cells are looked up inside the row
        // and not on the activity.
        for (int i = 0; i < axles.getChildCount(); i++) {
            View axle = axles.getChildAt(i);
            String title = text(axle, R.id.truck_tire_overview_title);
            titles.add(title);
            // Only Axle 2 carries the threshold checks. The other rows only add their titles.
            if (title.equals("Axle 2")) {
                // twin wheels; 2.5 mm is under the truck necessary threshold of 3, 4.0 under the advice one of 5
                assertEquals("2.5 mm", text(axle, R.id.truck_tire_overview_exterior_right_profile));
                assertEquals(View.VISIBLE, axle.findViewById(R.id.truck_tire_overview_exterior_right_letter_red).getVisibility());
                assertEquals(View.VISIBLE, axle.findViewById(R.id.truck_tire_overview_interior_left_letter_orange).getVisibility());
            }
        }
        // Sorting removes any dependence on the order in which the overview adds axle rows.
        Collections.sort(titles);
        assertEquals(List.of("Axle 1", "Axle 2", "Spare 1"), titles);
        // The car tyre block is hidden when the truck block shows.
        assertEquals(View.GONE, overview.findViewById(R.id.tire_overview).getVisibility());
    }

    @Test
    public void aNoteRowBoundToANoteWithoutAuthorNamesNoEarlierOne() {
        // Binds two notes in turn to one existing note row, checking that the second binding keeps
        // nothing from the first.
        NoteView row = (NoteView) row(open("12-ABC-3").findViewById(R.id.interventions_notes), "Customer waits in the lounge");
        Note updated = new Note();
        updated.setNote("Brake fluid topped up");
        User mechanic = new User();
        mechanic.setId(7);
        // The first note has an author whose id is 7, so the row has an author to show.
        updated.setUpdatedBy(mechanic);
        row.setNote(updated);
        Note unsigned = new Note();
        unsigned.setNote("Call when the car is ready");
        // The second note has no updatedBy. The title must then show only its text, without the
        // first note's author.
        row.setNote(unsigned);
        // After a click on the title, the text must still be the bare note.
        row.mTitle.performClick();
        assertEquals("Call when the car is ready", row.mTitle.getText().toString());
    }

    @Test
    public void menuEntriesOpenWhatTheyName() {
        CarOverviewActivity overview = open("12-ABC-3");

        // clickMenuItem goes through the activity's options-menu handling, just as a real tap
        // would.
        shadowOf(overview).clickMenuItem(R.id.action_dealer_doc);
        // getNextStartedActivity also removes the intent from the queue, so later checks only see
        // starts that come after it.
        assertEquals(DealerDocumentationListActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());

        shadowOf(overview).clickMenuItem(R.id.action_attachments);
        // The dialog is found by its fragment tag. The wait covers it being shown after an
        // asynchronous step.
        waitUntil("the attachments", () -> dialog(overview, "AttachmentsDialog") != null);

        // the checklists open after the appointment is fetched again; a mechanic on a new car gets the car dialog
        shadowOf(overview).clickMenuItem(R.id.action_control);
        // peek leaves the intent queued, so the getNextStartedActivity call below returns that
        // same intent.
        waitUntil("the checklists", () -> shadowOf(overview).peekNextStartedActivity() != null);
        Intent checklists = shadowOf(overview).getNextStartedActivity();
        assertEquals(CarChecklistsActivity.class.getName(), checklists.getComponent().getClassName());
        assertTrue(checklists.getBooleanExtra(CarOverviewActivity.EXTRA_OPEN_CAR_DIALOG, false));
        // The overview finishes itself when it hands over to the checklists.
        assertTrue(overview.isFinishing());
    }

    @Test
    public void theOverviewFollowsChangesMadeElsewhere() throws IOException {
        CarOverviewActivity overview = open("12-ABC-3");
        // Waits for both ends: the server counts a subscriber, and the app shows the connected
        // icon. Only then is the change below sure to be delivered.
        waitUntil("the web socket", () -> backend.getSockets().subscribers(QUEUE) > 0
                && drawableOf(overview.findViewById(R.id.wsConnection)) == R.drawable.ic_cast_connected_green_24dp);

        // the service desk sets status 7 (intake done) and the km on its own device
        String desk = logInOverHttp("balie@vandijk.test", "Balie#2024");
        // One update carries both the new status identifier and the km reading.
        call(desk, "POST", "/api/v2/appointments/update", "{\"id\": 1001, \"new_status_identifier\": 7, \"current_km\": 45230}");

        // Status identifier 7 must switch the status icon to ic_check_circle_black_24dp.
        waitUntil("the new status", () -> drawableOf(overview.findViewById(R.id.status)) == R.drawable.ic_check_circle_black_24dp);
        // The km sits in the subtitle after a label and before a " |" separator, so the check
        // matches ": 45230 |".
        waitUntil("the new km", () -> text(overview, R.id.title2_main).contains(": 45230 |"));
        // The appointment cached in the application object changes too, not only the views.
        assertEquals(7, ClaireApplication.getAppointment(overview).getAppointment_status().getIdentifier());
    }

    @Test
    public void deletedNotesAndUpdatedInterventionsElsewhereOfferARefresh() throws IOException {
        CarOverviewActivity overview = open("12-ABC-3");
        // The socket must be connected before the deletion, or the message would be missed.
        waitUntil("the web socket", () -> drawableOf(overview.findViewById(R.id.wsConnection)) == R.drawable.ic_cast_connected_green_24dp);
        String desk = logInOverHttp("balie@vandijk.test", "Balie#2024");

        // the desk's web client deletes the note: AppointmentNoteDeletedMessage with the note's id
        call(desk, "POST", "/appointment/v1/notes/delete", "{\"id\": 6001}");
        // The deletion does not change the screen directly. It shows the refresh banner, which the
        // maintainer must keep visible until the user acts.
        waitUntil("the refresh offer", () -> overview.findViewById(R.id.refreshMSG).getVisibility() == View.VISIBLE);
        overview.findViewById(R.id.refresh_button).performClick();
        waitUntil("the overview to reopen", () -> overview.isFinishing());
        CarOverviewActivity reopened = AppTestHost.next(overview, CarOverviewActivity.class);
        opened.add(reopened);
        // The reopened overview fetched the appointment without the deleted note, and its banner
        // starts hidden.
        assertNull(row(reopened.findViewById(R.id.interventions_notes), "Customer waits in the lounge"));
        assertEquals(View.GONE, reopened.findViewById(R.id.refreshMSG).getVisibility());

        // a final check elsewhere fixes an intervention: InterventionUpdatedMessage with the list of them
        waitUntil("the web socket", () -> drawableOf(reopened.findViewById(R.id.wsConnection)) == R.drawable.ic_cast_connected_green_24dp);
        // Updates intervention 5002 only; the overview answers with the refresh offer and not an
        // in-place edit.
        call(desk, "POST", "/api/v2/appointments/update", "{\"id\": 1001, \"interventions\": [{\"id\": 5002, \"mechanic_fixed\": true}]}");
        waitUntil("the refresh offer", () -> reopened.findViewById(R.id.refreshMSG).getVisibility() == View.VISIBLE);
    }

    @Test
    public void vehicleLookUpsShowTheRegisterTheServiceBoxAndTheOilNorm() {
        CarOverviewActivity overview = open("12-ABC-3");

        // The register look-up is asynchronous, so the test waits until both the fuel and cylinder
        // fields are filled.
        waitUntil("the RDW data", () -> text(overview, R.id.brandstof).equals("Benzine") && text(overview, R.id.cilinders).equals("3"));
        assertEquals("262", text(overview, R.id.wieldbasis));
        // The no-data label stays hidden once the look-up has answered with data.
        assertEquals(View.GONE, overview.findViewById(R.id.rdw_no_data).getVisibility());

        View serviceBox = overview.findViewById(R.id.car_service_button);
        // The service box button only shows after its look-up has answered.
        waitUntil("the service box", () -> serviceBox.getVisibility() == View.VISIBLE);
        serviceBox.performClick();
        // The click opens a view intent whose data is the service box page ending in this car's
        // VIN.
        assertEquals("https://servicebox.example/vehicle/WVWZZZAUZKW123456", shadowOf(overview).getNextStartedActivity().getDataString());

        // The oil norm is fetched only after the more-info button is pressed, which is why the
        // wait comes after the click.
        overview.findViewById(R.id.more_info_button).performClick();
        ViewGroup oil = overview.findViewById(R.id.oil_informations);
        waitUntil("the oil norm", () -> row(oil, "VW 508 00") != null);
        assertNotNull(row(oil, "VW 507 00"));
        // Each oil row has its own quantity cell. Norm VW 504 00 is filled with 4.0 l.
        assertEquals("4.0 l", text(row(oil, "VW 504 00"), R.id.quantity));
    }

    @Test
    public void anUnknownPlateGetsNoOilNorm() {
        // The truck plate gets no answer from the oil norm look-up.
        CarOverviewActivity overview = open("VK-418-T");

        overview.findViewById(R.id.more_info_button).performClick();
        // When no data comes back, the no-data label is shown with the no_data string and the oil
        // list stays empty.
        waitUntil("the oil norm's answer", () -> overview.findViewById(R.id.oil_no_data).getVisibility() == View.VISIBLE);
        assertEquals(overview.getString(R.string.no_data), text(overview, R.id.oil_no_data));
        assertEquals(0, ((ViewGroup) overview.findViewById(R.id.oil_informations)).getChildCount());
    }

    @Test
    public void theHistoryListsEarlierVisitsAndTheirDetails() {
        CarOverviewActivity overview = open("12-ABC-3");

        // today's visit is the newest and left out; yesterday's check is listed
        ViewGroup history = overview.findViewById(R.id.car_checks_history);
        // The wait ends at the first row, and the next line then requires exactly one row, so a
        // late second row would go unnoticed.
        waitUntil("the history", () -> history.getChildCount() > 0);
        assertEquals(1, history.getChildCount());
        View visit = history.getChildAt(0);
        // Checklist rows are searched within the visit's own container, not across the whole
        // screen.
        View checklist = row(visit.findViewById(R.id.history_container), "Periodic maintenance check");
        // Each count cell of the checklist row reads 1 for yesterday's check.
        assertEquals("1", text(checklist, R.id.a_count));
        assertEquals("1", text(checklist, R.id.a_thumb_count));
        assertEquals("1", text(checklist, R.id.n_count));

        // extra_info loads the chosen visit's interventions into the overview's extra panels, not
        // into the row itself.
        visit.findViewById(R.id.extra_info).performClick();
        ViewGroup checkedOk = overview.findViewById(R.id.car_check_interventions_ok_extra);
        waitUntil("the visit's details", () -> checkedOk.getChildCount() > 0);
        assertNotNull(row(checkedOk, "Brake pads front"));
        assertNotNull(row(overview.findViewById(R.id.car_check_interventions_nok_extra), "Coolant level"));
        assertNotNull(row(overview.findViewById(R.id.interventions_ok_extra), "Check engine light"));
    }

    @Test
    public void aNewCarPhotoIsUploadedAndBecomesTheCarsPicture() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The camera feature and permission are set before opening, so the picture button goes
        // straight to the picture taker.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CarOverviewActivity overview = open("12-ABC-3");

        overview.findViewById(R.id.picture_button).performClick();
        // The "output" extra names the file the taker should write. The test writes a 64 x 48 JPEG
        // there itself and then returns RESULT_OK.
        Intent taking = shadowOf(overview).getNextStartedActivityForResult().intent;
        assertEquals(PictureTakerActivity.class.getName(), taking.getComponent().getClassName());
        File photo = new File(taking.getStringExtra("output"));
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff0000);
        ImageIO.write(image, "jpg", photo);
        // The bytes are read before the result is delivered, because the upload removes the file
        // (checked below).
        byte[] taken = Files.readAllBytes(photo.toPath());
        shadowOf(overview).receiveResult(taking, Activity.RESULT_OK, new Intent().putExtra("output", photo.getAbsolutePath()));

        JsonObject car = backend.getStore().find("cars", "id", 101);
        // Waits until the store holds the new picture URL and the app's cached car has the same
        // URL.
        waitUntil("the car's new picture", () -> car.has("profile_picture")
                && ClaireApplication.getAppointment(overview).getCar().getProfile_picture().equals(car.get("profile_picture").getAsString()));
        String url = car.get("profile_picture").getAsString();
        // folder: location, then the plate's first three characters, then the plate
        assertTrue(url, url.contains("/1/1/2/A/12ABC3/"));
        // The served file has as many bytes as the photo taken, so the upload stored it unchanged
        // in length.
        assertEquals(taken.length, get(url).length);
        // The app deletes the local photo once the upload has finished.
        assertFalse(photo.exists());
        assertNotNull(((ImageView) overview.findViewById(R.id.image_layout).findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void theWoBarcodeIsDrawnInEachFormatOfTheLocation() {
        // Code 25 and Code 11 take digits only
        backend.getStore().find("appointments", "id", 1001).addProperty("wo_nr", "50121");
        // the bitmap's width tells the format drawn: 128, 93, 39, 25, 11
        int[] widths = {700, 900, 1100, 950, 800};
        // type runs from 1 to 5 and indexes widths[type - 1], so type 1 expects 700 and type 5
        // expects 800.
        for (int type = 1; type <= 5; type++) {
            // Set before each open, so the newly opened overview reads this barcode type. Each
            // pass logs in again and adds both activities to `opened`.
            backend.getStore().find("locations", "id", 1).addProperty("bar_code_type", type);
            CarOverviewActivity overview = open("12-ABC-3");
            overview.findViewById(R.id.wo_number).performClick();
            // Tapping the WO number opens the barcode dialog, found by its tag.
            waitUntil("the barcode", () -> dialog(overview, "BarcodeDialog") != null);
            ImageView image = dialog(overview, "BarcodeDialog").findViewById(R.id.imageView);
            assertNotNull("type " + type, image.getDrawable());
            // The "type n" prefix names the pass that failed.
            assertEquals("type " + type, widths[type - 1], ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void attachmentsAreListedAddedOpenedAndDownloaded() throws IOException {
        CarOverviewActivity overview = open("12-ABC-3");
        // Waits for the overview's subscription before anything is uploaded.
        waitUntil("the web socket", () -> backend.getSockets().subscribers(QUEUE) > 0);
        shadowOf(overview).clickMenuItem(R.id.action_attachments);
        waitUntil("the attachments", () -> dialog(overview, "AttachmentsDialog") != null);
        AlertDialog attachments = dialog(overview, "AttachmentsDialog");
        ViewGroup list = attachments.findViewById(R.id.attachments_list);
        // The appointment starts with no attachments, so the dialog's list is empty.
        assertEquals(0, list.getChildCount());

        // the first file makes the appointment's attachment note, the second is added to it
        pick(overview, attachments.findViewById(R.id.add_wo_attachment), "werkorder.pdf", "application/pdf", "%PDF-1.4 werkorder".getBytes());
        // OK while the upload runs leaves the dialog open, and the upload still ends in the list
        attachments.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the first attachment", () -> row(list, "werkorder.pdf") != null);
        assertTrue(attachments.isShowing());
        pick(overview, attachments.findViewById(R.id.add_wo_attachment), "schade.jpg", "image/jpeg", new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        waitUntil("the second attachment", () -> row(list, "schade.jpg") != null);
        JsonArray notes = backend.getStore().find("appointments", "id", 1001).getAsJsonArray("notes");
        // The last note of the appointment is the attachment note created by the first upload.
        JsonObject note = notes.get(notes.size() - 1).getAsJsonObject();
        // The note has type id 6 and carries both files.
        assertEquals(6, note.get("appointment_note_type_id").getAsInt());
        assertEquals(2, note.getAsJsonArray("attachments").size());

        // download: the file the stand-in serves at the attachment's URL
        DialogAttachmentsItem pdf = (DialogAttachmentsItem) row(list, "werkorder.pdf");
        // The download icon enqueues a DownloadManager request and keeps its id on the attachment.
        // The shadow looks that request up by id to read its URI.
        pdf.downloadIcon.performClick();
        DownloadManager downloads = (DownloadManager) overview.getSystemService(Context.DOWNLOAD_SERVICE);
        String url = shadowOf(shadowOf(downloads).getRequest(pdf.attachment.get_downloadReference())).getUri().toString();
        assertEquals("%PDF-1.4 werkorder", new String(get(url)));
        // The download URL is the one the store recorded for the first attachment of the note.
        assertEquals(url, note.getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString());

        // the overview lists the attachment note; its button opens the note's attachments
        attachments.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // noteWithAttachments is polled until the overview has added the note row.
        waitUntil("the attachment note", () -> noteWithAttachments(overview) != null);
        noteWithAttachments(overview).performClick();
        waitUntil("the note's attachments", () -> dialog(overview, "NoteAttachmentsDialog") != null);
        ViewGroup noteList = dialog(overview, "NoteAttachmentsDialog").findViewById(R.id.attachments_list);
        assertNotNull(row(noteList, "werkorder.pdf"));
        assertNotNull(row(noteList, "schade.jpg"));
    }

    @Test
    public void anAttachmentTheServerRefusesLeavesTheListAsItWas() {
        CarOverviewActivity overview = open("12-ABC-3");
        shadowOf(overview).clickMenuItem(R.id.action_attachments);
        waitUntil("the attachments", () -> dialog(overview, "AttachmentsDialog") != null);
        AlertDialog attachments = dialog(overview, "AttachmentsDialog");

        // an empty file: the stand-in answers 400
        View progress = attachments.findViewById(R.id.attachment_progress);
        pick(overview, attachments.findViewById(R.id.add_wo_attachment), "leeg.pdf", "application/pdf", new byte[0]);
        // The progress view shows as soon as the file is picked, before the server answers.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil("the upload's answer", () -> progress.getVisibility() == View.GONE);
        // A refused upload hides the progress, shows the com_error toast, and leaves both the list
        // and the cached appointment without attachments.
        assertEquals(overview.getString(R.string.com_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) attachments.findViewById(R.id.attachments_list)).getChildCount());
        assertTrue(ClaireApplication.getAppointment(overview).getAttachments().isEmpty());
    }

    @Test
    public void aWarrantyPinShowsItsHistoryAndTakesANoteWithAnAttachment() {
        // Appointment 1003, whose owner and driver are different parties.
        CarOverviewActivity overview = open("XK-45-LP");
        // the lease company owns the car, Amrani drives it: each fills its own contact cells
        assertEquals("fleet@leasebv.test", text(overview, R.id.owner_informations_2));
        assertEquals("+31 6 30430430", text(overview, R.id.driver_informations_1));
        assertEquals("m.amrani@mail.test", text(overview, R.id.driver_informations_2));
        ViewGroup interventions = overview.findViewById(R.id.interventions_ok);
        // The intervention row is found by its title. Its pin button opens the PinDialog with the
        // pin's fields and history.
        CarInterventionItem brakes = (CarInterventionItem) row(interventions, "Brakes make noise");
        brakes.pinButton.performClick();
        waitUntil("the pin", () -> dialog(overview, "PinDialog") != null);
        AlertDialog pin = dialog(overview, "PinDialog");
        assertEquals("Warranty", text(pin.findViewById(R.id.pin_type_value)));
        assertEquals("Factory", text(pin.findViewById(R.id.warranty_type_value)));
        assertEquals("Approval pending", text(pin.findViewById(R.id.pin_status_value)));
        assertEquals("CL-2024-207", text(pin.findViewById(R.id.claim_nr_value)));
        ViewGroup notes = pin.findViewById(R.id.pin_notes);
        // The pin starts with one history note.
        assertEquals(1, notes.getChildCount());

        // The neutral button opens the note form as a separate dialog.
        pin.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil("the note form", () -> dialog(overview, "PinNoteDialog") != null);
        AlertDialog form = dialog(overview, "PinNoteDialog");
        // The form shows the support status field.
        assertEquals(View.VISIBLE, form.findViewById(R.id.support_status).getVisibility());
        // Picking a file adds it to the form's own attachment list before the note is saved.
        pick(overview, form.findViewById(R.id.add_note_attachment), "remschijf.jpg", "image/jpeg", new byte[]{(byte) 0xff, (byte) 0xd8, 9, 9});
        waitUntil("the note's attachment", () -> row(form.findViewById(R.id.attachments_list), "remschijf.jpg") != null);
        ((TextView) form.findViewById(R.id.note)).setText("Disc worn on the inside, photo added");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The new note appears at index 0, so the dialog lists the newest note first.
        waitUntil("the new note", () -> notes.getChildCount() == 2);
        assertTrue(text(notes.getChildAt(0), R.id.title).startsWith("Disc worn on the inside"));
        assertEquals(View.VISIBLE, notes.getChildAt(0).findViewById(R.id.attachment_button).getVisibility());
        // Reads the first intervention of appointment 1003 from the store. Its last pin_history
        // entry is the one just added.
        JsonArray history = backend.getStore().find("appointments", "id", 1003).getAsJsonArray("interventions")
                .get(0).getAsJsonObject().getAsJsonArray("pin_history");
        JsonObject added = history.get(history.size() - 1).getAsJsonObject();
        assertEquals("Disc worn on the inside, photo added", added.get("note").getAsString());
        assertEquals("CL-2024-207", added.get("claim_nr").getAsString());
        // The saved entry carries the claim number shown in the dialog and pin status id 3.
        assertEquals(3, added.get("pin_status_id").getAsInt());
        // The note's attachment is stored as a string that contains the file name.
        assertTrue(added.getAsJsonArray("note_attachments").get(0).getAsString().contains("remschijf.jpg"));
    }

    @Test
    public void theOverviewClosesWhenNoAppointmentIsSet() {
        CarOverviewActivity overview = open("12-ABC-3");
        // back to the dashboard forgets the appointment
        overview.onBackPressed();
        assertNull(ClaireApplication.getAppointment(overview));

        // Built with no appointment set. setup runs create, start and resume, and during that the
        // activity finishes itself and shows the error_try_again toast.
        CarOverviewActivity again = Robolectric.buildActivity(CarOverviewActivity.class).setup().get();
        opened.add(again);
        assertTrue(again.isFinishing());
        assertEquals(again.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
    }

    // --- the user's side ---

    private CarOverviewActivity open(String plate) {
        // Each call logs in again on a new dashboard. Both the dashboard and the overview go into
        // `opened` for tearDown.
        DashboardActivity dashboard = logIn(MECHANIC, PASSWORD);
        opened.add(dashboard);
        CarOverviewActivity overview = openAppointment(dashboard, plate);
        opened.add(overview);
        return overview;
    }

    /**
     * Taps the add button of an attachment list and answers the document picker it opens with a
     * file of that name, type and content.
     */
    private void pick(Activity activity, View addButton, String name, String type, byte[] content) {
        // The URI ends in the file name, but the provider ignores the URI and answers from its
        // static fields, so only one pick can be described at a time.
        Uri uri = Uri.parse("content://" + DOCUMENTS + "/" + name);
        // The provider reads these fields when the app queries the URI after the result. They must
        // therefore be set before the click.
        Documents.name = name;
        Documents.type = type;
        Documents.size = content.length;
        // The content resolver serves the bytes for this URI from the registered supplier, not
        // from the provider.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        addButton.performClick();
        // The add button must start an activity for result. The test takes that intent and
        // requires ACTION_OPEN_DOCUMENT.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picked file is returned as the result intent's data URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The note row of the overview whose attachment button shows, or null. */
    private static View noteWithAttachments(Activity overview) {
        ViewGroup notes = overview.findViewById(R.id.interventions_notes);
        for (int i = 0; i < notes.getChildCount(); i++) {
            // Every note row must contain an attachment_button view, because the lookup result is
            // used without a null check.
            View button = notes.getChildAt(i).findViewById(R.id.attachment_button);
            if (button.getVisibility() == View.VISIBLE) return button;
        }
        return null;
    }

    /**
     * Returns null while no fragment with this tag exists, which lets waitUntil poll for the
     * dialog.
     */
    private static AlertDialog dialog(CarOverviewActivity overview, String tag) {
        DialogFragment fragment = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Looks up the view by id under the parent and returns its text. The view must be a TextView.
     */
    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was loaded from, so icons are compared by
     * resource and not by pixels.
     */
    private static int drawableOf(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    // --- another device: the service desk, straight to the stand-in ---

    private final OkHttpClient http = new OkHttpClient();

    /**
     * Logs in as another user over HTTP and returns the token found under data.token in the
     * answer.
     */
    private String logInOverHttp(String email, String password) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("username", email);
        body.addProperty("password", password);
        // The login call passes no token, since no session exists yet.
        return JsonParser.parseString(call(null, "POST", "/auth/v1/session/login/credentials", body.toString()))
                .getAsJsonObject().getAsJsonObject("data").get("token").getAsString();
    }

    private String call(String token, String method, String path, String json) throws IOException {
        // Builds the URL on loopback with the backend's port. Every call sends the given string as
        // a JSON body.
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + backend.getPort() + path)
                .method(method, RequestBody.create(json, MediaType.get("application/json")));
        // The Bearer header is added only when a token is given.
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = http.newCall(request.build()).execute()) {
            // The body is read before the status check, so a failure message includes the path and
            // the server's answer.
            String answer = response.body().string();
            assertTrue(path + ": " + answer, response.isSuccessful());
            return answer;
        }
    }

    /**
     * A plain GET for any absolute URL, used for the uploaded photo and the attachment download.
     * Any non-success status fails the test.
     */
    private byte[] get(String url) throws IOException {
        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(url, response.isSuccessful());
            return response.body().bytes();
        }
    }

    /**
     * The document picker's side: the name and type of the file the test picked (its content
     * comes from the content resolver's registered stream).
     */
    public static class Documents extends ContentProvider {
        /**
         * Static, so the test can set them while Robolectric creates the provider instance. The
         * last pick overwrites the values of earlier ones.
         */
        static String name;
        static String type;
        static long size;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded successfully.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row with the display name and size, whatever the URI or projection asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{name, size});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The same MIME type is returned for any URI.
            return type;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider only answers reads. Inserts, deletes and updates throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
