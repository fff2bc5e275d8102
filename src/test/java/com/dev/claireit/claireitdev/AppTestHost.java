package com.dev.claireit.claireitdev;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.paging.PagingDataAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import com.dev.claireit.claireitdev.activity.CarChecklistsActivity;
import com.dev.claireit.claireitdev.activity.CarOverviewActivity;
import com.dev.claireit.claireitdev.activity.DashboardActivity;
import com.dev.claireit.claireitdev.activity.LoginActivity;
import com.google.android.material.tabs.TabLayout;
import com.zoho.desk.filechooser.ZDFileChooserActivity;
import com.zoho.desk.filechooser.ZDFileChooserImagePreviewActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import backend.BackendServer;

/**
 * The host's part of the tests: the backend stand-in, a main looper that runs like a device's,
 * and the user's way from the log-in screen to a screen.
 */
public final class AppTestHost {
    static {
        // Retrofit and OkHttp pick their Android platform by this name: callbacks then arrive on
        // the main looper, as on a device, instead of on OkHttp's threads.
        System.setProperty("java.vm.name", "Dalvik");
    }

    private AppTestHost() { }

    /**
     * A fresh backend stand-in with its shipped data on 127.0.0.1:18089, the port the app's
     * settings name; while another test run holds that port, it waits for it.
     */
    public static BackendServer startBackend() {
        closeScreens();
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            BackendServer server = new BackendServer();
            try {
                server.start();
                return server;
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > end) throw new AssertionError(busy);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * WorkManager as androidx.startup's provider (manifest) starts it on a device, which
     * Robolectric does not: for this test's app (each test is a new one, with its own files) and in
     * its own process, so that its work (the chats' downloads) runs.
     */
    public static void startWorkManager(Context context) {
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(context,
                new Configuration.Builder().setDefaultProcessName(context.getPackageName()).build()));
    }

    /** The screens this host opened; a new test starts by closing those of the last one. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Destroys the screens still open, so that their web sockets and calls end with their test. */
    private static void closeScreens() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) { }
        }
        screens.clear();
    }

    /** Sends the screen to the background and brings it back, as leaving the app and returning. */
    public static void backgroundAndBack(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) controller.pause().stop().restart().resume();
        }
    }

    /** Room refuses the main thread, as the SDK's own callers know: store calls run on another. */
    public static <T> T io(Callable<T> call) {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            thread.shutdown();
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * waitUntil for what a chat's list shows. Room's paging source subscribes to its tables only
     * after its first load, so a write that lands meanwhile reaches the list only with the next
     * one; a list still short of the condition after two seconds is reloaded, as reopening the chat
     * would.
     */
    public static void waitUntilListed(String what, Supplier<RecyclerView> list, BooleanSupplier condition) {
        long[] reload = {System.currentTimeMillis() + 2000};
        waitUntil(what, () -> {
            if (condition.getAsBoolean()) return true;
            RecyclerView shown = list.get();
            if (System.currentTimeMillis() > reload[0] && shown != null && shown.getAdapter() instanceof PagingDataAdapter) {
                ((PagingDataAdapter<?, ?>) shown.getAdapter()).refresh();
                reload[0] = System.currentTimeMillis() + 2000;
            }
            return false;
        });
    }

    /** Logs in through LoginActivity as a user would and returns the dashboard it opens. */
    public static DashboardActivity logIn(String email, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        screens.add(controller);
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitUntil("the dashboard", () -> started(login) != null);
        return next(login, DashboardActivity.class);
    }

    /** The next activity that {@code from} started, built from its intent and set up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = started(from);
        shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from, intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Picks the file in the file chooser that {@code screen} started, as a user does: the device's
     * media store holds it and the app may read it; its row in the chooser's list opens the
     * preview, which takes the caption (when it asks for one) and whose send picks it. Each
     * screen's result goes back to the screen that started it, as the system hands it.
     */
    public static void pickFile(Activity screen, File file, String caption) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreWith(file));
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        waitUntil("the file chooser", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ZDFileChooserActivity chooser = Robolectric.buildActivity(ZDFileChooserActivity.class,
                shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = chooser.findViewById(R.id.media_list);
        waitUntil("the file in the chooser's list", () -> row(list, file.getName()) != null);
        row(list, file.getName()).performClick();
        ZDFileChooserImagePreviewActivity preview = Robolectric.buildActivity(ZDFileChooserImagePreviewActivity.class,
                shadowOf(chooser).peekNextStartedActivityForResult().intent).setup().get();
        if (caption != null) ((EditText) preview.findViewById(R.id.displayMessage)).setText(caption);
        preview.findViewById(R.id.send).performClick();
        returnResult(chooser, preview);
        returnResult(screen, chooser);
    }

    /** Hands the finished screen's result to the screen that started it, as the system does. */
    public static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The device's media store, as the file chooser queries it: the one file, a JPEG. */
    private static final class MediaStoreWith extends ContentProvider {
        private final File file;

        MediaStoreWith(File file) {
            this.file = file;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {file.getAbsolutePath(), "image/jpeg", file.getName()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks the appointment with this licence plate in the dashboard's list. */
    public static CarOverviewActivity openAppointment(DashboardActivity dashboard, String plate) {
        RecyclerView list = dashboard.findViewById(R.id.dashboard_appointments);
        waitUntil("appointment " + plate, () -> row(list, plate) != null);
        row(list, plate).performClick();
        waitUntil("the car overview", () -> started(dashboard) != null);
        return next(dashboard, CarOverviewActivity.class);
    }

    /** Opens the checklists from the overview's menu and waits for their tabs. */
    public static CarChecklistsActivity openChecklists(CarOverviewActivity overview) {
        shadowOf(overview).clickMenuItem(R.id.action_control);
        waitUntil("the checklists", () -> shadowOf(overview).peekNextStartedActivity() != null);
        CarChecklistsActivity lists = next(overview, CarChecklistsActivity.class);
        waitUntil("the checklist tabs", () -> ((TabLayout) lists.findViewById(R.id.tabs)).getTabCount() > 0);
        return lists;
    }

    /** The list row that shows the text, or null. */
    public static View row(ViewGroup list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().contains(text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The oldest started activity not yet taken, past the intents with no component (permissions). */
    private static Intent started(Activity from) {
        Intent intent;
        while ((intent = shadowOf(from).peekNextStartedActivity()) != null && intent.getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }
}
