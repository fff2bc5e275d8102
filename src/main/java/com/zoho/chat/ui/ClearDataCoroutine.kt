package com.zoho.chat.ui

/**
 * Must be called from a coroutine; it suspends until useCases.loadConfig() completes.
 */
object ClearDataCoroutine {
suspend fun clearData(viewModel: ChatViewModel){
    viewModel.getUseCases().loadConfig()
}
}
