// Stand-in for the help-desk portal SDK (not the real SDK): the portal's switches (theme, text to
// speech, search in articles, screenshots), its resources and sharing, and the settings it gives
// the platform renderer (ZDPlatformConfig), and the chats of its home (ZDPDeskChatInterface, set by
// the live-chat module, ZDPortalLiveChat).
package com.zoho.desk.asap.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zoho.desk.asap.common.ZDPortalConfiguration;
import com.zoho.desk.platform.sdk.ui.theme.ZPlatformThemeType;

import java.util.Locale;

public class DeskCommonUtil {
    private static DeskCommonUtil instance;

    private final ZDPlatformConfig platformConfiguration = new ZDPlatformConfig();
    private int nightModeFlags;
    private ZDPDeskChatInterface deskChatInterface;

    public static synchronized DeskCommonUtil getInstance() {
        if (instance == null) {
            instance = new DeskCommonUtil();
        }
        return instance;
    }

    public ZDPlatformConfig getZDPlatformConfiguration() {
        return platformConfiguration;
    }

    /** The portal language (ZDPortalConfiguration.setLanguage) as a locale, or null. */
    public Locale getLocale() {
        String language = ZDPortalConfiguration.getLanguage();
        return language == null ? null : Locale.forLanguageTag(language);
    }

    public void setNightModeFlags(int nightModeFlags) {
        this.nightModeFlags = nightModeFlags;
    }

    /** The configured theme, or a plain light one. */
    public ZDPTheme getCurrentThemeBuilder() {
        ZDPTheme theme = ZDPortalConfiguration.getTheme();
        return theme != null ? theme : new ZDPTheme.Builder(false).setColorPrimary(Color.DKGRAY).setColorPrimaryDark(Color.BLACK).setColorAccent(Color.BLUE).build();
    }

    public boolean isDarkTheme() {
        ZDPTheme theme = ZDPortalConfiguration.getTheme();
        return theme != null ? theme.isDarkMode() : nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The configured theme's mode, or SYSTEM when none is configured. */
    public ZDPThemeType getAsapThemeType() {
        ZDPTheme theme = ZDPortalConfiguration.getTheme();
        return theme == null ? ZDPThemeType.SYSTEM : theme.isDarkMode() ? ZDPThemeType.DARK : ZDPThemeType.LIGHT;
    }

    /** The configured theme when it is dark, else a plain dark one. */
    public ZDPTheme getDarkThemeBuilder() {
        ZDPTheme theme = ZDPortalConfiguration.getTheme();
        return theme != null && theme.isDarkMode() ? theme : new ZDPTheme.Builder(true).setColorPrimary(Color.parseColor("#1E1E1E")).setColorPrimaryDark(Color.BLACK).setColorAccent(Color.BLUE).build();
    }

    /** The configured theme when it is light, else the plain light one. */
    public ZDPTheme getLightThemeBuilder() {
        ZDPTheme theme = ZDPortalConfiguration.getTheme();
        return theme != null && !theme.isDarkMode() ? theme : new ZDPTheme.Builder(false).setColorPrimary(Color.DKGRAY).setColorPrimaryDark(Color.BLACK).setColorAccent(Color.BLUE).build();
    }

    public int getTextColorSecondary() {
        return getCurrentThemeBuilder().getTextColorSecondary();
    }

    public ZPlatformThemeType getThemeType() {
        return isDarkTheme() ? ZPlatformThemeType.DARK : ZPlatformThemeType.LIGHT;
    }

    /** The accent colour as #RRGGBB. */
    public String getAccentColorString() {
        return String.format("#%06X", 0xFFFFFF & getCurrentThemeBuilder().getColorAccent());
    }

    public boolean isScreenShotDisabled() {
        return false;
    }

    public boolean isClipboardDisabled() {
        return false;
    }

    public boolean isTextToSpeechEnabled() {
        return true;
    }

    public boolean isInArticleSearchEnabled() {
        return true;
    }

    public boolean isAddTopicEnabled() {
        return false;
    }

    public boolean isLiveChatEnabled() {
        return false;
    }

    /** The footer naming the help desk under the chats. */
    public boolean isPoweredByFooterEnabled() {
        return true;
    }

    public ZDPDeskChatInterface getDeskChatInterface() {
        return deskChatInterface;
    }

    public void setDeskChatInterface(ZDPDeskChatInterface deskChatInterface) {
        this.deskChatInterface = deskChatInterface;
    }

    public String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /** Shares the url through the system's chooser. */
    public void handleShare(String url, Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(share, null));
    }
}
