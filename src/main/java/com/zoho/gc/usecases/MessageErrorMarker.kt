/*
 * Marks a message as failed by setting its status to ERROR and replacing its text with the
 * localized error label, then stores it through the owner's chat data store.
 */
package com.zoho.gc.usecases

import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil

class MessageErrorMarker(private val owner: GcSyncUseCase, private val message: Message) {

    fun mark() {
        with(owner.chatDataStore) {
            message.chat.status = "ERROR"
            message.chat.message = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SOMETHING_WENT_WRONG)
            insertMessage(message)
        }
    }
}
