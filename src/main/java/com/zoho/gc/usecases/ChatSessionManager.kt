/*
 * Starts a chat session on the server, keeps it in memory as sessionEntity, and stores it with its
 * first messages in local storage. setRemoteDataHandler must be called first, because
 * createSession reads the lateinit remoteDataHandler. If it is unset, the failure is caught inside
 * createSession and no session is created. liveData tells observers whether a session screen can
 * be shown.
 */
package com.zoho.gc.usecases

import androidx.lifecycle.MutableLiveData
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.gc.network.ZDGCChatNetworkRepository
import com.zoho.gc.util.BotSessionManager
import com.zoho.im.chat.ChatScreenState
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.ResponseUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatSessionManager(
    private val appId: String,
    val localDataSource: SessionKeyValueDao,
    private var sessionId: String,
    val newChatDataStore: NewChatDataStoreInterface,
    integOrgId: String,
    private var queryParamMap: HashMap<String, Any>,
    private val ioDispatcher: CoroutineContext,
) {
    /**
     * A non-null value makes ensureSession skip the network. clearSession resets it to null.
     */
    var sessionEntity: ZDGCSessionEntity? = null
        private set
    private val scope = CoroutineScope(ioDispatcher)
    private lateinit var remoteDataHandler: ZDGCChatNetworkRepository
    /**
     * Starts as Default. refreshSession posts ChatScreen, or null when no session is found.
     * clearSession posts Default again.
     */
    val liveData: MutableLiveData<ChatScreenState> = MutableLiveData(ChatScreenState.Default())

    /**
     * Ensures session is initialized and cached.
     */
    suspend fun ensureSession() {
        // Only the first successful call reaches the server. Later calls return here.
        if (sessionEntity != null) {
            return
        }

        val authorization = ChatUtils.getAuthHeaders(appId)
        val initiateResult = createSession(appId, authorization)
        // A failed result is dropped without notice. The state stays Default and sessionEntity
        // stays null.
        if (initiateResult.isSuccess) {
            val pair = initiateResult.getOrNull()
            if (pair != null) {
                val (sessionEntity, initialMessages) = pair
                // The two inserts run as separate coroutines that are not awaited. ensureSession
                // returns before they finish, and their order is not fixed.
                scope.launch(ioDispatcher) {
                    localDataSource.insertSession(sessionEntity)
                }
                scope.launch(ioDispatcher) {
                    newChatDataStore.insertMessages(initialMessages)
                }
            }
        }
    }

    /**
     * Sets the remote data handler and triggers session creation
     */
    suspend fun setRemoteDataHandler(dataHandler: ZDGCChatNetworkRepository) {
        remoteDataHandler = dataHandler
        ensureSession()
    }

    /**
     * Initiates session and parses the response
     */
    private suspend fun createSession(
        appId: String,
        sessionParams: HashMap<String, Any>,
    ): Result<Pair<ZDGCSessionEntity, ArrayList<Message>>> {
        val optionalParams = HashMap<String, Any?>()
        // Session variables for this appId are sent as an optional parameter of the initiate
        // request.
        optionalParams["sessionVariableValues"] = BotSessionManager.getSessionVariables(appId)
        return try {
            val response = remoteDataHandler.initiateChatSession(
                queryParamMap,
                optionalParams,
                sessionParams
            )

            val parseResult = ResponseUtils.parser.parseResponse(response)
            // If the response cannot be parsed, the result is a ChatException with code 0 instead
            // of a thrown error.
            val initiateChat = parseResult.getOrNull()
                ?: return Result.failure(
                    ChatException(
                        "SOMETHING_WENT_WRONG",
                        "ERROR",
                        0
                    )
                )

            val sessionEntity = ZDGCSessionEntity().apply {
                // The id is preferred and sessionId is the fallback. For example, id "" with
                // sessionId "s1" gives "s1".
                val sessionIdValue = initiateChat.id.ifEmpty { initiateChat.sessionId }
                sessionId = sessionIdValue
                this.appId = appId
                isInitiated = true
                scopeId = initiateChat.scopeId
                // A missing user map or key leaves type, and likewise wmsId, as an empty string.
                type = initiateChat.user?.get("type")?.asString ?: ""
                wmsId = initiateChat.user?.get("wmsId")?.asString ?: ""
            }
            // This updates the manager's own sessionId, which the message parsing below reads. It
            // must stay before that loop.
            this.sessionId = initiateChat.id.ifEmpty { initiateChat.sessionId }
            val messageList = arrayListOf<Message>().apply {
                initiateChat.data?.forEach { baseMessageMap ->
                    add(ChatHelper.parseMessage(baseMessageMap, sessionId, appId))
                }
            }
            // The cache must be set before refreshSession. Otherwise loadSessionEntity would read
            // local storage and could miss the new session.
            this.sessionEntity = sessionEntity
            refreshSession()
            Result.success(Pair(sessionEntity, messageList))
        } catch (e: Exception) {
            Result.failure(e)
        }

    }

    fun loadSessionEntity(): ZDGCSessionEntity? {
        // Falls back to the session stored for appId. That read runs on the caller's thread.
        return sessionEntity ?: localDataSource.getSession(appId)
    }

    /**
     * Reloads the cached or stored session and posts it to LiveData.
     */
    fun refreshSession() {
        // When memory is empty, this fills the cache from storage, so a stored session becomes
        // current again.
        sessionEntity = loadSessionEntity()
        liveData.postValue(
            sessionEntity?.let { session ->
                ChatScreenState.ChatScreen(session)
            })
    }

    fun clearSession() {
        // Only memory is cleared. The stored row stays, so refreshSession can restore it, and
        // ensureSession would start a new server session.
        sessionEntity = null
        liveData.postValue(ChatScreenState.Default())
    }

}
