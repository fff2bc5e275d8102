package com.zoho.desk.platform.sdk.data

import android.os.Bundle
import com.zoho.desk.platform.binder.core.ZPBackPress
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.action.ZPActionNotifierType
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants

/* Stand-ins for the renderer's data types that no file of the first commit holds. */

/** An action of a view: how it was triggered and the action of the definition. */
class ActionData(val notifierType: ZPActionNotifierType, val zpAction: ZPlatformUIProto.ZPAction) {
    val actionKey: String get() = zpAction.actionKey

    /** What the binder's doPerform receives. */
    var actionHandler: ZPActionHandler = ZPActionHandler(actionKey)

    val action: ZPActionHandler get() = actionHandler
}

/** A back press that ends through perform (a request key and result, or nulls). */
fun interface BackPressCallback : ZPBackPress

/** Re-sends a data item's conditional value, so a view attached later shows it. */
class ConditionalValueEmitter(viewData: ViewDataItem) {
    init {
        viewData.conditionalValue?.let { viewData.conditionalValue = it }
    }
}

/** The screen definitions of an app, looked up by id. */
class AppDataStore(app: ZPlatformUIProto.ZPApp) {
    val screenList: ArrayList<ZPlatformUIProto.ZPScreen> = ArrayList(app.screens)
    val screenMap: LinkedHashMap<String, ZPlatformUIProto.ZPScreen> =
        LinkedHashMap<String, ZPlatformUIProto.ZPScreen>().apply { app.screens.forEach { put(it.rUid, it) } }
    val screens: Map<String, ZPlatformUIProto.ZPScreen>? get() = screenMap
    val fontStyleMap: HashMap<String, ZPlatformUIProto.ZPFontStyle> =
        HashMap<String, ZPlatformUIProto.ZPFontStyle>().apply { app.fontStyles.forEach { put(it.id, it) } }
    val fontWeightTypes: ArrayList<ZPlatformUIProtoConstants.ZPFontWeightType> =
        ArrayList(app.fontStyles.map { it.fontWeight }.distinct())
    private val navigations = app.navigations.associateBy { it.id }
    val uiStateSegments: Map<ZPlatformUIProtoConstants.ZPUIStateType, ZPlatformUIProto.ZPSegment>? =
        app.uiStates.associateBy { it.uiStateType }

    @JvmName("screensOrNull")
    fun getScreens(): Map<String, ZPlatformUIProto.ZPScreen>? = screens
    fun getNavigations(): Map<String, ZPlatformUIProto.ZPNavigation>? = navigations
    fun getSegments(): Map<ZPlatformUIProtoConstants.ZPUIStateType, ZPlatformUIProto.ZPSegment>? = uiStateSegments
}
