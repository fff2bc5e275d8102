/*
 * Turns user text into locally stored chat messages, posts them to the bot endpoint, and stores
 * the bot's replies. sendTextMessage and sendRawMessage both lead into saveAndSend. saveAndSend
 * stores the outgoing message unless it is already stored, posts it through postToBot, then turns
 * each entry of the response's "data" list into a Message and writes it with updateChat, keyed by
 * the sent message's id. On a failed result or a thrown exception, the outgoing message is
 * inserted again with status "ERROR" and a localized error text. buildBotMessage builds the
 * Hashtable that ChatHelper.parseMessage turns into the locally created messages.
 */
package com.zoho.answerbot.usecases

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.zoho.answerbot.network.ZiaRequestDispatcher
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.DateUtils2
import com.zoho.im.chat.util.ResponseUtils
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Hashtable
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext

/**
 * Handles building, posting, and processing messages to/from the Bot (Zia).
 */
class BotMessageUseCase(
    private val appId: String,
    var integOrgId: String,
    private val remoteDataHandler: ZiaRequestDispatcher,
    private var newChatDataStore: NewChatDataStoreInterface,
    ioDispatcher: CoroutineContext
) {
    private val scope = CoroutineScope(ioDispatcher)

    /** Saves a "Ticket Created" bot message to the local database */
    suspend fun sendTicketCreated(formattedTicketNumber: String, zdGCSession: ZDGCSessionEntity) {
        val displayMessage = ZDResourceUtil.renderLabel(
            ZDResourceUtil.ZDResourceName.TICKET_CREATED,
            formattedTicketNumber
        )
        val sessionId = zdGCSession.sessionId
        // Backslashes are escaped before quotes, so the backslash added in front of a quote is not
        // doubled. For example, a label say "hi" becomes {"message":"say \"hi\""}, which
        // buildBotMessage can then parse with Gson.
        val botTicketCreatedMessage = ChatHelper.parseMessage(
            buildBotMessage("TICKET", "{\"message\":\"${displayMessage.replace("\\", "\\\\").replace("\"", "\\\"")}\"}"),
            sessionId, appId
        )
        // buildBotMessage always writes direction "in", so this ticket notice is set to "out"
        // before it is stored.
        botTicketCreatedMessage.chat.direction = "out"
        // The message is written under its own messageId.
        newChatDataStore.updateChat(botTicketCreatedMessage, botTicketCreatedMessage.chat.messageId)
    }

    /** Posts the prepared JSON body to the Bot (Zia) API */
    private suspend fun postToBot(sessionId: String, body: HashMap<String, Any>): Response<*> {
        val headers = ChatUtils.getAuthHeaders(appId)
        // integOrgId is a var, so each post sends whatever value it holds at call time.
        val params = HashMap<String, Any>().apply {
            put("botId", appId)
            put("orgId", integOrgId)
        }
        // If the dispatcher returns some other type, this cast throws, and saveAndSend's catch
        // records the message as an error.
        return remoteDataHandler.initiateChat(sessionId, params, body, headers) as Response<*>
    }

    /** Sends a plain text message to the Bot */
    suspend fun sendTextMessage(text: String, sessionId: String): Result<List<com.zoho.desk.conversation.pojo.Message>> {
        // The network body carries the raw text, while the stored copy gets the escaped JSON form.
        val body = HashMap<String, Any>().apply { put("message", text) }
        val msg = ChatHelper.parseMessage(
            buildBotMessage("TEXT", "{\"message\":\"${text.replace("\\", "\\\\").replace("\"", "\\\"")}\"}"),
            sessionId, appId
        )
        return saveAndSend(msg, body, false)
    }

    /**
     * Core method that:
     * 1. Saves the message to DB unless it is already stored
     * 2. Posts it to the Bot via the ZiaRequestDispatcher network layer
     * 3. Parses the Bot response JSON into Message objects
     */
    private suspend fun saveAndSend(
        message: com.zoho.desk.conversation.pojo.Message,
        body: HashMap<String, Any>,
        existing: Boolean
    ): Result<List<com.zoho.desk.conversation.pojo.Message>> {
        val chat = message.chat
        val currentMessageId = chat.messageId
        // A resend passes existing = true, which skips the insert so the same message is not added
        // a second time.
        if (!existing) newChatDataStore.insertMessages(arrayListOf(message))
        return try {
            ResponseUtils.parser.parseResponse(
                postToBot(chat.sessionId, body) as Response<Hashtable<String, Any>>?
            ).let {
                if (it.isSuccess) {
                    it.getOrNull()?.let {
                        // If "data" is missing or is not a list, this cast throws and control goes
                        // to the catch block.
                        val map = it["data"] as ArrayList<LinkedTreeMap<String, Any>>
                        val messageList: ArrayList<com.zoho.desk.conversation.pojo.Message> = arrayListOf()
                        map.forEach {
                            val botMsg = ChatHelper.parseMessage(Hashtable(it), chat.sessionId, appId)
                            // createdTime comes from the local clock, replacing whatever time the
                            // bot sent.
                            botMsg.chat.createdTime = DateUtils2.currentUtcTimestamp()
                            messageList.add(botMsg)
                            // Every reply is written with the sent message's id. A "data" list of
                            // two entries makes two updateChat calls with the same id and returns
                            // a list of two. An empty list returns success and writes nothing.
                            newChatDataStore.updateChat(botMsg, currentMessageId)
                        }
                        Result.success(messageList)
                    } ?: Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
                } else if (it.isFailure) {
                    // The failure is recorded on the same message object, which is then inserted
                    // again.
                    chat.status = "ERROR"
                    chat.message = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SOMETHING_WENT_WRONG)
                    newChatDataStore.insertMessage(message)
                    it.exceptionOrNull()?.let { Result.failure(it) }
                        ?: Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
                } else Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
            }
        } catch (ex: Exception) {
            // Any exception from posting, parsing or casting ends here and becomes a failed
            // Result, not a throw.
            chat.status = "ERROR"
            chat.message = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SOMETHING_WENT_WRONG)
            newChatDataStore.insertMessage(message)
            Result.failure(ex)
        }
    }

    /** Sends an already stored message to the Bot again, using its display text */
    suspend fun sendRawMessage(message: com.zoho.desk.conversation.pojo.Message): Result<List<com.zoho.desk.conversation.pojo.Message>> {
        // typeObject must be valid JSON. It is parsed outside saveAndSend's try, so a
        // JSONException reaches the caller. A missing "message" key sends an empty string.
        val json = JSONObject(message.chat.typeObject)
        val displayMessage = if (json.has("message")) json.getString("message") else ""
        val params = HashMap<String,Any>().apply {
            put("message",displayMessage)
        }
        return saveAndSend(message,params,true)
    }

    fun reset() {}

    companion object {
        /**
         * Constructs a Bot-formatted message (Hashtable) with metadata about type, direction, status, actor, and timestamp.
         */
        fun buildBotMessage(type: String, value: String): Hashtable<String, Any> {
            val gson = Gson()
            val mainHash = Hashtable<String, Any>()
            mainHash["status"] = "SUBMITTED"
            mainHash["displayMessage"] = ""
            mainHash["type"] = type

            // The actor holds empty placeholders and is always marked as END_USER.
            val actorValue = HashMap<String, Any>().apply {
                put("photoUrl", "")
                put("service", "IM_TALK")
                put("name","")
                put("id", "")
                put("type","END_USER")
            }

            mainHash["actor"] = actorValue
            // The pattern writes a literal Z, which is correct only because the formatter's zone
            // is set to UTC just below.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val currentTimestamp = dateFormat.format(cal.time)

            // A second UTC timestamp, taken separately from the first
            val secondDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val secondCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val secondTimestamp = secondDateFormat.format(secondCal.time)

            // Two UTC timestamps are taken separately and passed to DateUtils2.getLaterTimestamp,
            // and its result becomes createdTime.
            mainHash["createdTime"] = DateUtils2.getLaterTimestamp(currentTimestamp, secondTimestamp)
            // value is parsed by Gson into a map and stored under the lowercased type, so "TEXT"
            // gives the key "text". JSON that is not valid throws here.
            mainHash[type.lowercase()] = gson.fromJson(value, MutableMap::class.java)
            mainHash["direction"] = "in"
            // Time-based message id
            mainHash["id"] = Date().time.toString()
            return mainHash
        }
    }
}
