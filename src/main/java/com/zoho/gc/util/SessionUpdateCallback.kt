/*
 * Receives the result of the session-variable update. On success it logs a message and finishes
 * the context, which the cast requires to be an Activity.
 */
package com.zoho.gc.util

import android.app.Activity
import android.content.Context
import com.zoho.im.chat.network.ResponseCallback
import java.util.logging.Logger

class SessionUpdateCallback(private val context: Context) : ResponseCallback<Void>() {
    override fun onStart() {}

    override fun onSuccess() {
        Logger.getLogger(SessionUpdateCallback::class.java.name).info("Session Variables Updated")
        (context as Activity).finish()
    }
}
