/*
 * Fetches the bot's info from the domain-based info service and stores the returned server URL in
 * ChatNetworkConfig. It then posts the cached session variables to that server. SessionLoader uses
 * it only when no server URL is known yet.
 */
package com.zoho.gc.util

import android.content.Context
import com.zoho.gc.network.ZDGCInfoRepository
import com.zoho.im.chat.network.ChatNetworkConfig
import com.zoho.im.chat.util.ResponseUtils
import java.util.HashMap

class GcSessionInfoFetcher(
    private val network: ZDGCInfoRepository,
    private val orgId: String,
    private val botId: String,
    private val context: Context,
    private val sessionId: String
) {

    /**
     * Must run in a coroutine. Any exception, or an unsuccessful parse, ends the call without
     * sending anything.
     */
    suspend fun fetch() {
        try {
            val response = network.fetchBotInfo(
                orgId,botId,HashMap()
            )
            val result = ResponseUtils.parser.parseResponse(response)

            if (result.isSuccess) {
                val data = result.getOrNull()
                // The URL has to be stored before the next line, because sendSessionVariables
                // reads it from ChatNetworkConfig.
                ChatNetworkConfig.setServerUrl(data?.serverUrl?:"")
                BotSessionManager.sendSessionVariables(context,sessionId,orgId,botId)
            }

        } catch (e: Exception) {
        }
    }


}
