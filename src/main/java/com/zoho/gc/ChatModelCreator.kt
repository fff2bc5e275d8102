/*
 * Builds a WorkEnqueuer for chat by wrapping the given Context in a WorkRequestEnqueuer.
 */
package com.zoho.gc

import android.content.Context
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.WorkRequestEnqueuer

class ChatModelCreator {
    fun createChatModel(context: Context): WorkEnqueuer = WorkRequestEnqueuer(context)
}
