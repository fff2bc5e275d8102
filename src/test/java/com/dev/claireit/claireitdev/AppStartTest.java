/*
 * Robolectric tests that start the login screen, check that the application is a ClaireApplication
 * and that its sign-in fields show, and check that a token and user stored through
 * ClaireApplication come back after its static caches are emptied by reflection, as after a
 * restart.
 */
package com.dev.claireit.claireitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.LoginActivity;
import com.dev.claireit.claireitdev.model.User;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The app comes up, and its session outlives the process. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void loginScreenShowsItsFields() {
        // setup() runs the activity through create, start and resume, so its views are attached
        // and can report being shown.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof ClaireApplication);
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        Button signIn = activity.findViewById(R.id.email_sign_in_button);
        // isShown is true only when the view and each of its ancestors are visible, so the checks
        // below hold for the state this click leaves.
        activity.findViewById(R.id.claire_expend).performClick();
        assertTrue(email.isShown());
        assertTrue(password.isShown());
        assertTrue(signIn.isShown());
    }

    @Test
    public void sessionIsReadBackAfterARestart() throws Exception {
        ClaireApplication app = (ClaireApplication) RuntimeEnvironment.getApplication();
        ClaireApplication.setToken(app, "token-1");
        // Gson fills only id and email, and only these two are compared after the restart.
        ClaireApplication.setUser(app, new Gson().fromJson("{\"id\":7,\"email\":\"a@b.test\"}", User.class));

        // A new process starts with empty caches: both values come back from StateHelper.
        clearCache("AUTH_TOKEN");
        clearCache("user");
        // Confirms the cache is really empty, so the getters below must reload the values.
        assertNull(field("user").get(null));
        assertEquals("token-1", ClaireApplication.getAuthToken(app));
        assertEquals(7, ClaireApplication.getUser(app).getId());
        assertEquals("a@b.test", ClaireApplication.getUser(app).getEmail());
    }

    private static void clearCache(String name) throws Exception {
        field(name).set(null, null);
    }

    /**
     * The null target in get and set works only because these fields are static; setAccessible
     * lifts Java's access checks.
     */
    private static Field field(String name) throws Exception {
        Field f = ClaireApplication.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
