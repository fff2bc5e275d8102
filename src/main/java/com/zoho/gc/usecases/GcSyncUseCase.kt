/*
 * Marks a chat as skipped and fetches the messages that the server returns for it. syncMessages
 * first writes a GC_SKIPPED meta entry and clears the status in the data store. It then parses
 * each item of the response's data list into a Message and stores it. When the request fails or
 * throws, resetChat is launched on ioDispatcher to clear the meta and status again, and the error
 * is returned as a Result failure.
 */
package com.zoho.gc.usecases

import com.google.gson.internal.LinkedTreeMap
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.Message
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.gc.network.GCNetworkService
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.ResponseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Hashtable
import kotlin.coroutines.CoroutineContext

class GcSyncUseCase(
    private val appId: String,
    sessionId: String,
    private val ioDispatcher: CoroutineContext,
    private var networkClient: GCNetworkService?,
    var chatDataStore: NewChatDataStoreInterface,
    private var queryParams: HashMap<String, Any>
) {
    /**
     * The request uses the constructor's queryParams. The passed message only supplies the chat
     * whose session id and stored state are used.
     */
    suspend fun syncMessages(message: Message): Result<List<Message>> {
        val authHeaders = ChatUtils.getAuthHeaders(appId)
        val chat = message.chat
        // Flag the chat as skipped before requesting the follow-up messages
        val chatMeta =
            "[{\"name\":\"GC_SKIPPED\",\"value\":\"true\"}]"
        chat.meta = chatMeta
        chat.status = ""
        chatDataStore.updateChat(chat)
        return try {
            val response = ResponseUtils.parser.parseResponse(
                networkClient?.sendChatMessage(
                    chat.sessionId,
                    queryParams,
                    authHeaders
                )
            )
            if (response.isSuccess) {
                val result = response.getOrNull()
                // A null result returns a failure without resetting the chat, unlike the failure
                // and exception paths.
                if (result != null) {
                    // If data is not an ArrayList, or its items are not LinkedTreeMap, a
                    // ClassCastException is thrown inside the try, so the chat is reset.
                    val data =
                        result["data"] as ArrayList<LinkedTreeMap<String, Any>>

                    val messages: MutableList<Message> = mutableListOf()

                    for (mapItem in data) {
                        val hashTableData = Hashtable(mapItem)
                        val responseMessage =
                            ChatHelper.parseMessage(hashTableData, chat.sessionId, appId)
                        messages.add(responseMessage)
                        // Each message is stored under its own messageId as soon as it is parsed,
                        // so items stored before a later parse failure stay stored.
                        chatDataStore.updateChat(responseMessage, responseMessage.chat.messageId)
                    }

                    Result.success(messages)
                } else
                    Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
            } else if (response.isFailure) {
                // The reset runs in a new coroutine that is not awaited, so the failure is
                // returned without waiting for the reset to finish.
                CoroutineScope(ioDispatcher).launch {
                    resetChat(message.chat)
                }
                response.exceptionOrNull()?.let { Result.failure(it) }
                    ?: Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
            } else
                Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
        } catch (e: Exception) {
            CoroutineScope(ioDispatcher).launch {
                resetChat(message.chat)
            }
            Result.failure(e)
        }
    }

    fun resetChat(chat: Chat) {
        chat.meta = ""
        chat.status = ""
        chatDataStore.updateChat(chat)
    }

}
