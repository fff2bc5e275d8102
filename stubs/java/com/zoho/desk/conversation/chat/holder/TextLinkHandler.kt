package com.zoho.desk.conversation.chat.holder

import android.app.Activity
import android.widget.TextView
import com.zoho.desk.conversation.chat.util.ZDUtil

/** Stand-in: opens a link tapped in a rich message in a custom tab. */
class TextLinkHandler(private val textView: TextView) : ZDUtil.LinkClickMovementMethod.LinkClickListener {
    override fun onLinkClicked(url: String?) {
        (textView.context as? Activity)?.let { ZDUtil.openCustomTab(it, url ?: "") }
    }
}
