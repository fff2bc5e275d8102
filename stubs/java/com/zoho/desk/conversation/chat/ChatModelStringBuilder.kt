package com.zoho.desk.conversation.chat

/** Stand-in: starts the text of a quoted message. */
object ChatModelStringBuilder {
    fun create(start: String): StringBuilder = StringBuilder(start)
}
