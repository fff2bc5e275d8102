/*
 * Sealed request types that pair with ZDChatData, each keyed by a session id and a message id.
 * GetArticleDetail also carries a mutable map of nullable query values.
 */
package com.zoho.desk.conversation.chat

import java.util.HashMap

sealed class ZDChatQuery(
    open var sessionId: String,
    open var messageId: String
) {

    data class ZDValidInputQuery(
        override var sessionId: String,
        override var messageId: String
    ) : ZDChatQuery(sessionId, messageId)

    data class GetArticleDetail(
        override var sessionId: String,
        override var messageId: String,
        var queryData: HashMap<String, Any?>
    ) : ZDChatQuery(sessionId, messageId)

    data class SalesIqConfig(
        override var sessionId: String,
        override var messageId: String
    ):ZDChatQuery(sessionId, messageId)
}
