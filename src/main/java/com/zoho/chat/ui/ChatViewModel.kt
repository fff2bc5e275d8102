/*
 * Connects the chat screen to a single ChatUseCases instance built from the constructor's
 * handlers, data sources and dispatchers. Most getters return that object's LiveData, so the UI
 * observes use-case state directly. User actions, queries, text and attachments are forwarded to
 * the use cases from coroutines on the IO context, each in a new CoroutineScope rather than
 * viewModelScope. Construction starts a data-clearing pass. When the view model is cleared, it
 * saves the current session entity before the superclass cleanup runs.
 */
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
import com.zoho.im.chat.ChatScreenState
import com.zoho.im.chat.InputType
import com.zoho.im.chat.util.ZDGCSessionInfo
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.database.SessionKeyValueDao

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatViewModel(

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
) : com.zoho.im.chat.ChatViewModel(newChatDataStore,chatZDChatLocalDataSource, localDataSource = localDataSource) {


    /**
     * Built once from all the constructor arguments, and every getter and forwarding method below
     * goes through it. All observers of this view model therefore share the same LiveData objects.
     */
    private val useCases = ChatUseCases(
        remoteDataHandler, imRemoteDataHandler, newChatDataStore, chatZDChatLocalDataSource,
        workerImpl, localDataSource, appId,locale,domain,
        directoryPathForFileStorage,ioDispatcher,mainDispatcher
    )

    /**
     * getArticleMetas returns this map by reference, so callers read and fill the same instance;
     * this class never writes to it.
     */
    private val articleMetas = HashMap<String,ZDArticleMeta>()

    /**
     * Starts as the empty string, so sendInputText sees "" rather than null before anything is
     * typed.
     */
    private val inputText = MutableLiveData("")

    init {
        // Launched in viewModelScope on the IO context, so the clearing pass is tied to this view
        // model's lifetime.
        viewModelScope.launch(ioDispatcher) {
            ClearDataCoroutine.clearData(this@ChatViewModel)
        }

    }

    /**
     * Gives the base class the use cases' screen-state LiveData instead of creating a new one.
     */
    override fun createScreenState(): MutableLiveData<ChatScreenState> = useCases.screenState

    fun getMediatorState(): MediatorLiveData<InputType> = useCases.inputType

    fun getPendingMessages(): MutableLiveData<ZDGCSessionInfo> = useCases.sessionInfo

    fun getAttachments(): MutableLiveData<Boolean> = useCases.inputUseCase.inputState

    fun getChatStatus(): MutableLiveData<Boolean> = useCases.loadingState

    /**
     * getConnectedFlag returns this same sessionReady LiveData, so both flags always carry one
     * value.
     */
    fun getLoadingFlag(): MutableLiveData<Boolean> = useCases.sessionReady

    fun getConnectedFlag(): MutableLiveData<Boolean> = useCases.sessionReady

    /**
     * Shares the inputState LiveData with getAttachments.
     */
    fun getSendEnabled(): MutableLiveData<Boolean> = useCases.inputUseCase.inputState

    override fun onCleared() {
        // Persist the current session, if any, before the view model goes away
        useCases.sessionRepository.getSessionEntity()?.let {
            // Room refuses the main thread: the write runs on the use cases' IO scope
            useCases.scope.launch { useCases.localDataSource.updateSession(it) }
        }
       // The session write was launched on useCases.scope, not viewModelScope, before this call.
       super.onCleared()
    }
    /**
     * Null when the repository holds no session entity.
     */
    suspend fun getSessionId(): String? {
        return useCases.sessionRepository.getSessionEntity()?.sessionId
    }
    /**
     * The only action taken here is reporting an upload failure for the given id through the use
     * cases.
     */
    suspend fun clearSession(sessionId: String) {
        useCases.notifyUploadFailure(sessionId)
    }

    @SuppressWarnings("unused")
    fun performAction(chatAction: ZDChatAction) {
        // A fresh CoroutineScope with no parent job, so this work is not cancelled when the view
        // model is cleared.
        CoroutineScope(ioDispatcher).launch {
            // ReInit reloads the session; every other action goes to the generic handler.
            if (chatAction is ZDChatAction.ReInit) {
                useCases.loadSession()
            } else {
                useCases.handleAction(chatAction)
            }
        }
    }

    @SuppressWarnings("unused")
    fun queryChat(chatQuery: ZDChatQuery, callback: (ZDChatData) -> Unit) {
        CoroutineScope(ioDispatcher).launch {
            // The callback is handed to the use cases, which may invoke it from the IO context
            // rather than the main thread.
            useCases.validateInput(chatQuery, callback)
        }
    }
    override fun sendMessage(
        message: Message?,
        errorMessage: String?
    ) {
        // Both arguments are force-unwrapped, so a null message or error message throws
        // NullPointerException on the caller's thread.
        useCases.setMessageError(message!!, errorMessage!!)
    }

    override fun sendAttachment(file: File?, message: Message) {
        CoroutineScope(ioDispatcher).launch {
            // A null file throws inside the coroutine rather than at the call site.
            useCases.enqueueUpload(message, file!!.absolutePath)
        }
    }

    fun sendAttachment(attachmentUri: String, displayMessage: String) {
        val attachmentfile: File = File(attachmentUri)
        CoroutineScope(ioDispatcher).launch {
            // The request is enqueued with the URI string itself plus the display text.
            useCases.enqueueRequest(attachmentUri, displayMessage)
        }
    }

    fun getArticleMetas(): HashMap<String, ZDArticleMeta> = articleMetas
    fun getUseCases(): ChatUseCases = useCases


    fun getInputText(): MutableLiveData<String> {
        return inputText
    }

    fun sendInputText() {
        // The text is trimmed before the emptiness check, so whitespace-only input such as "  " is
        // ignored and the field keeps its text.
        val inputString = inputText.value.toString().trim()
        if (inputString.isNotEmpty()) {
            // The trimmed copy is already captured for sending; postValue clears the field later
            // on the main thread.
            inputText.postValue("")
            CoroutineScope(ioDispatcher).launch {
                useCases.sendTextMessage(inputString)
            }
        }
    }

    fun refresh() {
        // Restarts the use cases' observers on the IO context.
        CoroutineScope(ioDispatcher).launch { useCases.startChatObservers() }
    }

    fun setInputText(value: String) {
        // Uses value rather than postValue, so this must be called on the main thread.
        inputText.value = value
    }
}
