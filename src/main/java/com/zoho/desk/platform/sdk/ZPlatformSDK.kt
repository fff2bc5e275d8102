/*
 * Keeps one SDK object per app id, plus one configuration per id, in companion maps. initialize
 * stores the data provider and requests UI data: the success callback parses it into a
 * ScreenProvider and marks SUCCESS, and the failure callback marks FAILED and throws. Members that
 * read appDataProvider throw until that success callback has run, so initialization must finish
 * before screens are launched. screenManager and headlessManager fall back to a
 * DefaultScreenManager, which opens ZPlatformMainActivity, builds headless fragments and routes
 * results to the fragment in the provider's container.
 */
package com.zoho.desk.platform.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.zoho.desk.platform.proto.ZPlatformProtoUtil
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.navigation.NavigationHelper
import com.zoho.desk.platform.sdk.provider.RUidScreenPredicate
import com.zoho.desk.platform.sdk.provider.ScreenProvider
import com.zoho.desk.platform.sdk.provider.ZPScreenDataProvider
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.ui.fragments.PlatformFragmentFactory
import com.zoho.desk.platform.sdk.util.ErrorReporter
import com.zoho.desk.platform.sdk.util.ZPUIData
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformFragment
import com.zoho.desk.platform.sdk.v2.ui.util.ifBothNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ZPlatformSDK private constructor(
    private val appId: String
) {

    internal var dataProvider: ZPlatformDataProvider? = null

    private var _appDataProvider: ScreenProvider? = null

    /**
     * Throws until the success callback sets the backing field, and again after clear resets it.
     */
    internal val appDataProvider
        get() = _appDataProvider ?: throw Exception("UI Initialization Failed")

    private var initializeStatus = InitializeStatus.NONE

    private var _screenManager: ZPScreenManager? = null

    private var _headlessManager: ZPHeadlessManager? = null

    /**
     * While no manager is set, each read builds a new DefaultScreenManager, and it throws before
     * initialization succeeds.
     */
    val screenManager: ZPScreenManager
        get() = _screenManager ?: DefaultScreenManager(appDataProvider)

    /**
     * Despite the nullable type, this returns a manager or throws, because the screenManager
     * fallback is never null.
     */
    val headlessManager: ZPHeadlessManager?
        get() = _headlessManager ?: screenManager

    /**
     * Drops both managers, empties the binder cache and the provider, and removes this object from
     * the instance map, so the next getInstance call for the same id creates a fresh SDK. It also
     * clears Glide's caches.
     */
    fun clear(context: Context) {
        _screenManager?.let {
            _screenManager = null
        }
        _headlessManager?.let {
            _headlessManager = null
        }
        _appDataProvider?.binderCache?.binders?.clear()
        _appDataProvider = null
        instances.remove(appId)
        clearGlideCache(context)
    }

    private inner class DefaultScreenManager(
        private val appDataProvider: ScreenProvider
    ) : ZPScreenManager {

        private val navigator = NavigationHelper(appId)

        /**
         * Caller arguments are copied first, so the screen id and app id written next replace any
         * same-named keys in them.
         */
        override fun launchScreen(context: Context, screenId: String?, arguments: Bundle?) {
            val intent = Intent(context, ZPlatformMainActivity::class.java).apply {
                arguments?.let(::putExtras)
                putExtra("Z_PLATFORM_SCREEN_R_UID", screenId)
                putExtra("Z_PLATFORM_APP_ID", navigator.appId)
            }
            context.startActivity(intent)
        }
        /**
         * Packs the ids, the segment type's name, the item key and the caller's arguments as a
         * nested bundle into a new fragment's arguments. The fragment is returned without being
         * attached anywhere.
         */
        override fun prepareHeadless(
            screenId: String,
            segmentType: ZPlatformUIProtoConstants.ZPSegmentType,
            itemKey: String?,
            arguments: Bundle?
        ): PlatformFragment {
            val fragment = PlatformFragment()
            val bundle = Bundle()
            bundle.putString("Z_PLATFORM_APP_ID", appId)
            bundle.putString("Z_PLATFORM_SCREEN_R_UID", screenId)
            bundle.putString("Z_PLATFORM_SCREEN_SEGMENT_TYPE", segmentType.name)
            bundle.putString("Z_PLATFORM_ITEM_KEY", itemKey)
            bundle.putBundle("Z_PLATFORM_ARGUMENTS", arguments)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The result is delivered only if the provider has both a fragment manager and a provider
         * id, and the fragment in that container implements PlatformFragmentFactory. Otherwise it
         * is dropped without notice.
         */
        override fun setResult(key: String?, result: Bundle?) {
            ifBothNotNull(
                appDataProvider.fragmentManager,
                appDataProvider.providerId
            ) { fragmentManager, containerId ->
                val fragment = fragmentManager.findFragmentById(containerId)
                if (fragment is PlatformFragmentFactory) {
                    fragment.setResult(key, result)
                }
            }
        }
    }

    /**
     * Unlike the internal overload, this skips the ErrorReporter check before initializing.
     */
    fun initialize(dataProvider: ZPlatformDataProvider) {
        createAppDataProvider(dataProvider)
    }

    internal fun initialize(dataProvider: ZPScreenDataProvider) {
        ErrorReporter.reportErrorIfInitialized(appId, "initialize")
        createAppDataProvider(dataProvider)
    }

    /**
     * The status becomes IN_PROGRESS before the request. If dataProvider is null, no callback runs
     * and the status stays IN_PROGRESS.
     */
    private fun createAppDataProvider(dataProvider: ZPlatformDataProvider?) {

        this.dataProvider = dataProvider
        initializeStatus = InitializeStatus.IN_PROGRESS

        dataProvider?.getUIData(
            {
                val app = when (it) {
                    is ZPUIData.InputStream -> ZPlatformProtoUtil.parseProtoBufInputStream(it.data)
                    is ZPUIData.ByteArray -> ZPlatformProtoUtil.parseProtoBufInputStream(it.data)
                }

                _appDataProvider = ScreenProvider(appId, app, dataProvider)

                initializeStatus = InitializeStatus.SUCCESS
            }, {
                initializeStatus = InitializeStatus.FAILED
                // Thrown inside the failure callback, so it surfaces wherever the provider invokes
                // that callback.
                throw Exception("UI Initialization Failed")
            }
        )

    }

    /**
     * A null screenId is matched as an empty rUid. If the screens map is null, nothing is
     * launched.
     */
    internal fun launchScreen(screenId: String? = null, arguments: Bundle? = null, addToBackStack: Boolean = false) {
        ErrorReporter.reportErrorIfInitialized(appId, "launchScreen")
        appDataProvider.navigationHelper.apply {
            // Falls back to the first screen when none matches the given id
            (screenProvider.dataStore.screens?.let {
                ErrorReporter.findScreen(it, RUidScreenPredicate(screenId.orEmpty()))
            } ?: screenProvider.dataStore.screens?.values?.iterator()?.next())?.let {
                goToScreen(
                    it,
                    screenProvider.fragmentManager,
                    screenProvider.providerId,
                    arguments,
                    addToBackStack,
                    it.rUid,
                    false,
                    true,
                    false,
                    false
                )
            }
        }
    }

    /**
     * Throws via appDataProvider if initialization has not succeeded.
     */
    internal fun setFragmentManager(fragmentManager: FragmentManager) {
        appDataProvider.fragmentManager = fragmentManager
    }

    /**
     * The memory cache is cleared on the calling thread, while the disk cache is cleared on the IO
     * dispatcher, since Glide requires that call off the main thread.
     */
    fun clearGlideCache(context: Context) {
        Glide.get(context).clearMemory()
        CoroutineScope(Dispatchers.IO).launch {
            Glide.get(context).clearDiskCache()
        }
    }

    internal fun hasInitialized() = initializeStatus == InitializeStatus.SUCCESS
    internal fun hasInitializing() = initializeStatus == InitializeStatus.IN_PROGRESS

    enum class InitializeStatus {
        NONE, SUCCESS, IN_PROGRESS, FAILED
    }

    companion object {

        const val DEFAULT_SESSION_ID = "Z_PLATFORM_APP_ID_5e8a5e93-6c9b-4b99-a1ea-979d8fdd8831"

        /**
         * Keyed by app id. Entries are created on the first getInstance call and removed by clear.
         */
        private val instances = hashMapOf<String, ZPlatformSDK>()

        private val configurations = hashMapOf<String, ZPlatformConfiguration>()

        /**
         * Creates and stores a default configuration on first request, so later calls for the same
         * id share and modify that same object.
         */
        fun getConfiguration(appId: String = DEFAULT_SESSION_ID): ZPlatformConfiguration {
            return configurations.getOrPut(appId) {
                ZPlatformConfiguration()
            }
        }

        fun getInstance(appId: String = DEFAULT_SESSION_ID) = instances.getOrPut(appId) { ZPlatformSDK(appId) }
    }
}
