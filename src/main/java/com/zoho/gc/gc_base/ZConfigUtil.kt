/*
 * Holds chat settings in process-wide static state. The location-search flag, locale and footer
 * text are stored here, while the hooks, referer and theme settings are handed straight to
 * ZInternalUtil.
 */
package com.zoho.gc.gc_base

import android.text.SpannableStringBuilder
import java.util.Locale

object ZConfigUtil {
    @JvmField
    var hideLocationSearch: Boolean = false

    @JvmField
    var locale: Locale? = null

    private var footerValue: SpannableStringBuilder? = null

    @JvmStatic
    fun getFooterContent(): SpannableStringBuilder? {
        // An empty footer counts as unset, so a zero-length builder returns null, the same as no
        // footer.
        if (footerValue != null && footerValue?.length!! > 0) return footerValue
        return null
    }

    @JvmStatic
    fun setASAPHook(appId: String, hook: ZDChatCallback.ZDAsapHook) {
        ZInternalUtil.setASAPHook(appId, hook)
    }

    @JvmStatic
    fun setFooterContent(content: SpannableStringBuilder) {
        // Keeps a reference to the caller's builder, so later edits to it appear in
        // getFooterContent.
        footerValue = content
    }

    @JvmStatic
    fun setReferer(referer: String) {
        ZInternalUtil.setReferer(referer)
    }

    @JvmStatic
    fun setThemeBuilder(theme: ZDTheme) {
        ZInternalUtil.setThemeBuilder(theme)
    }

    @JvmStatic
    fun setThemeType(mThemeType: ZDThemeType) {
        ZInternalUtil.setThemeType(mThemeType)
    }

    @JvmStatic
    fun setTokenHook(appId: String, hook: ZDChatCallback.ZDHook<ZDChatCallback.ZDTokenHook>) {
        ZInternalUtil.setTokenHook(appId, hook)
    }

}
