/*
 * Sends debug messages to Android's log under one fixed tag, but only while logging is enabled.
 */
package com.zoho.gc.gc_base

import android.text.TextUtils
import android.util.Log

object Logger {

    var isLogsEnabled: Boolean = false

    /**
     * Lets callers write Logger() and get back this same object.
     */
    operator fun invoke(): Logger {
        return this
    }

    fun checkAndLogMessage(message: String?) {
        if (message != null && isLogsEnabled) {
            if (!TextUtils.isEmpty(message)) {
                Log.d("ZohoGC v1.3.1", message)
            }
        }
    }
}
