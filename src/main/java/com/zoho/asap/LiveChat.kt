/*
 * Static facade whose three methods each pass an activity, organization id, bot id and domain
 * unchanged to a separate chat launcher. @JvmStatic lets Java call them without the object
 * instance.
 */
package com.zoho.asap

import android.app.Activity
import com.zoho.answerbot.ZohoDeskAnswerBot
import com.zoho.chat.ui.BusinessMessaging
import com.zoho.gc.ZohoGC

/** Entry points that open the GC, business messaging and answer bot chats. */
object LiveChat {
    @JvmStatic
    fun showGC(activity: Activity, orgId: String, botId: String, domain: String) {
        ZohoGC.show(activity, orgId, botId, domain)
    }

    @JvmStatic
    fun showBusinessMessaging(
        activity: Activity,
        orgId: String,
        botId: String,
        domain: String
    ) {
        // Besides launching the chat, this first marks the bot as an ASAP service.
        BusinessMessaging.show(activity, orgId, botId, domain)
    }

    @JvmStatic
    fun showAnswerBot(activity: Activity, orgId: String, botId: String, domain: String) {
        ZohoDeskAnswerBot.show(activity, orgId, botId, domain)
    }
}
