package com.zoho.gc.gc_base

import android.app.Activity

// No-op hook returned when no ASAP hook is registered for an app id.
class DefaultAsapHook : ZDChatCallback.ZDAsapHook {
    override fun showKbDetails(activity: Activity, permaLink: String) {

    }

    /**
     * onSuccess is never called, so a caller waiting on it gets no reply.
     */
    override fun getArticleDetails(articleLink: String, onSuccess: ZDChatCallback.ZDAsapHook.ZDArticleSuccess) {

    }

    override fun showSaleIqChat(activity: Activity) {

    }

    /**
     * Always false. The other methods here do nothing and never call the callbacks they receive.
     */
    override fun isSaleIqEnabled(): Boolean {
        return false
    }

    override fun showSubmitTicket(activity: Activity, subject: String, description: String, ticketSuccessCallback: ZDChatCallback.ZDAsapHook.ZDTicketSuccess) {

    }

}
