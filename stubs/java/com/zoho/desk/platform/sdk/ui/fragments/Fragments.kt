package com.zoho.desk.platform.sdk.ui.fragments

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.ZPlatformSDK
import com.zoho.desk.platform.sdk.provider.ScreenProvider
import com.zoho.desk.platform.sdk.ui.viewmodel.PlatformViewModel

/* Stand-ins for the renderer's fragment bases that no file of the first commit holds. */

/** Older screens' base: their state and view model. */
abstract class PlatformBaseFragment : Fragment() {
    var savedState: Bundle? = null
    var screenViewModel: PlatformViewModel? = null
}

/** What a ScreenFragment reads of its screen definition. */
class ScreenUIDataProvider(val zpScreen: ZPlatformUIProto.ZPScreen) {
    private fun segment(type: com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType) =
        zpScreen.segmentsList.firstOrNull { it.segmentType == type }

    val topNavigation = segment(com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType.topNavigationBar)
    val bottomNavigation = segment(com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType.bottomNavigationBar)
    val hasCollapsingHeader = segment(com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType.collapsingHeader) != null
    val hasChildBackStack = false
    var loadingKey: String? = null
    var isLoadingShown = false
}

/**
 * Base of the renderer's screen fragments: the screen of its arguments (Z_PLATFORM_APP_ID,
 * Z_PLATFORM_SCREEN_R_UID), back presses and results.
 */
abstract class PlatformFragmentFactory : Fragment(), FragmentManager.OnBackStackChangedListener {

    val appId: String get() = requireArguments().getString("Z_PLATFORM_APP_ID") ?: ZPlatformSDK.DEFAULT_SESSION_ID

    val screenProvider: ScreenProvider by lazy { ZPlatformSDK.getInstance(appId).appDataProvider }

    val screenUIDataProvider: ScreenUIDataProvider by lazy {
        val rUid = requireArguments().getString("Z_PLATFORM_SCREEN_R_UID")
        ScreenUIDataProvider(
            screenProvider.findScreenByRUid(rUid) ?: throw IllegalStateException("No screen $rUid in the definitions")
        ).apply {
            loadingKey = screenProvider.getSegment(com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPUIStateType.load)
                ?.patternsList?.firstOrNull()?.key
        }
    }

    /** Key of this screen's binder in the binder cache. */
    val host: String get() = tag ?: screenUIDataProvider.zpScreen.rUid

    var backStackEntry = 0
    var childBackStackEntry = 0

    private var pendingBackPress: ((String?, Bundle?) -> Unit)? = null

    /** Disabled: back presses go to the binder through setBackPressCallback. */
    val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            handleBackPress()
        }
    }

    fun isChildFragment(): Boolean = parentFragment is PlatformFragmentFactory

    /** Lets the screen's binder handle the back press; it ends through perform. */
    open fun handleBackPress(perform: (action: String, data: Bundle?) -> Unit) = perform("", null)

    fun handleBackPress(): Boolean {
        var handled = false
        handleBackPress { _, _ -> handled = true }
        return handled
    }

    fun setBackPressCallback(callback: (String?, Bundle?) -> Unit) {
        pendingBackPress = callback
        handleBackPress { action, data -> pendingBackPress?.invoke(action.ifEmpty { null }, data) }
    }

    fun setResult(requestKey: String?, result: Bundle?) {
        if (requestKey != null) parentFragmentManager.setFragmentResult(requestKey, result ?: Bundle())
    }

    open fun clearViewCache() {}

    open fun onBackStackResumed() {}

    override fun onBackStackChanged() {
        if (isResumed) onBackStackResumed()
    }
}
