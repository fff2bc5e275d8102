/*
 * Gets the session through the chat manager's session use case and passes it, the message, the
 * chat id and the sender id to the failed-message use case's uploadAttachment.
 */
package com.zoho.gc.usecases

import com.zoho.desk.conversation.pojo.Message

/**
 * Sends a message with the current session and reports a failure.
 */
internal class MessageSendHandler(
    private val chatManager: ChatSessionUseCase,
    private val message: Message,
    private val chatId: String,
    private val senderId: String,
) {
    suspend fun run() {
        val sessionUseCase = chatManager.sessionUseCase
        val session = sessionUseCase.loadSessionEntity()
        // Without a session, nothing is sent.
        if (session == null) return

        val failedMessageUseCase = chatManager.failedMessageUseCase
        val result = failedMessageUseCase.uploadAttachment(message, session, chatId, senderId)
        // Failures go to handleException. A successful result is ignored.
        if (result.isFailure) {
            val exception = result.exceptionOrNull()
            if (exception != null) {
                chatManager.handleException(exception)
            }
        }
    }
}
