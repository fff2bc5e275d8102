// Stand-in for the help-desk portal SDK (not the real SDK). Signing in with a non-empty JWT
// marks the user signed in (kept in SharedPreferences); nothing is sent to a server.
package com.zoho.desk.asap.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ZohoDeskPortalSDK {
    private static final String PREFERENCES = "desk_portal";
    private static final String JWT = "jwt";

    private static ZohoDeskPortalSDK instance;

    private Context context;
    private long orgId;
    private String appId;
    private DataCenter dataCenter;

    public enum DataCenter {
        EU
    }

    /**
     * The SDK's log switch; the other stand-in classes log through it.
     */
    public static class Logger {
        private static boolean enabled;

        public static void enableLogs() {
            enabled = true;
        }

        public static void log(String message) {
            if (enabled) {
                Log.d("DeskPortal", message);
            }
        }
    }

    private ZohoDeskPortalSDK() {
    }

    /**
     * The one instance, bound to the context given last.
     */
    public static synchronized ZohoDeskPortalSDK getInstance(Context context) {
        if (instance == null) {
            instance = new ZohoDeskPortalSDK();
        }
        instance.context = context;
        return instance;
    }

    public void initDesk(long orgId, String appId, DataCenter dataCenter) {
        this.orgId = orgId;
        this.appId = appId;
        this.dataCenter = dataCenter;
        Logger.log("initDesk org " + orgId + " in " + dataCenter);
    }

    public boolean isUserSignedIn() {
        return !preferences().getString(JWT, "").isEmpty();
    }

    /**
     * A non-empty token signs the user in; an empty one, or a call before initDesk, fails.
     */
    public void loginWithJWTToken(String jwt, ZDPortalCallback.SetUserCallback callback) {
        if (appId == null) {
            callback.onException(new ZDPortalException("initDesk has not been called"));
        } else if (jwt == null || jwt.isEmpty()) {
            callback.onException(new ZDPortalException("Empty JWT token"));
        } else {
            preferences().edit().putString(JWT, jwt).apply();
            Logger.log("user signed in");
            callback.onUserSetSuccess();
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
