/*
 * Loads chat history for one app and schedules downloads of its media files. fetchConversation
 * fetches a page of messages from the remote handler, parses them and saves the session status. It
 * then queues the messages under key "1" with UpdateChatsLambda and enqueues WorkManager downloads
 * for attachment and media-layout files that are not yet on disk. observeLastMessage keeps
 * latestMessage and previousMessage in step with the data store and updates the agent/bot flags.
 * fetchConversation reads latestMessage, so its first-message removal can only happen after that
 * observer has emitted at least once.
 */
package com.zoho.bm.usecases

import androidx.lifecycle.MutableLiveData
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.zoho.bm.network.RemoteDataHandler
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.desk.conversation.pojo.Message
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.RequestQueue
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.network.ZDDownloadWorker
import com.zoho.im.chat.pojo.ZDGCConversation
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.ResponseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response
import java.io.File
import java.util.Hashtable

class ChatMediaUseCase(
    val appId: String,
    private val domain: String,
    private val remoteDataHandler: RemoteDataHandler,
    val newChatDataStore: NewChatDataStoreInterface,
    private val directoryPathForFileStorage: String,
    private val workerImpl: WorkEnqueuer,
    private val requestQueue: RequestQueue,
    private var localDataSource: SessionKeyValueDao,

) {
    /**
     * Newest message, taken as the first element of each list from getLastMessage. It stays null
     * until observeLastMessage's flow emits, and fetchConversation reads it.
     */
    var latestMessage: Message? = null
    /**
     * Second element of the same emitted list, or null when that list has fewer than two items.
     */
    var previousMessage:Message? = null
    /**
     * Starts in agent mode. observeLastMessage updates it with postValue because it runs off the
     * main thread.
     */
    private var isAgentChat: MutableLiveData<Boolean> = MutableLiveData(true)
    private var isBotChat: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * IO-dispatcher scope that runs the collector started by observeLastMessage.
     */
    private var scope = CoroutineScope(Dispatchers.IO)
    /**
     * Picks the work by chat type: one download for an ATTACHMENT, one per media layout for a
     * LAYOUT, and nothing for any other type.
     */
    fun enqueueMediaDownloads(message: Message) {
        when (message.chat.type) {
            "ATTACHMENT" -> {
                val attachment = ZDAttachmentUtil.getAttachment(message)
                // File(...).name keeps only the last path segment, so messageId "m1" and
                // attachment name "docs/a.pdf" give "m1_a.pdf".
                val fileName = message.chat.messageId + "_" + File(attachment.name.toString()).name
                val filePath =
                    directoryPathForFileStorage + "/" + message.chat.appId + "/" + fileName
                val file = File(filePath)
                // An existing file at directoryPathForFileStorage/appId/fileName counts as already
                // downloaded, so no job is queued.
                if (!file.exists()) {
                    val url = attachment.url
                    val downloadWorkRequestBuilder: OneTimeWorkRequest.Builder =
                        OneTimeWorkRequest.Builder(ZDDownloadWorker::class.java)
                    val data: Data.Builder = Data.Builder()
                    // These keys and values go to ZDDownloadWorker as its input data.
                    data.putString("url", url)
                    data.putString("fileName", fileName)
                    data.putString("messageId", message.chat.messageId)
                    data.putString("downloadFor", message.chat.type)
                    data.putString("appId", message.chat.appId)
                    data.putString("domain", domain)
                    downloadWorkRequestBuilder.setInputData(data.build())

                    // The job is enqueued with the message id as its key.
                    workerImpl.enqueueWork(downloadWorkRequestBuilder.build(), message.chat.messageId)
                }
            }
            "LAYOUT" -> {

                // Only AUDIO, VIDEO and IMAGE layouts lead to a download. Other layout types are
                // passed over.
                for (layout in message.layouts) {
                    when (layout.type) {
                        "AUDIO",
                        "VIDEO",
                        "IMAGE",
                        -> {
                            val file = File(directoryPathForFileStorage, message.chat.appId)
                            // The normalized layout id is both the name checked on disk and the
                            // fileName given to the worker, so a file saved under that name is not
                            // requested again.
                            val filePath = ChatHelper.normalizeFileName((layout.id))
                            val file1 = File(file.absolutePath, filePath)
                            if (!file1.exists()) {
                                // layout.content is read as a JSON object, and its "source" entry
                                // is the download URL. A missing entry gives null, and a
                                // non-string value fails the cast.
                                val content = Gson().fromJson(
                                    layout.content,
                                    Hashtable::class.java
                                )
                                val source = content["source"] as String?
                                val downloadWorkRequestBuilder: OneTimeWorkRequest.Builder =
                                    OneTimeWorkRequest.Builder(ZDDownloadWorker::class.java)
                                val data: Data.Builder = Data.Builder()
                                data.putString("url", source)
                                data.putString("fileName", filePath)
                                data.putString("messageId", message.chat.messageId)
                                data.putString("layoutId", layout.id)
                                data.putString("downloadFor", message.chat.type)
                                data.putString("appId", message.chat.appId)
                                data.putString("domain", domain)
                                downloadWorkRequestBuilder.setInputData(data.build())
                                // Layout downloads are keyed by layout id, so several layouts in
                                // one message each get their own job.
                                workerImpl.enqueueWork(
                                    downloadWorkRequestBuilder.build(),
                                    layout.id
                                )
                            }
                        }
                    }
                }

            }
            else -> {

            }
        }

    }

    /**
     * Sends limit and from as query values, with auth headers built for appId, and returns the raw
     * Retrofit response without parsing it.
     */
    suspend fun fetchRawConversation(from: Long, limit: Long, session: ZDGCSessionEntity) : Response<ZDGCConversation> {
        val type = ZInternalUtil.ZDServiceType.ASAP
        val authKey = ChatUtils.getAuthHeaders(appId)
        val map = HashMap<String, Any>()
        map["limit"] = limit
        map["from"] = from
        return remoteDataHandler.fetchConversation(
            session.sessionId,
            map,
            authKey
        )



    }
    suspend fun fetchConversation(from: Long, limit: Long, session: ZDGCSessionEntity): Result<ZDGCConversation> {

        // Every exception in this block, including a failed cast or an empty list, ends up as
        // Result.failure.
        try {

            val response = fetchRawConversation(from,limit,session)

            val result = ResponseUtils.parser.parseResponse(response)

            // A parse failure is returned as it is, before any session or message is changed.
            if (result.isFailure) {
                return result
            }

            val conversation = result.getOrNull()
            val messages = ArrayList<Message>()
            if(conversation!=null) {
                // The session status comes from the "session" map of the first data item. When
                // that map or its status is missing, the Kotlin toString of null stores "null".
                val obj = conversation.data[0] as Hashtable<*, *>
                val session1 = obj?.get("session") as? LinkedTreeMap<*, *>
                session.status = session1?.get("status").toString()
                // The session is saved with the new status before any message is parsed.
                localDataSource.updateSession(session)
                for (item in conversation.data) {
                    messages.add(
                        ChatHelper.parseMessage(
                            item,
                            session.sessionId,
                            appId
                        )
                    )
                }

            }

            // The first fetched message is set for removal when the latest stored message has
            // layouts and one of them is selected or has an empty value.
            var layouts = latestMessage?.chatLayouts
            var shouldRemoveFirst = false
            val latestMessageType = latestMessage?.actor?.type
            if(!layouts.isNullOrEmpty()){
                if(layouts.any { it.isSelected } || layouts.any { it.value.isNullOrEmpty() }){
                    shouldRemoveFirst = true

                }
            }


            // Removal also requires that latest message to be a LAYOUT sent by a BOT actor with
            // service DESK_GC_BOT. On an empty list, removeFirst throws and the catch turns it
            // into a failure.
            if(latestMessageType=="BOT" && latestMessage?.actor?.service=="DESK_GC_BOT"
                && latestMessage?.chat?.type=="LAYOUT" && shouldRemoveFirst){
                messages.removeFirst()
            }



            // Passes the possibly trimmed list to the queue under key "1", with a no-op lambda as
            // the second callback.
            requestQueue.enqueue("1", UpdateChatsLambda(messages,this)::invoke,
                NoOpSuspendLambda()::invoke
            )


            //message-attachment
            messages.forEach {

                // Only messages still in the list get downloads checked, so a removed first
                // message is skipped.
                enqueueMediaDownloads(it)
            }
            // Returns the parsed result, whose data still holds any item removed from the local
            // list.
            return result

        } catch (e: Exception) {
            return Result.failure(e)
        }

    }
    /**
     * Reads the stored messages for this session and app straight from the data store, with no
     * network call.
     */
    fun loadMessages(entity:ZDGCSessionEntity):List<Message> {

        return newChatDataStore.getMessageList(entity.sessionId,appId)
    }

    /**
     * Every call starts another collector in scope. collectLatest drops the handling of an
     * emission when a newer one arrives.
     */
    fun observeLastMessage(session:ZDGCSessionEntity){
        scope.launch(Dispatchers.IO) {
            async {
                newChatDataStore.getLastMessage(session.sessionId,appId).collectLatest {
                    previousMessage = it.getOrNull(1)
                    latestMessage = it.firstOrNull()
                    val jsonObject = latestMessage?.chat?.typeObject?.let { it1 -> JSONObject(it1) }
                    if (jsonObject != null && jsonObject.has("subType") && jsonObject.getString("subType") == "AGENT"
                        && jsonObject.getString("type") == "TRANSFER") {
                        isAgentChat.postValue(true)
                        isBotChat.postValue(false)
                    }
                    // Bot mode is chosen when either of the two newest messages is from a BOT
                    // actor with service DESK_ZIA_BOT. If the newest is an agent reply and the one
                    // before it is from that bot, the chat still counts as a bot chat.
                    if (latestMessage?.actor?.type == "BOT" &&
                        latestMessage?.actor?.service == "DESK_ZIA_BOT"){
                        isAgentChat.postValue(false)
                        isBotChat.postValue(true)
                    } else if (previousMessage?.actor?.type ==  "BOT" &&
                        previousMessage?.actor?.service == "DESK_ZIA_BOT") {
                        isAgentChat.postValue(false)
                        isBotChat.postValue(true)
                    } else {
                        isAgentChat.postValue(true)
                        isBotChat.postValue(false)
                    }
                }
            }
        }
    }


}
