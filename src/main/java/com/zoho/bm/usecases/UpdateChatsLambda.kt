/*
 * Saves each given message to the chat store in list order, keyed by its messageId; an empty list
 * does nothing.
 */
package com.zoho.bm.usecases

import com.zoho.desk.conversation.pojo.Message

class UpdateChatsLambda(
    private val messages: ArrayList<Message>,
    private val repository: ChatMediaUseCase) {

    suspend operator fun invoke() {
        messages.forEach { message ->
            repository.newChatDataStore.updateChat(message, message.chat.messageId)
        }
    }
}
