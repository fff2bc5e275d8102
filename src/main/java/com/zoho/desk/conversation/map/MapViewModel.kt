/*
 * Holds the map screen's chosen location and connects the screen to the chat store. Layout updates
 * are written on the IO dispatcher. A message found by id is delivered through messageLiveData, so
 * observers get it on the main thread.
 */
package com.zoho.desk.conversation.map

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MapViewModel(val newChatDataStore: NewChatDataStoreInterface) : ViewModel() {

    /**
     * The location-update helpers read this value and prefer it over any point they are given.
     */
    var location: LatLng? = null
    var messageLiveData = MutableLiveData<Message>()

    fun updateChatLayouts(message: Message) {
        val chatLayouts = message.chatLayouts
        viewModelScope.launch(Dispatchers.IO) {
            newChatDataStore.updateChatLayout(chatLayouts)
        }
    }

    /**
     * A null id does nothing, and so does an id with no stored message; a message is posted only
     * when one is found.
     */
    fun findAndPostMessage(messageId: String?) {
        messageId?.let {
            viewModelScope.launch(Dispatchers.IO) {
                val message = newChatDataStore.findMessage(it)
                message?.let { message ->
                    viewModelScope.launch(Dispatchers.Main) {
                        messageLiveData.postValue(message)
                    }
                }
            }
        }

    }
}
