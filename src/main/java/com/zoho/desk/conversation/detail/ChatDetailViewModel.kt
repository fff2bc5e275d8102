/*
 * Backs a chat message detail screen by loading one message from the data store into live data,
 * toggling button selection and filtering a message's layouts by a search query. Loading and
 * searching collect the store's message flow on the IO dispatcher, then hand each emission to the
 * main dispatcher before posting. searchMessages sets searchQuery directly, so it must be called
 * on the main thread. It stores the query before starting collection so that filterMessageLayouts
 * reads the new value.
 */
package com.zoho.desk.conversation.detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.pojo.Message

import java.util.ArrayList

import kotlin.collections.firstOrNull

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

import org.json.JSONObject

class ChatDetailViewModel(val dataStore: NewChatDataStoreInterface) : ViewModel() {

    val messageLiveData = MutableLiveData<Message?>()
    val filteredMessageLiveData = MutableLiveData<Message?>()
    val searchQuery = MutableLiveData("")
    /**
     * Holds the running search collection so that a new search can cancel it before starting its
     * own.
     */
    private var searchJob: Job? = null

    fun updateButtonSelection(chatAction: ZDChatAction.ButtonSelection) {
        viewModelScope.launch(Dispatchers.IO) {
            val message = dataStore.findMessage(chatAction.messageId)
            if (message != null) {
                // The action carries the button's current state, so the new state is its inverse.
                val selected = !chatAction.selectedState
                val updatedLayouts = message.chatLayouts
                // REPLY actions behave as a single choice and SELECT actions as a toggle: tapping
                // unselected REPLY button b2 sets b2 true and every other REPLY layout false,
                // while tapping a SELECT button flips only that button.
                message.combineLayout().forEach { (layout, chatLayout) ->
                    when (layout.type) {
                        "URL_BUTTON", "CARD", "AUDIO", "EMOJI", "IMAGE", "VIDEO", "BUTTON" -> {
                            val contentObject = JSONObject(layout.content)
                            if (contentObject.getString("action") == "REPLY") {
                                chatLayout.selected = (chatLayout.id == chatAction.buttonId) && selected
                            } else if (contentObject.getString("action") == "SELECT" && chatLayout.id == chatAction.buttonId) {
                                chatLayout.selected = selected
                            }
                        }
                    }
                }
                // Persists the list read before the loop; layouts of types not listed above are
                // left as they were.
                dataStore.updateChatLayout(updatedLayouts)
            }
        }
    }

    fun loadMessage(messageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // collectLatest keeps listening, so each later change to the message is posted again,
            // and an empty or null list posts null.
            dataStore.getMessage(messageId).collectLatest { messageList ->
                viewModelScope.launch(Dispatchers.Main) {
                    messageLiveData.postValue(messageList?.firstOrNull())
                }
            }
        }
    }

    fun searchMessages(messageId: String, searchQuery: String) {
        this.searchQuery.value = searchQuery
        // Cancelling the previous job stops its flow collection before the new query's collection
        // starts.
        searchJob?.cancel()
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            dataStore.getMessage(messageId).collectLatest { messageList ->
                viewModelScope.launch(Dispatchers.Main) {
                    filterMessageLayouts(messageList?.firstOrNull())
                }
            }
        }
    }

    private fun filterMessageLayouts(message: Message?) {
        val currentQuery = searchQuery.value
        // An empty (but set) query shows the whole message
        if (currentQuery != null && currentQuery.length <= 0) {
            // Both live datas get the unfiltered message, so clearing the search also refreshes
            // the main view.
            filteredMessageLiveData.postValue(message)
            messageLiveData.postValue(message)
            return
        }

        // With a non-empty or null query and no message, nothing is posted and observers keep
        // their previous value.
        if (message == null) return

        val filteredLayouts = arrayListOf<Pair<Layout, ChatLayout>>()

        for ((layout, chatLayout) in message.combineLayout()) {
            val contentObject = JSONObject(layout.content)
            // Only the listed types produce searchable text; other types yield an empty string,
            // which no non-empty query matches.
            val text = when (layout.type) {
                "IMAGE" -> contentObject.getString("text")
                "EMOJI" -> "${
                    contentObject.getJSONObject("labels").getString("emoji")
                } ${contentObject.getString("text")}"

                "VIDEO" -> contentObject.getString("text")
                "AUDIO" -> contentObject.getString("text")
                "BUTTON" -> contentObject.getString("text")
                "CARD" -> {
                    // A CARD's text is its title followed by the text of every TEXT column in each
                    // row, with no separator: title Menu with columns Tea and Coffee gives
                    // MenuTeaCoffee.
                    val buffer = StringBuffer()
                    val source = contentObject.getJSONObject("source")
                    val rows = source.getJSONArray("rows")
                    val title = contentObject.getString("text")

                    buffer.append(title)
                    for (y in 0 until rows.length()) {
                        val row = rows.getJSONObject(y)
                        row.getString("arrangement")
                        val columns = row.getJSONArray("columns")
                        for (x in 0 until columns.length()) {
                            val column = columns.getJSONObject(x)
                            when (column.getString("type")) {
                                "TEXT" -> buffer.append(column.getJSONObject("text").getString("text"))
                            }
                        }
                    }
                    buffer.toString()
                }

                else -> ""
            }

            // The text is lowercased before matching, so text Tea matches query tea; a null query
            // becomes an empty string, which every text contains.
            if (text.lowercase().contains(searchQuery.value ?: "")) {
                filteredLayouts.add(layout to chatLayout)
            }
        }
        // The emitted message itself is overwritten with the kept pairs, so its layouts and
        // chatLayouts stay the same length and in the same order.
        message.layouts = ArrayList(filteredLayouts.map { it.first })
        message.chatLayouts = ArrayList(filteredLayouts.map { it.second })
        filteredMessageLiveData.postValue(message)
    }
}
