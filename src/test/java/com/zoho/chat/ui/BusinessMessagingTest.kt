package com.zoho.chat.ui

import android.app.Activity
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import backend.BackendServer
import com.dev.claireit.claireitdev.AppTestHost
import com.dev.claireit.claireitdev.AppTestHost.io
import com.dev.claireit.claireitdev.AppTestHost.waitUntil
import com.google.gson.JsonObject
import com.zoho.bm.util.SessionVariableCache
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.im.chat.ChatComponents
import com.zoho.im.chat.ChatScreenState
import com.zoho.im.chat.GCChatActivity
import com.zoho.im.chat.R
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.messenger.api.PEXLibrary
import java.io.File
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Business messaging from its entry: BusinessMessaging.show opens the chat screen with
 * ChatFragment2, whose view model starts a session on a first visit or opens the stored one
 * against the backend stand-in's chats' server (BmEndpoints), sends texts and attachments and
 * receives the agent's answers on the messaging socket; an expired session is refused, ended and
 * restarted; clearData empties the stores.
 */
@RunWith(RobolectricTestRunner::class)
class BusinessMessagingTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendServer

    @Before
    fun start() {
        backend = AppTestHost.startBackend()
        AppTestHost.startWorkManager(context)
        // the chat's stores outlive a test (one database per process): start each without bm1's data
        io { ChatComponents.getChatDataStore(context).deleteApp("bm1"); ChatComponents.getLocalDataSource(context).deleteApp("bm1") }
    }

    @After
    fun stop() {
        PEXLibrary.disconnect("guest9")
        backend.shutdown()
    }

    /** A session the backend and the chat's store both hold (expiresAt: epoch ms). */
    private fun storedSession(expiresAt: Long) {
        backend.store.add("bm_sessions", JsonObject().apply {
            addProperty("id", "bms9"); addProperty("appId", "bm1"); addProperty("scopeId", "org1")
            addProperty("wmsId", "guest9"); addProperty("status", "OPEN"); addProperty("expiresAt", expiresAt)
        })
        backend.store.add("bm_messages", JsonObject().apply {
            addProperty("id", "bmm0"); addProperty("sessionId", "bms9"); addProperty("index", 1); addProperty("type", "TEXT")
            addProperty("direction", "out"); addProperty("displayMessage", "Welkom"); addProperty("createdTime", "2026-01-01T08:00:00.000Z")
            add("text", JsonObject().apply { addProperty("message", "Welkom") })
        })
        io {
            ChatComponents.getLocalDataSource(context).insertSession(ZDGCSessionEntity().apply {
                sessionId = "bms9"; appId = "bm1"; wmsId = "guest9"; isInitiated = true; status = "OPEN"
            })
        }
    }

    private fun show(): ChatFragment2 {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        BusinessMessaging.show(host, "org1", "bm1", BackendServer.CHATS_URL)
        val screen = AppTestHost.next(host, GCChatActivity::class.java)
        waitUntil("the chat fragment") { screen.supportFragmentManager.findFragmentByTag("chat") != null }
        return screen.supportFragmentManager.findFragmentByTag("chat") as ChatFragment2
    }

    private fun messages(sessionId: String) = io { ChatComponents.getChatDataStore(context).getMessageList(sessionId, "bm1") }

    private fun backendMessages(type: String) = backend.store.table("bm_messages").filter { it.get("type").asString == type }

    /** The first visit: the config, from the IM address built of the domain, starts a session with its welcome. */
    @Test
    fun aFirstVisitLoadsTheConfigAndStartsASession() {
        val chat = show()
        fun shown() = (chat.getViewModel()!!.screenState.value as? ChatScreenState.ChatScreen)?.session?.sessionId
        waitUntil("a new session's welcome") { shown()?.let { id -> messages(id).any { it.chat.message.startsWith("Welkom bij") } } == true }
        assertEquals("bm1", backend.store.table("bm_sessions").single().get("appId").asString)
    }

    @Test
    fun showOpensTheConversationSendsAndReceivesTexts() {
        storedSession(Long.MAX_VALUE)
        val chat = show()
        waitUntil("the session's socket") { PEXLibrary.isConnected("guest9") }
        chat.requireView().findViewById<EditText>(R.id.chat_box).setText("Zijn mijn banden klaar?")
        chat.requireView().findViewById<View>(R.id.send_button).performClick()
        waitUntil("the text sent and the agent's answer") {
            messages("bms9").run { any { it.chat.message == "Zijn mijn banden klaar?" && it.chat.direction == "in" } && any { it.chat.message.startsWith("Uw banden liggen klaar") } }
        }
        // after the agent's answer the input box is shown for the next text
        waitUntil("the input box") { chat.requireView().findViewById<View>(R.id.input_group).visibility == View.VISIBLE }
        assertEquals("Zijn mijn banden klaar?", backendMessages("TEXT").first { it.get("direction").asString == "in" }.get("displayMessage").asString)
        // the answer shows the time the server sent it at
        val sentAt = Instant.parse(backendMessages("TEXT").last { it.get("direction").asString == "out" }.get("createdTime").asString)
        val list = { chat.chatFragment!!.requireView().findViewById<RecyclerView>(R.id.chat_list) }
        AppTestHost.waitUntilListed("the answer's time on the screen", list) {
            AppTestHost.row(list(), "Uw banden liggen klaar")?.findViewById<TextView>(R.id.date)?.text?.toString() ==
                DateFormat.format("hh:mm a", sentAt.toEpochMilli()).toString()
        }
    }

    @Test
    fun attachmentsAreUploadedSentAndAnswered() {
        storedSession(Long.MAX_VALUE)
        val chat = show()
        waitUntil("the session's socket") { PEXLibrary.isConnected("guest9") }
        val photo = File(context.filesDir, "band.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // the attachment button's Gallery option opens the file chooser, where the photo is picked with a caption
        chat.requireView().findViewById<View>(R.id.attachment).performClick()
        shadowOf(context).latestPopupWindow.contentView.findViewById<View>(R.id.layoutGallery).performClick()
        AppTestHost.pickFile(chat.requireActivity(), photo, "Foto van de band")
        waitUntil("the agent's answer naming the photo") { messages("bms9").any { it.chat.message == "Dank u, we hebben band.jpg ontvangen." } }
        val kept = backend.store.table("bm_attachments").single()
        assertEquals(listOf("band.jpg", "2048"), listOf(kept.get("name").asString, kept.get("size").asString))
        val sent = backendMessages("ATTACHMENT").single { it.get("direction").asString == "in" }
        assertEquals("Foto van de band", sent.get("displayMessage").asString)
    }

    @Test
    fun anExpiredSessionIsRefusedEndedAndRestartedWithItsVariables() {
        BusinessMessaging.setSessionVariables("bm1", arrayListOf(hashMapOf<String, Any>("name" to "plate", "value" to "12-ABC-3")))
        storedSession(0)
        val chat = show()
        // both the conversation sync and the socket's first sync are refused: each restarts the chat
        fun shown() = (chat.getViewModel()!!.screenState.value as? ChatScreenState.ChatScreen)?.session?.sessionId
        waitUntil("a new session") { shown() != null && shown() != "bms9" }
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast())
        val restarted = backend.store.table("bm_sessions").single { it.get("id").asString == shown() }
        assertEquals("12-ABC-3", restarted.getAsJsonArray("variables")[0].asJsonObject.get("value").asString)
        SessionVariableCache.clearSessionVariables("bm1")
    }

    @Test
    fun clearDataEmptiesTheChatStoresAndTheSessionVariables() {
        storedSession(Long.MAX_VALUE)
        val chat = show()
        waitUntil("the conversation") { messages("bms9").isNotEmpty() }
        // cleared from outside the chat: its screen, which would go on syncing, is closed first
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(chat.requireActivity())
        Thread.sleep(300) // the view model's last write of the session, on the IO threads
        BusinessMessaging.setSessionVariables("bm1", arrayListOf(hashMapOf<String, Any>("name" to "plan", "value" to "gold")))
        var cleared = false
        BusinessMessaging.clearData(context, "bm1", object : ZDChatCallback.ZDClearDataCallback {
            override fun onSuccess() { cleared = true }
            override fun onFailed(exception: Exception) {}
        })
        waitUntil("the clear") { cleared }
        assertTrue(messages("bms9").isEmpty())
        assertEquals(null, io { ChatComponents.getLocalDataSource(context).getSession("bm1") })
        assertTrue(SessionVariableCache.getSessionVariables("bm1").isEmpty())
    }
}
