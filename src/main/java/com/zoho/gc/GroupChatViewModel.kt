/*
 * ViewModel that forwards chat actions, chat queries and a clear request to one ChatActionHandler,
 * each in a newly launched coroutine so the caller never waits. Actions and queries run on
 * Dispatchers.IO; clearChats uses the injected ioDispatcher, and mainDispatcher is only handed to
 * the handler.
 */
package com.zoho.gc

import androidx.lifecycle.ViewModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.gc.usecases.ChatActionHandler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GroupChatViewModel(val ioDispatcher: CoroutineContext, mainDispatcher: CoroutineContext, newChatDataStore: NewChatDataStoreInterface): ViewModel() {

    val useCase: ChatActionHandler

    init {
        useCase = ChatActionHandler(mainDispatcher, newChatDataStore)
    }

    fun sendChatAction(chatAction: ZDChatAction) {
        CoroutineScope(Dispatchers.IO).launch {
            useCase.handleAction(chatAction)
        }
    }

    /**
     * Returns at once; any result reaches the caller only through callback.
     */
    fun queryChat(chatQuery: ZDChatQuery, callback: (ZDChatData)->Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            useCase.handleQuery(chatQuery, callback)
        }
    }

    fun clearChats(){
        CoroutineScope(ioDispatcher).launch {
            useCase.createCustomFlowMessage()
        }
    }

}
