/*
 * Sends the user's locale to the server as the preferences of an existing chat session.
 * sendPreferences builds a body shaped as preferences → {language: locale} and calls
 * reinitiateChat with auth headers from appId. sendPreferencesSafely wraps that call: the shared
 * parser turns the raw response into a Result, and any thrown exception becomes a failure.
 */
package com.zoho.bm.usecases

import com.zoho.bm.network.RemoteDataHandler
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.pojo.ZDGCSession
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.ResponseUtils
import retrofit2.Response

class SessionPreferencesUseCase(
    private val appId: String,
    private val locale: String,
    newChatDataStore: NewChatDataStoreInterface,
    private val remoteDataHandler: RemoteDataHandler,
) {
    suspend fun sendPreferences(session: ZDGCSessionEntity): Response<ZDGCSession> {
        val headers = ChatUtils.getAuthHeaders(appId)
        val preferences = HashMap<String, Any>()
        preferences["preferences"] = HashMap<String, String>().apply { put("language", locale) }
        return remoteDataHandler.reinitiateChat(session.sessionId, preferences, headers)
    }

    suspend fun sendPreferencesSafely(session: ZDGCSessionEntity): Result<ZDGCSession> {
        return try {
            ResponseUtils.parser.parseResponse(sendPreferences(session))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
