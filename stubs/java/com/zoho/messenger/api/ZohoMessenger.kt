package com.zoho.messenger.api

import com.zoho.messenger.api.handler.MessageHandler
import java.util.concurrent.ConcurrentHashMap

/** Stand-in: the message handler of each socket user; PEXLibrary hands it what arrives. */
object ZohoMessenger {
    internal val handlers = ConcurrentHashMap<String, MessageHandler>()

    @JvmStatic
    fun setMessageHandler(userId: String, handler: MessageHandler) {
        handlers[userId] = handler
    }
}
