/*
 * Static entry points that hand out the chat, new-chat and session data stores, each delegating to
 * whatever ChatDataStoreProvider is currently set.
 */
package com.zoho.answerbot

import android.content.Context
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.im.chat.database.SessionKeyValueDao

object ChatDataStoreHelper {
    /**
     * Mutable Java field, so the provider can be replaced; every later call uses the instance set
     * here.
     */
    @JvmField
    var provider = ChatDataStoreProvider()

    @JvmStatic
    fun provideChatInterface(context: Context): ZDChatInterface {
        return provider.provideLocalDataStore(context)
    }

    @JvmStatic
    fun provideNewChatDataStore(context: Context): NewChatDataStoreInterface {
        return provider.provideNewChatDataStore(context)
    }

    @JvmStatic
    fun provideGcDataStore(context: Context): SessionKeyValueDao {
        return provider.provideGcDataStore(context)
    }
}
