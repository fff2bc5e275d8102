/*
 * Adapts the portal's ticket-creation callback to the chat's ticket-success hook. On creation the
 * chat receives the new ticket number; on an exception the hook is never called.
 */
package com.zoho.desk.asap.livechat.util

import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.response.Ticket
import com.zoho.gc.gc_base.ZDChatCallback

/**
 * @suppress
 */
class TicketCreateCallbackAdapter(private val success: ZDChatCallback.ZDAsapHook.ZDTicketSuccess): ZDPortalCallback.CreateTicketCallback{
    override fun onTicketCreated(ticket: Ticket) {
        success.onSuccess(ticket.ticketNumber)
    }

    override fun onException(exception: ZDPortalException) {
        //NO-OP
    }


}
