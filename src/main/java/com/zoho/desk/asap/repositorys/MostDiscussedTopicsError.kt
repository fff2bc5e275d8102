/*
 * When most-discussed topics fail to load, deletes the cached MOST_DISCUSSED_TOPICS widget topics,
 * then leaves the shared dispatcher group.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup

internal class MostDiscussedTopicsError(
    private val repo: ZDPHomeDataRepo,
    private val group: ASAPDispatcherGroup
) : Function1<ZDPortalException, Unit> {
    override fun invoke(exception: ZDPortalException) {
        repo.widgetTopicDao.deleteWidgetTopics("MOST_DISCUSSED_TOPICS")
        group.leave()
    }
}
