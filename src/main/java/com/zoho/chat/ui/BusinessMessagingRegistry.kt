package com.zoho.chat.ui

import android.content.Context
import com.zoho.bm.network.RemoteDataHandler
import com.zoho.messenger.api.handler.MessageHandler as ChatMessageHandler
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.util.ChatHelper
import com.zoho.messenger.api.handler.MessageHandler

/**
 * Holds the chat domain and provides chat services, repositories and
 * message handler registration.
 */
object BusinessMessagingRegistry {


    internal val serviceFactory = ServiceFactory()
    private val messageHandler = object : MessageHandler() {
        override fun onCustomMessage(message: Any?) {
        }
    }

    /**
     * Read each time a repository is created, so set it before the first call; later changes
     * affect only repositories created afterwards.
     */
    var domain: String = ""

    /**
     * Creates the chat work enqueuer for the given context.
     */
    fun getChatService(context: Context): WorkEnqueuer {
        // Returns a fresh enqueuer per call, since the factory never reuses one.
        return serviceFactory.createChatManager(context)
    }

    /**
     * Creates a repository that uses the IM url built from the domain.
     */
    fun createRepository(
        botId: String,
        orgId: String,
        locale: String
    ): RemoteDataHandler {
        // The IM URL is derived from domain, while createDefaultRepository passes domain to
        // Retrofit unchanged.
        val url = ChatHelper.buildImUrl(domain)
        val networkInterface = serviceFactory.createNetworkInterface(url)
        return serviceFactory.createRepository(
            botId = botId,
            orgId = orgId,
            locale = locale,
            networkInterface = networkInterface
        )
    }

    /**
     * Creates a repository that uses the domain directly.
     */
    fun createDefaultRepository(
        botId: String,
        orgId: String,
        locale: String
    ): RemoteDataHandler {
        val networkInterface = serviceFactory.createNetworkInterface(domain)
        return serviceFactory.createRepository(
            botId = botId,
            orgId = orgId,
            locale = locale,
            networkInterface = networkInterface
        )
    }
    /**
     * Delegates to the factory, which sets the handler on ZohoMessenger for this userId.
     */
    fun registerMessageHandler(userId: String, messageHandler: ChatMessageHandler) {
        serviceFactory.registerMessageHandler(userId, messageHandler)
    }
}
