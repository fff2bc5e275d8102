/*
 * Coordinates one chat session for one app by building a Retrofit network interface for the
 * domain, wiring helper use cases that share one chat data store and dispatcher, and sending each
 * user action or validation query to the right helper. Results reach the UI through
 * MutableLiveData fields for info, session, end-chat state and ended-conversation messages.
 * initSession refreshes the session, fetches info in the background, repoints the shared
 * repository at the server url from that info, and registers a single observer that turns the
 * info's first action into an end-chat value. Each step runs in a small nested task class on the
 * io or main dispatcher.
 */
package com.zoho.gc.usecases

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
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
import com.zoho.gc.gc_base.ZohoNetworkProvider
import com.zoho.gc.network.ZDGCInfoRepository
import com.zoho.gc.network.ZDGCNewNetworkInterface
import com.zoho.gc.network.ZDGCChatNetworkRepository
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.exceptions.UploadException
import com.zoho.im.chat.network.DomainInterceptor
import com.zoho.im.chat.network.NetworkClientProvider
import com.zoho.im.chat.network.NetworkConfig
import com.zoho.im.chat.pojo.ZDGCInfo
import com.zoho.im.chat.usecase.ChatActionHandler as ChatInputUseCase
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ZDGCEndChat
import com.zoho.im.chat.util.ZDGCSessionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.coroutines.CoroutineContext

/**
 * The domain is used as the Retrofit base url at construction, so it must parse as a url, and
 * Retrofit rejects a base url whose path does not end in a slash.
 */
class ChatSessionUseCase(
    private val appId: String,
    private var locale: String,
    private var domain: String,
    private val isBot: Boolean,
    private var integOrgId: String,
    infoRemoteDataHandler: ZDGCInfoRepository,
    private val chatLocalDataSource: ZDChatInterface,
    private val newChatDataStore: NewChatDataStoreInterface,
    private var localDataSource: SessionKeyValueDao,
    private var sessionId: String,
    private val directoryPathForFileStorage: String,
    private val ioDispatcher: CoroutineContext,
    private val mainDispatcher: CoroutineContext,
    workerImpl: WorkEnqueuer
) {

    // Running upload jobs keyed by message id
    private var uploadJobs = HashMap<String, Job>()
    /**
     * Assigned in the init block below, which Kotlin runs in declaration order before the property
     * initializers that follow it, so remoteDataHandler can use it.
     */
    private val networkInterface: ZDGCNewNetworkInterface

    init {
        NetworkClientProvider()
        // The client adds a DomainInterceptor for this domain to the shared builder from
        // ZohoNetworkProvider.
        val client: OkHttpClient = ZohoNetworkProvider.clientBuilder
            .addInterceptor(DomainInterceptor(domain)).build()
        networkInterface = Retrofit.Builder().baseUrl(domain).addConverterFactory(GsonConverterFactory.create()).client(client)
            .build().create(ZDGCNewNetworkInterface::class.java)
    }

    /**
     * The same repository object is handed to the message, skip and upload helpers below;
     * SessionInfoFetchTask later swaps its networkInterface in place.
     */
    private var remoteDataHandler: ZDGCChatNetworkRepository = ZDGCChatNetworkRepository(networkInterface)
    /**
     * Used to deliver validation results to the completion handler on the main dispatcher.
     */
    private var mainScope = CoroutineScope(mainDispatcher)
    var infoLiveData = MutableLiveData<ZDGCInfo>()
    var endChatLiveData = MutableLiveData<ZDGCEndChat>()
    /**
     * The helpers share newChatDataStore and ioDispatcher, and each gets its own id map from
     * getIdParams, built from appId, isBot and integOrgId as they are at construction.
     */
    private val infoFetcher = ChatInfoSync(appId, locale, domain, isBot, integOrgId, infoRemoteDataHandler, chatLocalDataSource, ioDispatcher)
    val sessionUseCase = ChatSessionManager(appId, localDataSource, sessionId, newChatDataStore, integOrgId, getIdParams(), ioDispatcher)
    private val messageHandler = ChatUseCase(appId, sessionId, remoteDataHandler, newChatDataStore, getIdParams(), directoryPathForFileStorage, ioDispatcher)
    private val skipUseCase = GcSyncUseCase(appId, sessionId, ioDispatcher, remoteDataHandler, newChatDataStore, getIdParams())
    val failedMessageUseCase = AttachmentUploader(appId, sessionId, integOrgId, remoteDataHandler, newChatDataStore)
    private val attachmentUseCase = AttachmentDownloadManager(domain, directoryPathForFileStorage, ioDispatcher, workerImpl)
    private val inputUseCase = ChatInputUseCase(newChatDataStore)
    var sessionLiveData = MutableLiveData<ZDGCSessionInfo>()
    // The single observer registered on messageLiveData, until ObserverRemovalJob removes it
    internal var messageObserverTask: MessageObserverTask? = null

    /**
     * MessageObserverTask watches this LiveData to decide how a conversation ends.
     */
    val messageLiveData: MutableLiveData<Message?>
        get() = messageHandler.conversationEndedLiveData

    // The JVM name keeps it apart from the getter of the endChatLiveData property.
    @JvmName("endChatLiveData")
    fun getEndChatLiveData(): MutableLiveData<ZDGCEndChat> {
        return endChatLiveData
    }

    val chatDataStore: NewChatDataStoreInterface
        get() = newChatDataStore

    fun getRemoteDataHandler(): ZDGCChatNetworkRepository? {
        return remoteDataHandler
    }

    /**
     * A new map is built on each call. For example, isBot true, appId "a1" and integOrgId "o9"
     * give {botId=a1, orgId=o9}, and the same values with isBot false give {flowId=a1, orgId=o9}.
     */
    fun getIdParams(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        if (isBot) {
            params["botId"] = appId
        } else {
            params["flowId"] = appId
        }
        params["orgId"] = integOrgId
        return params
    }

    suspend fun handleChatAction(action: ZDChatAction) {
        // An unknown message id makes the call return without doing anything, whatever the action
        // is.
        val message = newChatDataStore.findMessage(action.messageId) ?: return
        when (action) {
            is ZDChatAction.ButtonSelection -> {
                inputUseCase.updateButtonSelection(message, action)
            }
            is ZDChatAction.SubmitAction -> {
                submitMessage(message)
            }
            is ZDChatAction.SkipMessage -> {
                skipMessage(message)
            }
            is ZDChatAction.UserInput -> {
                inputUseCase.applyUserInput(message, action)
            }
            is ZDChatAction.StopUpload -> {
                // Cancels the job that submitWithJob stored for this message, which cancels the
                // send launched in that job's scope, then drops the entry. The input layout is
                // cleared even when no job was stored.
                val id = message.chat.messageId
                if (uploadJobs.containsKey(id)) {
                    uploadJobs[id]?.cancel()
                    uploadJobs.remove(id)
                }
                failedMessageUseCase.clearInputLayout(message)
            }
            is ZDChatAction.ReSubmitAction -> {
                // A skipped message is retried through the skip sync path; any other message is
                // resent, and a failed resend goes to handleException.
                if (ZDSkipUtil.isSkipped(message)) {
                    skipMessage(message)
                } else {
                    val result = messageHandler.resendMessage(message)
                    if (result.isFailure) {
                        result.exceptionOrNull()?.let { handleException(it) }
                    }
                }
            }
            is ZDChatAction.DeleteFailedMessage -> {
                val chat = message.chat
                // The delete runs in a new io scope, so this method returns before the message is
                // removed.
                CoroutineScope(ioDispatcher).launch { DeleteMessageTask(message, this@ChatSessionUseCase, chat).run() }
            }
            else -> {}
        }
    }

    /**
     * Checks whether the current input of the queried message is valid and reports it to [completionHandler].
     * Media, button and card layouts are valid once a layout is selected; file input needs an attachment id;
     * other inputs are checked against a length limit for their type.
     */
    fun validateChatQuery(chatQuery: ZDChatQuery, completionHandler: (result: ZDChatData) -> Unit) {
        // An unknown message id, or a query other than ZDValidInputQuery, means the completion
        // handler is never called.
        val message = newChatDataStore.findMessage(chatQuery.messageId) ?: return
        when (chatQuery) {
            is ZDChatQuery.ZDValidInputQuery -> {
                val chat = message.chat
                val chatLayouts = message.chatLayouts
                val layouts = message.layouts
                val combinedLayouts = message.combineLayout()
                // Media wins over cards and cards win over input. A BUTTON whose id is "Skip" does
                // not count as media, so layouts [BUTTON id Skip, INPUT] give isMedia false,
                // isQuickButton false and isInput true.
                val isMedia = layouts.any { layout -> layout.type == "AUDIO" || layout.type == "VIDEO" || layout.type == "IMAGE" || layout.type == "EMOJI" || layout.type == "URL_BUTTON" || (layout.type == "BUTTON" && layout.id != "Skip") }
                val isQuickButton = !isMedia && layouts.any { layout -> layout.type == "CARD" }
                val isInput = !isQuickButton && !isMedia && layouts.any { layout -> layout.type == "INPUT" }
                // When a message has none of these layout kinds, no result is reported.
                if (isQuickButton || isMedia) {
                    mainScope.launch(mainDispatcher) { SelectionValidationTask(completionHandler, chat, chatLayouts).run() }
                } else if (isInput) {
                    // Each pair holds the layout definition, whose JSON content has the input
                    // "type", and the ChatLayout with the user's value. The !! throws if
                    // combineLayout has no INPUT pair while layouts does.
                    val pair = combinedLayouts.firstOrNull { it.first.type == "INPUT" }!!
                    val layout = pair.second
                    val inputType = JSONObject(pair.first.content).getString("type")
                    if (inputType == "FILE") {
                        mainScope.launch(mainDispatcher) { FileValidationTask(layout, completionHandler, chat).run() }
                    } else {
                        // A null value is treated as empty, so it passes every length check, but
                        // TextValidationTask still reports it as invalid.
                        val value = layout.value ?: ""
                        // Length limits are 254 for EMAIL, 3000 for URL, 1000 for TEXT and 200 for
                        // any other type, which reuses the text label. For example, a
                        // 255-character EMAIL value gives the email label and an invalid result,
                        // and a value within its limit gives "".
                        val errorMsg = when (inputType) {
                            "EMAIL" -> {
                                val label = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.EMAIL_LENGTH_VALIDATION)
                                if (value.length > 254) label else null
                            }
                            "URL" -> {
                                val label = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.URL_LENGTH_VALIDATION)
                                if (value.length > 3000) label else null
                            }
                            "TEXT" -> {
                                val label = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.TEXT_LENGTH_VALIDATION)
                                if (value.length > 1000) label else null
                            }
                            else -> {
                                val label = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.TEXT_LENGTH_VALIDATION)
                                if (value.length > 200) label else null
                            }
                        } ?: ""
                        // The result is posted on the main scope while the error marking runs on
                        // io, so neither waits for the other.
                        mainScope.launch(mainDispatcher) { TextValidationTask(completionHandler, chat, layout, errorMsg).run() }
                        if (errorMsg.isNotEmpty()) {
                            markMessageError(message, errorMsg)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * On success, every returned item goes through attachment handling. On failure, the exception
     * goes to handleException.
     */
    suspend fun skipMessage(message: Message) {
        val result = skipUseCase.syncMessages(message)
        if (result.isSuccess) {
            result.getOrNull()?.forEach {
                attachmentUseCase.enqueueDownloads(it)
            }
        } else if (result.isFailure) {
            result.exceptionOrNull()?.let { handleException(it) }
        }
    }

    /**
     * Same result handling as skipMessage, but the message is submitted through the message
     * handler rather than synced as skipped.
     */
    private suspend fun submitMessage(message: Message) {
        val result = messageHandler.submitMessage(message)
        if (result.isSuccess) {
            result.getOrNull()?.forEach {
                attachmentUseCase.enqueueDownloads(it)
            }
        } else if (result.isFailure) {
            result.exceptionOrNull()?.let { handleException(it) }
        }
    }

    /**
     * Runs the deletion in a new io scope and returns at once.
     */
    fun clearAppData() {
        CoroutineScope(ioDispatcher).launch { deleteAppData() }
    }

    // Removes all stored data of the app and starts the chat again
    suspend fun deleteAppData() {
        // The observer is registered on main before the stores are cleared; if one is already
        // registered, nothing changes.
        CoroutineScope(mainDispatcher).launch { observeMessages() }
        newChatDataStore.deleteApp(appId)
        chatLocalDataSource.delete(appId)
        ChatHelper.clearBotFilesAt(appId, directoryPathForFileStorage)
        localDataSource.delete(appId)
        localDataSource.deleteApp(appId)
        // The session and current message are cleared after the stored data, so initSession starts
        // from an empty state.
        sessionUseCase.clearSession()
        messageHandler.clearCurrentMessage()
        initSession()
    }

    private suspend fun deleteChat(chat: Chat) {
        newChatDataStore.deleteChat(chat)
    }

    /**
     * The message is saved with status "ERROR" and the given text on the io dispatcher, without
     * waiting for it.
     */
    fun markMessageError(message: Message, errMessage: String) {
        CoroutineScope(ioDispatcher).launch { EndChatActionHandler(this@ChatSessionUseCase, message, "ERROR", errMessage).run() }
    }

    /**
     * Each message gets its own Job, stored under its message id so that StopUpload can cancel it.
     * A second call for the same id replaces the stored job, and the earlier one can no longer be
     * cancelled through the map.
     */
    fun submitWithJob(message: Message, text: String) {
        val job = Job()
        val coroutineScope = CoroutineScope(ioDispatcher + job)
        uploadJobs[message.chat.messageId] = job
        // The locale parameter is passed as an empty string.
        coroutineScope.launch { ChatActionHandler(this@ChatSessionUseCase, message, text, "").run() }
    }

    /**
     * Only a ChatException with status 401 or 403 leads to action, which is session renewal on io;
     * upload errors and other exceptions are ignored here.
     */
    fun handleException(e: Throwable) {
        when (e) {
            is ChatException -> {
                if (e.statusCode == 403 || e.statusCode == 401) {
                    CoroutineScope(ioDispatcher).launch { ChatSessionExpiry(this@ChatSessionUseCase).run() }
                }
            }
            is UploadException -> {
            }
            else -> {
            }
        }
    }

    suspend fun initSession() {
        // The session refresh completes before the info fetch and the observer registration start.
        sessionUseCase.refreshSession()
        // The info fetch runs in the background; its result is not awaited, so initSession can
        // return before infoLiveData is set.
        CoroutineScope(ioDispatcher).launch { async { SessionInfoFetchTask(this@ChatSessionUseCase).run() } }
        CoroutineScope(mainDispatcher).launch { observeMessages() }
    }

    // Registers the message observer once; later calls keep the existing one.
    private fun observeMessages() {
        if (messageObserverTask != null) return
        messageObserverTask = MessageObserverTask(this).also { it.run() }
    }

    /**
     * Fetches app info, publishes it, and repoints the shared repository at the server url from
     * that info before the last message is observed.
     */
    class SessionInfoFetchTask(private val chatUseCase: ChatSessionUseCase) {

        suspend fun run() {
            val result = chatUseCase.infoFetcher.refreshInfo()
            // A failed fetch or null info stops here, so nothing is posted and the network setup
            // is unchanged.
            if (!result.isSuccess) return
            val info = result.getOrNull() ?: return
            // postValue is used because this runs on the io dispatcher.
            chatUseCase.infoLiveData.postValue(info)
            // Point the network layer at the server url of the fetched info
            NetworkConfig.setBaseUrl(info.serverUrl)
            NetworkClientProvider()
            // The url is read back from NetworkConfig, so the new client and interface use
            // whatever value NetworkConfig holds after setBaseUrl.
            val baseUrl = NetworkConfig.getBaseUrl()
            val client: OkHttpClient = ZohoNetworkProvider.clientBuilder
                .addInterceptor(DomainInterceptor(baseUrl)).build()
            val networkInterface = Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create()).client(client).build()
                .create(ZDGCNewNetworkInterface::class.java)
            // Replaces the interface on the shared repository, so the helpers created with this
            // repository use the same object.
            chatUseCase.getRemoteDataHandler()?.networkInterface = networkInterface
            // The session manager is given the repository only while no session entity is stored.
            if (chatUseCase.sessionUseCase.loadSessionEntity() == null) {
                chatUseCase.sessionUseCase.setRemoteDataHandler(chatUseCase.getRemoteDataHandler() as ZDGCChatNetworkRepository)
            }
            // Without a stored session entity, the last message is not observed.
            val entity = chatUseCase.sessionUseCase.loadSessionEntity() ?: return
            chatUseCase.messageHandler.observeLastMessage(entity)
        }
    }

    /**
     * observeForever has no lifecycle owner, so the observer stays registered until it is removed,
     * and LiveData requires that call on the main thread.
     */
    class MessageObserverTask(private val chatUseCase: ChatSessionUseCase) {

        internal lateinit var messageObserver : androidx.lifecycle.Observer<Message?>

        fun run() {
            messageObserver = androidx.lifecycle.Observer<Message?> { message ->
                invokeCallback(message)
            }
            chatUseCase.messageLiveData.observeForever(messageObserver)
        }

        private fun invokeCallback(message: Message?) {
            // Null values are skipped, including the null that this method itself sets below.
            message ?: return
            // Until the info has loaded with at least one action, ended-conversation messages are
            // ignored.
            val info : ZDGCInfo = chatUseCase.infoLiveData.value ?: return
            val properties = info.properties ?: return
            val actions = properties.actions
            if (actions == null || actions.isEmpty()) return
            // Resetting to null, on the main thread, keeps the same message from being handled
            // twice.
            chatUseCase.messageLiveData.value = null
            val endChatInfo = chatUseCase.infoLiveData.value ?: return
            // Only the first action counts. For example, "restartConversation" gives RESTART, and
            // an unknown string gives DEFAULT.
            val action = endChatInfo.properties.actions.first().action
            val endChat = when (action) {
                "endConversation" -> {
                    ZDGCEndChat.END
                }
                "restartConversation" -> {
                    ZDGCEndChat.RESTART
                }
                "deleteConversation" -> {
                    ZDGCEndChat.DELETE
                }
                else -> {
                    ZDGCEndChat.DEFAULT
                }
            }
            chatUseCase.endChatLiveData.postValue(endChat)
        }
    }

    class TextValidationTask(private val completionHandler: (result: ZDChatData) -> Unit, private val chat: Chat,private val layout : ChatLayout, private val errMessage: String) {

        fun run() {
            // The input is valid only when its value is non-empty and no length error was found;
            // for example, value "abc" with errMessage "" gives true, and the same value with a
            // label gives false.
            val validData = ZDChatData.ZDChatValidData(chat.sessionId, chat.messageId, !(layout.value == null || layout.value!!.isEmpty() || errMessage.isNotEmpty()))
            completionHandler.invoke(validData)
        }
    }

    class FileValidationTask(private val layout: ChatLayout, private val completionHandler: (result: ZDChatData) -> Unit, private val chat: Chat) {

        fun run() {
            val validData = if(layout.value == null || layout.value!!.isEmpty()) {
                ZDChatData.ZDChatValidData(chat.sessionId, chat.messageId, false)
            } else {
                // Gson parses the value as a JSON object and throws on text that is not JSON. For
                // example, {"attachmentId":"x"} is valid, while {"name":"x"} is not.
                val map = Gson().fromJson(layout.value, HashMap::class.java)
                ZDChatData.ZDChatValidData(chat.sessionId, chat.messageId, map.containsKey("attachmentId"))
            }
            completionHandler.invoke(validData)
        }
    }

    class SelectionValidationTask(private val completionHandler: (result: ZDChatData) -> Unit, private val chat: Chat, private val chatLayouts: List<ChatLayout>) {
        fun run() {
            // Valid once any layout of the message is selected, and invalid for an empty list.
            val validData = ZDChatData.ZDChatValidData(chat.sessionId, chat.messageId, chatLayouts.any{ it.isSelected})
            completionHandler.invoke(validData)
        }
    }

    class DeleteMessageTask(private val message: Message, private val chatUseCase: ChatSessionUseCase, private val chat: Chat) {
        suspend fun run() {
            // A skipped message has its chat reset through the skip helper; any other message has
            // its chat deleted from the store.
            if(ZDSkipUtil.isSkipped(message)) {
                chatUseCase.skipUseCase.resetChat(chat)
            } else {
                chatUseCase.deleteChat(chat)
            }
        }
    }

    /**
     * Started by submitWithJob inside the cancellable job for the message, so cancelling that job
     * also stops this send.
     */
    class ChatActionHandler(private val chatUseCase: ChatSessionUseCase, private val message: Message, private val text: String, private val localeParam: String) {

        suspend fun run() {
            MessageSendHandler(chatUseCase, message, text, localeParam).run()
        }
    }

    /**
     * Started by handleException on a 401 or 403 response.
     */
    class ChatSessionExpiry(private val chatUseCase: ChatSessionUseCase) {
        suspend fun run() {
            // Renewal needs a non-empty integOrgId. Its failures are passed back to handleException.
            if (chatUseCase.integOrgId.isNotEmpty()) {
                SessionExpiryHandler(chatUseCase).run()
            }
        }
    }

    /**
     * Used by markMessageError, which passes status "ERROR" along with the validation message.
     */
    class EndChatActionHandler(private val chatUseCase : ChatSessionUseCase, private val message: Message, private val status: String, private val errMessage : String) {

        suspend fun run() {
            ChatMessageSaver(chatUseCase, message, status, errMessage).run()
        }
    }

}
