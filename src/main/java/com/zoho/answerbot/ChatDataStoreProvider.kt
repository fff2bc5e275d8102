/*
 * Builds each chat data store on demand from the database singletons or the factory; the local and
 * session stores are new wrapper objects on each call.
 */
package com.zoho.answerbot

import android.content.Context
import com.zoho.desk.conversation.chat.database.NewChatDataStoreFactory
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatDb
import com.zoho.desk.conversation.chat.database.ZDChatLocalDataStore
import com.zoho.im.chat.database.SessionRepository
import com.zoho.im.chat.database.ZDGCDatabase

/**
 * Data store dependency helper
 */
class ChatDataStoreProvider {
    fun provideLocalDataStore(context: Context): ZDChatLocalDataStore {
        // The !! throws NullPointerException if getInstance returns null, so no fallback store is
        // returned.
        return ZDChatLocalDataStore(ZDChatDb.getInstance(context)!!.chatDao())
    }

    fun provideNewChatDataStore(context: Context): NewChatDataStoreInterface {
        return NewChatDataStoreFactory.create(context)

    }

    /**
     * Returns the concrete SessionRepository; the helper exposes it through its SessionKeyValueDao
     * type.
     */
    fun provideGcDataStore(context: Context): SessionRepository {
        return SessionRepository(ZDGCDatabase.getDatabase(context).getSessionDao())
    }


}
