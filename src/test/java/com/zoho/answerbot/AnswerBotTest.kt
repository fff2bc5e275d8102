package com.zoho.answerbot

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.dev.claireit.claireitdev.AppTestHost
import com.zoho.desk.conversation.chat.database.NewChatDataStoreFactory
import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.GCChatActivity
import com.zoho.im.chat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The answer bot's entry: ZohoDeskAnswerBot.show records the bot as an answer-bot chat and opens
 * the chat screen (GCChatActivity) for its org, bot and domain, whose answer-bot chat
 * (AnswerBotFragment) asks the bot (the backend stand-in) and shows its answers and articles, and
 * starts a new session when the bot refuses an expired one;
 * enableLog reaches the chat's Logger.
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

    private fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    companion object {
        /** Clears what the bot's chats of earlier tests left in the chat stores (they outlive an app). */
        fun clearBot(context: android.content.Context, botId: String) {
            var cleared = false
            ZohoDeskAnswerBot.clearData(context, botId, object : ZDChatCallback.ZDClearDataCallback {
                override fun onSuccess() { cleared = true }
                override fun onFailed(exception: Exception) { cleared = true }
            })
            AppTestHost.waitUntil("the bot's data cleared") { cleared }
        }

        /**
         * Waits until the chat's store holds the bot's reply with this text. The chat's list shows
         * what is stored, but Room's paging source drops a change that lands while it loads, so a
         * reply can stay off a list that is open: the tests read it on a reopened screen.
         */
        fun waitForReply(context: android.content.Context, backend: BackendServer, botId: String, text: String) {
            val sessionId = backend.store.table("answer_bot_sessions").single()["id"].asString
            val store = NewChatDataStoreFactory.create(context)
            AppTestHost.waitUntil("the bot's reply stored") {
                AppTestHost.io { store.getMessageList(sessionId, botId).any { text in it.chat.message } }
            }
        }
    }

    /**
     * Opens the bot's chat screen from its entry, runs the job on it (its laid-out texts at hand,
     * and a way to close and open it again), closes it.
     */
    private fun withBotChat(botId: String = "7301000000000202", job: (backend: BackendServer, chat: GCChatActivity, screen: () -> List<String>, reopen: () -> Unit) -> Unit) {
        val backend = AppTestHost.startBackend()
        try {
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            clearBot(host, botId)
            val open = {
                ZohoDeskAnswerBot.show(host, "20066420619", botId, "http://127.0.0.1:18089/")
                Robolectric.buildActivity(GCChatActivity::class.java, shadowOf(host).nextStartedActivity).setup()
            }
            var screenController = open()
            val screen = {
                // lays the screen out (the chat's list makes its rows on layout)
                val root = screenController.get().window.decorView
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
                root.layout(0, 0, 1080, 4000)
                root.texts()
            }
            AppTestHost.waitUntil("the bot's welcome") { screen().contains("Hello! Ask me about the workshop app.") }
            job(backend, screenController.get(), screen) { screenController.pause().stop().destroy(); screenController = open() }
            screenController.pause().stop().destroy()
            // and ends without it: what the screen still writes lands before the next test
            clearBot(host, botId)
        } finally {
            backend.shutdown()
        }
    }

    private fun GCChatActivity.ask(question: String) {
        findViewById<EditText>(R.id.chat_box).setText(question)
        findViewById<View>(R.id.send_button).performClick()
    }

    @Test
    fun theBotAnswersAQuestionWithItsArticles() = withBotChat { backend, chat, screen, reopen ->
        chat.ask("What if an upload fails?")
        waitForReply(chat, backend, "7301000000000202", "http://127.0.0.1:18089/portal/kb/articles/104")
        reopen()
        AppTestHost.waitUntil("the bot's answer and its article") {
            screen().containsAll(listOf("I found 1 article(s) on that:", "http://127.0.0.1:18089/portal/kb/articles/104", "“ What to do when a check cannot be saved."))
        }
        assertEquals("What if an upload fails?", backend.store.table("answer_bot_questions").single()["message"].asString)
    }

    @Test
    fun aQuestionInAnExpiredSessionRestartsTheChat() = withBotChat("7301000000000203") { backend, chat, screen, _ ->
        // (another bot: the restart's clearing and storing run on after the test)
        backend.store.table("answer_bot_sessions").clear()
        chat.ask("What if an upload fails?")
        AppTestHost.waitUntil("the session expired") { ShadowToast.getTextOfLatestToast() == "Session expired" }
        AppTestHost.waitUntil("a new session") { backend.store.table("answer_bot_sessions").size == 1 }
        AppTestHost.waitUntil("the new session's welcome") { screen().contains("Hello! Ask me about the workshop app.") }
    }
}
