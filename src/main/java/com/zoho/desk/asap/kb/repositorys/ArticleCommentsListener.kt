/*
 * Turns the article-comments callback into two lambdas: a non-empty page goes to onSuccess, while
 * an empty page (as error 104) or an API exception goes to onFailure.
 */
package com.zoho.desk.asap.kb.repositorys

import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.response.ArticleComment
import com.zoho.desk.asap.api.response.ArticleCommentsList

import java.util.ArrayList

internal class ArticleCommentsListener(val onSuccess: (ArrayList<ArticleComment>, Boolean) -> Unit, val onFailure: (ZDPortalException) -> Unit) : ZDPortalCallback.ArticleCommentsCallback {
    override fun onCommentsDownloaded(commentsList: ArticleCommentsList) {
        if (commentsList.data.isNotEmpty()) {
            // A full page of 50, the limit the request asks for, flags that more comments may
            // follow.
            onSuccess(commentsList.data,commentsList.data.size == 50)
        }else {
            onFailure(ZDPortalException(104,"No data"))
        }
    }

    override fun onException(exception: ZDPortalException) {
        onFailure(exception)
    }
}
