/*
 * Forwards the related-articles callback to lambdas: the downloaded list goes to onSuccess
 * unchanged, while any exception is discarded and onFailure receives null.
 */
package com.zoho.desk.asap.kb.repositorys

import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.response.KBArticlesList

internal class RelatedArticlesListener(val onFailure: (ZDPortalException?) -> Unit, val onSuccess: (KBArticlesList) -> Unit) : ZDPortalCallback.ArticlesCallback {
    override fun onArticlesDownloaded(kbArticlesList: KBArticlesList) {
        onSuccess(kbArticlesList)
    }

    override fun onException(exception: ZDPortalException?) {
        onFailure(null)
    }
}
