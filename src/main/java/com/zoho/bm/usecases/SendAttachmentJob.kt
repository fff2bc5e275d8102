/*
 * Sends one file as a chat message. It makes sure a session exists, builds the file message and
 * registers the caller's job under that message's id. It then uploads the file and, when the
 * upload returns an attachment, sends the attachment message. A failure in either the upload or
 * the send goes to the repository's error handler.
 */
package com.zoho.bm.usecases

import com.zoho.im.chat.database.ZDGCSessionEntity
import kotlinx.coroutines.CompletableJob

internal  class SendAttachmentJob(private val repository:ChatUseCases, private val chatId:String, private val senderId:String, private val job:CompletableJob) {
    private var sessionRef:ZDGCSessionEntity?=null

    suspend fun run(){
        sessionRef = repository.sessionRepository.getSessionEntity()
        if(sessionRef == null){
            repository.loadSession()
        }
        // Read again after loadSession; the !! throws if loading still produced no session.
        sessionRef = repository.sessionRepository.getSessionEntity()!!
        val message = repository.attachmentUseCase.createFileMessage(chatId, senderId, sessionRef!!)
        synchronized(repository.jobs) { repository.jobs[message.chat.messageId] = job }
        // If the upload succeeds but the pair's second value is null, nothing is sent and no error
        // is reported.
        repository.attachmentUseCase.uploadFile(message,sessionRef!!,chatId,senderId).onSuccess { pair ->
            pair.second?.let { attachment ->
                repository.attachmentSender.sendAttachmentMessage(pair.first,sessionRef!!,senderId,attachment.id).onSuccess {
                    repository.attachmentSender.setCurrentMessage(it)
                    repository.refreshIfDisconnected()
                }.onFailure {
                    repository.handleError(it)
                }
            }
        }.onFailure{
            repository.handleError(it)
        }

    }
}
