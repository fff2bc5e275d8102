// Stand-in for the help-desk portal SDK (not the real SDK): the portal's settings on the device,
// in the SharedPreferences the portal SDK stand-in (ZohoDeskPortalSDK) keeps its sign-in in, read
// through the context given last (an activity may hand itself over before it is attached).
package com.zoho.desk.asap.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class ZohoDeskPrefUtil {
    private static ZohoDeskPrefUtil instance;

    private Context context;

    private ZohoDeskPrefUtil() {
    }

    public static synchronized ZohoDeskPrefUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ZohoDeskPrefUtil();
        }
        instance.context = context;
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("desk_portal", Context.MODE_PRIVATE);
    }

    public boolean isUserSignedIn() {
        return !preferences().getString("access_token", "").isEmpty();
    }

    /** The portal user's id (set by the sign-in), or null. */
    public String getCurrentUserID() {
        return preferences().getString("user_id", null);
    }

    /** The department the portal is limited to, or null for all. */
    public String getDepartmentId() {
        return preferences().getString("department_id", null);
    }

    /** The root categories the knowledge base is limited to, or null for all. */
    public List<String> getKBRootCategIds() {
        return null;
    }

    public boolean isLiveChatInitiated() {
        return false;
    }

    public long getCacheClearedTime() {
        return preferences().getLong("cache_cleared_time", 0);
    }

    public void setCacheClearedTime(long time) {
        preferences().edit().putLong("cache_cleared_time", time).apply();
    }
}
