/*
 * Clear-data callback that takes no action on success or on failure.
 */
package com.zoho.gc

import com.zoho.gc.gc_base.ZDChatCallback

class EmptyClearCallback : ZDChatCallback.ZDClearDataCallback {
    override fun onSuccess() {
    }

    override fun onFailed(exception: Exception) {

    }
}
