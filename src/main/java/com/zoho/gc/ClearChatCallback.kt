/*
 * Clear-data callback that, once a session clear succeeds, has the fragment's GroupChatManager use
 * case clear app data, if a manager exists.
 */
package com.zoho.gc

import com.zoho.gc.gc_base.ZDChatCallback

class ClearChatCallback(private val fragment: GCChatFragment) : ZDChatCallback.ZDClearDataCallback {
    override fun onSuccess() {
        fragment.baseViewModel?.useCase?.clearAppData()
    }

    override fun onFailed(exception: Exception) {

    }
}
