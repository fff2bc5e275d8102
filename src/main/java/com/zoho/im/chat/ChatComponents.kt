/*
 * Three accessors that each pass a Context to ChatDataStoreHelper and return what it provides: the
 * chat interface, the new chat data store and the session key-value DAO. The object holds no state
 * of its own.
 */
package com.zoho.im.chat

import android.content.Context
import com.zoho.answerbot.ChatDataStoreHelper
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.im.chat.database.SessionKeyValueDao

object ChatComponents {

    fun getChatInterface(context: Context): ZDChatInterface {
        return ChatDataStoreHelper.provideChatInterface(context)

    }
    fun getChatDataStore(context: Context): NewChatDataStoreInterface {
        return ChatDataStoreHelper.provideNewChatDataStore(context)

    }
    fun getLocalDataSource(context: Context): SessionKeyValueDao {
        return ChatDataStoreHelper.provideGcDataStore(context)
    }
}
