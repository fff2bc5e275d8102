/*
 * Wraps a ScreenFragment as an ActionData callback that forwards each action to its doPerform.
 */
package com.zoho.desk.platform.sdk.v2.ui.fragment

import com.zoho.desk.platform.sdk.data.ActionData

class DoPerformFunction(private val receiver: ScreenFragment) : (ActionData) -> Unit {

    override fun invoke(p1: ActionData) {
        receiver.doPerform(p1)
    }
}
