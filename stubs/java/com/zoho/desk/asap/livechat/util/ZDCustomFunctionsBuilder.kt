package com.zoho.desk.asap.livechat.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zoho.desk.asap.api.ZDPortalTicketsAPI
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil
import com.zoho.desk.asap.common.activities.ZDPBaseActivity
import com.zoho.gc.gc_base.ZDChatCallback

/* Stand-in for the help-desk portal SDK's live-chat module (not the real SDK): what the chats'
   portal hook (AsapHookManager.AsapHookImpl) does for the chats. The built one opens an article in
   the portal, sends a ticket to the portal, and has no other chat to hand over to. */
class ZDCustomFunctionsBuilder private constructor(
    val showSaleIqChat: (Activity) -> Unit,
    val openKbAction: (Activity, String) -> Unit,
    val showSubmitTicket: (Activity, String, String, ZDChatCallback.ZDAsapHook.ZDTicketSuccess) -> Unit
) {
    class Builder {
        fun build() = ZDCustomFunctionsBuilder(
            {},
            { activity, link ->
                // an article's link (.../articles/<permalink>) or its permalink
                val permaLink = Uri.parse(link).takeIf { it.path?.contains("/articles/") == true }?.lastPathSegment ?: link
                activity.startActivity(
                    Intent(activity, ZDPBaseActivity::class.java).putExtra("onLangChanged", "Solutions").putExtra("kbPermaLink", permaLink)
                )
            },
            { activity, subject, description, success ->
                val ticket = hashMapOf<String, Any>("subject" to subject, "description" to description.ifEmpty { subject })
                ZohoDeskPrefUtil.getInstance(activity).departmentId?.let { ticket["departmentId"] = it.toLong() }
                ZDPortalTicketsAPI.createTicket(TicketCreateCallbackAdapter(success), ticket, null)
            }
        )
    }
}
