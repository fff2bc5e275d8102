/*
 * Starts a chat session on the server, stores the result locally and serves it back from a memory
 * cache. fetchAndStoreSession drives the flow: requestSession sends the request, the response is
 * parsed, mapSessionToEntity turns it into a session entity plus its first messages, and both are
 * persisted. cachedSession is shared by fetchAndStoreSession, getSessionEntity and clearCache.
 * observeInputType reads the stored session separately and maps its status to an input mode.
 */
package com.zoho.bm.usecases

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.zoho.chat.ui.BusinessMessaging
import com.zoho.bm.network.RemoteDataHandler
import com.zoho.bm.util.SessionVariableCache
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.InputType
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.pojo.ZDGCSession
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.ResponseUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import retrofit2.Response

class ChatSessionRepository internal constructor(
  val appId: String,
  private val locale: String,
  var localDataSource: SessionKeyValueDao,
  private val newChatDataStore: NewChatDataStoreInterface,
  private val remoteDataHandler: RemoteDataHandler
  ) {
  /**
   * Set only after a successful fetch or a non-null local read; null means the next read goes to
   * localDataSource.
   */
  private var cachedSession: ZDGCSessionEntity? = null

  suspend fun fetchAndStoreSession(): Result<ZDGCSessionEntity> {
      return try {
          val response = requestSession()
          val sessionResult = ResponseUtils.parser.parseResponse(response)
           // A parse failure with no exception attached falls back to a generic ChatException.
           if(sessionResult.isFailure) {
             return Result.failure(sessionResult.exceptionOrNull() ?: ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
           }
          val sessionData = sessionResult.getOrNull() ?: return Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
          val sessionEntity = mapSessionToEntity(sessionData)
          // The server-assigned wmsId becomes the global user id before anything is persisted.
          BusinessMessaging.userId = sessionEntity.first.wmsId
          localDataSource.updateSession(sessionEntity.first)
          newChatDataStore.insertMessages(sessionEntity.second)
          // The cache is updated last, so a failure in either store write leaves the previous
          // cached value in place.
          cachedSession = sessionEntity.first
          Result.success(sessionEntity.first)
      } catch (e: Exception) {
          Result.failure(e)
      }
  }

  fun getSessionEntity(): ZDGCSessionEntity? {
      // A null result from the store is not cached, so each later call queries the store again
      // until a session exists.
      return cachedSession ?: localDataSource.getSession(appId).also { cachedSession = it }
  }

  suspend fun requestSession(): Response<ZDGCSession> {
      var serviceType = ZInternalUtil.ZDServiceType.ASAP
      var headers = ChatUtils.getAuthHeaders(appId)
      // The request body carries the locale as the language preference plus the session variable
      // values stored for this appId.
      val preferences = hashMapOf("language" to locale)
      val sessionVariables: HashMap<String, ArrayList<HashMap<String, Any>>> = SessionVariableCache.sessionVariablesByBot
      val sessionVariableValues = SessionVariableCache.getSessionVariables(appId)
      val bodyMap = hashMapOf<String, Any>(
          "preferences" to preferences,
          "sessionVariableValues" to sessionVariableValues
      )
      return remoteDataHandler.initiateChat(
          bodyMap,
          headers
      )
  }

  /**
   * Missing user type or wmsId become empty strings, and any initial messages are parsed under the
   * new session id.
   */
  fun mapSessionToEntity(sessionData: ZDGCSession): Pair<ZDGCSessionEntity, ArrayList<Message>> {
      val session = ZDGCSessionEntity()
      session.sessionId = sessionData.id
      session.appId = sessionData.appId
      // Entities built here are always marked as initiated.
      session.isInitiated = true
      session.scopeId = sessionData.scopeId
      session.type = sessionData.user?.get("type")?.asString ?: ""
      session.wmsId = sessionData.user?.get("wmsId")?.asString ?: ""
      val messages = arrayListOf<Message>()
      sessionData.data?.forEach { message ->
        messages.add(ChatHelper.parseMessage(message, session.sessionId, appId))
      }
      return Pair(session, messages)
  }

  // Blocked sessions switch the input to tap-to-chat.
  fun observeInputType(): LiveData<InputType> = liveData(Dispatchers.IO) {
    // A null flow emits nothing; a null session maps to ENTER_INPUT, and collectLatest drops work
    // for an older session when a newer one arrives.
    localDataSource.observeSession(appId)?.collectLatest { session ->
        val inputType = if (session?.status == "BLOCKED") {
            InputType.TAP_TO_CHAT
        } else {
            InputType.ENTER_INPUT
        }
        emit(inputType)
    }
  }

  /**
   * After this call, the next getSessionEntity reloads the session from localDataSource.
   */
  fun clearCache() {
      cachedSession = null
  }

}
