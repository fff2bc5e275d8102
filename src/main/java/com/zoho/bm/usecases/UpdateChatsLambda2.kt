/*
 * Writes every held message back to the repository's chat data store, keyed by each chat's
 * messageId.
 */
package com.zoho.bm.usecases

import com.zoho.desk.conversation.pojo.Message

class UpdateChatsLambda2(
    val messages: ArrayList<Message>,
    private val repository: AttachmentSender
) {

    operator fun invoke() {
        for (msg in messages) {
            repository.getChatDataStore().updateChat(msg, msg.chat.messageId)
        }
    }
}
