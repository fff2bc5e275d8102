/*
 * Adapts the shared chat screen view model to a session use case. It builds one
 * ChatSessionUseCase2 from the constructor's dependencies and starts that use case's sync when the
 * model is created. It exposes the use case's live data as the screen state and the message feed.
 * Typed text is held in inputText by setInputText, and submitInput trims it, clears the field and
 * passes it to the use case. Chat actions also go to the use case, in the ioDispatcher context.
 */
package com.zoho.answerbot

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.answerbot.network.ZiaRequestDispatcher
import com.zoho.answerbot.usecases.ChatSessionUseCase2
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.im.chat.ChatScreenState
import com.zoho.im.chat.database.SessionKeyValueDao
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The three data sources go both to the superclass and to the use case, so both work on the same
 * instances.
 */
class ChatViewModel(  id: String,
                      isNewSession: Boolean,
                      integOrgId: String,
                      locale: String,
                      localDataSource: SessionKeyValueDao,
                      chatZDChatLocalDataSource: ZDChatInterface,
                      newChatDataStore: NewChatDataStoreInterface,
                      remoteDataHandler: ZiaRequestDispatcher,
                      private val ioDispatcher: CoroutineContext,
                      mainDispatcher: CoroutineContext)
    : com.zoho.im.chat.ChatViewModel(newChatDataStore, chatZDChatLocalDataSource, localDataSource) {

    val useCase: ChatSessionUseCase2 = ChatSessionUseCase2(
        id = id,
        isNewSession = isNewSession,
        integOrgId = integOrgId,
        locale = locale,
        localDataSource = localDataSource,
        chatZDChatLocalDataSource = chatZDChatLocalDataSource,
        newChatDataStore = newChatDataStore,
        remoteDataHandler = remoteDataHandler,
        ioDispatcher = ioDispatcher,
        mainDispatcher = mainDispatcher)

    /**
     * This is read once during construction, so later changes to useCase.version do not show up
     * here.
     */
    val chatCount: Int = useCase.version

    /**
     * It starts as an empty string, so calling submitInput before any input sends nothing.
     */
    val inputText = MutableLiveData("")

    init {
        // Because the sync runs in viewModelScope, it is cancelled when the view model is cleared.
        viewModelScope.launch(ioDispatcher) {
            useCase.startSync()
        }
    }

    /**
     * This returns the repository's own live data object, so the screen observes the same instance
     * that the use case updates.
     */
    override fun createScreenState(): MutableLiveData<ChatScreenState> {
        return useCase.sessionRepository.sessionLiveData
    }

    override fun sendMessage(message: Message?, errorMessage: String?) {

    }

    override fun sendAttachment(file: File?, message: Message) {

    }

    suspend fun sendMessage(message: String?) {

        // A null message returns early without calling the use case, and a non-null one is passed
        // to clearSession.
        useCase.clearSession(message ?: return)
    }

    val messageLiveData get() = useCase.sessionInfo

    fun processAction(chatAction: ZDChatAction) {
        // A new scope is built from ioDispatcher on every call, so the launched job is not
        // cancelled along with viewModelScope.
        val scope = CoroutineScope(ioDispatcher)
        scope.launch {
            useCase.handleAction(chatAction)
        }
    }

    fun setInputText(value: String){
        // LiveData.setValue must run on the main thread, unlike the postValue used in submitInput.
        inputText.value = value
    }

    // Clears the input and sends the trimmed text when it is not blank
    fun submitInput() {
        // The value is never null here, because it starts as "" and setInputText only stores
        // non-null strings. For example, "  hi  " trims to "hi" (length 2) and is sent, while "
        // " trims to "" and is dropped.
        val data = inputText.value.toString().trim()
        if (data.length > 0) {
            // postValue can be called from any thread, and the clear is applied later on the main
            // thread.
            inputText.postValue("")
            val scope = CoroutineScope(ioDispatcher)
            scope.launch {
                useCase.refreshSession(data)
            }
        }
    }
}
