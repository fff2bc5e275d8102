/*
 * Turns user input, layout choices, tickets and attachments into chat messages, stores them
 * locally and posts them to the chat service. The public senders build a request map and a local
 * Message, mostly through buildMessageData and ChatHelper.parseMessage, then pass both to
 * postChatMessage. postChatMessage queues a local insert on jobQueue, then posts through
 * requestQueue and suspends until a callback resumes it. On success the stored row is replaced by
 * the server's copy; on failure or suspension it is stored with ERROR status. The shared
 * currentMessage field, fed by observeLastMessage or setCurrentMessage, decides the actor info and
 * created time that buildMessageData uses.
 */
package com.zoho.bm.usecases

import android.util.JsonReader
import com.google.gson.Gson
import com.zoho.bm.network.RemoteDataHandler
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.desk.conversation.chat.util.ZDUtil
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.im.chat.RequestQueue
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.DateUtils2
import com.zoho.im.chat.util.ResponseUtils
import java.io.File
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Hashtable
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * Holds the app id, the local store, the network handler and the queue that posts run on. The
 * storage directory is the root that attachment copies must stay inside.
 */
class AttachmentSender(
    private val appId: String,
    domain: String,
    private val newChatDataStore: NewChatDataStoreInterface,
    private val remoteDataHandler: RemoteDataHandler,
    private val requestQueue: RequestQueue,
    private val directoryPathForFileStorage: String
) {
    /**
     * Read only by buildMessageData. When null, built messages get end-user defaults and the
     * current time.
     */
    private var currentMessage: Message? = null
    /**
     * Runs the collectors started by observeLastMessage.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * A second queue, separate from requestQueue, used by postChatMessage only for the local
     * insert of new messages.
     */
    private val jobQueue = RequestQueue(SupervisorJob())
    /**
     * Delegates to sendMessage unchanged.
     */
    suspend fun saveMessage(message:Message,session:ZDGCSessionEntity):Result<Message?>{
        return sendMessage(message,session)
    }

    /**
     * Overwrites the message text with the generic error label and stores the row, so the original
     * text is lost from the stored copy.
     */
    private fun markMessageFailed(message: Message){
        message.chat.status = "ERROR"
        message.chat.message = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SOMETHING_WENT_WRONG)
        newChatDataStore.insertMessage(message)
    }

    /**
     * Same as markMessageFailed, but with caller-supplied text. sendMessage uses it to show input
     * validation errors.
     */
    fun markMessageError(message: Message, errorMessage:String){
        message.chat.status = "ERROR"
        message.chat.message = errorMessage
        newChatDataStore.insertMessage(message)
    }

    /**
     * Posts the map as the message body to the session, with auth headers built from appId.
     */
    private suspend fun postRequest(
        requestHashMap: HashMap<String,Any?>,
        session: ZDGCSessionEntity
    ): Response<Hashtable<String, Any>> {
        return remoteDataHandler.sendChatMessage(
            session.sessionId,
            ChatUtils.getAuthHeaders(appId),
            requestHashMap as HashMap<String, Any>
        )
    }

    /**
     * Builds a map shaped like a server message that ChatHelper.parseMessage turns into a Message.
     * Hashtable rejects null values, so every value put here must be non-null.
     */
    fun buildMessageData(
        type: String,
        content: String
    ): Hashtable<String, Any?> {
        val gson = Gson()
        val actor = Hashtable<String, Any?>()

        actor.put("status", "SUBMITTED")
        actor.put("displayMessage", "")
        actor.put("type", type)
        // Copies the actor of currentMessage only when that message is incoming, with an empty
        // string for any missing field. Otherwise it uses fixed end-user values. Example: if
        // currentMessage is null, the direction check fails, so type is END_USER and service is
        // IM_TALK.
        val actorInfo = HashMap<String, Any?>().apply {
            put("photoUrl", if (currentMessage?.chat?.direction == "in") currentMessage?.actor?.photoUrl?:"" else "")
            put("service", if (currentMessage?.chat?.direction == "in") currentMessage?.actor?.service?:"" else "IM_TALK")
            put("name", if (currentMessage?.chat?.direction == "in") currentMessage?.actor?.name?:"" else "")
            put("id", if (currentMessage?.chat?.direction == "in") currentMessage?.actor?.id?:"" else "")
            put("type", if (currentMessage?.chat?.direction == "in") currentMessage?.actor?.type?:"" else "END_USER")
        }
        actor.put("actor", actorInfo)

        // With no current message, the time falls back to now in UTC, formatted with a literal Z
        // suffix.
        var time = currentMessage?.chat?.createdTime
        if (time == null) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            time = dateFormat.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).time)
        }
        val outputDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // The current UTC time and the last message's time both go to getLaterTimestamp, which
        // decides the created time.
        val ttime = outputDateFormat.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).time)
        val createdTime = DateUtils2.getLaterTimestamp(time, ttime)

        actor.put("createdTime", createdTime)

        JsonReader(StringReader(content)).isLenient = true
        // The content JSON is parsed into a map and stored under the lowercased type. Example:
        // "TICKET" is stored under the key "ticket".
        actor.put(type.lowercase(Locale.ROOT), gson.fromJson<Map<*, *>>(content, Map::class.java))

        // Every built message is marked incoming; sendTicketMessage flips its copy to "out" after
        // parsing.
        actor.put("direction", "in")

        // The id is the epoch millisecond as a string, so two messages built in the same
        // millisecond share an id.
        actor.put("id", Date().time.toString())
        return actor
    }



    /**
     * Backslashes are escaped before quotes; in the other order, the backslash added for a quote
     * would be doubled. Example: a"b becomes a\"b. The ticket notice is only inserted locally
     * through requestQueue and never posted to the server.
     */
    fun sendTicketMessage(currentTicket:String,session:ZDGCSessionEntity){
        val ticketMessage = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.TICKET_CREATED,currentTicket)
        val chat = ChatHelper.parseMessage(buildMessageData("TICKET", "{\"message\":\"${ticketMessage.replace("\\","\\\\").replace("\"","\\\"")}\"}"),session.sessionId,appId)
        chat.chat.direction = "out"
        enqueueMessages(arrayListOf(chat))
    }

    /**
     * Puts the layouts into exactly one of three cases, in priority order: media, emoji, URL
     * button or non-Skip button; then CARD; then INPUT. It returns success(null) when no case
     * matches or nothing is selected.
     */
    suspend fun sendMessage(currentMessage: Message,session:ZDGCSessionEntity) :Result<Message?>{
        val chat=currentMessage.chat
        val formFields =currentMessage.chatLayouts
        val layout =currentMessage.layouts
        val layoutSelections = currentMessage.combineLayout()
        val hasLayoutType = layout.any {layout-> (layout.type in listOf("AUDIO","VIDEO","IMAGE","EMOJI")) || (layout.type == "URL_BUTTON") || (layout.type == "BUTTON" && layout.id != "Skip")}
        val hasCardType = (!hasLayoutType && layout.any {it.type == "CARD" })
        val hasInputType =  (!hasCardType && !hasLayoutType && layout.any {it.type == "INPUT" })
        val params = HashMap<String, Any?>()

        if (hasLayoutType || hasCardType) {
            val layoutItems =  ArrayList<String>()
            // In the button and media case the selected id is used as it is. For cards only the
            // part before the first underscore is kept, so "c1_2" becomes "c1".
            formFields.filter {layout-> layout.isSelected }.forEach {layout->
                if(hasLayoutType){
                    layoutItems.add(layout.id)
                }else{
                    layoutItems.add(layout.id.split("_")[0])
                }
            }
            if (layoutItems.isNotEmpty()) {
                params.put("selectedElementIds", layoutItems)
                // Rebuilds typeObject as one row holding only the selected columns from all rows.
                // The arrangement comes from the last row that contributed a column. A typeObject
                // without rows, columns, arrangement or id throws a JSONException, which this
                // method does not catch.
                val json = JSONObject(chat.typeObject)
                val rows = json.getJSONArray("rows")
                val rowsCount = rows.length()
                val obj = JSONObject()
                val allRows = JSONArray()
                val selectedRow = JSONArray()
                val chosenRow = JSONObject()
                allRows.put(0,chosenRow)
                chosenRow.put("columns",selectedRow)
                obj.put("rows",allRows)
                for(i in 0 until rowsCount){
                    val columns = rows.getJSONObject(i).getJSONArray("columns")
                    val arrangement = rows.getJSONObject(i).getString("arrangement")
                    val columnsCount = columns.length()
                    for(j in 0 until columnsCount){
                        val colObj = columns.getJSONObject(j)
                        if(layoutItems.contains(colObj.getString("id"))){
                            chosenRow.put("arrangement",arrangement)
                            selectedRow.put(selectedRow.length(),colObj)
                        }
                    }
                }
                // Every layout of the rebuilt message is marked selected, so the sent copy shows
                // the choice.
                val selectedLayout = ChatHelper.parseMessage(buildMessageData(chat.type, obj.toString()),chat.sessionId,appId)
                selectedLayout.chatLayouts.forEach {
                    it.isSelected = true
                }
                return postChatMessage(selectedLayout, session, params, false)
            }
        } else if (hasInputType) {
            // Requires combineLayout to yield an INPUT pair whenever a layout has type INPUT;
            // otherwise the !! throws.
            val input = layoutSelections.firstOrNull { it.first.type == "INPUT" }!!
            val layout = input.first
            val selection = input.second
            val inputJson = JSONObject(layout.content)
            val inputType = inputJson.getString("type")

            when (inputType) {
                "FILE" -> {
                    val attachments = ArrayList<String>()
                    // The selection value is JSON holding attachmentId and path. Without
                    // attachmentId the branch ends and the method returns success(null).
                    val fileJson = Gson().fromJson(selection.value, HashMap::class.java) as HashMap<String,Any?>
                    if (fileJson.containsKey("attachmentId")) {
                        val attachmentId = "${fileJson["attachmentId"]}"
                        attachments.add(attachmentId)
                        params.put("attachments", attachments)
                        params.put("message", "")
                        val path = "${fileJson["path"]}"
                        val name = (File(path)).name
                        // The url and name are escaped the same way as text before they go into
                        // the JSON string. The category comes from the file path.
                        val data = buildMessageData("ATTACHMENT", "{\"type\":\"${ChatUtils.getMimeCategory(path)}\",\"url\":\"${path.replace("\\","\\\\").replace("\"","\\\"")}\",\"name\":\"${name.replace("\\","\\\\").replace("\"","\\\"")}\",\"attachmentId\":\"${attachmentId}\"}")
                        data["displayMessage"] = ""

                        val readAttch = ChatHelper.parseMessage(data,session.sessionId,appId)
                        return postChatMessage(readAttch, session, params, false)
                    }
                }
                "LOCATION" -> {
                    // The value is expected as "lat,lng": "12.9,77.6" gives latitude 12.9 and
                    // longitude 77.6. Without a comma, first() and last() both return the whole
                    // value.
                    params["message"] = selection.value
                    val latLng = selection.value.split(",")
                    val msg = ChatHelper.parseMessage(buildMessageData("LOCATION", "{\"latitude\":\"${latLng.first()}\",\"longitude\":\"${latLng.last()}\"}"),session.sessionId,appId)
                    return postChatMessage(msg, session, params, false)
                }
                else -> {
                    val enteredText = selection.value ?: ""
                    // Validation depends on the input type. On rejection the stored message shows
                    // the validation text, and the returned failure has INPUT_VALIDATION_FAILED as
                    // its cause message.
                    if (ZDUtil.inputValidation(enteredText, inputType)) {
                        params["message"] = selection.value
                        val msg = ChatHelper.parseMessage(buildMessageData("TEXT", "{\"message\":\"${selection.value!!.replace("\\","\\\\").replace("\"","\\\"")}\"}"),session.sessionId,appId)
                        return postChatMessage(msg, session, params, false)
                    }else{
                        markMessageError(currentMessage,ZDUtil.validationErrorMessage(selection.value,inputType))
                        return Result.failure(Exception("validation failed",
                            Throwable("INPUT_VALIDATION_FAILED")
                        ))
                    }

                }
            }
        }
        return Result.success(null)
    }

    /**
     * Keeps currentMessage set to the first item of the session's latest-message flow. Each call
     * starts another collector, and each collector runs while the flow stays open.
     */
    fun observeLastMessage(session:ZDGCSessionEntity){
        scope.launch(Dispatchers.IO){
            async {
                newChatDataStore.getLastMessage(session.sessionId,appId).collectLatest {list->
                    setCurrentMessage(list.firstOrNull())
                }
            }
        }
    }

    private fun isInsideDirectory(base: File, target: File): Boolean {
        // Canonical paths resolve ".." and symlinks. The trailing separator stops "/a/app" from
        // matching "/a/app2/x".
        val basePath = base.canonicalPath.trimEnd(File.separatorChar) + File.separator
        return target.canonicalPath.startsWith(basePath)
    }

    /**
     * Does nothing if the source file is missing. Otherwise it creates parent folders and
     * overwrites any existing target.
     */
    private fun copyFile(currentpath : String,destinationPath : String){
        val old = File(currentpath)
        val new = File(destinationPath)
        if (old.exists()) {
            new.parentFile?.mkdirs()
            old.copyTo(new,true)
        }
    }

    /**
     * Callers pass isUpdateMessage=true only from updateMessage, whose message already has a
     * stored row.
     */
    suspend fun postChatMessage(
        message: Message,
        session: ZDGCSessionEntity,
        params: java.util.HashMap<String, Any?>,
        isUpdateMessage: Boolean
    ) : Result<Message?> {
        val chat = message.chat
        val id = chat.messageId
        // New messages are inserted locally under the fixed queue id "1", whether the request
        // later succeeds or is suspended.
        if (!isUpdateMessage)
            jobQueue.enqueue(
                "1", onRequestSuccess = {
                    newChatDataStore.insertMessages(arrayListOf(message))
                }, onRequestSuspended = {
                    newChatDataStore.insertMessages(arrayListOf(message))
                })
        return try {
            // Suspends until one of requestQueue's callbacks resumes it. The network call itself
            // runs inside the success callback and is keyed by the local message id.
            val sentMessage = suspendCoroutine<Message?> { continuation ->
                requestQueue.enqueue(
                    id,
                    onRequestSuccess = {
                        try {
                            val response = postRequest(params, session)
                            val parsedData = ResponseUtils.parser.parseResponse(response)
                            if (parsedData.isSuccess) {
                                val postedMessage =
                                    ChatHelper.parseMessage(parsedData.getOrNull()!!,session.sessionId,appId)
                                // For attachments, the local file is copied to
                                // storage/appId/serverId_name so that it can be found by the
                                // server's message id.
                                if (postedMessage.chat.type == "ATTACHMENT") {
                                    val attachment =
                                        ZDAttachmentUtil.getAttachment(message)
                                    val postAttachment =
                                        ZDAttachmentUtil.getAttachment(postedMessage)
                                    val newpath =
                                        "${getStorageDirectory()}/${chat.appId}/${postedMessage.chat.messageId}_${postAttachment.name}"
                                    // A server name that resolves outside the storage directory,
                                    // for example through "../", is not copied.
                                    if (isInsideDirectory(File(getStorageDirectory()), File(newpath))) {
                                        copyFile(attachment.url, newpath)
                                    }
                                }
                                // Replaces the row stored under the old local id with the server's
                                // version.
                                newChatDataStore.updateChat(postedMessage, id)
                                continuation.resume(postedMessage)
                            } else if (parsedData.isFailure) {
                                markMessageFailed(message)
                                parsedData.exceptionOrNull()?.let { continuation.resumeWith(Result.failure(it)) }
                            }
                        }catch (ex:Exception){
                            markMessageFailed(message)
                            continuation.resumeWith(Result.failure(ex))
                        }
                    },
                    onRequestSuspended = {
                        markMessageFailed(message)
                        continuation.resume(null)
                    }
                )
            }
            // sentMessage is null when the request was suspended.
            Result.success(sentMessage)
        }catch (ex:Exception) {
            Result.failure(ex)
        }

    }
    /**
     * Rebuilds request parameters from a stored message and posts it again without a new local
     * insert. An attachment without attachmentId sends no attachments or message key. Missing
     * coordinates become empty strings, so "lat," is possible. LAYOUT uses the same id rule as
     * sendMessage, except that CARD is not told apart, so non-button ids lose their suffix. Other
     * types send the stored message text.
     */
    suspend fun updateMessage(message:Message,session: ZDGCSessionEntity):Result<Message?>{
        val params=java.util.HashMap<String, Any?>()
        if(message.chat.type == "ATTACHMENT"){
            val attachments = ArrayList<String>()
            val jsn = JSONObject(message.chat.typeObject)
            if (jsn.has("attachmentId")) {
                attachments.add(jsn.getString("attachmentId"))
            }
            if (attachments.isNotEmpty()) {
                params.put("attachments", attachments)
                params.put("message", "")
            }
        }else if(message.chat.type == "LOCATION"){
            val jsn = JSONObject(message.chat.typeObject)
            params["message"] = "${if(jsn.has("latitude"))jsn.getString("latitude") else ""},${if(jsn.has("longitude"))jsn.getString("longitude") else ""}"
        }else if(message.chat.type == "LAYOUT"){
            val formFields =message.chatLayouts
            val layout =message.layouts
            val hasLayoutType = layout.any {layout-> (layout.type in listOf("AUDIO","VIDEO","IMAGE","EMOJI")) || (layout.type == "URL_BUTTON") || (layout.type == "BUTTON" && layout.id != "Skip")}
            val layoutItems =  ArrayList<String>()
            formFields.filter {layout-> layout.isSelected }.forEach {layout->
                if(hasLayoutType){
                    layoutItems.add(layout.id)
                }else{
                    layoutItems.add(layout.id.split("_")[0])
                }
            }
            if (layoutItems.isNotEmpty()) {
                params.put("selectedElementIds", layoutItems)
            }
        }else{
            val jsn = JSONObject(message.chat.typeObject)
            params["message"] = if(jsn.has("message"))jsn.getString("message") else ""
        }
        return postChatMessage(message,session,params,true)
    }

    suspend fun sendTextMessage(text:String,session:ZDGCSessionEntity):Result<Message?>{
        // The escaped text goes only into the local copy; the raw text is sent to the server.
        val message = ChatHelper.parseMessage(buildMessageData("TEXT", "{\"message\":\"${text.replace("\\","\\\\").replace("\"","\\\"")}\"}"),session.sessionId,appId)
        val params = HashMap<String,Any?>().apply {
            put("message",text)
        }
        return postChatMessage(message,session,params,false)
    }

    /**
     * The caller supplies the local message. The path is sent as an array in the attachments
     * field, and voice as the message text.
     */
    suspend fun sendAttachmentMessage(message:Message,session: ZDGCSessionEntity,voice:String,path:String):Result<Message?>{
        val attachments =arrayOf(path)

        val params = HashMap<String,Any?>().apply {
            put("attachments",attachments)
            put("message",voice)
        }

        return postChatMessage(message,session,params,false)
    }
    fun setCurrentMessage(message: Message?) { currentMessage = message }
    fun clearCurrentMessage() { currentMessage = null }
    fun getAppId(): String = appId
    fun getStorageDirectory(): String = directoryPathForFileStorage
    fun getChatDataStore(): NewChatDataStoreInterface = newChatDataStore
    /**
     * Only inserts the messages locally under queue id "1"; nothing happens if the request is
     * suspended.
     */
    fun enqueueMessages(chats: ArrayList<Message>) {
        requestQueue.enqueue(
            uniqueId = "1",
            onRequestSuccess = { newChatDataStore.insertMessages(chats) },
            onRequestSuspended = { }
        )
    }
}
