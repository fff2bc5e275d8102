/*
 * A base ViewModel for chat screens. Subclasses supply the screen-state LiveData and how messages
 * and attachments are sent. The base class keeps the data stores and offers two helpers: one sends
 * an attachment only if its file exists, and the other looks up a stored message on the IO
 * dispatcher.
 */
package com.zoho.im.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.pojo.ZDGCAttachment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class ChatViewModel(
    newChatDataStore: NewChatDataStoreInterface,
    chatLocalDataSource: ZDChatInterface,
    localDataSource: SessionKeyValueDao
) : ViewModel() {

    val chatInterface = chatLocalDataSource
    val dataStore = newChatDataStore
    var pendingText: String = ""
    abstract fun createScreenState(): MutableLiveData<ChatScreenState>
    abstract fun sendMessage(msg: Message?, logMsg: String?)
    abstract fun sendAttachment(file: File?, message: Message)

    /**
     * Every read calls createScreenState again, so whether observers share one LiveData depends on
     * the subclass.
     */
    val screenState: LiveData<ChatScreenState>
        get() = createScreenState()

    /**
     * A file that does not exist is skipped silently.
     */
    fun sendAttachmentIfExists(file: File, message: Message, onSuccess: (ZDGCAttachment?) -> Unit){
        if (file.exists()) {
            sendAttachment(file, message)
        }
    }


    fun fetchMessage(messageId: String, setMessage: (Message) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // If no message has this id, setMessage is never called; when one is found, the
            // callback runs on the IO thread, not the main thread.
            val message = dataStore.findMessage(messageId)?:return@launch
            setMessage(message)
        }
    }




}
