/*
 * Gives the common Desk layer a way to start each chat kind: live chat, business messenger and the
 * answer bot. Each method passes the activity to the matching ZDPortalLiveChat call.
 */
package com.zoho.desk.asap.livechat.util

import android.app.Activity
import com.zoho.desk.asap.common.utils.ZDPDeskChatInterface
import com.zoho.desk.asap.livechat.ZDPortalLiveChat

/**
 * @suppress
 */
internal class DeskChatInterfaceImpl : ZDPDeskChatInterface {

    override fun startChat(activity: Activity) {
        ZDPortalLiveChat.showGC(activity)
    }

    override fun startBusinessMessenger(activity: Activity) {
        ZDPortalLiveChat.showBusinessMessenger(activity)
    }

    override fun startZIABot(activity: Activity) {
        ZDPortalLiveChat.showAnswerBot(activity)
    }

}
