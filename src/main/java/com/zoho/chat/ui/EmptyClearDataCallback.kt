/*
 * No-op clear-data callback that silently ignores both success and failure.
 */
package com.zoho.chat.ui

import com.zoho.gc.gc_base.ZDChatCallback

internal class EmptyClearDataCallback : ZDChatCallback.ZDClearDataCallback {
    override fun onSuccess() {
    }

    override fun onFailed(exception: Exception) {
    }
}
