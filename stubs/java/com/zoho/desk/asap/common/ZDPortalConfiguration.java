// Stand-in for the help-desk portal SDK (not the real SDK): keeps the portal's theme (for the
// portal's screens, ZDPBaseActivity) and language (sent with the portal calls), and shows the
// portal's push messages as notifications.
package com.zoho.desk.asap.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zoho.desk.asap.api.ZohoDeskPortalSDK;
import com.zoho.desk.asap.common.activities.ZDPBaseActivity;
import com.zoho.desk.asap.common.utils.ZDPTheme;

import java.util.Map;

public class ZDPortalConfiguration {
    private static final String CHANNEL = "desk_portal";

    private static ZDPTheme theme;
    private static String language;
    private static int notifications;

    public static void setThemeBuilder(ZDPTheme theme) {
        ZDPortalConfiguration.theme = theme;
    }

    public static ZDPTheme getTheme() {
        return theme;
    }

    public static void setLanguage(String language) {
        ZDPortalConfiguration.language = language;
    }

    public static String getLanguage() {
        return language;
    }

    /**
     * Shows a push message as a notification with the given icon: its data's "message" as the
     * text, "title" (else the app's name) as the title; tapping it opens the portal's home. A
     * message without "message" shows nothing.
     */
    public static void handleNotification(Context context, Map<String, String> data, int notificationIcon) {
        String message = data.get("message");
        if (message == null || message.isEmpty()) {
            ZohoDeskPortalSDK.Logger.log("push message without text not shown: " + data);
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Support", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent home = new Intent(context, ZDPBaseActivity.class).putExtra("onLangChanged", "home").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = data.get("title");
        manager.notify(CHANNEL, ++notifications, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(notificationIcon)
                .setContentTitle(title != null && !title.isEmpty() ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, home, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
