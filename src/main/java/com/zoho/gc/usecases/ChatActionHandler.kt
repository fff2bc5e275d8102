/*
 * Handles user actions and queries on messages held in NewChatDataStoreInterface, centered on a
 * locally built custom-flow message. createCustomFlowMessage must run first: it stores message "1"
 * with an optional welcome text, one button per configured flow and a submit layout. Selection
 * actions then toggle the isSelected flags of that message's layouts, and a submit action turns
 * the first selected layout into an end-user text message. Validity queries report on
 * mainDispatcher whether any layout is selected, but only for messages with input layouts. Both
 * handlers return silently when the message id is not in the store.
 */
package com.zoho.gc.usecases

import com.google.gson.Gson
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Actor
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.pojo.Message
import com.zoho.gc.gc_base.ZFlowDetails
import com.zoho.im.chat.util.ChatHelper
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Hashtable
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatActionHandler (private val mainDispatcher: CoroutineContext, private val newChatDataStore: NewChatDataStoreInterface) {

    private var scope = CoroutineScope(mainDispatcher)
    fun handleAction(action: ZDChatAction) {
        // Returns with no effect when action.messageId is not stored, even for selection actions,
        // which then work on message "1".
        val message = newChatDataStore.findMessage(action.messageId)?.let {it}?: return
        when(action) {
            is ZDChatAction.CustomFlowSelection -> {
                // The action carries the current state, so the new state is its negation.
                val selectedState = !action.selectedState
                val message = newChatDataStore.findMessage("1")?.let {it}?: return
                val allLayouts = message.chatLayouts
                val combinedLayouts = message.combineLayout()
                for ((layout, chatLayout) in combinedLayouts) {
                    // TEXT and SUBMIT layouts, such as the welcome line and the submit button, are
                    // skipped.
                    when(layout.type) {
                        "BUTTON", "URL_BUTTON", "IMAGE", "VIDEO", "AUDIO", "EMOJI", "CARD" -> {
                        } else -> continue
                    }
                    // getString needs both flowId and action in each considered layout's content;
                    // org.json throws JSONException when either is absent.
                    val flowId = JSONObject(layout.content).getString("flowId")
                    if (JSONObject(layout.content).getString("action") == "REPLY") {
                        // REPLY acts as single choice: every other considered REPLY layout is
                        // cleared and only the one whose flowId matches takes the new state, so
                        // selecting flow B after A leaves only B selected.
                        chatLayout.isSelected = (flowId == action.flowId && selectedState)
                    } else if(JSONObject(layout.content).getString("action") == "SELECT") {
                        // SELECT acts as multiple choice: only the matching layout changes, and
                        // the others keep their state.
                        if (flowId == action.flowId) {
                            chatLayout.isSelected = selectedState
                        }
                    }
                }
                // Persisted once, after all flags are set, as one update for the whole list.
                newChatDataStore.updateChatLayout(allLayouts)
            }
            is ZDChatAction.CustomFlowSubmit -> {
                val chat = message.chat
                // Only the first selected layout is used. With none selected nothing is sent.
                val selectedLayout = message.combineLayout().firstOrNull { it.second.isSelected } ?: return
                val content = selectedLayout?.first?.content?: "{}"
                // The selected layout's text becomes the message body, wrapped below as
                // {"message": text}.
                val data = JSONObject(content).getString("text")
                val metaData = JSONObject().put("message", data).toString()
                val gson = Gson()
                val messageHash = Hashtable<String, Any>()
                messageHash["status"] = "SAVED"
                messageHash["displayMessage"] = ""
                messageHash["type"] = "TEXT"
                val metaDataMap = HashMap<String, Any>()
                metaDataMap.put("photoUrl", "")
                metaDataMap.put("service", "IM_TALK")
                metaDataMap.put("name", "")
                metaDataMap.put("id", "")
                metaDataMap.put("type", "END_USER")
                messageHash["actor"] = metaDataMap
                // UTC ISO-8601 with milliseconds and a literal Z, formatted with Locale.US so
                // digits are not localized.
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                val nowAsISO = format.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).time)
                messageHash["createdTime"] = nowAsISO
                // Evaluates to "text", so the body map is stored under the key that matches type
                // TEXT.
                val customInput = "TEXT".lowercase(Locale.ROOT)
                messageHash[customInput] = gson.fromJson(
                    metaData,
                    Map::class.java
                )
                messageHash["direction"] = "in"
                messageHash["id"] = Date().time.toString()
                // parseMessage receives the hash with the session id of the looked-up message and
                // the action's flowId.
                val sentMessage = ChatHelper.parseMessage(
                    messageHash,
                    chat.sessionId,
                    action.flowId
                )
                newChatDataStore.insertMessages(arrayListOf(sentMessage))
            }
            else -> {}
        }

    }

    /**
     * Builds and stores the custom-flow message from ZFlowDetails. Layout ids are "0" for the
     * welcome text (only when welcomeMessage is non-empty), "1" to "n" for the n flows in order,
     * and "submit" last; for example, a welcome text and two flows give 0, 1, 2, submit. Each
     * Layout is paired with a ChatLayout of the same id under message id "1", which handleAction
     * looks up.
     */
    fun createCustomFlowMessage() {
        val chatMessage = Message()
        val chat = Chat()
        chat.sessionId = "CUSTOM_FLOW"
        chat.messageId = "1"
        chat.direction = "out"
        chat.type = "LAYOUT"
        chat.appId = "GC_CUSTOM_FLOW"
        chat.typeObject = "{}"
        val layouts = ArrayList<Layout>()
        val chatLayouts = ArrayList<ChatLayout>()
        if (ZFlowDetails.welcomeMessage.isNotEmpty()) {
            val layout = Layout()
            layout.id = "0"
            layout.type = "TEXT"
            layout.arrangement = "list"
            val jsonObject = JSONObject()
            jsonObject.put("action", "REPLY")
            jsonObject.put("text", ZFlowDetails.welcomeMessage)
            jsonObject.put("value", ZFlowDetails.welcomeMessage)
            layout.content = jsonObject.toString()
            layouts.add(layout)
            val chatLayout = ChatLayout()
            chatLayout.id = "0"
            chatLayout.messageId = "1"
            chatLayouts.add(chatLayout)
        }
        // Each button's content carries the flowId that selection matches against, plus text,
        // value, domain and orgId.
        for ((index, flow) in ZFlowDetails.flows.withIndex()) {
            val layout = Layout()
            val chatLayout = ChatLayout()
            val layoutID = (index + 1).toString()
            layout.id = layoutID
            layout.type = "BUTTON"
            layout.arrangement = "list"
            val jsonObject = JSONObject()
            jsonObject.put("action", "REPLY")
            jsonObject.put("flowId", flow.flowId)
            jsonObject.put("text", flow.displayName)
            jsonObject.put("value", flow.displayName)
            jsonObject.put("domain", flow.domain)
            jsonObject.put("orgId", flow.orgId)
            layout.content = jsonObject.toString()
            layouts.add(layout)
            chatLayout.id = layoutID
            chatLayout.messageId = "1"
            chatLayouts.add(chatLayout)
        }
        val layout =  Layout()
        layout.id = "submit"
        layout.type = "SUBMIT"
        layout.arrangement = "list"
        val jsonObject = JSONObject()
        jsonObject.put("action", "REPLY")
        jsonObject.put("text", "Submit")
        jsonObject.put("value", "Submit")
        layout.content = jsonObject.toString()
        layouts.add(layout)
        val chatLayout =  ChatLayout()
        chatLayout.id = "submit"
        chatLayout.messageId = "1"
        chatLayouts.add(chatLayout)
        chatMessage.chat = chat
        chatMessage.actor = Actor().apply {
            name = ZFlowDetails.botName
            type = "BOT"
        }
        chatMessage.layouts = layouts
        chatMessage.chatLayouts = chatLayouts
        newChatDataStore.insertMessage(chatMessage)
    }

    /**
     * Answers a query about a stored message through callback; nothing is called back when the
     * message is missing, the query is another type, or the message has no input layouts.
     */
    fun handleQuery(chatQuery : ZDChatQuery, callback: (ZDChatData) -> Unit) {
        val message = newChatDataStore.findMessage(chatQuery.messageId)?.let {it}?: return
        when(chatQuery) {
            is ZDChatQuery.ZDValidInputQuery -> {
                val chat = message.chat
                val chatLayouts = message.chatLayouts
                val layouts = message.layouts
                // True when any layout is AUDIO, VIDEO, IMAGE, EMOJI, URL_BUTTON, or a BUTTON
                // whose id is not "Skip"; for example, a TEXT layout plus a BUTTON "Skip" gives
                // false.
                val hasInput = !(layouts.none { it.type == "AUDIO" ||  it.type == "VIDEO"||  it.type == "IMAGE" ||   it.type == "EMOJI" ||  it.type == "URL_BUTTON"||( it.type == "BUTTON" && it.id != "Skip") })
                if(hasInput) {
                    // Launched in scope on mainDispatcher, so callback runs in that context.
                    scope.launch(mainDispatcher) {
                        // Selection state is read when the coroutine runs
                        val hasSelected = chatLayouts.any { it.isSelected }
                        // isValid is true when at least one chat layout is selected.
                        callback(
                            ZDChatData.ZDChatValidData(
                                sessionId = chat.sessionId,
                                messageId = chat.messageId,
                                                isValid = hasSelected
                            )
                        )
                    }
                }
            }
            else -> {}
        }
    }
}
