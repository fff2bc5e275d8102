/*
 * When most-liked articles load, replaces the stored MOST_LIKED_ARTICLES widget articles with the
 * received list, then leaves the shared dispatcher group; the flags are ignored.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup

internal class MostLikedArticlesSuccess(
    private val repo: ZDPHomeDataRepo,
    private val group: ASAPDispatcherGroup
) : Function3<List<*>, Boolean, Boolean, Unit> {
    override fun invoke(articlesList: List<*>, result: Boolean, fromRemote: Boolean) {
        ZDPHomeDataRepo.replaceWidgetArticles(repo, articlesList, "MOST_LIKED_ARTICLES")
        group.leave()
    }
}
