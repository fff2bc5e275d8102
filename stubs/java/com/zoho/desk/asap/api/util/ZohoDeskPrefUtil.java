// Stand-in for the help-desk portal SDK (not the real SDK): the portal's settings on the device,
// in the SharedPreferences the portal SDK stand-in (ZohoDeskPortalSDK) keeps its sign-in in, read
// through the context given last (an activity may hand itself over before it is attached). The
// chats' settings (bot ids, org, server) are the portal's answer the SDK stand-in keeps at sign-in.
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

    /** The group chat's bot id, or null when the portal has none. */
    public String getGcWidgetId() {
        return preferences().getString("gc_widget_id", null);
    }

    /** The business messaging bot's id, or null. */
    public String getzBMBotId() {
        return preferences().getString("zbm_bot_id", null);
    }

    /** The answer bot's id, or null. */
    public String getAnswerBotBotId() {
        return preferences().getString("answer_bot_id", null);
    }

    /** The org the chats belong to, or null. */
    public String getChatOrgId() {
        return preferences().getString("chat_org_id", null);
    }

    /** The chats' server, or null. */
    public String getChatDomain() {
        return preferences().getString("chat_domain", null);
    }

    /** Whether the chats show the help desk's footer. */
    public boolean showZohoTag() {
        return preferences().getBoolean("show_powered_by", false);
    }

    public long getCacheClearedTime() {
        return preferences().getLong("cache_cleared_time", 0);
    }

    public void setCacheClearedTime(long time) {
        preferences().edit().putLong("cache_cleared_time", time).apply();
    }
}
