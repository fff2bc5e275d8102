/*
 * Reads messages from the view model's data store, searching by query and filter when query is
 * non-empty, otherwise by messageIds.
 */
package com.zoho.desk.conversation.chat.view

class MessagesLoader(private val query: String, private val viewModel: ChatViewModel,private val filter:String,private val messageIds:List<String>) : Function0<Any?> {
    override fun invoke(): Any? {
        if (query.length > 0) {
            return viewModel.dataStore.getMessages(query, filter)
        }
        return viewModel.dataStore.getMessages(messageIds)
    }
}
