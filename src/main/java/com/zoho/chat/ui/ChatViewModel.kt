package com.zoho.chat.ui

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.bm.network.RemoteDataHandler
import com.zoho.bm.usecases.ChatUseCases
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.pojo.ZDArticleMeta
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.database.SessionKeyValueDao

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Thin view model that hands all chat state and work to one ChatUseCases instance and exposes that
 * instance's LiveData through getters.
 */
internal class ChatViewModel(

    remoteDataHandler: RemoteDataHandler,
    imRemoteDataHandler: RemoteDataHandler,
    newChatDataStore: NewChatDataStoreInterface,
    chatZDChatLocalDataSource: ZDChatInterface,
    workerImpl: WorkEnqueuer,
    localDataSource: SessionKeyValueDao,
    appId: String,
    locale: String,
    domain: String,
    directoryPathForFileStorage: String,
    private val ioDispatcher: CoroutineContext,
    mainDispatcher: CoroutineContext
) : com.zoho.im.chat.ChatViewModel(newChatDataStore,chatZDChatLocalDataSource, sessionKeyValueData = localDataSource) {


    private val useCases = ChatUseCases(
        remoteDataHandler, imRemoteDataHandler, newChatDataStore, chatZDChatLocalDataSource,
        workerImpl, localDataSource, appId,locale,domain,
        directoryPathForFileStorage,ioDispatcher,mainDispatcher
    )

    private val articleMetas = HashMap<String,ZDArticleMeta>()

    private val inputText = MutableLiveData("")

    init {
        // Runs on the IO dispatcher inside viewModelScope, so this startup work is cancelled if
        // the view model is cleared first.
        viewModelScope.launch(ioDispatcher) {
            ClearDataCoroutine(this@ChatViewModel)
        }

    }

    override fun createScreenState(): MutableLiveData<Any> = useCases.screenState

    fun getMediatorState(): MediatorLiveData<Any> = useCases.mediatorState

    fun getPendingMessages(): MutableLiveData<Any> = useCases.pendingMessages

    fun getAttachments(): MutableLiveData<Any> = useCases.attachmentState.attachments

    fun getChatStatus(): MutableLiveData<Any> = useCases.chatStatus

    fun getLoadingFlag(): MutableLiveData<Boolean> = useCases.loadingFlag

    fun getConnectedFlag(): MutableLiveData<Boolean> = useCases.connection.connectedFlag

    fun getSendEnabled(): MutableLiveData<Boolean> = useCases.attachmentState.sendEnabled

    override fun onCleared() {
        // Persist the current session, if any, before the view model goes away
        useCases.sessionHolder.currentSession?.let {
            useCases.sessionRepository.updateSession(it)
        }
       super.onCleared()
    }
    suspend fun getSessionId(): String? {
        return useCases.getSessionId()
    }
    suspend fun clearSession(sessionId: String) {
        useCases.clearSession(sessionId)
    }

    @SuppressWarnings("unused")
    fun performAction(chatAction: ZDChatAction) {
        // Uses a new scope, not viewModelScope, so the action keeps running after onCleared.
        // ReInit goes to its own use-case entry point; every other action is passed through.
        CoroutineScope(ioDispatcher).launch {
            if (chatAction is ZDChatAction.ReInit) {
                useCases.reInit()
            } else {
                useCases.performAction(chatAction)
            }
        }
    }

    @SuppressWarnings("unused")
    fun queryChat(chatQuery: ZDChatQuery, callback: (ZDChatData) -> Unit) {
        CoroutineScope(ioDispatcher).launch {
            useCases.queryChat(chatQuery, callback)
        }
    }
    override fun sendMessage(
        message: Message,
        errorMessage: String
    ) {
        // Called on the caller's thread, unlike the attachment, text and refresh paths, which
        // switch to the IO dispatcher.
        useCases.sendMessage(message, errorMessage)
    }

    override fun sendAttachment(file: File, message: Message) {
        CoroutineScope(ioDispatcher).launch {
            useCases.sendAttachment(message, file.absolutePath)
        }
    }

    fun sendAttachment(attachmentUri: String, displayMessage: String) {
        val attachmentfile: File = File(attachmentUri)
        CoroutineScope(ioDispatcher).launch {
            useCases.sendAttachment(attachmentUri, displayMessage)
        }
    }

    /**
     * Returns the backing map itself, so changes made by callers change this view model's state.
     */
    fun getArticleMetas(): HashMap<String, ZDArticleMeta> = articleMetas
    fun getUseCases(): ChatUseCases = useCases


    fun getInputText(): MutableLiveData<String> {
        return inputText
    }

    fun sendInputText() {
        // The trimmed text is captured before the field is cleared, so clearing cannot affect what
        // is sent. Empty or whitespace-only input sends nothing and leaves the field as it is.
        val inputString = inputText.value.toString().trim()
        if (inputString.isNotEmpty()) {
            // postValue clears the field asynchronously on the main thread.
            inputText.postValue("")
            CoroutineScope(ioDispatcher).launch {
                useCases.sendText(inputString)
            }
        }
    }

    fun refresh() {
        CoroutineScope(ioDispatcher).launch { useCases.refresh() }
    }

    fun setInputText(value: String) {
        // LiveData.setValue must be called on the main thread. Use postValue from background
        // threads.
        inputText.value = value
    }
}
