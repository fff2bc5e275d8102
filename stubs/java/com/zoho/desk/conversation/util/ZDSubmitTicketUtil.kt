package com.zoho.desk.conversation.util

import com.zoho.desk.conversation.pojo.Message

/** Stand-in: a ticket's description made from the chat: one line per message with text. */
object ZDSubmitTicketUtil {
    fun getDescription(messages: List<Message>): String =
        messages.filter { it.chat.message.isNotEmpty() }.joinToString("\n") { it.chat.message }
}
