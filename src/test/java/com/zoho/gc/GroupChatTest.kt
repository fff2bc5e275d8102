package com.zoho.gc

import android.app.Activity
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.dev.claireit.claireitdev.AppTestHost
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.im.chat.ChatComponents
import com.zoho.im.chat.GCChatActivity
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The group chat from its entry (ZohoGC) through GCChatActivity, GCChatFragment and its engine
 * (GroupChatManager, ChatSessionUseCase) against the backend stand-in's chat routes (GcEndpoints,
 * the flow of gc_bots.json).
 */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val domain = "http://127.0.0.1:18089/"
    private val bot = "gc-werkplaats"
    private lateinit var backend: BackendServer
    private val screens = ArrayList<ActivityController<GCChatActivity>>()

    @Before
    fun start() {
        // On a device androidx.startup's provider (manifest) starts WorkManager; Robolectric
        // starts no providers.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        backend = AppTestHost.startBackend()
    }

    /** The SDK's stores outlive a test, so each test ends by clearing the bot's chat. */
    @After
    fun stop() {
        screens.forEach { it.pause().stop().destroy() }
        clearData()
        backend.shutdown()
    }

    private fun clearData() {
        var cleared = false
        ZohoGC.clearData(context, bot, object : ZDChatCallback.ZDClearDataCallback {
            override fun onSuccess() {
                cleared = true
            }

            override fun onFailed(exception: Exception) {}
        })
        AppTestHost.waitUntil("the bot's chat cleared") { cleared }
    }

    /** Room refuses the main thread, as the SDK's own callers know. */
    private fun <T> io(call: () -> T): T = Executors.newSingleThreadExecutor().submit(call).get()

    /** The chat screen the entry opens, once its chat fragment shows the session's chat. */
    private fun open(show: (Activity) -> Unit): GCChatFragment {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        val screen = Robolectric.buildActivity(GCChatActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        screens.add(screen)
        AppTestHost.waitUntil("the chat fragment with the session's chat") {
            (screen.get().supportFragmentManager.findFragmentByTag("chat") as GCChatFragment?)?.chatFragment != null
        }
        return screen.get().supportFragmentManager.findFragmentByTag("chat") as GCChatFragment
    }

    /** The bot's stored messages of its stored session, oldest first. */
    private fun messages(appId: String): List<Message> = io {
        val session = ChatComponents.getLocalDataSource(context).getSession(appId)
        if (session == null) emptyList() else ChatComponents.getChatDataStore(context).getMessageList(session.sessionId, appId)
    }

    /** Types the answer into the question's input and submits it, as the chat's input view does. */
    private fun answer(chat: GCChatFragment, question: Message, text: String) {
        val store = ChatComponents.getChatDataStore(context)
        chat.onAction(ZDChatAction.UserInput(question.chat.sessionId, question.chat.messageId, question.chatLayouts[0].id, text))
        AppTestHost.waitUntil("the typed answer in the input") {
            io { store.findMessage(question.chat.messageId) }?.chatLayouts?.get(0)?.value == text
        }
        chat.onAction(ZDChatAction.SubmitAction(question.chat.sessionId, question.chat.messageId))
    }

    private fun shown(chat: GCChatFragment): Int =
        chat.chatFragment?.view?.findViewById<RecyclerView>(com.zoho.desk.conversation.R.id.chat_list)?.adapter?.itemCount ?: 0

    @Test
    fun showStartsASessionAndShowsTheWelcomeAndTheFirstQuestion() {
        val chat = open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("the welcome and the first question stored") { messages(bot).size == 2 }
        assertEquals(listOf("Welkom bij de werkplaats. We stellen u twee vragen.", "Wat is het kenteken van de auto?"),
            messages(bot).map { it.chat.message })
        AppTestHost.waitUntil("both on the screen") { shown(chat) >= 2 }
    }

    @Test
    fun whatTheUserTypesIsSentAndTheAnswerShown() {
        val chat = open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("the first question") { messages(bot).size == 2 }
        answer(chat, messages(bot)[1], "AB-123-C")
        AppTestHost.waitUntil("the answer and the next question") { messages(bot).size == 5 }
        assertEquals(listOf("AB-123-C", "Dank u, we zoeken AB-123-C op.", "Stuur een foto van de schade."),
            messages(bot).drop(2).map { it.chat.message })
        AppTestHost.waitUntil("all on the screen") { shown(chat) >= 5 }
    }

    @Test
    fun anAnswerTheServerRefusesIsMarkedFailed() {
        val chat = open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("the first question") { messages(bot).size == 2 }
        answer(chat, messages(bot)[1], "geen kenteken!")
        // stored as submitted first, marked when the server's refusal comes back
        AppTestHost.waitUntil("the refused answer marked failed") { messages(bot).getOrNull(2)?.chat?.status == "ERROR" }
        val refused = messages(bot)[2].chat
        assertEquals(ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SOMETHING_WENT_WRONG), refused.message)
    }

    @Test
    fun theChatDatabaseKeepsTheMessagesAcrossAReopenedScreen() {
        val chat = open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("the first question") { messages(bot).size == 2 }
        answer(chat, messages(bot)[1], "AB-123-C")
        AppTestHost.waitUntil("the answer and the next question") { messages(bot).size == 5 }
        screens.removeAt(0).pause().stop().destroy()

        val reopened = open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("the kept chat on the screen") { shown(reopened) >= 5 }
        assertEquals(5, messages(bot).size)
        assertEquals(1, backend.store.table("gc_sessions").size)
    }
}
