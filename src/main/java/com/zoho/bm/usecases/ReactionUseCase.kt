/*
 * Saves a reaction on a message locally and then sends it to the server. setReaction writes a
 * REACTION entry into the chat's meta and persists it through the data store. It then calls
 * postReaction, which builds auth headers for appId and calls rateChat with the session id. The
 * response is parsed into a Result, and any exception becomes a failure.
 */
package com.zoho.bm.usecases

import com.zoho.bm.network.RemoteDataHandler
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.ResponseUtils
import retrofit2.Response

class ReactionUseCase(
    private val appId: String,
    private val newChatDataStore: NewChatDataStoreInterface,
    private val remoteDataHandler: RemoteDataHandler
) {

    suspend fun setReaction(
        message: Message,
        reaction: String,
        session: ZDGCSessionEntity
    ): Result<Void?> {
        val chat = message.chat
        // "0" for a "down" reaction, "1" for anything else
        chat.meta = ("[{\"name\":\"REACTION\",\"value\":\"${if (reaction != "down") 1 else 0}\"}]")
        // The local update is made before the network call and is not rolled back if that call
        // fails.
        newChatDataStore.updateChat(chat)
        // Exceptions from the request or from parsing are returned as Result.failure instead of
        // being thrown.
        return try {
            val response = postReaction(chat.messageId, reaction, session)
            ResponseUtils.parser.parseResponse(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun postReaction(
        messageId: String,
        reaction: String,
        session: ZDGCSessionEntity
    ): Response<Void?> {
        val headers = ChatUtils.getAuthHeaders(appId)
        return remoteDataHandler.rateChat(session.sessionId, messageId, reaction, headers)
    }
}
