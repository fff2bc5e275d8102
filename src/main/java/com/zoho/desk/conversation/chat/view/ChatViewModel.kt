/*
 * Keeps the chat screen's state. It streams paged messages from the database through a
 * separator-inserting flow and holds a loading flag as LiveData. It also copies resource labels
 * from the DAO into ZDResourceUtil on the main thread for as long as the view model lives.
 * pagedMessages sets a fresh IO scope each time, and cancelScope or onCleared cancel whichever
 * scope was set last.
 */
package com.zoho.desk.conversation.chat.view

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatDao
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ChatViewModel(private val dao: ZDChatDao, val dataStore: NewChatDataStoreInterface): ViewModel() {

    init {
        // Starts label syncing at construction under viewModelScope, so it is not stopped by
        // cancelScope.
        observeResources()
    }
    /**
     * Replaced on every pagedMessages call, and the cached paging flow lives in it until it is
     * cancelled.
     */
    var scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    var loading=MutableLiveData(false)

    /**
     * Holds at most 100 loaded messages, which is two pages of 50, and fetches another page once
     * the list is within 10 items of an edge.
     */
    fun pagedMessages(sessionId:String,botId:String,botIds:ArrayList<String>,supervisorJob:CompletableJob)
        = Pager(
            PagingConfig(pageSize = 50, prefetchDistance = 10,enablePlaceholders = false, maxSize = 100),
            pagingSourceFactory = { MessagesLoader(sessionId, this,botId,botIds)() as androidx.paging.PagingSource<Int, Message> }
        ).let {
            // supervisorJob is the scope's parent, so cancelling it from outside also ends the
            // cached flow.
            scope = CoroutineScope(Dispatchers.IO+supervisorJob)
            // cachedIn shares one paging stream among collectors, so a new collector does not
            // restart loading while the scope is alive.
            InsertSeparatorsFlow(it.flow, this).cachedIn(
                scope
            ).cancellable()
        }

    fun cancelScope() {
        scope.cancel()
    }

    fun getDao() = dao


    fun observeResources(){
        // collectLatest drops a label update still in progress when a newer resources emission
        // arrives.
        viewModelScope.launch(Dispatchers.IO) {
            getDao().resources.collectLatest {
                viewModelScope.launch(Dispatchers.Main) {
                    ZDResourceUtil.setLablesList(it)
                }
            }
        }
    }

    fun showLoading() {
        loading.postValue(true)
    }

    override fun onCleared() {
        super.onCleared()
        scope.cancel()
    }

    companion object{
        fun createSubmitTicketMessage(viewModel: ChatViewModel,message:Message):Message{
            val chatMsg = Message()
            chatMsg.chat= Chat()
            chatMsg.actor = message.actor
            chatMsg.chat.sessionId = message.chat.sessionId
            // Places the reply right after its source, so index 7 gives 8; a null index leaves the
            // value that Chat() sets.
            message.chat.index?.let { chatMsg.chat.index = it + 1 }
            chatMsg.chat.status = "SUBMIT_TICKET"
            chatMsg.chat.message = ""
            chatMsg.chat.type = "TEXT"
            chatMsg.chat.createdTime = message.chat.createdTime
            chatMsg.chat.typeObject = "{\"message\":\"Sorry! I don't have enough info to answer this query."+
                    "\"}"
            chatMsg.chat.direction = "out"
            // A messageId of "41" gives "42", and a non-numeric id throws NumberFormatException.
            chatMsg.chat.messageId = (message.chat.messageId.toLong() + 1).toString()
            return chatMsg
        }
    }



}
