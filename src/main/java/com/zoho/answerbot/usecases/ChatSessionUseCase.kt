/*
 * Gets a chat session for one app id. It uses a session cached in memory or held in local storage
 * when one exists, and otherwise requests a new one through the remote dispatcher. fetchSession
 * turns the response into a session entity plus parsed messages and caches the entity. loadSession
 * publishes the result through sessionLiveData and saves the entity and messages on background
 * coroutines. clearSession empties the cache, so the next load goes back to storage.
 */
package com.zoho.answerbot.usecases

import androidx.lifecycle.MutableLiveData
import com.zoho.answerbot.network.ZiaRequestDispatcher
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.im.chat.ChatScreenState
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.pojo.ZDGCSession
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.DateUtils2
import com.zoho.im.chat.util.ResponseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Response
import kotlin.coroutines.CoroutineContext

class ChatSessionUseCase(
    private val appId:String,
    val localDataSource: SessionKeyValueDao,
    val newChatDataStore: NewChatDataStoreInterface,
    private val isBot: Boolean,
    private var integOrgId : String,
    private val ioDispatcher: CoroutineContext,
    private val remoteDataHandler: ZiaRequestDispatcher
) {
    /**
     * Coroutines launched on this scope are not awaited by the suspending callers, so loadSession
     * can return before the storage writes finish.
     */
    private var scope = CoroutineScope(ioDispatcher)
    /**
     * Starts in the Default state and changes only when loadSession finds or fetches a session; a
     * failed fetch leaves the value as it was.
     */
    val  sessionLiveData: MutableLiveData<ChatScreenState> = MutableLiveData(ChatScreenState.Default())
    var sessionEntity: ZDGCSessionEntity? = null
        private set

    suspend fun fetchSession(params:HashMap<String,Any>? = null):Result<Pair<ZDGCSessionEntity,ArrayList<Message>>> {
        return try {
            val headers = HashMap<String,Any>()
            val requestParams = HashMap<String,Any>().apply {
                // Bots send their id under botId and other apps under flowId; in both cases the
                // value is appId.
                put(if(isBot)"botId" else "flowId",appId)
                put("orgId",integOrgId)
            }
            val jsonObject = remoteDataHandler.sendChat(requestParams, headers, params)
            var sessionResponse = ResponseUtils.parser.parseResponse(jsonObject as Response<ZDGCSession>?)
            // A failed parse or an empty body becomes a ChatException inside a failure Result
            // rather than a thrown error.
            val sessionObj = sessionResponse.getOrNull() ?: return Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))

            val sessionEntity = ZDGCSessionEntity().let {
                // Uses id, and falls back to sessionId only when id is an empty string.
                it.sessionId =  sessionObj.id.ifEmpty { sessionObj.sessionId }
                it.appId = appId
                it.isInitiated = true
                it.scopeId = sessionObj.scopeId
                // A missing user object or missing key yields an empty string, as for wmsId below.
                it.type = sessionObj.user?.get("type")?.asString?:""
                it.wmsId = sessionObj.user?.get("wmsId")?.asString?:""
                it
            }
            val messagesList = ArrayList<Message>().also { chatMessages ->
                sessionObj.data?.forEach {
                    ChatHelper.parseMessage(it, sessionEntity.sessionId, appId)
                        .apply {
                            // Each message's created time is set to the moment of parsing, not
                            // taken from the response.
                            chat.createdTime = DateUtils2.currentUtcTimestamp()
                        }.let { chatMessage ->
                            chatMessages.add(chatMessage)
                        }

                }
            }
            // The entity is cached only after every message has parsed; if an exception is thrown,
            // the previously cached entity stays.
            this.sessionEntity = sessionEntity
            Result.success(Pair(sessionEntity, messagesList))
        }catch (e:Exception){
            Result.failure(e)
        }
    }

    suspend fun loadSession() {
        // The memory cache is checked first, then local storage, and the network only when both
        // are empty.
        sessionEntity = sessionEntity ?:localDataSource.getSession(appId)
        sessionEntity?.let {
            sessionLiveData.postValue(ChatScreenState.ChatScreen(it))
            return
        }
         val headers = ChatUtils.getAuthHeaders(appId)
        fetchSession(headers).getOrNull()?.let {
            // The non-null assertion holds because a successful fetchSession has just assigned
            // sessionEntity.
            sessionLiveData.postValue(ChatScreenState.ChatScreen(sessionEntity!!))
            scope.launch(ioDispatcher) {
                localDataSource.updateSession(it.first)
            }
            // The entity and the messages are written in separate coroutines, so the order in
            // which they finish is not fixed.
            scope.launch(ioDispatcher) {
                newChatDataStore.insertMessages(it.second)
            }
        }
    }

    suspend fun refreshSession() {
       // loadSession returns any cached entity, so this fetches again only after clearSession has
       // run.
       loadSession()
    }

    fun clearSession(){
        sessionEntity = null
    }
}
