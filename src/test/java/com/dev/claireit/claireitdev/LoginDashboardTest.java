package com.dev.claireit.claireitdev;

import static com.dev.claireit.claireitdev.AppTestHost.logIn;
import static com.dev.claireit.claireitdev.AppTestHost.row;
import static com.dev.claireit.claireitdev.AppTestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;

import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Log-in and the dashboard, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginDashboardTest {
    private BackendServer backend;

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
        assertEquals("monteur@vandijk.test", ClaireApplication.getUser(RuntimeEnvironment.getApplication()).getEmail());
        RecyclerView list = dashboard.findViewById(R.id.dashboard_appointments);
        waitUntil("today's appointments", () -> row(list, "G-123-BB") != null);
        assertNotNull(row(list, "12-ABC-3"));
    }
}
