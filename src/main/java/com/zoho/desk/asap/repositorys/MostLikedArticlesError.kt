/*
 * Also accepts a null exception. On any failure it deletes the cached MOST_LIKED_ARTICLES widget
 * articles, then leaves the shared dispatcher group.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup

internal class MostLikedArticlesError(
    private val repo: ZDPHomeDataRepo,
    private val group: ASAPDispatcherGroup
) : Function1<ZDPortalException?, Unit> {
    override fun invoke(exception: ZDPortalException?) {
        repo.widgetArticleDao.deleteWidgetArticles("MOST_LIKED_ARTICLES")
        group.leave()
    }
}
