/*
 * Tears down an expired session. It posts SESSION_EXPIRED, deletes local data under both the
 * session's app id and the repository's app id, and clears bot files and cached session and
 * attachment state. It then resets the screen and loads a session.
 */
package com.zoho.bm.usecases

import com.zoho.im.chat.ChatScreenState
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ZDGCSessionInfo

internal class SessionExpiryJob(private val repository:ChatUseCases, private val session: ZDGCSessionEntity) {
    suspend fun run() {
        repository.sessionInfo.postValue(ZDGCSessionInfo.SESSION_EXPIRED)
        repository.localDataSource.delete(session.appId)
        repository.newChatDataStore.deleteApp(repository.appId)
        repository.chatLocalDataSource.delete(repository.appId)
        ChatHelper.clearBotFilesAt(repository.appId,repository.directoryPathForFileStorage)
        repository.localDataSource.delete(repository.appId)
        repository.localDataSource.deleteApp(repository.appId)
        repository.sessionRepository.clearCache()
        repository.attachmentSender.clearCurrentMessage()
        repository.screenState.postValue(ChatScreenState.Default())
        // Kept last, so loading starts from cleared stored and cached state.
        repository.loadSession()
    }
}
