/*
 * When community announcements fail to load, deletes the cached COMMUNITY_ANNOUNCEMENTS widget
 * topics so no stale list remains, then leaves the shared dispatcher group.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup

internal class CommunityAnnouncementsTopicsError(
    private val repo: ZDPHomeDataRepo,
    private val group: ASAPDispatcherGroup
) : Function1<ZDPortalException, Unit> {
    override fun invoke(exception: ZDPortalException) {
        repo.widgetTopicDao.deleteWidgetTopics("COMMUNITY_ANNOUNCEMENTS")
        group.leave()
    }
}
