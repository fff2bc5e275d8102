package com.zoho.desk.asap.common.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData

/* Stand-ins for the help-desk portal SDK (not the real SDK): the portal's module ids, its
   features and a group of fetches that ends in one callback. */

object ZDPCommonConstants {
    const val KB_ID = "kb"
    const val COMMUNITY_ID = "community"
    const val TICKETS_ID = "tickets"
}

/** Which portal features the app has: the knowledge base, the community, tickets and the chats. */
class ZDPCommonUtil private constructor(private val context: Context) {
    val isKBAvailable = true
    val isCommunityAvailable = true
    val isAddTicketAvailable = true
    val isMyTicketsAvailable = true
    /** The chats: on when the portal has their bot (its chat settings, kept at sign-in). */
    val isGCAvailable get() = !ZohoDeskPrefUtil.getInstance(context).gcWidgetId.isNullOrEmpty()
    val isAnswerBotAvailable get() = !ZohoDeskPrefUtil.getInstance(context).answerBotBotId.isNullOrEmpty()
    val isZBMAvailable get() = !ZohoDeskPrefUtil.getInstance(context).getzBMBotId().isNullOrEmpty()

    fun isChatAllowedByBusinessHours(context: Context) = false

    /** The given views (nulls left out), to be drawn again together. */
    fun updateViews(vararg views: ZPlatformViewData?): ArrayList<ZPlatformViewData> = ArrayList(views.filterNotNull())

    companion object {
        private var instance: ZDPCommonUtil? = null

        @JvmStatic
        fun getInstance(context: Context): ZDPCommonUtil =
            instance ?: ZDPCommonUtil(context.applicationContext).also { instance = it }
    }
}

/**
 * Fetches that run together: each enter() is matched by a leave(); the notify block runs (on the
 * main thread, once) when every fetch entered so far has left. Registered before any enter, it
 * waits for the first fetch and its leave.
 */
class ASAPDispatcherGroup {
    private var count = 0
    private var entered = false
    private var block: (() -> Unit)? = null

    fun enter() {
        count++
        entered = true
    }

    fun leave() {
        count--
        if (count <= 0) fire()
    }

    fun notify(block: () -> Unit) {
        this.block = block
        if (entered && count <= 0) fire()
    }

    private fun fire() {
        val pending = block ?: return
        block = null
        Handler(Looper.getMainLooper()).post { pending() }
    }
}

/** The reading speeds of the text to speech (rate: the speech rate, 1 normal). */
enum class SpeechRate(val rate: Float) {
    Low(0.5f), Normal(1f), Medium(1.5f), Fast(2f)
}
