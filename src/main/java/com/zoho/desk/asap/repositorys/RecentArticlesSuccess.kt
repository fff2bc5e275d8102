/*
 * When recent articles load, replaces the stored RECENT_ARTICLES widget articles with the received
 * list, then leaves the shared dispatcher group; the flags are ignored.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup

internal class RecentArticlesSuccess(
    private val repo: ZDPHomeDataRepo,
    private val group: ASAPDispatcherGroup
) : Function3<List<*>, Boolean, Boolean, Unit> {
    override fun invoke(articlesList: List<*>, result: Boolean, fromRemote: Boolean) {
        ZDPHomeDataRepo.replaceWidgetArticles(repo, articlesList, "RECENT_ARTICLES")
        group.leave()
    }
}
