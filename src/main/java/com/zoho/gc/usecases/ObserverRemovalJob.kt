package com.zoho.gc.usecases

/**
 * Removes the registered message observer from the message live data.
 */
internal class ObserverRemovalJob(
    private val chatManager: ChatSessionUseCase,
) {
    fun run() {
        val mediator = chatManager.messageLiveData
        chatManager.messageObserverTask?.let { mediator.removeObserver(it.messageObserver) }
        chatManager.messageObserverTask = null
    }
}
