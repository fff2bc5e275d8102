package com.zoho.gc.usecases

import com.zoho.desk.conversation.pojo.Message

/**
 * Removes a message observer from the message live data.
 */
internal class ObserverRemovalJob(
    private val chatManager: ChatSessionUseCase,
) {
    fun run() {
        val mediator = chatManager.messageLiveData
        mediator.removeObserver { message: Message? -> message?.let(NoOpMessageHandler) }
    }

    /**
     * Handler that ignores every message it receives and does nothing.
     */
    private object NoOpMessageHandler : (Message) -> Unit {
        override fun invoke(message: Message) {}
    }
}
