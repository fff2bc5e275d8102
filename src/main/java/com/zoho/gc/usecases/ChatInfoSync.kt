/*
 * Refreshes the chat's labels and its bot or flow info from the remote repository. syncLabels
 * fetches resources for the current locale, turns the label map into entities and launches a write
 * to the local store. fetchInfo calls one of two endpoints, parses the reply and, on success,
 * updates the global server URL. refreshInfo runs both in that order and returns only the info
 * result.
 */
package com.zoho.gc.usecases

import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.database.ZDLabelEntity
import com.zoho.desk.conversation.pojo.resources.ZDGCBOT
import com.zoho.gc.network.ZDGCInfoRepository
import com.zoho.im.chat.network.ChatNetworkConfig
import com.zoho.im.chat.pojo.ZDGCInfo
import com.zoho.im.chat.util.ResponseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import retrofit2.Response

class ChatInfoSync(
    private val appId: String,
    private var locale: String,
    domain: String,
    private val useAlternateApi: Boolean,
    private var integOrgId: String,
    private val infoRemoteDataHandler: ZDGCInfoRepository,
    val chatLocalDataSource: ZDChatInterface,
    private val ioDispatcher: CoroutineContext
) {

    /**
     * Label writes launched on this scope are not awaited, so they can still be running after
     * syncLabels returns.
     */
    private var scope: CoroutineScope = CoroutineScope(ioDispatcher)

    /**
     * Adds one entity per map entry to the caller's list, tagged with appId and the current
     * locale; for example {"a":"b"} appends a single entity with key a and value b, and an empty
     * map appends nothing.
     */
    fun buildLabelEntities(map: HashMap<String, String>, list: ArrayList<ZDLabelEntity>) {
        val keysArray: ArrayList<String> = ArrayList(map.keys)
        for (index in keysArray.indices) {
            val label = ZDLabelEntity()
            val key = keysArray[index]
            val value = map[key]
            label.appId = appId
            label.key = key
            label.value = value
            label.locale=locale
            list.add(label)
        }
    }

    suspend fun syncLabels() {
        try {
            // An empty map is passed as the extra request parameters.
            val response = infoRemoteDataHandler.fetchResources(locale, HashMap())
            val result = ResponseUtils.parser.parseResponse(response as Response<ZDGCBOT>?)
            if (result.isSuccess) {
                val resources = result.getOrNull()
                if (resources != null) {
                    val list: ArrayList<ZDLabelEntity> = ArrayList()
                    buildLabelEntities(resources.labels, list)

                    scope.launch(ioDispatcher) {
                        chatLocalDataSource.updateResource(list)
                    }
                }
            }
        } catch (e: Exception) {
            // Label sync failures are ignored
        }
    }

    private suspend fun fetchInfo(): Result<ZDGCInfo> {
        return try {
            // useAlternateApi chooses the bot endpoint over the flow endpoint.
            val response = if (useAlternateApi)
                infoRemoteDataHandler.fetchBotInfo(integOrgId, appId, HashMap())
            else
                infoRemoteDataHandler.fetchFlowInfo(integOrgId, appId, HashMap()) as Response<ZDGCInfo>

            val result = ResponseUtils.parser.parseResponse(response)
            if (result.isSuccess) {
                // A successful reply with no body still overwrites the configured server URL with
                // the fallback.
                ChatNetworkConfig.setServerUrl(result.getOrNull()?.serverUrl ?: "")

            }
            result
        } catch (e: Exception) {
            // Any exception, including a failed cast, is returned as a failure instead of being
            // thrown.
            Result.failure(e)
        }
    }

    suspend fun refreshInfo(): Result<ZDGCInfo> {
        // Label sync swallows its own errors, so it never changes the returned result.
        syncLabels()
        return fetchInfo()
    }


}
