package com.zoho.desk.conversation.chat.view

import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.Message

class ChatSpaceResolver(val model: NewChatModel?, val otherModel: NewChatModel?) {

    // Adds a trailing space item after the last model, sorted last via the maximum index
    fun resolve(): NewChatModel.Space? {
        // A Space is returned only when there is a model and no other model; any other pairing
        // yields null.
        if (model != null) {
            if (otherModel == null) {
                val message = Message()
                message.chat = Chat().also {
                    it.index = Long.MAX_VALUE
                }
                return NewChatModel.Space(message)
            }
        }
        return null
    }
}
