package com.zoho.bm.usecases

import com.google.gson.Gson
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Message
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.pojo.ZDConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Each operation launches its own coroutine and reports through a callback or LiveData rather than
 * a return value.
 */
class ChatUseCases() {

    // Stores the message and hands it on for syncing in the background.
    val onMessage: (Message) -> Unit = {
        CoroutineScope(coroutineContext).launch {
            // Both calls run in order in one coroutine, so the message is stored before its sync
            // starts.
            chatMessageRepository.insertMessage(it)
            messageSyncUseCase.syncMessages(arrayListOf(it))
        }
    }

    fun sendMessage(message: Message) {
        CoroutineScope(coroutineContext).launch {
            chatMessageRepository.insertMessage(message)
            messageSyncUseCase.syncMessages(arrayListOf(message))
        }
    }

    fun observeSessionInput(lastMessage : ZDGCSessionEntity) {
        CoroutineScope(coroutineContext).launch {
            chatInputUseCase.observeLastMessage(lastMessage).observeForever{
                // postValue lets updates from any thread reach observers on the main thread.
                sessionLiveData.postValue(it)
            }
        }
    }

    fun observeChatState() {
        CoroutineScope(coroutineContext).launch {
            chatSessionRepository.observeInputType().observeForever{
                chatStateLiveData.postValue(it)
            }
        }
    }

    fun observeConfig(config: ZDConfig) {
        CoroutineScope(coroutineContext).launch {
            chatInputUseCase.observeDefaultBotInput(config).observeForever{
                configLiveData.postValue(it)
            }
        }
    }

    suspend fun fetchResult() = coroutineScope {
        labelSyncUseCase.launchSync()
    }

    fun handleSkipAware(
        message: Message,
        chat: Chat
    ) {
        CoroutineScope(coroutineContext).launch {
            // A skipped message resets the chat instead of processing it.
            if (ZDSkipUtil.isSkipped(message)) {
                chatMessageUseCase.resetChat(chat)
            } else {
                processChat(chat)
            }
        }
    }

    fun validateSelection(
        callback: (ZDChatData) -> Unit,
        chat : Chat,
        chatLayouts: List<ChatLayout>,
    ) {
        CoroutineScope(coroutineContext).launch {
            // One selected layout is enough; an empty list gives false.
            val hasSelected = chatLayouts.any { it.isSelected }

            callback(
                ZDChatData.ZDChatValidData(
                    chat.sessionId,
                    chat.messageId,
                    hasSelected
                )
            )
        }
    }

    fun validateAttachment(
        chatLayout: ChatLayout,
        callback: (ZDChatData) -> Unit,
        chat: Chat,
    ) {
        CoroutineScope(coroutineContext).launch {
            val attachmentValue = chatLayout.value

            // A null or empty value is reported invalid straight away, so it never reaches Gson.
            if (attachmentValue.isNullOrEmpty()) {
                callback(
                    ZDChatData.ZDChatValidData(
                        chat.sessionId,
                        chat.messageId,
                        false
                    )
                )
                return@launch
            }

            // The value is read as a JSON object, and only the key's presence counts:
            // {"attachmentId":"a1"} is valid, while {"name":"a.pdf"} is not.
            val map = Gson().fromJson(chatLayout.value, HashMap::class.java)
            val isAllowed = map.containsKey("attachmentId")

            callback(
                ZDChatData.ZDChatValidData(
                    chat.sessionId,
                    chat.messageId,
                    isAllowed
                )
            )
        }
    }

    // Valid only when the layout already holds a value and no new content was typed.
    fun validateInput(
        callback: (ZDChatData) -> Unit,
        chat : Chat,
        chatLayoutItem :ChatLayout,
        content: String,
    ) {
        CoroutineScope(coroutineContext).launch {
            // With value "abc" and content "" this is valid; with content "x", or a null or empty
            // value, it is not.
            val isAllowed = chatLayoutItem.value?.length?.let { it > 0 } == true && content.length ==
                    0

            callback(
                ZDChatData.ZDChatValidData(
                    chat.sessionId,
                    chat.messageId,
                    isAllowed
                )
            )
        }
    }
}
