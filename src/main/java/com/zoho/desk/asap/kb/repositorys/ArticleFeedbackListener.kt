/*
 * Forwards the article-feedback callback to two lambdas: onSuccess when the feedback is posted,
 * and onFailure with the exception otherwise.
 */
package com.zoho.desk.asap.kb.repositorys

import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException

internal class ArticleFeedbackListener(val onSuccess: () -> Unit, val onFailure: (ZDPortalException) -> Unit) :  ZDPortalCallback.ArticleFeedbackCallback {
    override fun onException(exception: ZDPortalException) {
        onFailure(exception)
    }

    override fun onFeedbackPosted() {
        onSuccess()
    }
}
