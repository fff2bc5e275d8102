/*
 * Implements NewChatDataStoreInterface by passing each call straight to NewChatDao. Paging, flow
 * and blocking behaviour, ordering and conflict rules all come from the DAO method being called.
 */
package com.zoho.desk.conversation.chat.database

import androidx.paging.PagingSource

import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Message

import kotlinx.coroutines.flow.Flow

internal class NewChatDataStoreImpl(private val dao: NewChatDao) : NewChatDataStoreInterface {

    override fun getMessages(sessionId: String, botId: String): PagingSource<Int, Message> {
        return dao.getMessages(sessionId, botId)
    }

    /**
     * This overload takes a list of app ids and spans all of their sessions through
     * getMessagesForApps.
     */
    override fun getMessages(botId: List<String>): PagingSource<Int, Message> {
        return dao.getMessagesForApps(botId)
    }

    override fun getMessage(messageId: String): Flow<List<Message>> {
        return dao.getMessage(messageId)
    }

    override fun getMessageList(sessionId: String, botId: String): List<Message> {
        return dao.getMessageList(sessionId, botId)
    }

    /**
     * Blocking list of up to five newest messages; getLastMessage below returns the same rows as a
     * flow that re-emits.
     */
    override fun fetchLastMessage(sessionId: String, botId: String): List<Message> {
        return dao.fetchLastMessage(sessionId, botId)
    }

    override fun getLastMessage(sessionId: String, botId: String): Flow<List<Message>> {
        return dao.getLastMessage(sessionId, botId)
    }

    override fun findMessage(messageId: String): Message? {
        return dao.findMessage(messageId)
    }

    override fun insertChats(chats: List<Chat>) {
        dao.insertChats(chats)
    }

    override fun insertChat(chats: Chat) {
        dao.insertChat(chats)
    }

    override fun updateChat(chat: Chat) {
        dao.updateChat(chat)
    }

    /**
     * Goes through a REPLACE insert, so stored value and selection are overwritten.
     */
    override fun updateChatLayout(chatLayouts: List<ChatLayout>) {
        dao.updateChatLayout(chatLayouts)
    }

    /**
     * Runs the transactional updateMessage, which moves the message from oldMessageId and inserts
     * any rows that were not found.
     */
    override fun updateChat(message: Message, oldMessageId: String) {
        dao.updateMessage(message, oldMessageId)
    }

    override fun insertMessage(message: Message) {
        dao.insertMessage(message)
    }

    override fun deleteApp(botId: String) {
        dao.deleteApp(botId)
    }

    override fun deleteChat(chat: Chat) {
        dao.deleteChat(chat)
    }

    override fun insertMessages(messages: List<Message>) {
        dao.insertMessages(messages)
    }
}
