/*
 * When popular topics load, replaces the stored POPULAR_TOPICS widget topics with the received
 * list, then leaves the shared dispatcher group; the flags are ignored.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup

internal class PopularTopicsSuccess(
    private val repo: ZDPHomeDataRepo,
    private val group: ASAPDispatcherGroup
) : Function3<List<*>, Boolean, Boolean, Unit> {
    override fun invoke(topicsList: List<*>, result: Boolean, fromRemote: Boolean) {
        ZDPHomeDataRepo.replaceWidgetTopics(repo, topicsList, "POPULAR_TOPICS")
        group.leave()
    }
}
