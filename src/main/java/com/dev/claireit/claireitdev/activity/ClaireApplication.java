/*
 * Holds the app's session state (auth token, user, location, appointment, checklist, dealer,
 * articles and documentation) in static fields, and builds the authenticated API service clients.
 * Each getter reads its value through StateHelper under a fixed key and, for most values, keeps
 * the result in a static field so later calls skip the lookup, while each setter updates both the
 * field and the stored value. Every client factory reads the current token and a base URL from
 * string resources before handing both to ApiClient, so a token change through setToken or
 * resetAuthClients affects the clients built afterwards. onCreate warms the token and user caches
 * and sets up the help desk portal SDK.
 */
package com.dev.claireit.claireitdev.activity;

import android.app.Application;
import android.content.Context;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Article;
import com.dev.claireit.claireitdev.model.Checklist;
import com.dev.claireit.claireitdev.model.Dealer;
import com.dev.claireit.claireitdev.model.DealerDocumentation;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Settings;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.retrofit.AcsesService;
import com.dev.claireit.claireitdev.retrofit.ApiClient;
import com.dev.claireit.claireitdev.retrofit.AppointmentService;
import com.dev.claireit.claireitdev.retrofit.AuthService;
import com.dev.claireit.claireitdev.retrofit.CarService;
import com.dev.claireit.claireitdev.retrofit.ClaireServiceV2;
import com.dev.claireit.claireitdev.retrofit.DealerService;
import com.dev.claireit.claireitdev.retrofit.DeskService;
import com.dev.claireit.claireitdev.retrofit.KeylockerService;
import com.dev.claireit.claireitdev.retrofit.ShareboxService;
import com.dev.claireit.claireitdev.retrofit.SystemService;
import com.dev.claireit.claireitdev.util.StateHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zoho.desk.asap.api.ZohoDeskPortalSDK;
import com.zoho.desk.asap.common.ZDPortalConfiguration;
import com.zoho.desk.asap.common.utils.ZDPTheme;

import java.util.ArrayList;

public class ClaireApplication extends Application {
    /**
     * Cached token; null means it has not been read yet, while an empty string is a real cached
     * value, so after resetAuthClients later reads return "" without a new lookup.
     */
    private static String AUTH_TOKEN;
    private static User user;
    private static Location location;
    private static Appointment appointment;
    private static Checklist checklist;
    private static Dealer dealer;
    /**
     * Help desk portal SDK instance, set in onCreate or lazily by getDeskInstance if that runs
     * first.
     */
    private static ZohoDeskPortalSDK deskInstance;
    private static Settings settings;
    /**
     * Set in onCreate, so getInstance returns null before the application object is created.
     */
    private static ClaireApplication self;

    /**
     * Reported to Crashlytics by setAppointment when a null appointment is saved, so such saves
     * appear as non-fatal reports; clearAppointment does not raise it.
     */
    static class SaveNullAppointmentException extends Exception
    {
        private static final long serialVersionUID = 7017098549906946126L;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the field and SDK setup so code reached from them can already use
        // getInstance.
        self = this;
        initFields(this);
        initDeskInstance(this);
    }

    public static ClaireApplication getInstance() {
        return self;
    }

    private void initFields(Context context) {
        // Results are discarded; these calls only fill the token and user caches from stored state
        // at startup.
        getAuthToken(context);
        getUser(context);
    }

    private static void initDeskInstance(Application application) {
        ZohoDeskPortalSDK.Logger.enableLogs();
        deskInstance = ZohoDeskPortalSDK.getInstance(application);
        deskInstance.initDesk(20066420619L,
                application.getString(R.string.ASAP_APP_ID), ZohoDeskPortalSDK.DataCenter.EU);
        // Applies the app's primary, accent and dark primary colors to the portal screens,
        // resolved against the application theme.
        ZDPortalConfiguration.setThemeBuilder(new ZDPTheme.Builder(false)
                .setColorPrimary(application.getResources().getColor(R.color.colorPrimary, application.getTheme()))
                .setColorAccent(application.getResources().getColor(R.color.colorAccent, application.getTheme()))
                .setColorPrimaryDark(application.getResources().getColor(R.color.colorPrimaryDark, application.getTheme()))
                .build());
    }

    public static AuthService getAuthClient(Context context) {
        // The token stays empty only when no context is passed; otherwise the cached or stored
        // token is used.
        String token = "";
        if (context != null) {
            token = getAuthToken(context);
        }
        // The same token-then-base-URL pattern repeats in each factory below, each with its own
        // URL resource and ApiClient method.
        return ApiClient.getAuthClient(context.getString(R.string.auth_api_url), token);
    }

    public static ClaireServiceV2 getClientV2(Context context) {
        String token = "";
        if (context != null) {
            token = getAuthToken(context);
        }
        return ApiClient.getClientV2(context.getString(R.string.api_url), token);
    }

    public static AcsesService getAcsesClient(Context context) {
        String token = "";
        if (context != null) {
            token = getAuthToken(context);
        }
        return ApiClient.getAcsesClient(context.getString(R.string.acses_api_url), token);
    }

    public static AppointmentService getAppointmentClient(Context context) {
        String token = "";
        if (context != null) {
            token = getAuthToken(context);
        }
        return ApiClient.getAppointmentClient(context.getString(R.string.appointment_api_url), token);
    }

    public static CarService getCarClient(Context context) {
        String token = "";
        if (context != null) {
            token = getAuthToken(context);
        }
        return ApiClient.getCarClient(context.getString(R.string.car_api_url), token);
    }

    public static DealerService getDealerClient(Context context) {
        String token = "";
        if (context != null) {
            token = getAuthToken(context);
        }
        return ApiClient.getDealerClient(context.getString(R.string.dealer_api_url), token);
    }

    public static DeskService getDeskClient(Context context) {
        String token = "";
        if (context != null) {
            token = getAuthToken(context);
        }
        return ApiClient.getDeskClient(context.getString(R.string.desk_api_url), token);
    }

    public static KeylockerService getKeylockerClient(Context context) {
        String token = "";
        if (context != null) {
            token = getAuthToken(context);
        }
        return ApiClient.getKeylockerClient(context.getString(R.string.keylocker_api_url), token);
    }

    public static ShareboxService getShareboxClient(Context context) {
        String token = "";
        if (context != null) {
            token = getAuthToken(context);
        }
        return ApiClient.getShareboxClient(context.getString(R.string.sharebox_api_url), token);
    }

    public static SystemService getSystemClient(Context context) {
        String token = "";
        if (context != null) {
            token = getAuthToken(context);
        }
        return ApiClient.getSystemClient(context.getString(R.string.system_api_url), token);
    }

    /**
     * Logs the app out of the API clients: the stored token becomes empty and ApiClient is reset.
     */
    public static void resetAuthClients(Context context)
    {
        if(context != null) {
            // setToken skips its own ApiClient reset for an empty token, so the call on the next
            // line performs the only reset.
            setToken(context, "");
        }

        ApiClient.resetAuthClients();
    }

    // Not named getToken: Android's ContextWrapper has a static getToken(Context) returning IBinder.
    public static String getAuthToken(Context context) {
        if(AUTH_TOKEN == null)
        {
            // Only reached while the cache is null; if the stored value is also null, each later
            // call repeats this lookup.
            AUTH_TOKEN = (String)StateHelper.get(context, "AUTH_TOKEN");
        }
        return AUTH_TOKEN;
    }

    public static void setToken(Context context, String token) {
        AUTH_TOKEN = token;
        StateHelper.set(context, "AUTH_TOKEN", token);
        // Only a non-empty token resets the clients here; clearing the token relies on the caller,
        // as resetAuthClients does.
        if (!token.isEmpty()) {
            ApiClient.resetAuthClients();
        }
    }

    public static User getUser(Context context) {
        if(user == null){
            // The cast expects the stored object under "user" to be a User; a different type
            // throws ClassCastException.
            user = (User)StateHelper.get(context, "user");
        }
        return user;
    }

    public static void setUser(Context context, User u) {
        user = u;
        StateHelper.set(context, "user", u);
    }

    public static Location getLocation(Context context) {
        if(location == null){
            location = (Location)StateHelper.get(context, "location");
        }
        return location;
    }

    public static void setLocation(Context context, Location l) {
        location = l;
        StateHelper.set(context, "location", l);
    }

    public static Appointment getAppointment(Context context) {
        if(appointment == null) {
            appointment = (Appointment)StateHelper.get(context, "appointment");
        }
        return appointment;
    }

    public static void setAppointment(Context context, Appointment a) {
        appointment = a;
        StateHelper.set(context, "appointment", a);
        // A null is still stored and cached before being reported; use clearAppointment to clear
        // without a report.
        if(a == null) {
            FirebaseCrashlytics.getInstance().recordException(new SaveNullAppointmentException());
        }
    }

    /**
     * Intentional clearing path: empties the cache and the stored value with no Crashlytics
     * report.
     */
    public static void clearAppointment(Context context) {
        appointment = null;
        StateHelper.set(context, "appointment", null);
    }

    public static Checklist getChecklist(Context context) {
        if(checklist == null) {
            checklist = (Checklist)StateHelper.get(context, "checklist");
        }
        return checklist;
    }

    public static void setChecklist(Context context, Checklist c) {
        checklist = c;
        StateHelper.set(context, "checklist", c);
    }

    public static Dealer getDealer(Context context) {
        if(dealer == null) {
            dealer = (Dealer)StateHelper.get(context, "dealer");
        }
        return dealer;
    }

    public static void setDealer(Context context, Dealer c) {
        dealer = c;
        StateHelper.set(context, "dealer", c);
    }

    /**
     * The cast cannot check the element type, so a stored list of other objects fails only when an
     * element is read as an Article.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Article> getArticles(Context context) {
        // Articles and documentation are not cached in fields; each call reads stored state again.
        return (ArrayList<Article>)StateHelper.get(context, "articles");
    }

    public static void setArticles(Context context, ArrayList<Article> a) {
        StateHelper.set(context, "articles", a);
    }

    public static DealerDocumentation getDocumentation(Context context) {
        return (DealerDocumentation)StateHelper.get(context, "documentation");
    }

    public static void setDocumentation(Context context, DealerDocumentation d) {
        StateHelper.set(context, "documentation", d);
    }

    public static ZohoDeskPortalSDK getDeskInstance(Application application) {
        // Covers callers that run before onCreate has set up the SDK.
        if (deskInstance == null) {
            initDeskInstance(application);
        }
        return deskInstance;
    }
}
