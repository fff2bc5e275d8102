/*
 * Handles the result of a portal sync for the home page. Exceptions go straight to errorCallback.
 * On success it starts follow-up requests on a new dispatcher group and rebuilds the widgets once
 * that group notifies.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.asap.api.ZDPortalAPI
import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData

internal class HomeDataSyncCallback(
    private val repo: ZDPHomeDataRepo,
    private val successCallback: Function2<ArrayList<ZPlatformContentPatternData>, Boolean, Unit>,
    private val errorCallback: Function1<ZDPortalException, Unit>
) : ZDPortalCallback.ASAPSyncCallback {
    override fun onASAPSyncSuccess() {
        val dispatcherGroup = ASAPDispatcherGroup()
        // isRefreshing decides the work: when true, only tickets are checked again; when false,
        // the HOMEPAGE widget list is requested. Either way, HomeDataSyncedFetcher runs on notify.
        if (repo.isRefreshing) {
            repo.checkAndFetchTickets(dispatcherGroup)
        } else {
            val params = HashMap<String, String>()
            params["page"] = "HOMEPAGE"
            ZDPortalAPI.getWidgetsList(ZDPHomeDataRepoSyncWidgetsListCallback(repo, dispatcherGroup), params)
        }
        dispatcherGroup.notify(HomeDataSyncedFetcher(repo, successCallback))
    }

    override fun onException(exception: ZDPortalException) {
        errorCallback(exception)
    }

    override fun serverHitNeeded() {}
}
