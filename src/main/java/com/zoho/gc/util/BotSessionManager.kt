/*
 * Keeps each bot's session variables in memory and posts them to the chat server for a session.
 * saveSessionVariables caches the list, then runs SessionLoader on an IO coroutine. SessionLoader
 * calls sendSessionVariables, either directly or through GcSessionInfoFetcher, and that call reads
 * the list back through getSessionVariables. Because of this, the put has to happen before the
 * loader starts. The map is read on IO threads and written by callers, so every access is
 * synchronized on the map itself.
 */
package com.zoho.gc.util

import android.content.Context
import com.zoho.gc.gc_base.ZohoNetworkProvider
import com.zoho.gc.network.ZDGCChatNetworkRepository
import com.zoho.gc.network.ZDGCNewNetworkInterface
import com.zoho.im.chat.database.SessionRepository
import com.zoho.im.chat.database.ZDGCDatabase
import com.zoho.im.chat.network.ChatNetworkConfig
import com.zoho.im.chat.network.ChatNetworkProvider
import com.zoho.im.chat.network.DomainInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object BotSessionManager {

    /**
     * Maps a bot id to its list of variable maps. The caller's list is stored as is, so later
     * changes to that list show up in what gets sent.
     */
    private val sessionVariablesByBot = hashMapOf<String, ArrayList<HashMap<String, Any>>>()

    /**
     * Wraps the bot's cached list under the key sessionVariableValues and posts it for the given
     * session. The server URL is read from ChatNetworkConfig at call time, so it must already be
     * set, either earlier or by GcSessionInfoFetcher.
     */
    internal fun sendSessionVariables(context: Context, sessionId: String, orgId: String, botId: String) {
        val postData = HashMap<String, Any>()
        postData["sessionVariableValues"] =
            getSessionVariables(botId)


        ChatNetworkProvider().apply {
            val serverUrl = ChatNetworkConfig.getServerUrl()
            // Each call builds a new client whose DomainInterceptor and Retrofit base URL both use
            // the current server URL.
            val okHttpClient = ZohoNetworkProvider.clientBuilder
                .addInterceptor(DomainInterceptor(serverUrl))
                .build()
            val retrofit = Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
            val zdgcChatNetworkRepository = ZDGCChatNetworkRepository(retrofit.create(
                ZDGCNewNetworkInterface::class.java))
            // The server's reply goes to SessionUpdateCallback, which works with the same context
            // passed in here.
            zdgcChatNetworkRepository.updateSessionVariables(
                SessionUpdateCallback(context), botId, orgId, sessionId, postData,
                HashMap()
            )
        }

    }

    /**
     * Returns right after starting the loader and does not wait for the lookup or the send.
     */
    internal fun saveSessionVariables(
        context: Context,
        orgId: String,
        botId: String,
        domain: String,
        sessionVariables: ArrayList<HashMap<String, Any>>,
    ) {
        // Caching comes first because the send at the end of the loader chain reads the list from
        // the map.
        putSessionVariables(botId, sessionVariables)
        val database: ZDGCDatabase = ZDGCDatabase.getDatabase(context)
        val sessionRepository = SessionRepository(database.getSessionDao())

        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            SessionLoader(sessionRepository, botId, context,orgId,domain).load()
        }
    }

    internal fun getSessionVariables(botId: String): ArrayList<HashMap<String, Any>> {
        // getOrElse does not insert anything: for a bot that was never put, the body carries
        // sessionVariableValues = [].
        return synchronized(sessionVariablesByBot) { sessionVariablesByBot.getOrElse(botId) { arrayListOf() } }
    }

    internal fun putSessionVariables(botId: String, sessionVariables: ArrayList<HashMap<String, Any>>) {
        synchronized(sessionVariablesByBot) { sessionVariablesByBot[botId] = sessionVariables }
    }

    /**
     * After removal, later sends for this bot post an empty list.
     */
    internal fun removeSessionVariables(botId: String) {
        synchronized(sessionVariablesByBot) {
            if (sessionVariablesByBot.containsKey(botId)) {
                sessionVariablesByBot.remove(botId)
            }
        }
    }
}
