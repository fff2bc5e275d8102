package com.zoho.desk.asap.asap_community.databinders

import android.content.Context
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.response.ASAPUser
import com.zoho.desk.asap.asap_community.repositorys.CommunityAPIRepo
import com.zoho.desk.asap.common.databinders.ZDPortalListBinder
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants

/* Stand-in for the help-desk portal SDK (not the real SDK): a list of the community fetched in
   pages of 50 (triggerDataFetch), with the texts shown when it is empty. */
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
}
