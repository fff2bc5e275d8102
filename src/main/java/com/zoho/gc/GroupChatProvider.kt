/*
 * Process-wide holder whose replaceable ChatModelCreator builds a WorkEnqueuer for a given
 * Context.
 */
package com.zoho.gc

import android.content.Context
import com.zoho.im.chat.WorkEnqueuer

object GroupChatProvider{
    var instance: ChatModelCreator = ChatModelCreator()

    fun getWorker(context: Context): WorkEnqueuer {
        return instance.createChatModel(context)
    }
}
