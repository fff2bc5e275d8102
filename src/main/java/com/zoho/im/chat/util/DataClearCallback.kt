/*
 * Wraps a caller's clear-data callback. Failures pass straight through. On success it launches an
 * IO coroutine that deletes the app's records from the chat data store, the chat interface and the
 * local data source. It then reports success and clears the bot files and the chat preferences.
 */
package com.zoho.im.chat.util

import android.content.Context

import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.im.chat.ChatComponents

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**Clears All the stored Data in the local data base
 */
internal class DataClearCallback internal constructor(val context: Context,val appId:String,private val callback:ZDChatCallback.ZDClearDataCallback):ZDChatCallback.ZDClearDataCallback{

    override fun onFailed(exception: Exception) {
        callback.onFailed(exception)
    }

    override fun onSuccess() {

        val chatDataStore = ChatComponents.getChatDataStore(context)
        val chatInterface = ChatComponents.getChatInterface(context)
        val localDataSource = ChatComponents.getLocalDataSource(context)
        // The steps run in order on a new scope that is not kept anywhere. onSuccess returns at
        // once, so the log line below runs before the deletions finish.
        CoroutineScope(Dispatchers.IO).launch {
            chatDataStore.deleteApp(appId)
            chatInterface.delete(appId)
            localDataSource.deleteApp(appId)
            localDataSource.delete(appId)
            callback.onSuccess()
            // then the bot's files and the chat preferences (joined from ChatHelper's copy)
            ChatHelper.clearBotFilesAt(appId, context.filesDir.absolutePath)
            GcPreferences(context).clear()
        }
        Logger.checkAndLogMessage("DataBase Cleared")
    }
}
