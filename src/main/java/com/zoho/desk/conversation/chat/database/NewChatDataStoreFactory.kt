/*
 * Builds the chat data store from the shared database instance by wrapping its NewChatDao in
 * NewChatDataStoreImpl.
 */
package com.zoho.desk.conversation.chat.database

import android.content.Context

class NewChatDataStoreFactory {
    companion object {
        fun create(context: Context): NewChatDataStoreInterface {
            val db: ZDChatDb = ZDChatDb.getInstance(context)!!
            val chatDao: NewChatDao = db.newChatDao()
            return NewChatDataStoreImpl(chatDao)
        }
    }
}
