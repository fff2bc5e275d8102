package com.zoho.desk.asap.databinders

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.zoho.desk.asap.R
import com.zoho.desk.asap.common.databinders.PortalNavigationHandler
import com.zoho.desk.asap.common.databinders.ZDPortalListBinder
import com.zoho.desk.asap.common.databinders.uiState
import com.zoho.desk.asap.entities.ZDPWidgetEntity
import com.zoho.desk.asap.repositorys.HomeDataSyncCallback
import com.zoho.desk.asap.repositorys.ZDPHomeDataRepo
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnListUIHandler
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnNavigationHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants

/* Stand-in for the help-desk portal SDK (not the real SDK): the portal's home. Its rows are what
   ZDPHomeDataRepo collects once the portal's widgets are synced (HomeDataSyncCallback): for each
   widget the rows of its WidgetListBinder (header, articles or topics, "show more"), then the
   module cards and the ticket cards; a failed sync shows the error state. A widget row's views
   and actions are its WidgetListBinder's; the community's card opens its dashboard; a chat card's
   button opens its chat (the live-chat module's ZDPDeskChatInterface). */
class ZDPHomeBinder(context: Context) : ZDPortalListBinder(context) {

    /** The widget list each row of a widget belongs to. */
    private val owners = HashMap<ZPlatformContentPatternData, WidgetListBinder>()

    override fun initialize(
        callerData: Bundle?,
        success: () -> Unit,
        failure: (ZPlatformUIProtoConstants.ZPUIStateType) -> Unit,
        onListUIHandler: ZPlatformOnListUIHandler,
        navigationHandler: ZPlatformOnNavigationHandler
    ) {
        super.initialize(callerData, success, failure, onListUIHandler, navigationHandler)
        success()
    }

    override fun getZPlatformListData(
        success: (list: ArrayList<ZPlatformContentPatternData>) -> Unit,
        failure: (errorType: ZPlatformUIProtoConstants.ZPUIStateType) -> Unit,
        nextPageToken: String?,
        isRefresh: Boolean
    ) {
        val repo = ZDPHomeDataRepo.getInstance(context)
        HomeDataSyncCallback(repo, { list, _ -> success(expand(list)) }, {
            failure(it.uiState())
        }).onASAPSyncSuccess()
    }

    /** The home's rows with each widget row replaced by its widget list's rows. */
    private fun expand(list: ArrayList<ZPlatformContentPatternData>): ArrayList<ZPlatformContentPatternData> {
        owners.clear()
        val rows = ArrayList<ZPlatformContentPatternData>()
        list.forEach { row ->
            val (widget, entities) = row.data as? Pair<*, *> ?: run {
                rows += row
                return@forEach
            }
            val widgetList = WidgetListBinder(context, widget as? ZDPWidgetEntity, (entities as? Collection<*>)?.filterNotNull())
            widgetList.initialize(null, {}, {}, object : ZPlatformOnListUIHandler {}, PortalNavigationHandler(context))
            widgetList.getZPlatformListData({ widgetRows ->
                widgetRows.forEach { owners[it] = widgetList }
                rows += widgetRows
            }, {}, null, false)
        }
        return rows
    }

    override fun bindListItem(patternData: ZPlatformContentPatternData, bindingList: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> {
        owners[patternData]?.let { return it.bindListItem(patternData, bindingList) }
        val text = when (val data = patternData.data) {
            is String -> data
            else -> data?.let { gson.toJsonTree(it).asJsonObject.get("subject")?.asString }
        }
        bindingList.forEach { view ->
            when (view.key) {
                "zpCardTitle", "zpSectionHeaderTitle", "zpTicketSubject" -> view.setData(text)
                "zpCardButton" -> view.setData(context.getString(R.string.DeskPortal_Label_open_chat))
            }
        }
        return bindingList
    }

    override fun doPerform(actionKey: String, patternData: ZPlatformPatternData?) {
        (patternData as? ZPlatformContentPatternData)?.let { owners[it] }?.doPerform(actionKey, patternData)
        if (actionKey == "zpCardClicked" && patternData?.uniqueId == "Community") {
            navHandler?.startNavigation(ZPlatformNavigationData().setNavigationKey("communityCategoryListParentScreen").add().build())
        }
        val chats = deskCommonUtil.deskChatInterface
        val activity = context as? Activity
        if (actionKey == "zpCardButtonClicked" && chats != null && activity != null) {
            when (patternData?.uniqueId) {
                "gc" -> chats.startChat(activity)
                "answerBot" -> chats.startZIABot(activity)
                "zbm" -> chats.startBusinessMessenger(activity)
            }
        }
    }
}
