/*
 * Coordinates one chat session through three collaborators built from the same id, org id and IO
 * dispatcher: a label sync, a session repository and a bot message sender. Chat actions first look
 * up the stored message, then resend, rate or delete it. Outgoing messages are sent only when the
 * repository holds a session entity, and send failures go to handleError. On a 401 or 403 error,
 * handleError posts SESSION_EXPIRED, deletes this id's stored data, resets both collaborators and
 * calls startSync again.
 */
package com.zoho.answerbot.usecases

import androidx.lifecycle.MutableLiveData

import com.zoho.answerbot.network.ZiaRequestDispatcher
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.exceptions.UploadException
import com.zoho.im.chat.util.ZDGCSessionInfo

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ChatSessionUseCase2(
    val id: String,
    isNewSession: Boolean,
    private var integOrgId: String,
    locale: String,
    val localDataSource: SessionKeyValueDao,
    val chatZDChatLocalDataSource: ZDChatInterface,
    val newChatDataStore: NewChatDataStoreInterface,
    remoteDataHandler: ZiaRequestDispatcher,
    private val ioDispatcher: CoroutineContext,
    mainDispatcher: CoroutineContext
) {

    val userSync = LabelSyncUseCase(id, locale, integOrgId, remoteDataHandler, chatZDChatLocalDataSource, ioDispatcher)
    val sessionRepository = ChatSessionUseCase(id, localDataSource, newChatDataStore, isNewSession, integOrgId, ioDispatcher, remoteDataHandler)
    val sessionUseCase = BotMessageUseCase(id, integOrgId, remoteDataHandler, newChatDataStore, ioDispatcher)
    /**
     * Observers learn of an expired session through this value; handleError posts SESSION_EXPIRED
     * to it.
     */
    var sessionInfo = MutableLiveData<ZDGCSessionInfo>()
    val version = 2

    suspend fun handleAction(action: ZDChatAction) {
        // A message id with no stored message ends the call before any branch runs.
        val chat = newChatDataStore.findMessage(action.messageId) ?: return

        when (action) {
            is ZDChatAction.ReSubmitAction -> {
                // Resubmission is skipped while the repository has no session entity.
                sessionRepository.sessionEntity ?: return
                sessionUseCase.sendRawMessage(chat).onFailure(::handleError)
            }
            is ZDChatAction.RateArticle -> {
                // Any rating other than "down" counts as 1, so "up" and unknown values both store
                // 1.
                val rating = if (action.rating == "down") 0 else 1
                val msg = chat.chat.apply {
                    // The whole meta is replaced by a single REACTION entry; for example, "down"
                    // stores the value "0".
                    meta = """[{"name":"REACTION","value":"${rating}"}]"""
                }
                newChatDataStore.updateChat(msg)
            }
            is ZDChatAction.DeleteFailedMessage -> {
                newChatDataStore.deleteChat(chat.chat)
            }
            else -> {}
        }
    }

    suspend fun refreshSession(message: String) {
        // Returns without sending when there is no session or session id.
        val sessionId = sessionRepository.sessionEntity?.sessionId ?: return
        sessionUseCase.sendTextMessage(message, sessionId).onFailure(::handleError)
    }

    /**
     * Sends a ticket-created message with refId only when a session entity exists; otherwise it
     * does nothing.
     */
    suspend fun clearSession(refId: String) {
        sessionRepository.sessionEntity?.let {
            sessionUseCase.sendTicketCreated(refId, it)
        }
    }

    /**
     * The label refresh runs in a new scope that is never joined, so this call waits only for the
     * session refresh.
     */
    suspend fun startSync() {
        // Refresh labels in the background
        CoroutineScope(ioDispatcher).launch {
            async { userSync.refreshLabels() }
        }
        // Refresh the session
        sessionRepository.refreshSession()
    }

    private fun handleError(exception: Throwable) {
        when (exception) {
            is ChatException -> {
                // Status codes other than 401 and 403 are ignored.
                when (exception.statusCode) {
                    // Unauthorized: the session has expired, so stored data is cleared and syncing starts over
                    403, 401 -> {
                        CoroutineScope(ioDispatcher).launch {
                            // postValue is used because this code runs on the IO dispatcher, not
                            // on the main thread.
                            sessionInfo.postValue(ZDGCSessionInfo.SESSION_EXPIRED)
                            newChatDataStore.deleteApp(id)
                            chatZDChatLocalDataSource.delete(id)
                            localDataSource.delete(id)
                            localDataSource.deleteApp(id)
                            sessionRepository.clearSession()
                            sessionUseCase.reset()
                            // startSync runs last, after the stored data is deleted and both
                            // collaborators are reset.
                            startSync()
                        }
                    }
                }
            }
            is UploadException -> {

            }
        }
    }

}
