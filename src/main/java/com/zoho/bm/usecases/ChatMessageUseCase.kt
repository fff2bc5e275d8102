/*
 * Sends a skip for a chat message to the server and keeps the local copy in step. sendMessage
 * first tags the chat with a GC_SKIPPED meta flag and a blank status and saves it. It then calls
 * fetchChat, which posts the skip through remoteDataHandler with auth headers built from appId. A
 * failed parse or a thrown exception rewrites the chat as ERROR with a localized error text and
 * inserts the message again. resetChat clears meta and status back to blank.
 */
package com.zoho.bm.usecases

import com.zoho.bm.network.RemoteDataHandler
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.pojo.ZDGCChat
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.ResponseUtils
import retrofit2.Response

class ChatMessageUseCase(
    private val appId: String,
    private val newChatDataStore: NewChatDataStoreInterface,
    private val remoteDataHandler: RemoteDataHandler
) {
    suspend fun sendMessage(message: Message, session: ZDGCSessionEntity): Result<Unit> {
        return try {
            message.chat.apply {
                meta = "[{\"name\":\"GC_SKIPPED\",\"value\":\"true\"}]"
                status= ""
            }
            newChatDataStore.updateChat(message.chat)
            // The parsed chat is dropped by map, so callers learn only whether the skip succeeded.
            ResponseUtils.parser.parseResponse(fetchChat(message.chat.messageId, session))
                .map { }
                .onFailure {
                    newChatDataStore.apply {
                        message.chat.status = "ERROR"
                        message.chat.message =
                            ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SOMETHING_WENT_WRONG)
                        insertMessage(message)
                    }
                }

        } catch (e:Exception){
            // Exceptions, including one thrown by updateChat before the request, take the same
            // error path as a failed parse but return the exception itself.
            newChatDataStore.apply {
                message.chat.status = "ERROR"
                message.chat.message =
                    ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SOMETHING_WENT_WRONG)
                insertMessage(message)
            }
            Result.failure(e)
        }
    }

    suspend fun fetchChat(chatId: String, session: ZDGCSessionEntity): Response<ZDGCChat> = remoteDataHandler
        .skipChat(session.sessionId, chatId, ChatUtils.getAuthHeaders(appId))

    fun resetChat(chat: Chat){
        chat.meta = ""
        chat.status = ""
        newChatDataStore.updateChat(chat)
    }
}
