// Stand-in for the help-desk portal SDK (not the real SDK): the settings the portal's activity
// (ZDPBaseActivity) gives the platform renderer; ZDPortalPlatformDataBridge applies them to the
// renderer's configuration (ZPlatformConfiguration) of the activity's app id.
package com.zoho.desk.asap.common.utils;

import com.zoho.desk.platform.sdk.ZPlatformConfiguration;
import com.zoho.desk.platform.sdk.ui.theme.ZPlatformThemeType;

import java.util.Locale;

public class ZDPlatformConfig {
    private Locale locale;
    private ZPlatformThemeType themeType;
    private boolean copyClipboard;

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void setThemeType(ZPlatformThemeType themeType) {
        this.themeType = themeType;
    }

    public void setCopyClipboardConfig(boolean copyClipboard) {
        this.copyClipboard = copyClipboard;
    }

    public void applyTo(ZPlatformConfiguration configuration) {
        configuration.setLocale(locale);
        if (themeType != null) {
            configuration.setThemeType(themeType);
        }
        configuration.setCopyClipboardConfig(copyClipboard);
    }
}
