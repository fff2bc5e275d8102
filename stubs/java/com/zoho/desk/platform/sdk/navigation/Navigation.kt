package com.zoho.desk.platform.sdk.navigation

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.fragment.app.FragmentManager
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.ZPlatformSDK
import com.zoho.desk.platform.sdk.provider.ScreenProvider
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment

/* Stand-ins for the renderer's navigation that no file of the first commit holds. */

/** Told of every action before the screen's binder; true consumes it. */
interface ZPlatformOnActionListener {
    fun onZPlatformAction(screenRUid: String, actionHandler: ZPActionHandler): Boolean =
        onZPlatformAction(screenRUid, actionHandler.actionKey, null) { null }

    /** The same, told the action's key, its row's data and the arguments it passes (passData). */
    fun onZPlatformAction(
        screenId: String,
        actionKey: String,
        data: com.zoho.desk.platform.binder.core.data.ZPlatformPatternData?,
        passData: () -> Bundle?
    ): Boolean = false
}

/** Hands a chooser's result to the navigation's callback. */
class ChooserCallback(
    private val function: (String, Bundle?) -> Unit,
    private val data: ZPlatformNavigationData
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) function(data.destination.orEmpty(), result.data?.extras)
    }
}

/** Puts a screen of the definitions into the container of a fragment manager. */
class NavigationHelper(val appId: String) {

    val screenProvider: ScreenProvider get() = ZPlatformSDK.getInstance(appId).appDataProvider

    /**
     * Shows screen (a ScreenFragment) in containerId (the renderer's own activity's container when
     * the data provider names none), on the back stack when addToBackStack is set. The first screen
     * of an activity is the back stack's first entry: Back there closes the activity
     * (ZPlatformBaseActivity.onBackPressed), on a later entry it goes back to the one before.
     */
    @Suppress("UNUSED_PARAMETER")
    fun goToScreen(
        screen: ZPlatformUIProto.ZPScreen,
        fragmentManager: FragmentManager?,
        containerId: Int?,
        arguments: Bundle?,
        addToBackStack: Boolean,
        tag: String?,
        isChild: Boolean,
        replace: Boolean,
        animate: Boolean,
        isDialog: Boolean
    ) {
        if (fragmentManager == null) return
        val container = containerId ?: com.zoho.desk.platform.sdk.view.R.id.fragment_wrapper
        val fragment = ScreenFragment().apply {
            this.arguments = Bundle().apply {
                putString("Z_PLATFORM_APP_ID", this@NavigationHelper.appId)
                putString("Z_PLATFORM_SCREEN_R_UID", screen.rUid)
                putBundle("Z_PLATFORM_ARGUMENTS", arguments)
            }
        }
        val transaction = fragmentManager.beginTransaction()
        if (replace) transaction.replace(container, fragment, tag) else transaction.add(container, fragment, tag)
        if (addToBackStack || (!isChild && fragmentManager.backStackEntryCount == 0)) transaction.addToBackStack(tag)
        transaction.commit()
    }
}
