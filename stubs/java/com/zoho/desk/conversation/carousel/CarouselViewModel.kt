package com.zoho.desk.conversation.carousel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Stand-in: the carousel screen's state: the message shown (read from the store), the page shown
 * and the chat layouts the user changed, which are written back to the store.
 */
class CarouselViewModel(private val dataStore: NewChatDataStoreInterface) : ViewModel() {
    val messageData = MutableLiveData<Message?>()
    val layoutList = MutableLiveData<List<ChatLayout>>()
    val pagePosition = MutableLiveData<Int>()
    private val messageLive = MutableLiveData<Message?>()

    /** Follows the stored message into messageData, so a choice a page stores reaches the screen. */
    fun loadMessage(messageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            dataStore.getMessage(messageId).collect { messageData.postValue(it.firstOrNull()) }
        }
    }

    /** Follows the stored message into messageLiveData. */
    fun fetchMessage(messageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            dataStore.getMessage(messageId).collect { messageLive.postValue(it.firstOrNull()) }
        }
    }

    fun messageLiveData(): LiveData<Message?> = messageLive

    fun getMessageLiveData(): LiveData<Message?> = messageData

    fun updateChatLayouts(chatLayouts: List<ChatLayout>) {
        layoutList.postValue(chatLayouts)
        viewModelScope.launch(Dispatchers.IO) { dataStore.updateChatLayout(chatLayouts) }
    }
}
