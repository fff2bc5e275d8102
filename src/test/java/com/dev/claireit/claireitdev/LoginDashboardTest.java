package com.dev.claireit.claireitdev;

import static com.dev.claireit.claireitdev.AppTestHost.logIn;
import static com.dev.claireit.claireitdev.AppTestHost.openAppointment;
import static com.dev.claireit.claireitdev.AppTestHost.row;
import static com.dev.claireit.claireitdev.AppTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dev.claireit.claireitdev.activity.CarOverviewActivity;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.DashboardActivity;
import com.dev.claireit.claireitdev.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Log-in and the dashboard, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginDashboardTest {
    private BackendServer backend;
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
    public void logInReachesTheDashboardWithTheDaysAppointments() {
        DashboardActivity dashboard = logIn("monteur@vandijk.test", "Monteur#2024");
        assertEquals("monteur@vandijk.test", ClaireApplication.getUser(app).getEmail());
        RecyclerView list = dashboard.findViewById(R.id.dashboard_appointments);
        waitUntil("today's appointments", () -> row(list, "G-123-BB") != null);
        assertNotNull(row(list, "12-ABC-3"));
        assertNull("tomorrow's appointment is not listed", row(list, "7-TVR-52"));
    }

    @Test
    public void aWrongPasswordOrAnEmptyEmailStartsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);

        password.setText("Monteur#2024");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(email.getError()));
        assertEquals("no request for an empty e-mail", 0, backend.getRequestCount());

        email.setText("monteur@vandijk.test");
        password.setText("Wrong#2024");
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitUntil("the password error", () -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        Intent started;
        while ((started = shadowOf(login).getNextStartedActivity()) != null) {
            assertNull("only the permission request is started", started.getComponent());
        }
    }

    @Test
    public void a401OpensTheLoginDialogWhichStoresTheNewToken() {
        DashboardActivity dashboard = logIn("monteur@vandijk.test", "Monteur#2024");
        String oldToken = ClaireApplication.getAuthToken(app);
        backend.expireTokens();
        dashboard.findViewById(R.id.dashboard_refresh).performClick();
        waitUntil("the log-in dialog", () ->
                dashboard.getSupportFragmentManager().findFragmentByTag("LoginDialog") != null);

        Dialog dialog = ((DialogFragment) dashboard.getSupportFragmentManager()
                .findFragmentByTag("LoginDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("monteur@vandijk.test");
        ((EditText) dialog.findViewById(R.id.password)).setText("Monteur#2024");
        dialog.findViewById(R.id.email_sign_in_button).performClick();
        waitUntil("a new token", () -> !oldToken.equals(ClaireApplication.getAuthToken(app)));
        assertNotEquals("", ClaireApplication.getAuthToken(app));
    }

    @Test
    public void searchFindsAnAppointmentByItsLicencePlate() {
        DashboardActivity dashboard = logIn("monteur@vandijk.test", "Monteur#2024");
        RecyclerView list = dashboard.findViewById(R.id.dashboard_appointments);
        waitUntil("today's appointments", () -> row(list, "G-123-BB") != null);
        ((SearchView) dashboard.findViewById(R.id.dashboard_search)).setQuery("7tvr52", true);
        waitUntil("the search result", () -> row(list, "7-TVR-52") != null);
        assertNull(row(list, "G-123-BB"));
    }

    @Test
    public void pickingAnAppointmentOpensTheOverviewWithItSet() {
        DashboardActivity dashboard = logIn("monteur@vandijk.test", "Monteur#2024");
        CarOverviewActivity overview = openAppointment(dashboard, "G-123-BB");
        assertEquals(1002, ClaireApplication.getAppointment(overview).getId());
        assertEquals(1, ClaireApplication.getLocation(overview).getId());
        assertNotNull(ClaireApplication.getDealer(overview));
    }
}
