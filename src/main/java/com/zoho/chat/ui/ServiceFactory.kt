package com.zoho.chat.ui

import android.content.Context
import com.zoho.bm.network.ChatApiClient
import com.zoho.bm.network.ZDASAPGCNetworkInterface
import com.zoho.messenger.api.handler.MessageHandler as ChatMessageHandler
import com.zoho.gc.gc_base.ZohoNetworkProvider
import com.zoho.im.chat.WorkRequestEnqueuer
import com.zoho.im.chat.network.ChatNetworkProvider
import com.zoho.im.chat.network.DomainInterceptor
import com.zoho.messenger.api.ZohoMessenger
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Factory for the network interface, repository and chat manager instances.
 */
class ServiceFactory {


    /**
     * Creates a network interface with the given domain.
     */
    fun createNetworkInterface(domain: String): ZDASAPGCNetworkInterface {
        val networkProvider = ChatNetworkProvider()
        // Builds on the shared client builder and adds a DomainInterceptor for this domain, which
        // is also the Retrofit base URL.
        val client = ZohoNetworkProvider.clientBuilder
            .addInterceptor(DomainInterceptor(domain))
            .build()

        // Retrofit requires baseUrl to be a valid http(s) URL whose path ends in '/', otherwise it
        // throws IllegalArgumentException.
        return Retrofit
            .Builder()
            .baseUrl(domain)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(
                ZDASAPGCNetworkInterface::class.java
            )
    }

    /**
     * Creates a repository with the given parameters.
     */
    fun createRepository(
        botId: String,
        orgId: String,
        locale: String,
        networkInterface: ZDASAPGCNetworkInterface
    ): ChatApiClient {
        return ChatApiClient(
            appId = botId,
            integOrgId = orgId,
            locale = locale,
            networkInterface = networkInterface
        )
    }


    /**
     * Creates the work request enqueuer for the given context.
     */
    fun createChatManager(context: Context): WorkRequestEnqueuer {

        // A new enqueuer is built on every call; nothing is cached here.
        return WorkRequestEnqueuer(context)
    }

    /**
     * Registers a message handler for the given user.
     */
    fun registerMessageHandler(
        userId: String,
        messageHandler: ChatMessageHandler
    ) {
        // The handler is keyed by userId on ZohoMessenger; the factory keeps no reference to it.
        ZohoMessenger.setMessageHandler(userId, messageHandler)
    }
}
