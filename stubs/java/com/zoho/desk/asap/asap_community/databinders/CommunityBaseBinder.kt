package com.zoho.desk.asap.asap_community.databinders

import android.content.Context
import android.os.Bundle
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.response.ASAPUser
import com.zoho.desk.asap.asap_community.repositorys.CommunityAPIRepo
import com.zoho.desk.asap.common.databinders.ZDPortalListBinder
import com.zoho.desk.asap.common.databinders.prepare
import com.zoho.desk.platform.binder.core.ZPInitializer
import com.zoho.desk.platform.binder.core.ZPUIStateType
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnListUIHandler
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnNavigationHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants

/* Stand-in for the help-desk portal SDK (not the real SDK): a list of the community's users
   fetched in pages of 50 (triggerDataFetch), each row their name, with the title shown when it is
   empty. */
abstract class CommunityBaseBinder(c: Context) : ZDPortalListBinder(c) {
    private var fromIdx = 1
    private var noDataHeaderRes = 0
    private var noDataDesc = ""

    fun getCommunityRepository() = CommunityAPIRepo.getInstance(context)
    fun getFromIdx() = fromIdx
    fun setNoDataErrorHeaderRes(res: Int) {
        noDataHeaderRes = res
    }

    fun setNoDataErrorDescRes(desc: String) {
        noDataDesc = desc
    }

    private var fetch: (() -> Unit)? = null

    /** Its binders report no success from initialize: their users are fetched once it has returned. */
    override fun initialize(
        callerData: Bundle?,
        success: () -> Unit,
        failure: (ZPlatformUIProtoConstants.ZPUIStateType) -> Unit,
        onListUIHandler: ZPlatformOnListUIHandler,
        navigationHandler: ZPlatformOnNavigationHandler
    ) {
        super.initialize(callerData, success, failure, onListUIHandler, navigationHandler)
        fetch = success
    }

    override fun initialize(initializer: ZPInitializer) {
        super.initialize(initializer)
        fetch?.invoke()
    }

    abstract fun triggerDataFetch(onSuccess: (List<ASAPUser>, Boolean) -> Unit, onFailure: (ZDPortalException) -> Unit)

    override fun getZPlatformListData(
        success: (list: ArrayList<ZPlatformContentPatternData>) -> Unit,
        failure: (errorType: ZPlatformUIProtoConstants.ZPUIStateType) -> Unit,
        nextPageToken: String?,
        isRefresh: Boolean
    ) {
        triggerDataFetch({ users, _ ->
            fromIdx += users.size
            if (users.isEmpty()) failure(ZPlatformUIProtoConstants.ZPUIStateType.noData)
            else success(ArrayList(users.map { ZPlatformContentPatternData(null, it, "userItem") }))
        }, { failure(if (it.errorCode == 101) ZPlatformUIProtoConstants.ZPUIStateType.networkError else ZPlatformUIProtoConstants.ZPUIStateType.noData) })
    }

    override fun bindListItem(patternData: ZPlatformContentPatternData, bindingList: ArrayList<ZPlatformViewData>) = bindingList.onEach {
        if (it.key == "userName") it.setData(gson.toJsonTree(patternData.data).asJsonObject.get("name")?.asString)
    }

    override fun prepareUIStateData(type: ZPUIStateType, prepareDataItem: ((String, ZPDataItem) -> Unit) -> Unit) =
        type.prepare(context, noDataHeaderRes.takeIf { type == ZPUIStateType.NO_DATA && it != 0 }?.let { context.getString(it) }, prepareDataItem)
}
