/*
 * When sticky posts fail to load, deletes the cached STICKY_POSTS widget topics so no stale
 * entries remain, then leaves the dispatcher group.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup

internal class StickyPostsError(
    private val repo: ZDPHomeDataRepo,
    private val group: ASAPDispatcherGroup
) : Function1<ZDPortalException, Unit> {
    override fun invoke(exception: ZDPortalException) {
        repo.widgetTopicDao.deleteWidgetTopics("STICKY_POSTS")
        group.leave()
    }
}
