/*
 * When community announcements load, replaces the stored COMMUNITY_ANNOUNCEMENTS widget topics
 * with the received list, then leaves the shared dispatcher group; both boolean flags are ignored.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup

internal class CommunityAnnouncementsTopicsSuccess(
    private val repo: ZDPHomeDataRepo,
    private val group: ASAPDispatcherGroup
) : Function3<List<*>, Boolean, Boolean, Unit> {
    override fun invoke(topicsList: List<*>, result: Boolean, fromRemote: Boolean) {
        ZDPHomeDataRepo.replaceWidgetTopics(repo, topicsList, "COMMUNITY_ANNOUNCEMENTS")
        group.leave()
    }
}
