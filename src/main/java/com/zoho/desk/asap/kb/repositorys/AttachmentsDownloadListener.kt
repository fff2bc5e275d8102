/*
 * Forwards the article-attachments callback to lambdas. An empty or null attachment list first
 * deletes the article's cached attachments through the given repo's database and then calls
 * onFailure. An exception calls onFailure without passing the exception on.
 */
package com.zoho.desk.asap.kb.repositorys

import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.response.ASAPAttachment
import com.zoho.desk.asap.api.response.ASAPAttachmentsList

internal class AttachmentsDownloadListener(val onSuccess: (ArrayList<ASAPAttachment>) -> Unit, val repo: KBAPIRepo, val articleId: String?,val onFailure: () -> Unit) : ZDPortalCallback.AttachmentsCallback {
    override fun onAttachmentsDownloaded(attachmentsList: ASAPAttachmentsList) {
        if(attachmentsList.data != null && !attachmentsList.data.isEmpty()){
            onSuccess(attachmentsList.data)
        }else {
            repo.kbDatabase.deskArticleAttachmentsDAO().deleteAttachments(articleId)
            onFailure()
        }
    }

    override fun onException(exception: ZDPortalException) {
        onFailure()
    }
}
