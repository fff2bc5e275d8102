/*
 * Coordinates a chat screen by delegating to smaller use cases that share one data store, the
 * remote handlers, the session DAO and a request queue, and it publishes results to the UI through
 * LiveData. Loading goes through loadConfig, which either reuses a stored session or fetches
 * config and then a session via loadSession. Both paths post the screen state, start the input
 * observers, connect the live connection and start last-message observation. UI events enter
 * through handleAction and the validate methods, and most sends end in refreshIfDisconnected,
 * which resyncs a few messages while the live connection is down. Delegate failures come back as
 * Result values and are passed to handleError.
 */
package com.zoho.bm.usecases

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.zoho.bm.network.RemoteDataHandler
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDSubmitTicketUtil
import com.zoho.im.chat.ChatScreenState
import com.zoho.im.chat.InputType
import com.zoho.im.chat.RequestQueue
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.exceptions.UploadException
import com.zoho.im.chat.pojo.ZDConfig
import com.zoho.im.chat.usecase.ChatActionHandler
import com.zoho.im.chat.util.ZDGCSessionInfo
import java.net.UnknownHostException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each operation launches its own coroutine and reports through a callback or LiveData rather than
 * a return value.
 *
 * Holds the chat state and coordinates the chat use cases.
 */
class ChatUseCases(
    remoteDataHandler: RemoteDataHandler,
    imRemoteDataHandler: RemoteDataHandler,
    val newChatDataStore: NewChatDataStoreInterface,
    val chatLocalDataSource: ZDChatInterface,
    workerImpl: WorkEnqueuer,
    var localDataSource: SessionKeyValueDao,
    val appId: String,
    locale: String,
    domain: String,
    val directoryPathForFileStorage: String,
    val ioDispatcher: CoroutineContext,
    private val mainDispatcher: CoroutineContext,
) {
    /**
     * Maps a message id to the job of the upload that enqueueUpload started for it; cancelUpload
     * cancels and removes the entry. Every access synchronizes on the map itself because IO
     * coroutines touch it.
     */
    var jobs = HashMap<String, Job>()
    /**
     * Shared IO scope used by validateInput, skipMessage and startChatObservers; the other methods
     * build a fresh CoroutineScope per call, each with its own Job, so cancelling this scope does
     * not stop that work.
     */
    var scope = CoroutineScope(ioDispatcher)

    var screenState = MutableLiveData<ChatScreenState>()

    /**
     * Fed by the last-message observers started in loadSession, loadConfig and
     * observeSessionInput.
     */
    val inputTypeA = MutableLiveData<InputType>(InputType.NOTHING)
    /**
     * Fed by observeChatState and observeConfig.
     */
    val inputTypeB = MutableLiveData<InputType>(InputType.NOTHING)

    /**
     * Each source writes its own new value, falling back to NOTHING when that value is null.
     */
    val inputType = MediatorLiveData<InputType>().apply {
        // Neither source has priority: whichever changed last decides the merged value, so a later
        // inputTypeB update overrides an earlier inputTypeA one and the reverse.
        addSource(inputTypeB) { value = it ?: InputType.NOTHING }
        addSource(inputTypeA) { value = it ?: InputType.NOTHING }
    }

    /**
     * This one instance is handed to AttachmentSender and ChatMediaUseCase at construction, so
     * reassigning requestQueue later would not change the queue those delegates hold.
     */
    var requestQueue = RequestQueue(SupervisorJob())
    var loadingState = MutableLiveData<Boolean>()

    var sessionInfo = MutableLiveData<ZDGCSessionInfo>()
    var sessionReady = MutableLiveData(false)

    /**
     * The delegates are built in declaration order while the constructor runs, each from the same
     * shared constructor arguments.
     */
    private val labelSyncUseCase = LabelSyncUseCase(appId, locale, domain, localDataSource, remoteDataHandler, imRemoteDataHandler, chatLocalDataSource)
    internal val inputUseCase = ChatInputUseCase(appId, localDataSource, newChatDataStore)
    internal val sessionRepository = ChatSessionRepository(appId, locale, localDataSource, newChatDataStore, remoteDataHandler)
    /**
     * ConnectionListener receives this instance while construction is still running, so
     * attachmentSender and the delegates declared after it are not yet assigned at that moment.
     */
    private val connectionManager = ChatConnectionManager(appId, domain, localDataSource, ConnectionListener(this))
    internal val attachmentSender = AttachmentSender(appId, domain, newChatDataStore, remoteDataHandler, requestQueue, directoryPathForFileStorage)
    private val messageUseCase = ChatMessageUseCase(appId, newChatDataStore, remoteDataHandler)
    private val mediaUseCase = ChatMediaUseCase(appId, domain, remoteDataHandler, newChatDataStore, directoryPathForFileStorage, workerImpl, requestQueue, localDataSource)
    private val agentMessageUseCase = SendAgentMessageUseCase(appId, domain, newChatDataStore, remoteDataHandler)
    internal val attachmentUseCase = AttachmentUseCase(appId, newChatDataStore, remoteDataHandler)
    private val reactionUseCase = ReactionUseCase(appId, newChatDataStore, remoteDataHandler)
    private val preferencesUseCase = SessionPreferencesUseCase(appId, locale, newChatDataStore, remoteDataHandler)
    private val actionHandler = ChatActionHandler(newChatDataStore)

    /**
     * Only a ChatException with status 403 leads to work: if a session is stored, a
     * SessionExpiryJob runs for it on a new IO scope; UploadException, UnknownHostException and
     * any other throwable end here with nothing done.
     */
    internal fun handleError(e: Throwable) {
        if (e is ChatException && e.statusCode == 403) {
            sessionRepository.getSessionEntity()?.let { CoroutineScope(ioDispatcher).launch { SessionExpiryJob(this@ChatUseCases, it).run() } }
        } else if (e is UploadException) {
            // No further handling.
        } else if (e is UnknownHostException) {
            // No further handling.
        }
    }

    /**
     * Returns silently when the store no longer holds the targeted message; otherwise each action
     * kind goes to one delegate or helper.
     */
    suspend fun handleAction(action: ZDChatAction) {
        val message = newChatDataStore.findMessage(action.messageId) ?: return
        when (action) {
            is ZDChatAction.ButtonSelection -> actionHandler.updateButtonSelection(message, action)
            is ZDChatAction.UserInput -> actionHandler.applyUserInput(message, action)
            is ZDChatAction.SkipMessage -> skipMessage(message)
            is ZDChatAction.SyncMessage -> {
                // Requests 50 messages starting 50 before action.from, clamped to at least 1; e.g.
                // from = 120 gives start 70, while from = 30 gives -20, which becomes 1.
                val start = action.from - 50
                syncConversation(maxOf(start, 1), 50)
            }
            is ZDChatAction.RateArticle -> sendRating(message, action.rating)
            is ZDChatAction.DeleteFailedMessage -> {
                val chat = message.chat
                // Runs on its own scope, so handleAction returns before the chat is actually
                // deleted.
                CoroutineScope(ioDispatcher).launch {
                    newChatDataStore.deleteChat(chat)
                }
            }
            is ZDChatAction.SubmitAction -> {
                val session = sessionRepository.getSessionEntity() ?: return
                val result = attachmentSender.sendMessage(message, session)
                // A success carrying a non-null value triggers a resync check, a success carrying
                // null does nothing more, and a failure goes to handleError.
                if (result.isSuccess) {
                    if (result.getOrNull() != null) refreshIfDisconnected()
                } else {
                    result.exceptionOrNull()?.let { handleError(it) }
                }
            }
            is ZDChatAction.ReSubmitAction -> {
                // A resubmitted message that is marked as skipped is sent as a skip rather than as
                // an update.
                if (ZDSkipUtil.isSkipped(message)) skipMessage(message)
                else {
                    val session = sessionRepository.getSessionEntity() ?: return
                    val result = attachmentSender.updateMessage(message, session)
                    if (result.isSuccess) {
                        if (result.getOrNull() != null) refreshIfDisconnected()
                    } else {
                        result.exceptionOrNull()?.let { handleError(it) }
                    }
                }
            }
            is ZDChatAction.StopUpload -> cancelUpload(message)
            else -> {}
        }
    }

    /**
     * Reports validity through callback on the main dispatcher, and returns without calling back
     * if the message is gone.
     */
    fun validateInput(chatQuery: ZDChatQuery, callback: (ZDChatData) -> Unit) {
        val message = newChatDataStore.findMessage(chatQuery.messageId) ?: return
        when (chatQuery) {
            is ZDChatQuery.ZDValidInputQuery -> {
                val chatItem = message.chat
                val chatLayouts = message.chatLayouts
                val layouts = message.layouts
                // The checks are exclusive: any media, emoji or URL-button layout, or any button
                // except the one with id "Skip", makes the answer valid; otherwise a CARD layout
                // does; only when neither applies is an INPUT layout length-checked. If none
                // match, callback is never invoked.
                val isOtherLayouts = layouts.any {
                    it.type == "AUDIO" || it.type == "VIDEO" || it.type == "IMAGE" || it.type == "EMOJI" || it.type == "URL_BUTTON" || (it.type == "BUTTON" && it.id != "Skip")
                }
                val isTextField = !isOtherLayouts && layouts.any { it.type == "CARD" }
                val isChatInput = !isOtherLayouts && !isTextField && layouts.any { it.type == "INPUT" }

                if (isOtherLayouts || isTextField) {
                    scope.launch(mainDispatcher) { callback(ZDChatData.ZDChatValidData(chatItem.sessionId, chatItem.messageId, true)) }
                } else if (isChatInput) {
                    var inputChatLayout: ChatLayout? = null
                    var errorMessage = ""
                    // first throws if combineLayout yields no pair whose first element has type
                    // INPUT, and JSONObject or getString throws if the content is not JSON or
                    // lacks "type".
                    val layoutPair = message.combineLayout().first { it.first.type == "INPUT" }
                    inputChatLayout = layoutPair.second

                    val contentJson = JSONObject(layoutPair.first.content)
                    val textType = contentJson.getString("type")

                    // File inputs skip the length checks and are reported valid at once.
                    if (textType == "FILE") {
                        scope.launch(mainDispatcher) { callback(ZDChatData.ZDChatValidData(chatItem.sessionId, chatItem.messageId, true)) }
                        return
                    }

                    val value = inputChatLayout.value ?: ""
                    // Length limits are 254 for EMAIL, 1000 for TEXT, 3000 for URL and 200 for any
                    // other type; e.g. a 300-character value fails with the text-length label if
                    // its type is unlisted but passes as TEXT. A null value counts as empty and
                    // passes.
                    errorMessage =
                        when (textType) {
                            "EMAIL" -> if (value.length > 254) ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.EMAIL_LENGTH_VALIDATION) else ""
                            "TEXT" -> if (value.length > 1000) ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.TEXT_LENGTH_VALIDATION) else ""
                            "URL" -> if (value.length > 3000) ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.URL_LENGTH_VALIDATION) else ""
                            else -> if (value.length > 200) ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.TEXT_LENGTH_VALIDATION) else ""
                        }

                    // The callback is launched before the store write, so the UI may hear the
                    // result before the error is saved; on failure the chat is marked ERROR, its
                    // text becomes the label, and the whole message is re-inserted.
                    scope.launch(mainDispatcher) { callback(ZDChatData.ZDChatValidData(chatItem.sessionId, chatItem.messageId, errorMessage.isEmpty())) }
                    if (errorMessage.isNotEmpty()) {
                        chatItem.status = "ERROR"
                        chatItem.message = errorMessage
                        newChatDataStore.insertMessage(message)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Does nothing without a stored session; fetch errors go to handleError.
     */
    suspend fun syncConversation(from: Long, limit: Long) {
        val session = sessionRepository.getSessionEntity() ?: return
        mediaUseCase.fetchConversation(from, limit, session).exceptionOrNull()?.let { handleError(it) }
    }

    suspend fun sendRating(message: Message, rating: String) {
        val session = sessionRepository.getSessionEntity() ?: return
        reactionUseCase.setReaction(message, rating, session).exceptionOrNull()?.let { handleError(it) }
    }

    /**
     * Tries loadSession once when no session is stored; if there is still none afterwards, the
     * text is dropped without a report.
     */
    suspend fun sendTextMessage(text: String) {
        if (sessionRepository.getSessionEntity() == null) {
            loadSession()
        }
        val session = sessionRepository.getSessionEntity() ?: return
        val result = attachmentSender.sendTextMessage(text, session)
        if (result.isSuccess) {
            if (result.getOrNull() != null) refreshIfDisconnected()
        } else {
            result.exceptionOrNull()?.let { handleError(it) }
        }
    }

    // Fetches the latest messages while the live connection is down.
    internal suspend fun refreshIfDisconnected() {
        // Pulls 5 messages from offset 0 as a catch-up while socket events are not arriving.
        if (!connectionManager.connected) {
            syncConversation(0, 5)
        }
    }

    /**
     * Cancels and forgets the tracked upload job for this message, if any, then clears the input
     * layout whether or not a job existed.
     */
    suspend fun cancelUpload(message: Message) {
        val id = message.chat.messageId
        synchronized(jobs) {
            if (jobs.containsKey(id)) {
                jobs[id]?.cancel()
                jobs.remove(id)
            }
        }
        attachmentUseCase.clearInputLayout(message)
    }

    suspend fun notifyUploadFailure(message: String) {
        val session = sessionRepository.getSessionEntity() ?: return
        attachmentSender.sendTicketMessage(message, session)
    }

    suspend fun enqueueRequest(filePath: String, messageId: String) {
        // This job becomes the coroutine's parent and is completed after run returns; it is not
        // put in jobs, so cancelUpload cannot reach it.
        val job = Job()
        CoroutineScope(ioDispatcher + job).launch {
            SendAttachmentJob(this@ChatUseCases, filePath, messageId, job).run()
            job.complete()
        }
    }

    fun setMessageError(message: Message, errorMessage: String) {
        attachmentSender.markMessageError(message, errorMessage)
    }

    suspend fun getConversationList(): List<Message> {
        val session = sessionRepository.getSessionEntity() ?: return emptyList()
        return mediaUseCase.loadMessages(session) ?: emptyList()
    }

    suspend fun enqueueUpload(message: Message, title: String) {
        // The job stored in jobs is the parent of the launched coroutine, so cancelUpload for this
        // message id cancels SendMessageJob; a second enqueue for the same id replaces the entry.
        val job = Job()
        val scope = CoroutineScope(ioDispatcher + job)
        synchronized(jobs) { jobs.put(message.chat.messageId, job) }
        scope.launch { SendMessageJob(this@ChatUseCases, message, title, "").run() }
    }

    /**
     * Returns without launching when no session is stored; any upload for the message is cancelled
     * before the skip is sent.
     */
    fun skipMessage(message: Message) {
        val session = sessionRepository.getSessionEntity() ?: return
        scope.launch(ioDispatcher) {
            cancelUpload(message)
            val result = messageUseCase.sendMessage(message, session)
            if (result.isSuccess) {
                if (result.getOrNull() != null) refreshIfDisconnected()
            } else {
                result.exceptionOrNull()?.let { handleError(it) }
            }
        }
    }

    /**
     * Builds the ticket description from the full conversation, which is an empty list when no
     * session is stored.
     */
    suspend fun fetchChatDescription(): String = ZDSubmitTicketUtil.getDescription(getConversationList())

    suspend fun loadSession() {
        // On success the chat screen is posted and loading cleared before observers and the
        // connection start; `!!` relies on a successful result carrying a session.
        val result = sessionRepository.fetchAndStoreSession()
        if (result.isSuccess) {
            val session = result.getOrNull()!!
            screenState.postValue(ChatScreenState.ChatScreen(session))
            loadingState.postValue(false)
            // observeForever must be called on the main thread, hence the main-dispatcher launch;
            // setting value here is legal for the same reason.
            CoroutineScope(mainDispatcher).launch {
                inputUseCase.observeLastMessage(session).observeForever { inputTypeA.value = it }
            }
            connectionManager.connect(session)
            // Each incoming live message is inserted into the store on a new IO coroutine.
            connectionManager.listenForMessages(session) { message ->
                CoroutineScope(ioDispatcher).launch { newChatDataStore.insertMessage(message) }
            }
            attachmentSender.observeLastMessage(session)
            mediaUseCase.observeLastMessage(session)
        } else {
            result.exceptionOrNull()?.let { handleError(it) }
        }
    }

    suspend fun loadConfig() {
        // With a stored session, the chat screen is shown at once, config is refreshed in the
        // background, the same observers as loadSession start, and 50 messages are synced from
        // offset 0.
        val session = sessionRepository.getSessionEntity()
        if (session != null) {
            screenState.postValue(ChatScreenState.ChatScreen(session))
            // The async result is never awaited, so a failed refresh here reaches neither
            // handleError nor the UI.
            CoroutineScope(ioDispatcher).launch { async { labelSyncUseCase.fetchConfig() } }
            CoroutineScope(mainDispatcher).launch {
                inputUseCase.observeLastMessage(session).observeForever { inputTypeA.value = it }
            }
            connectionManager.connect(session)
            connectionManager.listenForMessages(session) { message ->
                CoroutineScope(ioDispatcher).launch { newChatDataStore.insertMessage(message) }
            }
            attachmentSender.observeLastMessage(session)
            mediaUseCase.observeLastMessage(session)
            CoroutineScope(ioDispatcher).launch { syncConversation(0, 50) }
            return
        }

        val result = labelSyncUseCase.fetchConfig()
        if (result.isFailure) {
            result.exceptionOrNull()?.let { handleError(it) }
            return
        }
        val config = result.getOrNull() ?: return

        // Without a session, a default bot means the loading state is shown and a session is
        // created; otherwise the welcome screen gets the config.
        if (config.isDefaultBotPresent) {
            loadingState.postValue(true)
            loadSession()
        } else {
            screenState.postValue(ChatScreenState.WelcomeScreen(config))
            loadingState.postValue(false)
        }
    }

    suspend fun clearSessionCache() {
        val session = sessionRepository.getSessionEntity() ?: return
        // A successful preference send triggers the resync check; a failure goes to handleError.
        val result = preferencesUseCase.sendPreferencesSafely(session)
        if (result.isSuccess) {
            refreshIfDisconnected()
        } else {
            result.exceptionOrNull()?.let { handleError(it) }
        }
    }

    fun startChatObservers() {
        // sessionReady is posted false on both outcomes; on failure the session cache is cleared
        // before the error is handled.
        scope.launch(ioDispatcher) {
            val session = sessionRepository.getSessionEntity() ?: return@launch
            val result = agentMessageUseCase.sendToAgent(session)
            if (result.isSuccess) {
                sessionReady.postValue(false)
                refreshIfDisconnected()
            } else {
                result.exceptionOrNull()?.let {
                    sessionRepository.clearCache()
                    sessionReady.postValue(false)
                    handleError(it)
                }
            }
        }
    }


    // Stores the message and hands it on for syncing in the background.
    val onMessage: (Message) -> Unit = {
        CoroutineScope(ioDispatcher).launch {
            // Insertion runs before saveMessage in the same coroutine, so the local copy exists
            // before the remote save starts.
            newChatDataStore.insertMessage(it)
            sessionRepository.getSessionEntity()?.let { session -> attachmentSender.saveMessage(it, session) }
        }
    }

    /**
     * Same flow as onMessage, offered as a plain function.
     */
    fun sendMessage(message: Message) {
        CoroutineScope(ioDispatcher).launch {
            newChatDataStore.insertMessage(message)
            sessionRepository.getSessionEntity()?.let { session -> attachmentSender.saveMessage(message, session) }
        }
    }

    fun observeSessionInput(lastMessage : ZDGCSessionEntity) {
        CoroutineScope(mainDispatcher).launch {
            inputUseCase.observeLastMessage(lastMessage).observeForever{
                // Uses postValue, unlike loadSession, so the update reaches inputTypeA
                // asynchronously.
                inputTypeA.postValue(it)
            }
        }
    }

    fun observeChatState() {
        CoroutineScope(mainDispatcher).launch {
            // The repository's input type feeds inputTypeB, which the mediator merges with
            // inputTypeA.
            sessionRepository.observeInputType().observeForever{
                inputTypeB.postValue(it)
            }
        }
    }

    fun observeConfig(config: ZDConfig) {
        CoroutineScope(mainDispatcher).launch {
            // The default bot's input, derived from config, also feeds inputTypeB.
            inputUseCase.observeDefaultBotInput(config).observeForever{
                inputTypeB.postValue(it)
            }
        }
    }

    /**
     * Returns whatever launchSync returns.
     */
    suspend fun fetchResult() = coroutineScope {
        labelSyncUseCase.launchSync()
    }

    fun handleSkipAware(
        message: Message,
        chat: Chat
    ) {
        // A skipped message resets its chat; otherwise it is sent, and nothing happens if no
        // session is stored.
        CoroutineScope(ioDispatcher).launch {
            if (ZDSkipUtil.isSkipped(message)) {
                messageUseCase.resetChat(chat)
            } else {
                messageUseCase.sendMessage(message, sessionRepository.getSessionEntity() ?: return@launch)
            }
        }
    }

    fun validateSelection(
        callback: (ZDChatData) -> Unit,
        chat : Chat,
        chatLayouts: List<ChatLayout>,
    ) {
        CoroutineScope(ioDispatcher).launch {
            // Valid only when at least one layout is selected, so an empty list is invalid; the
            // callback runs on the IO dispatcher, not the main one.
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
        CoroutineScope(ioDispatcher).launch {
            val attachmentValue = chatLayout.value

            // A null or empty value is reported invalid without parsing.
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

            // The value is parsed as a JSON object and counts as valid only if it has an
            // "attachmentId" key; e.g. {"name":"a.pdf"} is invalid.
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
        CoroutineScope(ioDispatcher).launch {
            // e.g. value "abc" with content "" is valid, value "abc" with content "x" is invalid,
            // and a null value is always invalid; the callback runs on the IO dispatcher.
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
