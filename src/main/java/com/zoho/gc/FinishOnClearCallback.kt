/*
 * Clear-data callback that finishes the fragment's host activity once session data is cleared
 * successfully.
 */
package com.zoho.gc

import com.zoho.gc.gc_base.ZDChatCallback

class FinishOnClearCallback(private val fragment: GCChatFragment) : ZDChatCallback.ZDClearDataCallback {
    override fun onSuccess() {
        fragment.requireActivity().finish()
    }

    override fun onFailed(exception: Exception) {

    }
}
