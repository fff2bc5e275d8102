/*
 * Submits a user's reply to a chat layout (selected buttons or cards, an uploaded file, a
 * location, or typed text) and resends messages that failed. submitMessage picks a branch and
 * builds a local message through buildSubmitPayload and ChatHelper.parseMessage. sendToServer
 * stores that message, posts it, then swaps it for the server's messages or marks it ERROR.
 * buildSubmitPayload reads currentMessage, which observeLastMessage keeps current, so observation
 * should start before submitting. resendMessage rebuilds the request parameters from a stored
 * message and reuses sendToServer without inserting it again.
 */
package com.zoho.gc.usecases

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.desk.conversation.chat.util.ZDUtil
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.gc.network.GCNetworkService
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.DateUtils2
import com.zoho.im.chat.util.ResponseUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * Holds the network client, data store, base query parameters and the attachment folder for one
 * app; networkClient must be non-null by the time postRequest runs, or the resulting
 * NullPointerException is caught in sendToServer and the message is marked ERROR.
 */
internal class ChatUseCase(
    val appId: String,
    sessionId: String,
    private var networkClient: GCNetworkService?,
    newChatDataStore: NewChatDataStoreInterface,
    queryParamMap: HashMap<String, Any>,
    directoryPathForFileStorage: String,
    private val ioDispatcher: CoroutineContext,
) {
    val dataStore: NewChatDataStoreInterface = newChatDataStore

    /**
     * Base parameters sent with every request, passed separately from the per-call parameters
     * built by submit and resend.
     */
    private val queryParams: HashMap<String, Any> = queryParamMap

    /**
     * Root folder for copied attachments, laid out as directoryPath/appId/messageId_fileName.
     */
    private val directoryPath: String = directoryPathForFileStorage

    /**
     * Scope used only by observeLastMessage; its collector lives as long as this scope does.
     */
    private val scope = CoroutineScope(ioDispatcher)

    /**
     * Most recent stored message of the observed session; buildSubmitPayload takes actor details
     * and a reference timestamp from it.
     */
    var currentMessage: Message? = null

    /**
     * Written with postValue, so it can be fed from the IO coroutines in sendToServer.
     */
    val conversationEndedLiveData: MutableLiveData<Message?> = MutableLiveData()

    /**
     * The parameter shadows the field, so this.queryParams is the base map and queryParams is the
     * per-call map; sendToServer passes the session id as target and casts the result to a
     * retrofit Response.
     */
    suspend fun postRequest(target: String, queryParams: HashMap<String, Any>): Any {
        return networkClient!!.fetchChatInfo(
            target,
            this.queryParams,
            queryParams,
            ChatUtils.getAuthHeaders(appId) as HashMap<String, Any>
        )
    }

    /**
     * Fires only for an EXTERNAL_INFO message whose typeObject JSON has action
     * GC_CONVERSATION_ENDED; malformed JSON throws, and inside sendToServer that lands in its
     * catch block.
     */
    fun postConversationEnded(message: Message) {
        if (message.chat.typeObject.isNotEmpty()) {
            val metaDataObj = JSONObject(message.chat.typeObject)
            if (message.chat.type == "EXTERNAL_INFO" && metaDataObj.has("action") && metaDataObj.getString(
                    "action"
                ) == "GC_CONVERSATION_ENDED"
            ) {
                conversationEndedLiveData.postValue(message)
            }
        }
    }

    fun observeLastMessage(session: ZDGCSessionEntity) {
        // Each call starts another collector; collectLatest replaces currentMessage on every
        // emission, and an empty list sets it to null.
        scope.launch(ioDispatcher) {
            async {
                dataStore.getLastMessage(session.sessionId, appId).collectLatest {
                    currentMessage = it.firstOrNull()
                }
            }
        }
    }

    fun clearCurrentMessage() {
        currentMessage = null
    }

    /**
     * Branches are exclusive and checked in priority order: media, emoji, URL or non-Skip buttons
     * first, then cards, then inputs. Layouts [CARD, BUTTON "Skip"] take the card branch, because
     * the Skip button does not count.
     */
    private suspend fun submitLayoutResponse(layoutMessage: Message): Result<List<Message>> {
        val chat = layoutMessage.chat

        val layoutDataList = layoutMessage.chatLayouts
        val layouts = layoutMessage.layouts
        val selectedLayoutList = layoutMessage.combineLayout()

        val selectYourAnswerApiBranch = layouts.any { it.type in listOf("AUDIO", "VIDEO", "IMAGE", "EMOJI", "URL_BUTTON") || (it.type == "BUTTON" && it.id != "Skip") }
        val submitResponseBranch = !selectYourAnswerApiBranch && layouts.any { it.type == "CARD" }
        val userInputApiBranch = !selectYourAnswerApiBranch && !submitResponseBranch && layouts.any { it.type == "INPUT" }

        val queryParams = HashMap<String, Any>()

        if (selectYourAnswerApiBranch || submitResponseBranch) {
            val selectedIds = ArrayList<String>()

            layoutDataList.filter { it.isSelected }.forEach { ldd ->
                val id = if (selectYourAnswerApiBranch) ldd.id else ldd.id.split("_").first()
                selectedIds.add(id)
            }

            // With nothing selected, no request is made and an empty success is returned.
            if (selectedIds.isNotEmpty()) {
                queryParams["selectedElementIds"] = selectedIds
                // Build arrangement + selected columns as msgObj2
                val rows = JSONObject(chat.typeObject).getJSONArray("rows")
                val rowCount = rows.length()
                val msgObj2 = JSONObject()
                val row2 = JSONArray()
                val col2 = JSONArray()
                val singleRow2 = JSONObject()

                // Arrays and objects are linked before they are filled; org.json keeps the
                // references, so later puts still appear in msgObj2.
                row2.put(0, singleRow2)
                singleRow2.put("columns", col2)
                msgObj2.put("rows", row2)

                for (row in 0 until rowCount) {
                    val columns = rows.getJSONObject(row).getJSONArray("columns")
                    val arrangement = rows.getJSONObject(row).getString("arrangement")
                    val columnCount = columns.length()
                    for (col in 0 until columnCount) {
                        val column = columns.getJSONObject(col)
                        if (selectedIds.contains(column.getString("id"))) {
                            singleRow2.put("arrangement", arrangement)
                            col2.put(col2.length(), column)
                        }
                    }
                }

                val finalPayload = buildSubmitPayload(chat.type, msgObj2.toString())
                val optimisticMessages = ChatHelper.parseMessage(finalPayload, chat.sessionId, appId)
                // Marks every layout in the local copy as selected, so the stored message shows
                // the user's choice before the server answers.
                optimisticMessages.chatLayouts.forEach { it.isSelected = true }
                return sendToServer(listener = optimisticMessages, queryParams = queryParams, isResend = false)
            } else {
                return Result.success(arrayListOf())
            }
        } else if (userInputApiBranch) {
            // Assumes combineLayout holds a pair for the INPUT layout; if it does not, the
            // exception escapes, since this is outside sendToServer's try.
            val inputPair = selectedLayoutList.find { it.first.type == "INPUT" }!!
            val ld = inputPair.first
            val ldd = inputPair.second
            val content = JSONObject(ld.content)
            val contentType = content.getString("type")
            var optimisticPayload: Hashtable<String, Any>

            when (contentType) {
                "FILE" -> {
                    val ids = ArrayList<String>()
                    // The file input's value is JSON holding attachmentId and a local path.
                    // Without attachmentId nothing is sent, and the method falls through to the
                    // empty success at the end.
                    val tempJSON = Gson().fromJson(ldd.value, HashMap::class.java) as HashMap<String, Any>
                    if (tempJSON.containsKey("attachmentId")) {
                        val id = tempJSON["attachmentId"].toString()
                        ids.add(id)
                        queryParams["message"] = ids.first()
                        val filePath = tempJSON["path"].toString()
                        val file = File(filePath)
                        // The url is the local path; sendToServer later reads it back as the
                        // source for copying the file under its server id.
                        val msgObj = "{\"type\":\"${ChatUtils.getMimeCategory(filePath)}\",\"url\":\"${filePath}\",\"name\":\"${file.name}\",\"attachmentId\":\"$id\"}"
                        optimisticPayload = buildSubmitPayload("ATTACHMENT", msgObj)
                        optimisticPayload["displayMessage"] = ""
                        val optimisticMessages = ChatHelper.parseMessage(optimisticPayload, chat.sessionId, appId)
                        return sendToServer(listener = optimisticMessages, queryParams = queryParams, isResend = false)
                    }
                }
                "LOCATION" -> {
                    val latitude: String
                    val longitude: String
                    val message = ldd.value
                    queryParams["message"] = message
                    // For "12.9,77.6", latitude is "12.9" and longitude "77.6"; with no comma,
                    // both become the whole string.
                    latitude = message.split(",").first()
                    longitude = message.split(",").last()
                    val msgObj = "{\"latitude\":\"${latitude}\",\"longitude\":\"${longitude}\"}"
                    val finalPayload = buildSubmitPayload("LOCATION", msgObj)
                    val optimisticMessages = ChatHelper.parseMessage(finalPayload, chat.sessionId, appId)
                    return sendToServer(listener = optimisticMessages, queryParams = queryParams, isResend = false)
                }
                else -> {
                    // A null value is treated as empty text, and ZDUtil then validates it against
                    // the input's content type.
                    val message = ldd.value ?: ""
                    if (ZDUtil.inputValidation(message, contentType)) {
                        queryParams["message"] = message
                        // Backslashes are escaped before quotes so the backslashes added for
                        // quotes are not doubled; a"b\ becomes a\"b\\ inside the JSON string.
                        val sanitized = message
                            .replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                        val msgObj = "{\"message\":\"$sanitized\"}"
                        val finalPayload = buildSubmitPayload("TEXT", msgObj)
                        val optimisticMessages = ChatHelper.parseMessage(finalPayload, chat.sessionId, appId)
                        return sendToServer(listener = optimisticMessages, queryParams = queryParams, isResend = false)
                    } else {
                        // On failed validation no request is made: the layout message itself is
                        // saved with ERROR status and the error text, and the cause text
                        // INPUT_VALIDATION_FAILED lets callers tell this apart from network
                        // failures.
                        val errorMsg = ZDUtil.validationErrorMessage(message, contentType)
                        layoutMessage.chat.status = "ERROR"
                        layoutMessage.chat.message = errorMsg
                        dataStore.insertMessage(layoutMessage)
                        return Result.failure(
                            Exception("validation failed", Throwable("INPUT_VALIDATION_FAILED"))
                        )
                    }
                }
            }
        }

        // Reached when no branch matched, or when a FILE input had no attachmentId.
        return Result.success(arrayListOf())
    }

    suspend fun submitMessage(message: Message): Result<List<Message>> {
        return submitLayoutResponse(message)
    }

    /**
     * Builds the map that ChatHelper.parseMessage turns into the local message. Actor fields are
     * copied from currentMessage only when that message's direction is "in"; otherwise they stay
     * blank with type END_USER.
     */
    private fun buildSubmitPayload(
        type: String,
        msgObj: String
    ): Hashtable<String, Any> {
        val gson = Gson()
        val ht = Hashtable<String, Any>()
        ht["status"] = "SUBMITTED"
        ht["displayMessage"] = ""
        ht["type"] = type
        ht["actor"] = HashMap<String, Any?>().also { m ->
            m["photoUrl"] = if (currentMessage?.chat?.direction == "in") currentMessage?.actor?.photoUrl.orEmpty() else ""
            m["service"] = "IM_TALK"
            m["name"] = if (currentMessage?.chat?.direction == "in") currentMessage?.actor?.name.orEmpty() else ""
            m["id"] = if (currentMessage?.chat?.direction == "in") currentMessage?.actor?.id.orEmpty() else ""
            m["type"] = if (currentMessage?.chat?.direction == "in") currentMessage?.actor?.type.orEmpty() else "END_USER"
        }
        // When there is no current message, the reference time is now in UTC, formatted the same
        // way as recentTime.
        val refCreatedTime = currentMessage?.chat?.createdTime ?: run {
            val stf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            stf.timeZone = TimeZone.getTimeZone("UTC")
            stf.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).time)
        }
        val recentFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        recentFormat.timeZone = TimeZone.getTimeZone("UTC")
        val recentTime = recentFormat.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).time)
        // Takes the later of the last message's time and now, so the new message sorts after the
        // last one even if the device clock is behind.
        ht["createdTime"] = DateUtils2.getLaterTimestamp(refCreatedTime, recentTime)
        // The content sits under the lowercased type, for example "TEXT" is stored under "text",
        // as the map parsed from msgObj.
        ht[type.lowercase()] = gson.fromJson(msgObj, Map::class.java)
        ht["direction"] = "in"
        // A millisecond timestamp serves as a temporary id until the server's messages replace
        // this row.
        ht["id"] = Date().time.toString()
        return ht
    }

    private suspend fun sendToServer(listener: Message, queryParams: HashMap<String, Any>, isResend: Boolean): Result<List<Message>> {
        val chat = listener.chat
        // Captured before the request so each server message can replace the local row that has
        // this id.
        val oldMessageId = chat.messageId
        // New messages are stored first so they show at once; a resend already has its row, so it
        // is not inserted again.
        if (!isResend) dataStore.insertMessages(arrayListOf(listener))

        return try {
            val response = ResponseUtils.parser.parseResponse(postRequest(chat.sessionId, queryParams) as Response<*>)
            when {
                response.isSuccess -> {
                    // A missing result body returns a failure straight away, without marking the
                    // message ERROR.
                    val result = response.getOrNull() as Hashtable<String, Any>? ?: run {
                        return Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
                    }
                    // The server may answer with several messages; each one is parsed, checked for
                    // the conversation-ended signal, and written over the old row.
                    val dm = result["data"] as ArrayList<LinkedTreeMap<String, Any>>
                    val messages = ArrayList<Message>()
                    dm.forEach {
                        val hm = Hashtable(it)
                        val msg = ChatHelper.parseMessage(hm, chat.sessionId, appId)
                        postConversationEnded(msg)
                        messages.add(msg)
                        // Copies the local file to a path keyed by the server's message id,
                        // overwriting any existing copy, and only if the source file still exists.
                        if (msg.chat.type == "ATTACHMENT") {
                            val oldObj = ZDAttachmentUtil.getAttachment(listener)
                            val newObj = ZDAttachmentUtil.getAttachment(msg)
                            val newPath = "$directoryPath/${chat.appId}/${msg.chat.messageId}_${newObj.name}"
                            val oldFile = File(oldObj.url)
                            val newFile = File(newPath)
                            if (oldFile.exists()) {
                                newFile.parentFile?.mkdirs()
                                oldFile.copyTo(newFile, true)
                            }
                        }
                        dataStore.updateChat(msg, oldMessageId)
                    }
                    Result.success(messages)
                }
                // listener.chat and chat are the same object, so the status and message set here
                // are both saved by insertMessage.
                response.isFailure -> {
                    listener.chat.status = "ERROR"
                    val errorMsg = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SOMETHING_WENT_WRONG)
                    chat.message = errorMsg
                    dataStore.insertMessage(listener)
                    response.exceptionOrNull()?.let { it1 -> Result.failure(it1) }
                        ?: Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
                }
                else -> Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
            }
        } catch (e: Exception) {
            listener.chat.status = "ERROR"
            val errorMsg = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SOMETHING_WENT_WRONG)
            chat.message = errorMsg
            dataStore.insertMessage(listener)
            Result.failure(e)
        }
    }

    /**
     * Rebuilds the request parameters from what the stored message holds. For LAYOUT, only the
     * media or button rule keeps full ids, so any other layout, cards included, gets its ids cut
     * at the first underscore.
     */
    suspend fun resendMessage(message: Message): Result<List<Message>> {
        val queryParams = HashMap<String, Any>()
        when (message.chat.type) {
            "LAYOUT" -> {
                val layoutDataList = message.chatLayouts
                val layouts = message.layouts
                val selectYourAnswerApiBranch = layouts.any { it.type in listOf("AUDIO", "VIDEO", "IMAGE", "EMOJI", "URL_BUTTON") || (it.type == "BUTTON" && it.id != "Skip") }
                val selectedIds = ArrayList<String>()
                layoutDataList.filter { it.isSelected }.forEach { l ->
                    val id = if (selectYourAnswerApiBranch) l.id else l.id.split("_").first()
                    selectedIds.add(id)
                }
                if (selectedIds.isNotEmpty()) {
                    queryParams["selectedElementIds"] = selectedIds
                }
            }
            "ATTACHMENT" -> {
                val ids = ArrayList<String>()
                val typeObj = JSONObject(message.chat.typeObject)
                if (typeObj.has("attachmentId")) {
                    ids.add(typeObj.getString("attachmentId"))
                }
                if (ids.isNotEmpty()) {
                    queryParams["message"] = ids.first()
                }
            }
            "LOCATION" -> {
                val typeObj = JSONObject(message.chat.typeObject)
                // A missing latitude or longitude becomes an empty part, so a message with neither
                // sends ",".
                val message = (if (typeObj.has("latitude")) typeObj.getString("latitude") else "") + "," +
                        (if (typeObj.has("longitude")) typeObj.getString("longitude") else "")
                queryParams["message"] = message
            }
            else -> {
                val typeObj = JSONObject(message.chat.typeObject)
                val message = if (typeObj.has("message")) typeObj.getString("message") else ""
                queryParams["message"] = message
            }
        }
        // isResend is true, so the existing row is posted again and updated in place.
        return sendToServer(listener = message, queryParams = queryParams, isResend = true)
    }
}
