/*
 * Sends a chat message for a session to the remote transfer-chat endpoint and turns the reply into
 * a Message result. sendToAgent and sendMessage both go through sendWithSessionVariables, which
 * adds the auth headers for appId. sendMessage then hands the response to the shared parser and to
 * ChatHelper.parseMessage. Every outcome comes back as a Result rather than as a thrown exception.
 */
package com.zoho.bm.usecases

import com.zoho.bm.network.RemoteDataHandler
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.ResponseUtils
import retrofit2.Response
import java.util.Hashtable

class SendAgentMessageUseCase(
    private val appId: String,
    domain: String,
    newChatDataStore: NewChatDataStoreInterface,
    private val remoteDataHandler: RemoteDataHandler,
) {
    /**
     * Uses the fixed text "agent" as the message, so it gets all of sendMessage's success and
     * failure handling.
     */
    suspend fun sendToAgent(
        entity: ZDGCSessionEntity?
    ): Result<Message?> {
        return sendMessage("agent", entity)
    }

    suspend fun sendMessage(message: String?, entity: ZDGCSessionEntity?): Result<Message?> {
        // If the entity or message is null, the !! checks throw; the catch below turns that into a
        // failed Result instead of letting it escape.
        return try {
            val response: Response<Hashtable<String, Any?>> =
                sendWithSessionVariables(message, entity)
            val parseResult: Result<Hashtable<String, Any?>?> =
                ResponseUtils.parser.parseResponse(response)
            if (parseResult.isSuccess) {
                val data: Hashtable<String, Any?>? = parseResult.getOrNull()
                if (data != null) {
                    Result.success<Message?>(
                        ChatHelper.parseMessage(
                            data,
                            entity!!.sessionId,
                            appId
                        )
                    )
                } else {
                    Result.failure<Message?>(
                        ChatException("SOMETHING_WENT_WRONG", "ERROR", 0)
                    )
                }
            } else {
                // Keeps the parser's own error when it gives one, and falls back to the generic
                // ChatException only when it does not.
                Result.failure<Message?>(
                    parseResult.exceptionOrNull() ?: ChatException("SOMETHING_WENT_WRONG", "ERROR", 0)
                )
            }
        } catch (e: Exception) {
            Result.failure<Message?>(e)
        }
    }

    suspend fun sendWithSessionVariables(
        message: String?,
        entity: ZDGCSessionEntity?
    ): Response<Hashtable<String, Any?>> {
        // Headers are fetched before the session id is read
        val headers = ChatUtils.getAuthHeaders(this.appId)
        return remoteDataHandler.transferChat(
            entity!!.sessionId,
            message!!,
            headers
        )
    }
}
