/*
 * Implements the clear-data callback with empty success and failure handlers, so the result is
 * ignored.
 */
package com.zoho.answerbot

import com.zoho.gc.gc_base.ZDChatCallback

class ClearDataCallback : ZDChatCallback.ZDClearDataCallback {
    override fun onSuccess() {

    }

    override fun onFailed(exception: Exception) {
    }
}
