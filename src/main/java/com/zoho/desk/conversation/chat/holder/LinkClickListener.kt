/*
 * Opens a tapped TextView link in a custom tab; the view's context must be an Activity, and a null
 * URL becomes an empty string.
 */
package com.zoho.desk.conversation.chat.holder

import android.app.Activity
import android.widget.TextView
import com.zoho.desk.conversation.chat.util.ZDUtil

class LinkClickListener(val textView: TextView) : ZDUtil.LinkClickMovementMethod.OnLinkClickListener {
    override fun onLinkClicked(url: String?) {
        ZDUtil.openCustomTab(textView.context as Activity, url ?: "")
    }
}
