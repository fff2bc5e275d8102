package com.zoho.desk.conversation.chat.database

import androidx.paging.PagingSource
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Message
import kotlinx.coroutines.flow.Flow

/** Stand-in: the message store of the chat (NewChatDataStoreImpl implements it on the Room DAO). */
interface NewChatDataStoreInterface {
    fun getMessages(sessionId: String, botId: String): PagingSource<Int, Message>
    fun getMessages(botId: List<String>): PagingSource<Int, Message>
    fun getMessage(messageId: String): Flow<List<Message>>
    fun getMessageList(sessionId: String, botId: String): List<Message>
    fun fetchLastMessage(sessionId: String, botId: String): List<Message>
    fun getLastMessage(sessionId: String, botId: String): Flow<List<Message>>
    fun findMessage(messageId: String): Message?
    fun insertChats(chats: List<Chat>)
    fun insertChat(chats: Chat)
    fun updateChat(chat: Chat)
    fun updateChatLayout(chatLayouts: List<ChatLayout>)
    fun updateChat(message: Message, oldMessageId: String)
    fun insertMessage(message: Message)
    fun deleteApp(botId: String)
    fun deleteChat(chat: Chat)
    fun insertMessages(messages: List<Message>)
}
