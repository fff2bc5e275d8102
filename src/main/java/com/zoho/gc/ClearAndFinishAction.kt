/*
 * No-argument action that clears the fragment's current bot or flow session and, through
 * FinishOnClearCallback, finishes the activity on success.
 */
package com.zoho.gc

import com.zoho.im.chat.util.ChatHelper

class ClearAndFinishAction(private val fragment: GCChatFragment) : () -> Unit {
    override fun invoke() {
        ChatHelper.clearSessionData(
            fragment.requireContext(),
            if (fragment.isBotMode) fragment.botId else fragment.flowId,
            FinishOnClearCallback(fragment)
        )
    }
}
