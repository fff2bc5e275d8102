package com.zoho.answerbot

import android.app.Activity
import com.zoho.gc.gc_base.Logger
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
 * The answer bot's entry: ZohoDeskAnswerBot.show records the bot as an answer-bot chat and opens
 * the chat screen (GCChatActivity) for its org, bot and domain; enableLog reaches the chat's Logger.
 */
@RunWith(RobolectricTestRunner::class)
class AnswerBotTest {

    @Test
    fun showOpensTheChatScreenForTheBot() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ZohoDeskAnswerBot.show(host, "org1", "bot1", "http://127.0.0.1:18089/")
        val started = shadowOf(host).nextStartedActivity
        assertNotNull(started)
        assertEquals(GCChatActivity::class.java.name, started.component!!.className)
        assertEquals("org1", started.getStringExtra("orgId"))
        assertEquals("bot1", started.getStringExtra("botId"))
        assertEquals("http://127.0.0.1:18089/", started.getStringExtra("domain"))
        assertEquals(ZInternalUtil.ZDServiceType.ZIA, ZInternalUtil.serviceMap["bot1"])
    }

    @Test
    fun enableLogSwitchesTheChatLogs() {
        ZohoDeskAnswerBot.enableLog(true)
        assertTrue(Logger.isLogsEnabled)
        ZohoDeskAnswerBot.enableLog(false)
    }
}
