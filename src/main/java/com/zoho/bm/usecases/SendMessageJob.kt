/*
 * Uploads an already built message through the attachment use case; with no stored session it
 * returns silently, and upload failures go to the error handler.
 */
package com.zoho.bm.usecases

import com.zoho.desk.conversation.pojo.Message

internal class SendMessageJob(private val repository:ChatUseCases, val message:Message, private val chatId:String, private val senderId:String) {
    suspend fun run(){
        val sessionRef = repository.sessionRepository.getSessionEntity() ?: return
        repository.attachmentUseCase.uploadFile(message,sessionRef,chatId,senderId).onFailure{
            repository.handleError(it)
        }

    }
}
