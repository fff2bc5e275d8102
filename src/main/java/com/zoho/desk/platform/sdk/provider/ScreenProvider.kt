/*
 * Central access point for one app's UI definition. It wraps the app in a data store, then builds
 * a screen store and a font resolver from it, using the provider's theme palette and font
 * callbacks. Binders are created through the provider, with a cache that is given onCreateBinder
 * as its factory. The fragment manager must be set by the caller before use.
 */
package com.zoho.desk.platform.sdk.provider

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.zoho.desk.platform.binder.core.ZPBaseBinder
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.data.AppDataStore
import com.zoho.desk.platform.sdk.navigation.NavigationHelper
import com.zoho.desk.platform.sdk.util.ErrorReporter
import com.zoho.desk.platform.sdk.util.ScreenBinderCache

class ScreenProvider(val appId: String, app: ZPlatformUIProto.ZPApp, val platformDataProvider: ZPlatformDataProvider) {

    val dataStore = AppDataStore(app)
    val screenStore = ScreenStore(dataStore.screenList,dataStore.screenMap,platformDataProvider::getThemeColorPalette)
    val fontStore = FontStyleResolver(dataStore.fontStyleMap,dataStore.fontWeightTypes,platformDataProvider::getFont)
    var fragmentManager: FragmentManager? = null
        get() {
            when {
                field == null -> {
                    ErrorReporter.logError(appId, "FragmentManager should be provided")
                }
                field?.isDestroyed == true -> {
                    ErrorReporter.logError(appId, "FragmentManager has been destroyed, kindly provide a valid FragmentManager")
                }
            }
            // A destroyed manager is reported as null, so callers never receive it.
            return if (field?.isDestroyed == true) null else field
        }
        set(value) {
            field = value
        }

    /**
     * Built on first access only.
     */
    val navigationHelper: NavigationHelper by lazy { NavigationHelper(appId) }

    val binderCache = ScreenBinderCache(this::onCreateBinder)

    internal fun onCreateBinder(screen: ZPlatformUIProto.ZPScreen, arguments: Bundle?): ZPBaseBinder {
        // Passes the screen's rUid, type and module on to the provider.
        return platformDataProvider.onCreateBinder(screen.rUid, screen.screenType, screen.module, arguments)
    }

    /**
     * The result follows the order of the action's navigation ids; unknown ids are skipped, and
     * with no navigation map the list is empty.
     */
    fun getNavigations(action: ZPlatformUIProto.ZPAction): ArrayList<ZPlatformUIProto.ZPNavigation> {
        val navigations = ArrayList<ZPlatformUIProto.ZPNavigation>()
        action.navigationIDsList.forEach { navId ->
            dataStore.getNavigations()?.get(navId)?.let { navigations.add(it) }
        }
        return navigations
    }

    fun findScreenByRUid(rUid: String?) =
        dataStore.getScreens()?.let { screens -> ErrorReporter.findScreen(screens) { it.rUid == rUid } }

    /**
     * Logs an error and returns null when the screen list is missing or holds no screen with this
     * uid.
     */
    fun findScreenByUid(uid: String?): ZPlatformUIProto.ZPScreen? {
        dataStore.getScreens()?.let { screens ->
            ErrorReporter.findScreen(screens) { it.uid == uid }?.let { return it }
        }
        ErrorReporter.logError(appId, "Unable to fetch UI json for this screen id $uid")
        return null
    }

    fun getSegment(uiStateType: ZPlatformUIProtoConstants.ZPUIStateType): ZPlatformUIProto.ZPSegment? =
        dataStore.getSegments()?.get(uiStateType)

    /**
     * Null unless the provider is a ZPScreenDataProvider.
     */
    val providerId get() = (platformDataProvider as? ZPScreenDataProvider)?.providerId

    /**
     * Returns the first native action whose key equals the given one, or null when none does.
     */
    fun getNativeAction(action: ZPlatformUIProto.ZPAction, key: String?): ZPlatformUIProto.ZPNativeAction? {
        return action.nativeActionsList.find {
            it.nativeActionKey == key
        }
    }
}
