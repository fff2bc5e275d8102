/*
 * Sealed result types for chat data, each keyed by a session id and a message id. The subclasses
 * override both ids as constructor properties, so data-class equality and copy include them
 * alongside article details, a validity flag or an enabled flag.
 */
package com.zoho.desk.conversation.chat

sealed class ZDChatData(
    open var sessionId: String,
    open var messageId: String
) {
    data class ZDArticlesDetails(
        override var sessionId: String,
        override var messageId: String,
        var articleUrl: String,
        var title: String,
        var description: String
    ) : ZDChatData(sessionId, messageId)


    data class ZDChatValidData(
        override var sessionId: String,
        override var messageId: String,
        val isValid: Boolean
    ) : ZDChatData(sessionId, messageId)

    data class SalesIqEnabled(
        override var sessionId: String,
        override var messageId: String,
        val isEnabled: Boolean
    ) : ZDChatData(sessionId, messageId)
}
