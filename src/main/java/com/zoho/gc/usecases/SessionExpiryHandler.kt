/*
 * Posts SESSION_EXPIRED to the chat manager's session LiveData, then deletes the app data through
 * that manager.
 */
package com.zoho.gc.usecases

import com.zoho.im.chat.util.ZDGCSessionInfo

/**
 * Signals session expiry.
 */
internal class SessionExpiryHandler(
    private val chatManager: ChatSessionUseCase,
) {
    suspend fun run() {
        val sessionLiveData = chatManager.sessionLiveData
        sessionLiveData.postValue(ZDGCSessionInfo.SESSION_EXPIRED)
        chatManager.deleteAppData()
    }
}
