/*
 * Robolectric tests of the app's support paths, each against a fresh backend started before the
 * test and shut down after it. Sign-in and the menu entry are checked through the help-desk
 * instance and the screen the menu opens. The ticket tests open an appointment, show
 * UploadErrorDialog through showUploadError and press its negative button. They then read the
 * backend's desk_tickets table and the latest toast. The push test hands a RemoteMessage straight
 * to MessagingService and reads the notifications Robolectric recorded.
 */
package com.dev.claireit.claireitdev;

import static com.dev.claireit.claireitdev.AppTestHost.logIn;
import static com.dev.claireit.claireitdev.AppTestHost.next;
import static com.dev.claireit.claireitdev.AppTestHost.openAppointment;
import static com.dev.claireit.claireitdev.AppTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dev.claireit.claireitdev.activity.CarOverviewActivity;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.DashboardActivity;
import com.dev.claireit.claireitdev.dialog.UploadErrorDialog;
import com.dev.claireit.claireitdev.firebase.MessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.zoho.desk.asap.common.activities.ZDPBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;

/** Support: the help-desk sign-in, its home, a ticket for an upload error, push messages. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private BackendServer backend;
    /**
     * The application is cast to ClaireApplication, whose static getters give the desk instance
     * and the current appointment.
     */
    private final ClaireApplication app = (ClaireApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        backend = AppTestHost.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    @Test
    public void logInSignsTheUserInToTheHelpDesk() {
        // The user starts signed out, so a signed-in state afterwards comes from the login.
        assertFalse(ClaireApplication.getDeskInstance(app).isUserSignedIn());
        logIn("monteur@vandijk.test", "Monteur#2024");
        assertTrue(ClaireApplication.getDeskInstance(app).isUserSignedIn());
        assertNotEquals(app.getString(R.string.could_not_connect_to_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenusSupportEntryOpensTheHelpDeskHomeInTheAppsColours() {
        DashboardActivity dashboard = logIn("monteur@vandijk.test", "Monteur#2024");
        // clickMenuItem fires the dashboard's options item, and next returns the activity it
        // started. That activity must be the desk's base screen, with its status bar in the app's
        // dark primary colour.
        shadowOf(dashboard).clickMenuItem(R.id.action_ticket);
        ZDPBaseActivity home = next(dashboard, ZDPBaseActivity.class);
        assertEquals(app.getColor(R.color.colorPrimaryDark), home.getWindow().getStatusBarColor());
    }

    /**
     * The negative button sends the ticket. The dialog must close, the success toast must show and
     * the backend must hold exactly one ticket.
     */
    @Test
    public void anUploadErrorIsSentToSupportAsATicketInTheUsersLanguage() {
        CarOverviewActivity overview = openAppointment(logIn("monteur@vandijk.test", "Monteur#2024"), "G-123-BB");
        AlertDialog dialog = showUploadError(overview);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil("the ticket", () -> !dialog.isShowing());
        assertEquals(app.getString(R.string.sent_to_support), ShadowToast.getTextOfLatestToast());

        List<JsonObject> tickets = backend.getStore().table("desk_tickets");
        assertEquals(1, tickets.size());
        JsonObject ticket = tickets.get(0);
        assertEquals("Mechanic send check error", ticket.get("subject").getAsString());
        assertEquals(22834000000007061L, ticket.get("departmentId").getAsLong());
        assertEquals("monteur@vandijk.test", ticket.get("email").getAsString());
        assertEquals("nl", ticket.get("language").getAsString());
        String description = ticket.get("description").getAsString();
        // The description joins sections with <br> tags. It starts with the request and then the
        // error, as given in the dialog's arguments, and further on holds the appointment's
        // work-order number and a state storage section.
        assertTrue(description, description.startsWith("Request:<br><br>POST v2/checks/save<br><br><br><br>Error:<br><br>HTTP 500"));
        assertTrue(description, description.contains("WO:<br><br>" + ClaireApplication.getAppointment(app).getWo_nr()));
        assertTrue(description, description.contains("State storage:<br><br>"));
    }

    @Test
    public void aTicketThePortalRefusesShowsTheFailureAndKeepsTheDialog() {
        CarOverviewActivity overview = openAppointment(logIn("monteur@vandijk.test", "Monteur#2024"), "G-123-BB");
        // Marking user 1 inactive in the backend makes the portal refuse the ticket. The dialog
        // must then stay open with its content and send button shown, and no ticket may be stored.
        backend.getStore().find("users", "id", 1).addProperty("active", false);
        AlertDialog dialog = showUploadError(overview);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String failure = app.getString(R.string.cannot_send_to_support);
        // The failure toast appears only after the refused request returns, so it is polled.
        waitUntil("the failure message", () -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertTrue(backend.getStore().table("desk_tickets").isEmpty());
    }

    @Test
    public void aPushMessageIsShownAsANotificationWithTheAppsIcon() {
        // The service is built and created by Robolectric and called directly. A data-only message
        // with title and message keys must give exactly one notification, using the app icon and
        // those two strings as its title and text.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("support@fcm.googleapis.com")
                .addData("title", "Ticket #1").addData("message", "An agent answered your ticket").build());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(R.mipmap.icon, shown.get(0).getSmallIcon().getResId());
        assertEquals("Ticket #1", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("An agent answered your ticket", shadowOf(shown.get(0)).getContentText().toString());
    }

    /** The error details dialog, opened the way the upload dialogs open it after a failed step. */
    private static AlertDialog showUploadError(FragmentActivity activity) {
        // The arguments carry the request and response strings that the ticket description is
        // expected to start with.
        Bundle args = new Bundle();
        args.putString("request", "POST v2/checks/save");
        args.putString("response", "HTTP 500");
        UploadErrorDialog error = new UploadErrorDialog();
        error.setArguments(args);
        error.show(activity.getSupportFragmentManager(), "UploadErrorDialog");
        // The dialog exists only after the fragment transaction has run, so it is polled for
        // before being returned as an AlertDialog.
        waitUntil("the error details", () -> error.getDialog() != null);
        return (AlertDialog) error.getDialog();
    }
}
