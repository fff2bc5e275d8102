/*
 * Holds process-wide SDK state: hook registries keyed by app id, the active service type, and
 * theme selection. There are two ZDTheme slots, one dark and one light. setThemeBuilder files a
 * theme into a slot by its isDarkMode flag, and currentThemeBuilder reads whichever slot
 * isDarkTheme picks from themeType and nightModeFlags. The maps are plain HashMaps with no
 * locking.
 */
package com.zoho.gc.gc_base

import android.content.res.Configuration

import java.util.HashMap

import kotlin.jvm.JvmStatic

object ZInternalUtil {

    val tokenHookMap: HashMap<String, ZDChatCallback.ZDHook<ZDChatCallback.ZDTokenHook>> = HashMap()

    val asapHookMap: HashMap<String, ZDChatCallback.ZDAsapHook> = HashMap()

    @JvmField
    var serviceType = ZDServiceType.GC

    enum class ZDServiceType {
        GC,
        ZIA,
        ASAP
    }

    var serviceMap: HashMap<String, ZDServiceType> = HashMap()


    private var darkThemeBuilder = ZDTheme.Builder(true).build()
    private var lightThemeBuilder = ZDTheme.Builder(false).build()

    /**
     * -1 matches no night-mode value, so the SYSTEM theme resolves to light until
     * setNightModeFlags is called.
     */
    private var nightModeFlags = -1
    private var themeType = ZDThemeType.SYSTEM
    @JvmField
    var isInstantApp=false

    @JvmStatic
    val currentThemeBuilder: ZDTheme
        get() = if (isDarkTheme) darkThemeBuilder else lightThemeBuilder

    fun setThemeBuilder(theme: ZDTheme) {
        if (theme.isDarkMode) {
            darkThemeBuilder = theme
        } else {
            lightThemeBuilder = theme
        }
    }

    @JvmStatic
    fun setNightModeFlags(nightModeFlags: Int) {
        this.nightModeFlags = nightModeFlags
    }

    @JvmStatic
    fun setThemeType(mThemeType: ZDThemeType) {
        themeType = mThemeType
    }

    private val referer = "IM_SDK_ANDROID"
    private var given_referer = ""

    @JvmStatic
    fun getReferer() = referer + " " + given_referer

    @JvmStatic
    fun setReferer(referer: String) {
        given_referer = referer
    }

    @JvmStatic
    val isDarkTheme: Boolean
        get() {
            if (themeType == ZDThemeType.DARK) {
                return true
            } else if (themeType == ZDThemeType.SYSTEM) {
                // The whole value is compared for equality, so callers must pass flags already
                // masked with UI_MODE_NIGHT_MASK. A raw uiMode of 0x21 (night plus the normal type
                // bit) does not equal 0x20 and would resolve to light.
                if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                    return true
                }
            }
            return false
        }


    fun getASAPHook(appId: String) : ZDChatCallback.ZDAsapHook {
       // An unknown app id gets a new DefaultAsapHook on every call. That hook is not stored in
       // the map.
       return  if(asapHookMap.containsKey(appId)) {
           asapHookMap[appId]!!
       } else {
           DefaultAsapHook()
       }
    }

    fun setASAPHook(appId: String, hook: ZDChatCallback.ZDAsapHook){
        // Calling this again with the same app id replaces the earlier hook.
        asapHookMap.put(appId, hook)
    }

    fun setTokenHook(appId: String, hook: ZDChatCallback.ZDHook<ZDChatCallback.ZDTokenHook>) {
        tokenHookMap.put(appId, hook)
    }
}
