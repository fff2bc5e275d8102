/*
 * Sets the given status and text on the message's chat, then inserts the message through the chat
 * manager's data store.
 */
package com.zoho.gc.usecases

import com.zoho.desk.conversation.pojo.Message

internal class ChatMessageSaver(
    private val chatManager: ChatSessionUseCase,
    private val message: Message,
    private val status: String,
    private val messageText: String,
) {

    fun run() {
        val chatDataStore = chatManager.chatDataStore
        val chat = message.chat
        chat.status = status
        chat.message = messageText
        // The chat fields are changed on the passed message object itself before it is stored.
        chatDataStore.insertMessage(message)
    }
}
