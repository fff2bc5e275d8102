/*
 * Opens links tapped in a TextView in a custom tab.
 */
package com.zoho.desk.conversation.chat.holder

import android.app.Activity
import android.widget.TextView
import com.zoho.desk.conversation.chat.util.ZDUtil

class LinkClickHandler(val linkView: TextView): ZDUtil.LinkClickMovementMethod.LinkClickListener {
    override fun onLinkClicked(url: String?) {
        // Requires the view's context to be an Activity; a null url is passed on as an empty
        // string.
        ZDUtil.openCustomTab(linkView.context as Activity, url ?: "")
    }

}
