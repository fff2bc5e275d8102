package com.zoho.answerbot

import androidx.lifecycle.ViewModelProvider
import com.zoho.answerbot.network.LabelsNetworkClient
import com.zoho.answerbot.network.ZDZiaNetworkInterface
import com.zoho.answerbot.network.ZiaBotNetworkInterface
import com.zoho.answerbot.network.ZiaNetworkClient
import com.zoho.answerbot.network.ZiaRequestDispatcher
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.gc.gc_base.ZohoNetworkProvider
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.network.ChatNetworkProvider
import com.zoho.im.chat.network.DomainInterceptor
import com.zoho.im.chat.util.ChatUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Coroutine class for managing chat session setup and ViewModel initialization.
 * This class decides whether the user is logged in and picks the matching network client.
 *
 * @param chatHelper Screen hosting the bot chat.
 * @param chatStore DAO for saving chat session details.
 * @param chatInterface Interface for local data storage.
 * @param dataStore Interface for persistent chat data storage.
 */
class ChatSetupCoroutine(
    private val chatHelper: AnswerBotFragment,
    private val chatStore: SessionKeyValueDao,
    private val chatInterface: ZDChatInterface,
    private val dataStore: NewChatDataStoreInterface
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = setUp()

    /**
     * Initializes the chat setup process by configuring network clients,
     * checking the login state, and initializing the ViewModel.
     */
    suspend fun setUp() {

        // In bot mode the bot id is used, otherwise the flow id. This one id keys the auth lookup
        // and the ViewModel.
        val id =
            if (chatHelper.isBotMode) chatHelper.botId else chatHelper.flowId

        val authToken = ChatUtils.getAuthToken(id)

        // Only the exact token "LOGGEDIN" selects the LabelsNetworkClient over
        // ZiaBotNetworkInterface. Any other value, including null, selects the ZiaNetworkClient
        // over ZDZiaNetworkInterface. Both branches build the client and base URL from the same
        // domain.
        val apiClient: ZiaRequestDispatcher = if (authToken == "LOGGEDIN") {
            ChatNetworkProvider()
            val domain = chatHelper.domain
            val client = ZohoNetworkProvider.clientBuilder.addInterceptor(DomainInterceptor(domain)).build()
            // Retrofit's baseUrl throws if the domain is not a valid HTTP or HTTPS URL, or if it
            // has a path without a trailing slash.
            val ziaNetworkInterface = Retrofit.Builder().baseUrl(domain)
                .addConverterFactory(GsonConverterFactory.create()).client(client).build()
                .create(ZiaBotNetworkInterface::class.java)
            LabelsNetworkClient(ziaNetworkInterface)
        } else {
            ChatNetworkProvider()
            val domain = chatHelper.domain
            val client = ZohoNetworkProvider.clientBuilder.addInterceptor(DomainInterceptor(domain)).build()
            val ziaNetworkInterface = Retrofit.Builder().baseUrl(domain)
                .addConverterFactory(GsonConverterFactory.create()).client(client).build()
                .create(ZDZiaNetworkInterface::class.java)
            ZiaNetworkClient(ziaNetworkInterface)
        }

        val factory = ChatViewModelFactory(
            id,
            chatHelper.isBotMode,
            chatHelper.orgId,
            AnswerBotFragment.getAppId(chatHelper),
            chatStore,
            chatInterface,
            dataStore,
            apiClient,
            Dispatchers.IO,
            Dispatchers.Main
        )
        // The factory must be stored first because the next line reads it back through
        // getHandler(). The cast throws if the handler is anything else. An existing ViewModel for
        // this fragment is reused, and the factory is only consulted on first creation.
        AnswerBotFragment.setHandler(chatHelper, factory)
        AnswerBotFragment.setViewModel(chatHelper, ViewModelProvider(chatHelper, AnswerBotFragment.getHandler(chatHelper) as ChatViewModelFactory)[ChatViewModel::class.java])
    }
}
