package com.zoho.desk.platform.binder.core.action

import android.content.res.Configuration
import android.os.Bundle

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */

/** An action handed to ZPCoreBinder.doPerform, named by the action key of the definition. */
class ZPActionHandler(val actionKey: String, private val onPerform: () -> Unit = {}) {
    /** The position of the list row whose view the action came from; null outside a list. */
    var listPosition: Int? = null


    /** Runs the renderer's own follow-up of the action (navigation of the definition). */
    fun perform() = onPerform()
}

sealed class ZPActionType {
    object Tap : ZPActionType()
    object LongPress : ZPActionType()
}

sealed class ZPActionNotifierType {
    class Default(val actionKey: String, val actionType: ZPActionType) : ZPActionNotifierType()
}

sealed class ZPSystemActionNotifier {
    class ConfigurationChanged(val configuration: Configuration) : ZPSystemActionNotifier()
    class SaveInstanceState(val outState: Bundle) : ZPSystemActionNotifier()
}

interface ZPlatformInputActionBridge

interface ZPlatformUtilityBridge
