/*
 * Robolectric tests that drive the group chat SDK end to end against the local backend that
 * AppTestHost starts. Each test starts WorkManager and the backend, then opens GCChatActivity by
 * calling a ZohoGC entry from a bare host Activity. It then waits until the stored messages and
 * the chat list reach the expected counts. Helpers read the chat store through AppTestHost.io,
 * find a question's row in the list by its text, and type and submit answers through the real
 * views so the SDK's own input handling runs. Every opened screen is kept in screens so that stop
 * can destroy it, clear each app id's stored chat and the static flow settings, and then shut the
 * backend down.
 */
package com.zoho.gc

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import backend.Store
import com.dev.claireit.claireitdev.AppTestHost
import com.dev.claireit.claireitdev.AppTestHost.io
import com.google.android.gms.maps.model.LatLng
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.carousel.ZDCarouselActivity
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.map.ZDMapActivity
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZFlow
import com.zoho.gc.gc_base.ZFlowDetails
import com.zoho.gc.network.ZDGCInfoNetworkInterface
import com.zoho.gc.network.ZDGCInfoRepository
import com.zoho.gc.usecases.ChatInfoSync
import com.zoho.gc.usecases.ObserverRemovalJob
import com.zoho.im.chat.ChatComponents
import com.zoho.im.chat.GCChatActivity
import com.zoho.im.chat.network.ZDDownloadWorker
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The group chat from its entry (ZohoGC) through GCChatActivity, GCChatFragment and its engine
 * (GroupChatManager, ChatSessionUseCase) against the backend stand-in's chat routes (GcEndpoints,
 * the flow of gc_bots.json).
 */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    /**
     * The Robolectric application context; every SDK store, clearData call and saved file goes
     * through it.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Base URL handed to each ZohoGC entry, to Retrofit and to the download worker. It must end
     * with a slash: Retrofit's baseUrl requires one, and the download URL appends "api/..."
     * directly to it.
     */
    private val domain = "http://127.0.0.1:18089/"
    /**
     * App id opened through ZohoGC.show; the flow below is opened through showFlow, and both are
     * cleared after every test.
     */
    private val bot = "gc-werkplaats"
    private val flow = "gc-banden"
    /**
     * Set in start before each test and shut down in stop.
     */
    private lateinit var backend: BackendServer
    /**
     * Controllers of every chat screen opened by open. A test that destroys a screen itself
     * removes it from this list, so stop does not take it through destroy a second time.
     */
    private val screens = ArrayList<ActivityController<GCChatActivity>>()

    @Before
    fun start() {
        // The download worker test takes its executors and database from
        // WorkManagerImpl.getInstance, which needs WorkManager started first.
        AppTestHost.startWorkManager(context)
        backend = AppTestHost.startBackend()
    }

    /** The SDK's stores and flow settings outlive a test, so each test ends by clearing them. */
    @After
    fun stop() {
        // Screens end their lifecycle before their stored chats are cleared.
        screens.forEach { it.pause().stop().destroy() }
        // Clears every app id the tests use, plus GC_CUSTOM_FLOW, whether or not the test touched
        // it.
        listOf(bot, flow, "gc-schade", "GC_CUSTOM_FLOW").forEach { clearData(it) }
        // These flow settings are static, so the flow list from showFlows would otherwise carry
        // into the next test.
        ZFlowDetails.isCustomFlowLoaded = false
        ZFlowDetails.flows = emptyList()
        // Shut down last, because the clearData calls above must complete first.
        backend.shutdown()
    }

    /**
     * Blocks until the SDK reports success. onFailed does nothing and leaves cleared false, so a
     * failure only shows up as the wait not ending.
     */
    private fun clearData(appId: String) {
        var cleared = false
        ZohoGC.clearData(context, appId, object : ZDChatCallback.ZDClearDataCallback {
            override fun onSuccess() {
                cleared = true
            }

            override fun onFailed(exception: Exception) {}
        })
        AppTestHost.waitUntil("the chat of $appId cleared") { cleared }
    }

    /** The chat screen the entry opens, once its chat fragment shows the session's chat. */
    private fun open(show: (Activity) -> Unit): GCChatFragment {
        // ZohoGC entries start the chat screen from an Activity, so a bare one is set up to host
        // the call.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        // nextStartedActivity takes the Intent the entry started from the host's shadow; setup
        // takes the chat screen through create, start and resume.
        val screen = Robolectric.buildActivity(GCChatActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        screens.add(screen)
        // The fragment tagged "chat" may not be added yet, hence the nullable cast. The wait also
        // needs its inner chatFragment set before the list can be read.
        AppTestHost.waitUntil("the chat fragment with the session's chat") {
            (screen.get().supportFragmentManager.findFragmentByTag("chat") as GCChatFragment?)?.chatFragment != null
        }
        return screen.get().supportFragmentManager.findFragmentByTag("chat") as GCChatFragment
    }

    /** The bot's stored messages of its stored session, oldest first. */
    private fun messages(appId: String): List<Message> = io {
        // With no stored session, for example right after clearData, the bot has no messages.
        val session = ChatComponents.getLocalDataSource(context).getSession(appId)
        if (session == null) emptyList() else ChatComponents.getChatDataStore(context).getMessageList(session.sessionId, appId)
    }

    /** The stored value of the question's input. */
    private fun input(question: Message): String? =
        io { ChatComponents.getChatDataStore(context).findMessage(question.chat.messageId) }?.combineLayout()?.first { it.first.type == "INPUT" }?.second?.value

    /** The question's row on the chat screen, laid out. */
    private fun row(chat: GCChatFragment, question: Message): View? =
        AppTestHost.row(chat.chatFragment!!.requireView().findViewById(R.id.chat_list), question.chat.message)

    /** Waits for what the chat's list shows (AppTestHost.waitUntilListed). */
    private fun listed(chat: GCChatFragment, what: String, condition: () -> Boolean) =
        AppTestHost.waitUntilListed(what, { chat.chatFragment?.view?.findViewById(R.id.chat_list) }, condition)

    /** Types the answer into the question's input on the screen and taps its submit button. */
    private fun answer(chat: GCChatFragment, question: Message, text: String) {
        // Typing waits until the row is laid out and its input box is enabled.
        listed(chat, "the question's input on the screen") { row(chat, question)?.findViewById<EditText>(R.id.input_box)?.isEnabled == true }
        row(chat, question)!!.findViewById<EditText>(R.id.input_box).setText(text)
        submit(chat, question, text)
    }

    /** Taps the question's submit button once its input holds the answer. */
    private fun submit(chat: GCChatFragment, question: Message, answer: String) {
        // single requires the question to have exactly one SUBMIT layout; its id is the tag of the
        // submit button.
        val id = question.layouts.single { it.type == "SUBMIT" }.id
        listed(chat, "the answer in the input and its submit button on") {
            // The click waits until the stored input contains the answer, so the SDK has saved it
            // before submitting. For an upload the stored value must contain "attachmentId".
            input(question)?.contains(answer) == true && row(chat, question)?.findViewWithTag<Button>(id)?.run { isShown && isEnabled } == true
        }
        row(chat, question)!!.findViewWithTag<Button>(id).performClick()
    }

    /**
     * Number of rows the chat list's adapter holds; 0 while the chat fragment or its list is not
     * there yet.
     */
    private fun shown(chat: GCChatFragment): Int =
        chat.chatFragment?.view?.findViewById<RecyclerView>(R.id.chat_list)?.adapter?.itemCount ?: 0

    @Test
    fun showStartsASessionAndShowsTheWelcomeAndTheFirstQuestion() {
        val chat = open { ZohoGC.show(it, "org1", bot, domain) }
        // Two stored messages: the welcome and the first question.
        AppTestHost.waitUntil("the welcome and the first question stored") { messages(bot).size == 2 }
        assertEquals(listOf("Welkom bij de werkplaats. We stellen u twee vragen.", "Wat is het kenteken van de auto?"),
            messages(bot).map { it.chat.message })
        listed(chat, "both on the screen") { shown(chat) >= 2 }
    }

    @Test
    fun showFlowStartsASessionOfTheFlow() {
        val chat = open { ZohoGC.showFlow(it, "org1", flow, domain) }
        AppTestHost.waitUntil("the flow's welcome and question stored") { messages(flow).size == 2 }
        assertEquals("Welkom bij de bandenservice.", messages(flow)[0].chat.message)
        // The backend stores the session under the flow's app id; this reads the first row of
        // gc_sessions.
        assertEquals(flow, Store.str(backend.store.table("gc_sessions")[0], "appId"))
        listed(chat, "both on the screen") { shown(chat) >= 2 }
    }

    @Test
    fun aFlowsInfoIsFetchedFromTheFlowsEmbed() {
        val paths = ArrayList<String>()
        // Records the encoded path of every request before passing it on unchanged.
        val client = OkHttpClient.Builder().addInterceptor { paths += it.request().url.encodedPath; it.proceed(it.request()) }.build()
        val network = Retrofit.Builder().baseUrl(domain).addConverterFactory(GsonConverterFactory.create()).client(client).build()
            .create(ZDGCInfoNetworkInterface::class.java)
        // ChatInfoSync is built directly with the recording Retrofit interface, so refreshInfo
        // runs without opening a screen.
        val info = ChatInfoSync(flow, "en", domain, false, "org1", ZDGCInfoRepository(network), ChatComponents.getChatInterface(context), Dispatchers.IO)
        assertTrue(runBlocking { info.refreshInfo() }.isSuccess)
        assertTrue(paths.contains("/api/v1/gc/flows/$flow/embed"))
    }

    @Test
    fun theObserverRemovalJobDetachesTheMessageObserver() {
        // The screen's view model holds the use case whose message LiveData the chat observes.
        val useCase = open { ZohoGC.show(it, "org1", bot, domain) }.baseViewModel!!.useCase
        AppTestHost.waitUntil("the message observer") { useCase.messageLiveData.hasObservers() }
        // run is called directly, so the observer must be gone by the assertion that follows.
        ObserverRemovalJob(useCase).run()
        assertFalse(useCase.messageLiveData.hasObservers())
    }

    @Test
    fun theDownloadWorkerEndsOnceTheFileIsSaved() {
        // The worker reads url, fileName and appId; the assertion below expects the file at
        // filesDir/appId/fileName.
        val input = Data.Builder().putString("url", "${domain}api/v1/gc/widgets/$bot/embed").putString("fileName", "embed.json")
            .putString("appId", bot).build()
        val work = WorkManagerImpl.getInstance(context)
        val tasks = work.workTaskExecutor
        // Parameters are put together from WorkManagerImpl's parts so doWork can be called
        // directly without enqueuing. The two zeros are the run attempt count and the generation.
        val parameters = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            tasks.serialTaskExecutor, Dispatchers.IO, tasks, work.configuration.workerFactory,
            WorkProgressUpdater(work.workDatabase, tasks), WorkForegroundUpdater(work.workDatabase, work.processor, tasks))
        assertEquals(ListenableWorker.Result.success(), ZDDownloadWorker(context, parameters).doWork())
        assertTrue(File(context.filesDir, "$bot/embed.json").exists())
    }

    @Test
    fun showFlowsOffersTheFlowsAndStartsTheChosenOne() {
        // Two flows are offered, each with its own app id and title.
        val flows = listOf(ZFlow("org1", bot, domain, "Werkplaats"), ZFlow("org1", flow, domain, "Banden"))
        var chat = open { ZohoGC.showFlows(it, "Waarmee kunnen we helpen?", flows, "Assistent") }
        val store = ChatComponents.getChatDataStore(context)
        // The offer is stored as message id "1"; the wait ends once that message has four layouts.
        AppTestHost.waitUntil("the welcome with a button per flow") { io { store.findMessage("1") }?.layouts?.size == 4 }
        listed(chat, "the offer on the screen") { shown(chat) >= 1 }

        // Selection only marks the flow as chosen on message "1"; nothing is started until the
        // submit below.
        chat.onAction(ZDChatAction.CustomFlowSelection("CUSTOM_FLOW", "1", flow, false))
        AppTestHost.waitUntil("the flow chosen") { io { store.findMessage("1") }!!.chatLayouts.any { it.isSelected } }
        // A turn of the screen keeps the choice.
        chat = screens.last().recreate().get().supportFragmentManager.findFragmentByTag("chat") as GCChatFragment
        AppTestHost.waitUntil("the turned screen's chat") { chat.chatFragment != null }
        listed(chat, "the offer on the turned screen") { shown(chat) >= 1 }
        assertTrue(io { store.findMessage("1") }!!.chatLayouts.any { it.isSelected })
        // The submit starts a session of the chosen flow on the same screen.
        chat.onAction(ZDChatAction.CustomFlowSubmit("CUSTOM_FLOW", "1", flow, "org1", domain))
        AppTestHost.waitUntil("the chosen flow's welcome and question stored") { messages(flow).size == 2 }
        // The list must hold at least four rows: the offer together with what the chosen flow
        // added.
        listed(chat, "the choice and the flow's chat on the screen") { shown(chat) >= 4 }
        answer(chat, messages(flow)[1], "205/55 R16")
        // Five messages: the welcome, the question, the answer, the reply and the next question.
        AppTestHost.waitUntil("the answer and the next question") { messages(flow).size == 5 }
    }

    @Test
    fun whatTheUserTypesIsSentAndTheAnswerShown() {
        val chat = open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("the first question") { messages(bot).size == 2 }
        answer(chat, messages(bot)[1], "AB-123-C")
        AppTestHost.waitUntil("the answer and the next question") { messages(bot).size == 5 }
        // drop(2) skips the welcome and the first question, leaving the answer, the bot's reply
        // echoing the answer, and the next question.
        assertEquals(listOf("AB-123-C", "Dank u, we zoeken AB-123-C op.", "Stuur een foto van de schade."),
            messages(bot).drop(2).map { it.chat.message })
        listed(chat, "all on the screen") { shown(chat) >= 5 }
    }

    @Test
    fun aPickedAttachmentIsUploadedAndSent() {
        val chat = open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("the first question") { messages(bot).size == 2 }
        answer(chat, messages(bot)[1], "AB-123-C")
        AppTestHost.waitUntil("the photo question") { messages(bot).size == 5 }
        val question = messages(bot)[4]

        // The question's upload button opens the file chooser, where the photo is picked.
        val picked = File(context.filesDir, "schade.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        listed(chat, "the question's upload button") { row(chat, question)?.findViewById<View>(R.id.action_button)?.isShown == true }
        row(chat, question)!!.findViewById<View>(R.id.action_button).performClick()
        // AppTestHost.pickFile returns the picked file to the chooser the upload button opened.
        AppTestHost.pickFile(chat.requireActivity(), picked, null)
        // Submitting waits until the stored input contains an attachment id, that is, until the
        // upload has finished.
        submit(chat, question, "attachmentId")
        // Exactly one file reached the backend, with all 2048 bytes.
        assertEquals(2048, backend.store.table("files").single().get("size").asInt)
        // Eight messages: the five before, plus the sent attachment, its reply and the closing
        // text.
        AppTestHost.waitUntil("the sent photo, its answer and the closing text") { messages(bot).size == 8 }
        assertEquals("ATTACHMENT", messages(bot)[5].chat.type)
        assertEquals(listOf("Foto schade.jpg ontvangen.", "Dat was alles, een monteur neemt contact op."),
            messages(bot).drop(6).map { it.chat.message })
        // the answered question, redrawn with the chat, keeps its finished upload
        listed(chat, "the chat redrawn") { shown(chat) >= 8 }
        // After the list is redrawn, the question's stored input still holds the attachment id.
        assertEquals(true, input(question)?.contains("attachmentId"))
    }

    @Test
    fun imageCardsAreChosenInTheCarouselAndSent() {
        val chat = open { ZohoGC.showFlow(it, "org1", "gc-schade", domain) }
        AppTestHost.waitUntil("the first question") { messages("gc-schade").size == 2 }
        answer(chat, messages("gc-schade")[1], "AB-123-C")
        AppTestHost.waitUntil("the question with pictures") { messages("gc-schade").size == 5 }
        val question = messages("gc-schade")[4]
        // the question's pictures are the pages of its card's pager; a tap on one opens them in the carousel
        val cards = { (row(chat, question)?.findViewById<ViewPager2>(R.id.card_pager)?.getChildAt(0) as RecyclerView?) }
        listed(chat, "the first card with its picture") { cards()?.let { AppTestHost.row(it, "Kras") }?.findViewById<ImageView>(R.id.image)?.drawable != null }
        AppTestHost.row(cards()!!, "Kras")!!.performClick()
        // peek leaves the started-for-result entry in place; its Intent builds the carousel.
        val carousel = Robolectric.buildActivity(ZDCarouselActivity::class.java,
            shadowOf(chat.requireActivity()).peekNextStartedActivityForResult().intent).setup().get()
        val done = carousel.findViewById<Button>(R.id.done)
        // The Done label ends with the number of chosen cards in brackets.
        AppTestHost.waitUntil("the tapped card chosen") { done.isEnabled && done.text.endsWith("(1)") }

        // the next page's check box adds its choice, which Done learns at once
        carousel.findViewById<ViewPager>(R.id.pager).currentItem = 1
        val page = { carousel.supportFragmentManager.fragments.mapNotNull { it.view }.firstOrNull { it.findViewById<TextView>(R.id.description).text == "Deuk" } }
        AppTestHost.waitUntil("the page of Deuk") { page() != null }
        page()!!.findViewById<CheckBox>(R.id.checkbox).apply { isPressed = true; performClick() }
        AppTestHost.waitUntil("both chosen") { done.text.endsWith("(2)") }
        done.performClick()
        // AppTestHost.returnResult delivers the carousel's result to the chat screen.
        AppTestHost.returnResult(chat.requireActivity(), carousel)
        AppTestHost.waitUntil("the choices sent and answered") { messages("gc-schade").size == 8 }
        // Messages 6 and 7: the choices joined with ", " and the bot's reply.
        assertEquals(listOf("Kras, Deuk", "Dank u, we noteren: Kras, Deuk."), messages("gc-schade").drop(5).take(2).map { it.chat.message })
    }

    @Test
    fun sessionVariablesAndClearDataReachTheStoredSession() {
        // Set before the screen opens, so the new session is created with these variables.
        ZohoGC.setSessionVariables(bot, arrayListOf(hashMapOf<String, Any>("name" to "kenteken", "value" to "AB-123-C")))
        open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("the first question") { messages(bot).size == 2 }
        // The same row object is read again after the update, so the later check relies on the
        // store changing it in place.
        val session = backend.store.table("gc_sessions").single()
        assertEquals("AB-123-C", session.getAsJsonArray("variables")[0].asJsonObject.get("value").asString)

        val screen = screens[0].get()
        // The update goes through the open screen; the wait needs both the new value at the
        // backend and that screen finishing.
        ZohoGC.updateSessionVariables(screen, "org1", bot, domain, arrayListOf(hashMapOf<String, Any>("name" to "kenteken", "value" to "XY-987-Z")))
        AppTestHost.waitUntil("the new value at the session and the screen closed") {
            session.getAsJsonArray("variables")[0].asJsonObject.get("value").asString == "XY-987-Z" && screen.isFinishing
        }

        clearData(bot)
        // After clearing, no session is stored, so messages returns an empty list.
        assertEquals(emptyList<Message>(), messages(bot))
        open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("a new session with the welcome") { messages(bot).size == 2 }
        // Reopening after the clear creates a second session row instead of reusing the first.
        assertEquals(2, backend.store.table("gc_sessions").size)
    }

    @Test
    fun anAnswerTheServerRefusesIsMarkedFailed() {
        val chat = open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("the first question") { messages(bot).size == 2 }
        // The backend refuses this answer.
        answer(chat, messages(bot)[1], "geen kenteken!")
        AppTestHost.waitUntil("the refused answer marked failed") { messages(bot).any { it.chat.status == "ERROR" } }
        val refused = messages(bot).single { it.chat.status == "ERROR" }.chat
        // The refused message keeps the typed text in its typeObject JSON, while its message shows
        // the SDK's rendered SOMETHING_WENT_WRONG label.
        assertEquals("geen kenteken!", JSONObject(refused.typeObject).getString("message"))
        assertEquals(ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SOMETHING_WENT_WRONG), refused.message)
    }

    @Test
    fun theChatDatabaseKeepsTheMessagesAcrossAReopenedScreen() {
        val chat = open { ZohoGC.show(it, "org1", bot, domain) }
        AppTestHost.waitUntil("the first question") { messages(bot).size == 2 }
        answer(chat, messages(bot)[1], "AB-123-C")
        AppTestHost.waitUntil("the answer and the next question") { messages(bot).size == 5 }
        // Removed from screens here so stop does not destroy it again.
        screens.removeAt(0).pause().stop().destroy()

        val reopened = open { ZohoGC.show(it, "org1", bot, domain) }
        listed(reopened, "the kept chat on the screen") { shown(reopened) >= 5 }
        assertEquals(5, messages(bot).size)
        // The reopened screen reuses the stored session: still one session row and the same five
        // messages.
        assertEquals(1, backend.store.table("gc_sessions").size)
    }

    @Test
    fun aLocationPickedOnTheMapIsSentAsTheAnswer() {
        val chat = open { ZohoGC.showFlow(it, "org1", flow, domain) }
        AppTestHost.waitUntil("the first question") { messages(flow).size == 2 }
        answer(chat, messages(flow)[1], "205/55 R16")
        AppTestHost.waitUntil("the location question") { messages(flow).size == 5 }
        val question = messages(flow)[4]
        val screen = chat.requireActivity()
        listed(chat, "the question's location field") { row(chat, question)?.findViewById<TextView>(R.id.location)?.isEnabled == true }
        row(chat, question)!!.findViewById<TextView>(R.id.location).performClick()

        // The location field started the map screen; its Intent is taken from the chat activity's
        // shadow.
        val map = Robolectric.buildActivity(ZDMapActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        AppTestHost.waitUntil("the question on the map screen") { map.viewModel.messageLiveData.value != null }
        // Without Google Play services no map loads here; the location is the one a tap on it gives.
        map.viewModel.location = LatLng(52.37403, 4.88969)
        map.findViewById<View>(R.id.share_button).performClick()
        // Sharing finishes the map screen, which hands the location back to the question.
        assertEquals(true, map.isFinishing)
        submit(chat, question, "52.37403,4.88969")
        AppTestHost.waitUntil("the sent location and the answers") { messages(flow).size == 8 }
        // Index 6 is the bot's reply that follows the sent location at index 5.
        assertEquals("Dank u, de monteur komt naar 52.37403,4.88969.", messages(flow)[6].chat.message)
    }
}
