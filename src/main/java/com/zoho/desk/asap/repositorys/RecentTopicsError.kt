/*
 * When recent topics fail to load, deletes the cached RECENT_TOPICS widget topics so no stale
 * entries remain, then leaves the shared dispatcher group.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup

internal class RecentTopicsError(
    private val repo: ZDPHomeDataRepo,
    private val group: ASAPDispatcherGroup
) : Function1<ZDPortalException, Unit> {
    override fun invoke(exception: ZDPortalException) {
        repo.widgetTopicDao.deleteWidgetTopics("RECENT_TOPICS")
        group.leave()
    }
}
