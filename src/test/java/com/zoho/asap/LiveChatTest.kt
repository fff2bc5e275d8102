/*
 * Robolectric tests of the LiveChat and BusinessMessaging facades. Each show call runs on a fresh
 * host activity, and the intent it starts is caught from the activity's shadow. Session variables
 * set for a bot are read back from SessionVariableCache and then cleared.
 */
package com.zoho.asap

import android.app.Activity
import com.zoho.bm.util.SessionVariableCache
import com.zoho.chat.ui.BusinessMessaging
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.GCChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The live-chat facade: each of LiveChat's entries opens the chat screen (GCChatActivity) for the
 * bot, recording the chat kind it asked for; business messaging's session variables reach its cache.
 */
@RunWith(RobolectricTestRunner::class)
class LiveChatTest {

    /**
     * Builds a host activity, runs the entry on it and returns the intent it started; the test
     * fails unless that intent targets GCChatActivity.
     */
    private fun opened(show: (Activity) -> Unit): android.content.Intent {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        val started = shadowOf(host).nextStartedActivity
        assertNotNull(started)
        assertEquals(GCChatActivity::class.java.name, started.component!!.className)
        return started
    }

    @Test
    fun eachEntryOpensTheChatOfItsKind() {
        val domain = "http://127.0.0.1:18089/"
        // Each bot id must come through as the botId extra. The business-messaging and answer-bot
        // entries must also record ASAP and ZIA for their ids in serviceMap.
        assertEquals("gc1", opened { LiveChat.showGC(it, "org1", "gc1", domain) }.getStringExtra("botId"))
        assertEquals("bm1", opened { LiveChat.showBusinessMessaging(it, "org1", "bm1", domain) }.getStringExtra("botId"))
        assertEquals(ZInternalUtil.ZDServiceType.ASAP, ZInternalUtil.serviceMap["bm1"])
        assertEquals("zia1", opened { LiveChat.showAnswerBot(it, "org1", "zia1", domain) }.getStringExtra("botId"))
        assertEquals(ZInternalUtil.ZDServiceType.ZIA, ZInternalUtil.serviceMap["zia1"])
    }

    @Test
    fun businessMessagingSessionVariablesReachItsCache() {
        // One variable map goes in a list. The cache must return an equal list, and after clearing
        // it must return an empty list rather than null.
        val variables = arrayListOf(hashMapOf<String, Any>("name" to "plan", "value" to "gold"))
        BusinessMessaging.setSessionVariables("bm1", variables)
        assertEquals(variables, SessionVariableCache.getSessionVariables("bm1"))
        SessionVariableCache.clearSessionVariables("bm1")
        assertTrue(SessionVariableCache.getSessionVariables("bm1").isEmpty())
    }
}
