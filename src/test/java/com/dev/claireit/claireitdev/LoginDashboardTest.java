/*
 * Checks log-in, the dashboard and its side effects under Robolectric against a backend started
 * anew for each test. Tests either log in through AppTestHost or drive the LoginActivity form
 * directly, then wait on views, toasts, the token and user stored on the application, and the
 * backend's request count and store. Because answers come back off the main thread, every outcome
 * is awaited with waitUntil instead of being asserted at once.
 */
package com.dev.claireit.claireitdev;

import static com.dev.claireit.claireitdev.AppTestHost.logIn;
import static com.dev.claireit.claireitdev.AppTestHost.openAppointment;
import static com.dev.claireit.claireitdev.AppTestHost.row;
import static com.dev.claireit.claireitdev.AppTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dev.claireit.claireitdev.activity.CarOverviewActivity;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.DashboardActivity;
import com.dev.claireit.claireitdev.activity.LoginActivity;
import com.dev.claireit.claireitdev.util.SQLiteHelper;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Log-in and the dashboard, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginDashboardTest {
    private BackendServer backend;
    private final ClaireApplication app = (ClaireApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test gets a fresh backend, so token expiry and saved settings do not carry over
        // between tests.
        backend = AppTestHost.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    @Test
    public void logInReachesTheDashboardWithTheDaysAppointments() {
        DashboardActivity dashboard = logIn("monteur@vandijk.test", "Monteur#2024");
        assertEquals("monteur@vandijk.test", ClaireApplication.getUser(app).getEmail());
        RecyclerView list = dashboard.findViewById(R.id.dashboard_appointments);
        waitUntil("today's appointments", () -> row(list, "G-123-BB") != null);
        assertNotNull(row(list, "12-ABC-3"));
        // The appointment missing from today's list is one dated for another day, so the list is
        // filtered by date.
        assertNull("tomorrow's appointment is not listed", row(list, "7-TVR-52"));
    }

    @Test
    public void aWrongPasswordOrAnEmptyEmailStartsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);

        password.setText("Monteur#2024");
        // Counted before the click; an equal count afterwards shows the empty e-mail was caught
        // before any request was sent.
        int requests = backend.getRequestCount();
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(email.getError()));
        assertEquals("no request for an empty e-mail", requests, backend.getRequestCount());

        email.setText("monteur@vandijk.test");
        password.setText("Wrong#2024");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The password error appears only after the backend has refused the log-in.
        waitUntil("the password error", () -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        Intent started;
        // Drains every started activity; any intent with a component would be a screen started
        // after the failed log-in.
        while ((started = shadowOf(login).getNextStartedActivity()) != null) {
            assertNull("only the permission request is started", started.getComponent());
        }
    }

    @Test
    public void a401OpensTheLoginDialogWhichStoresTheNewToken() {
        logIn("monteur@vandijk.test", "Monteur#2024");
        String oldToken = ClaireApplication.getAuthToken(app);
        // The stored token is made invalid after log-in, so the dashboard built next gets 401
        // answers.
        backend.expireTokens();
        // the app started again with the stored user: its token has expired
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitUntil("the log-in dialog", () ->
                dashboard.getSupportFragmentManager().findFragmentByTag("LoginDialog") != null);

        Dialog dialog = ((DialogFragment) dashboard.getSupportFragmentManager()
                .findFragmentByTag("LoginDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("monteur@vandijk.test");
        ((EditText) dialog.findViewById(R.id.password)).setText("Monteur#2024");
        dialog.findViewById(R.id.email_sign_in_button).performClick();
        // The dialog's log-in must replace the stored token with a new, non-empty one.
        waitUntil("a new token", () -> !oldToken.equals(ClaireApplication.getAuthToken(app)));
        assertNotEquals("", ClaireApplication.getAuthToken(app));

        // Refresh brings back what the 401 stopped: the list and the status bar
        dashboard.findViewById(R.id.dashboard_refresh).performClick();
        ViewGroup statuses = dashboard.findViewById(R.id.dashboard_statuses);
        // Eleven child views in the status bar show that the statuses were loaded again.
        waitUntil("the status bar", () -> statuses.getChildCount() == 11);
        waitUntil("the list", () -> row(dashboard.findViewById(R.id.dashboard_appointments), "G-123-BB") != null);
    }

    @Test
    public void googleAndMicrosoftSignInEndNotSignedIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ms_sign_in_button).performClick();
        waitUntil("the Microsoft answer", () -> login.getString(R.string.error_try_again)
                .equals(ShadowToast.getTextOfLatestToast()));

        // Clears the Microsoft toast, so the same text cannot satisfy the Google wait that
        // follows.
        ShadowToast.reset();
        // Google's button forwards the click of the button it holds
        ((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // Permission requests may be queued ahead of the sign-in intent, so they are skipped until
        // another intent is next.
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(
                shadowOf(login).peekNextStartedActivityForResult().intent.getAction())) {
            shadowOf(login).getNextStartedActivityForResult(); // the permission requests
        }
        Intent google = shadowOf(login).peekNextStartedActivityForResult().intent;
        // A cancelled result must bring back the same try-again toast as the Microsoft path.
        shadowOf(login).receiveResult(google, Activity.RESULT_CANCELED, null);
        waitUntil("the Google answer", () -> login.getString(R.string.error_try_again)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("the form is back", View.GONE, login.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void dashboardSyncsTheTyreCatalogueAndReportsTheNetwork() {
        logIn("monteur@vandijk.test", "Monteur#2024");
        // The dashboard sends a network report by itself after log-in; one row is enough to check.
        waitUntil("the network report", () -> !backend.getStore().table("network_metrics").isEmpty());
        JsonObject report = backend.getStore().table("network_metrics").get(0);
        // The test treats a delay of 999 or more as a failed measurement.
        assertTrue("measured, not failed", report.get("delay_claire").getAsFloat() < 999);
        assertTrue(report.get("delay_outside").getAsFloat() < 999);
        waitUntil("the tyre catalogue", () -> {
            // The local tyre table must hold as many rows as the backend's tyres table, so the
            // whole catalogue was copied.
            try (Cursor c = new SQLiteHelper(app).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tyre", null)) {
                return c.moveToFirst() && c.getInt(0) == backend.getStore().table("tyres").size();
            }
        });
    }

    @Test
    public void userSettingsSaveTheLocationThroughTheBackend() {
        DashboardActivity dashboard = logIn("monteur@vandijk.test", "Monteur#2024");
        waitUntil("the roles and dealer", () -> {
            // The settings button is pressed again on each poll until the dialog fragment appears,
            // since it opens only once the roles and dealer are loaded.
            dashboard.findViewById(R.id.dashboard_settings).performClick();
            return dashboard.getSupportFragmentManager().findFragmentByTag("UserSettingDialog") != null;
        });
        AlertDialog dialog = (AlertDialog) ((DialogFragment) dashboard.getSupportFragmentManager()
                .findFragmentByTag("UserSettingDialog")).getDialog();
        waitUntil("the dialog", () -> dialog != null && dialog.isShowing());
        Spinner locations = dialog.findViewById(R.id.location_spinner);
        // Selects the location by its shown name rather than by position.
        for (int i = 0; i < locations.getCount(); i++) {
            if ("Van Dijk Amersfoort".equals(locations.getItemAtPosition(i))) locations.setSelection(i);
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Both the user on the application and the backend's user row 1 must hold location 2.
        waitUntil("the new location", () -> ClaireApplication.getUser(app).getDealer_location_id() == 2);
        assertEquals(2, backend.getStore().find("users", "id", 1).get("dealer_location_id").getAsInt());
    }

    @Test
    public void searchFindsAnAppointmentByItsLicencePlate() {
        DashboardActivity dashboard = logIn("monteur@vandijk.test", "Monteur#2024");
        RecyclerView list = dashboard.findViewById(R.id.dashboard_appointments);
        waitUntil("today's appointments", () -> row(list, "G-123-BB") != null);
        ((SearchView) dashboard.findViewById(R.id.dashboard_search)).setQuery("7tvr52", true);
        waitUntil("the search result", () -> row(list, "7-TVR-52") != null);
        // The search results replace today's list instead of adding to it.
        assertNull(row(list, "G-123-BB"));
    }

    @Test
    public void pickingAnAppointmentOpensTheOverviewWithItSet() {
        DashboardActivity dashboard = logIn("monteur@vandijk.test", "Monteur#2024");
        CarOverviewActivity overview = openAppointment(dashboard, "G-123-BB");
        // Opening the row sets the appointment, its location and the dealer on the application
        // before the overview is returned.
        assertEquals(1002, ClaireApplication.getAppointment(overview).getId());
        assertEquals(1, ClaireApplication.getLocation(overview).getId());
        assertNotNull(ClaireApplication.getDealer(overview));
    }
}
