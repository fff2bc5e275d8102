package com.zoho.bm.usecases

import com.zoho.im.chat.ChatScreenState
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ZDGCSessionInfo

/**
 * Tears down an expired session: posts SESSION_EXPIRED first, then removes stored session, app
 * rows, bot files and caches, resets the screen, and calls expireSession last.
 */
internal class SessionExpiryJob(private val repository:ChatUseCases, private val session: ZDGCSessionEntity) {
    suspend fun run() {
        repository.sessionLiveData.postValue(ZDGCSessionInfo.SESSION_EXPIRED)
        repository.sessionStore.clearSession(session)
        repository.database.deleteApp(repository.getAppId())
        repository.chatDao.delete(repository.getAppId())
        // The session id is read here, before expireSession runs.
        ChatHelper.clearBotFilesAt(repository.getAppId(),repository.getSessionId())
        repository.messageDao.delete(repository.getAppId())
        repository.messageDao.deleteApp(repository.getAppId())
        repository.chatSessionRepository.clearRepositoryCache()
        repository.attachmentSender.resetState()
        repository.stateLiveData.postValue(ChatScreenState.DefaultScreen())
        repository.expireSession()
    }
}
