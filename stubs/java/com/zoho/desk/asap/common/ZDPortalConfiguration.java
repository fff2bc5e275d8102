// Stand-in for the help-desk portal SDK (not the real SDK): keeps the portal's theme and
// language; push messages for the portal are only logged, as the portal's screens are not part of
// this build.
package com.zoho.desk.asap.common;

import android.content.Context;

import com.zoho.desk.asap.api.ZohoDeskPortalSDK;
import com.zoho.desk.asap.common.utils.ZDPTheme;

import java.util.Map;

public class ZDPortalConfiguration {
    private static ZDPTheme theme;
    private static String language;

    public static void setThemeBuilder(ZDPTheme theme) {
        ZDPortalConfiguration.theme = theme;
    }

    public static void setLanguage(String language) {
        ZDPortalConfiguration.language = language;
    }

    public static void handleNotification(Context context, Map<String, String> data, int notificationIcon) {
        ZohoDeskPortalSDK.Logger.log("push message not shown: " + data);
    }
}
