/*
 * Drives the help-desk portal under Robolectric against a local backend server. Each test logs in,
 * opens the portal's home from the dashboard menu, then polls the rendered rows, finding views by
 * the hash code of their string keys. setUp clears the portal's cached singletons by reflection
 * and clears the renderer's SDK, so no widget or article fetched by an earlier test is reused.
 * Tests change the backend's store before or after opening the home: clearing widgets, deleting an
 * article or setting a failure flag chooses the path the portal takes. Lists are read only after
 * AppTestHost.row has laid them out, and only visible TextViews count.
 */
package com.zoho.desk.asap

import android.app.Activity
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dev.claireit.claireitdev.AppTestHost
import com.dev.claireit.claireitdev.R
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.asap_community.localdata.DeskCommunityDatabase
import com.zoho.desk.asap.asap_community.repositorys.CommunityAPIRepo
import com.zoho.desk.asap.common.activities.ZDPBaseActivity
import com.zoho.desk.asap.common.utils.ZDPAttachmentUtil
import com.zoho.desk.asap.common.utils.ZipAttachmentsTask
import com.zoho.desk.asap.kb.localdata.DeskKBDatabase
import com.zoho.desk.asap.kb.repositorys.KBAPIRepo
import com.zoho.desk.asap.kb.utils.KBUtils
import com.zoho.desk.asap.livechat.util.AsapHookManager
import com.zoho.desk.asap.localdata.ZDPHomeDatabase
import com.zoho.desk.platform.sdk.ZPlatformSDK
import com.zoho.gc.ZohoGC
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.gc.gc_base.ZInternalUtil.ZDServiceType
import com.zoho.im.chat.GCChatActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The help-desk portal's home from the app's support entry: ZDPortalHome.show opens ZDPBaseActivity,
 * whose home lists the portal's widgets (ZDPHomeDataRepo, KBAPIRepo, the backend stand-in's
 * help-desk routes); an article of a widget opens and is read aloud (TextToSpeechImpl), Back returns
 * to the home, a deleted one shows its error state; a home whose widgets cannot be fetched shows the
 * portal's default cards; the Community card opens the community's dashboard
 * (CommunityDashboardBinder), whose categories open their followers (CategoryFollowersBinder); a
 * topic widget's "show more" lists the topics; the chat cards open the chats of the portal's bots
 * (ZDPortalLiveChat, DeskChatInterfaceImpl), whose hooks (AsapHookManager) hand them the portal
 * user's token.
 */
@RunWith(RobolectricTestRunner::class)
class PortalHomeTest {
    /**
     * Started in setUp for each test and shut down last in tearDown; tests read and edit its store
     * to shape what the portal fetches.
     */
    private lateinit var backend: BackendServer
    private val app = RuntimeEnvironment.getApplication()

    /** The app id of the portal's renderer (ZDPBaseActivity.appId). */
    private val appId by lazy { Robolectric.buildActivity(ZDPBaseActivity::class.java).get().appId }

    /**
     * Each listed class's static singleton field is set to null, so the portal's stores and
     * repositories start empty for this test.
     */
    @Before
    fun setUp() {
        AppTestHost.startWorkManager(app)
        backend = AppTestHost.startBackend()
        // the portal's stores live as long as the app; each test is a new app
        listOf(KBAPIRepo::class.java, ZDPHomeDatabase::class.java, DeskKBDatabase::class.java, DeskCommunityDatabase::class.java,
            CommunityAPIRepo::class.java, KBUtils::class.java, Class.forName("com.zoho.desk.asap.repositorys.ZDPHomeDataRepo")).forEach { type ->
            type.declaredFields.filter { it.name == "instance" || it.name == "INSTANCE" }.forEach {
                // Both names are matched because a Java singleton commonly uses instance while a
                // Kotlin object's field is INSTANCE; making the field accessible lets private
                // statics be written.
                it.isAccessible = true
                // The receiver is null because the fields are static.
                it.set(null, null)
            }
        }
        // Reading appId the first time builds a ZDPBaseActivity without running its lifecycle,
        // only to read the id under which the SDK instance is cleared.
        ZPlatformSDK.getInstance(appId).clear(app)
        // Clears the shadow's record of the last engine, so getLastTextToSpeechInstance in the
        // article test returns the one this test created.
        ShadowTextToSpeech.reset()
    }

    @After
    fun tearDown() {
        ZPlatformSDK.getInstance(appId).clear(app)
        // the group chat's stores outlive a test: its card's chat is cleared
        var cleared = false
        // Clearing is asynchronous: onSuccess sets the flag, and onFailed leaves it unset, so the
        // wait below is not satisfied on failure.
        ZohoGC.clearData(app, "7301000000000101", object : ZDChatCallback.ZDClearDataCallback {
            override fun onSuccess() { cleared = true }
            override fun onFailed(exception: Exception) {}
        })
        AppTestHost.waitUntil("the group chat cleared") { cleared }
        // Shut down only after the chat's data has been cleared.
        backend.shutdown()
    }

    /** Logs in, picks the support entry of the dashboard's menu and returns the portal's activity. */
    private fun openHome(): ZDPBaseActivity {
        val dashboard = AppTestHost.logIn("monteur@vandijk.test", "Monteur#2024")
        // Fires the support item of the logged-in dashboard's menu, which starts the portal; next
        // then returns the activity that was started.
        shadowOf(dashboard).clickMenuItem(R.id.action_ticket)
        return AppTestHost.next(dashboard, ZDPBaseActivity::class.java)
    }

    /**
     * Renderer view ids are the hash codes of a screen key plus this suffix; the result is null
     * while the home has not been drawn yet.
     */
    private fun ZDPBaseActivity.homeList(): RecyclerView? =
        findViewById("ASAPHomeWithHeaderScreenZ_PLATFORM_RECYCLER_VIEW".hashCode())

    /**
     * Walks the tree depth first and collects the text of each visible TextView, buttons included;
     * an INVISIBLE or GONE group drops its whole subtree.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (visibility == View.VISIBLE) listOf(text.toString()) else emptyList()
        is ViewGroup -> if (visibility == View.VISIBLE) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()
        else -> emptyList()
    }

    /** The texts a chat screen shows, laid out on a tall screen. */
    private fun Activity.shownTexts(): List<String> = window.decorView.apply {
        // A RecyclerView has children only for rows it has laid out, so measuring the window
        // exactly at 1080 by 4000 lets far more rows exist before texts() walks it.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }.texts()

    /** The texts of the home's rows, after laying the list out. */
    private fun ZDPBaseActivity.homeTexts(): List<String> = listTexts("ASAPHomeWithHeaderScreen")

    /** The texts of a list's rows (the list of a screen or a view, by its key), after laying it out. */
    private fun ZDPBaseActivity.listTexts(key: String): List<String> {
        // Returns an empty list while the list is absent, so a wait keeps polling instead of
        // failing.
        val list = findViewById<RecyclerView>((key + "Z_PLATFORM_RECYCLER_VIEW").hashCode()) ?: return emptyList()
        // AppTestHost.row is called only for laying the list out; its result is dropped, and the
        // NUL character is a text no row is expected to show.
        AppTestHost.row(list, "\u0000")
        // Labels whose text was never set count as empty and are dropped.
        return list.texts().filter { it.isNotEmpty() }
    }

    /** Opens the community's dashboard with the home's Community card. */
    private fun openCommunity(): ZDPBaseActivity {
        // With no widgets stored the home falls back to its cards, one of them Community.
        backend.store.table("desk_widgets").clear()
        val home = openHome()
        AppTestHost.waitUntil("the cards") { home.homeTexts().contains("Community") }
        // The dashboard opens in the same activity, so the home activity is returned and later
        // queries run against it.
        AppTestHost.row(home.homeList()!!, "Community").findViewById<View>("cardCell".hashCode())!!.performClick()
        return home
    }

    /** The shown text of a view of the screen (by its key), or null. */
    private fun ZDPBaseActivity.shown(key: String): String? =
        findViewById<TextView>(key.hashCode())?.takeIf { it.isShown }?.text?.toString()

    @Test
    fun theSupportEntryOpensTheHomeWithThePortalsWidgets() {
        val home = openHome()
        // Waits for the last widget's header, then compares the first 13 non-empty texts in order:
        // two article widgets of four titles each and the topics widget with two topics.
        AppTestHost.waitUntil("the widgets") { home.homeTexts().contains("Community topics") }
        assertEquals(
            listOf(
                "Recent articles", "An upload error", "Picking up a key at the key locker", "Running a car check", "Logging in to the workshop app",
                "Popular articles", "Running a car check", "An upload error", "Logging in to the workshop app", "Picking up a key at the key locker",
                "Community topics", "Torque settings for alloy wheels", "New checklist for electric cars"
            ),
            home.homeTexts().filter { it.isNotEmpty() }.take(13)
        )
    }

    @Test
    fun anArticleOfAWidgetOpensAndIsReadAloud() {
        val home = openHome()
        AppTestHost.waitUntil("the widgets") { home.homeTexts().contains("An upload error") }
        val row = AppTestHost.row(home.homeList()!!, "An upload error")
        // Tapping the description of the article's row opens the article inside the home activity.
        row.findViewById<View>("zparticledescription".hashCode())!!.performClick()

        val title = { home.findViewById<TextView>("zpArticleTitle".hashCode())?.text?.toString() }
        AppTestHost.waitUntil("the article") { title() == "An upload error" }
        val content = home.findViewById<TextView>("zpArticleContent".hashCode())!!
        assertEquals("Tap send to support. The support desk gets the error.", content.text.toString())

        home.findViewById<View>("zpTtsListenLabel".hashCode())!!.performClick()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // If nothing has been spoken yet the test calls the engine's init listener with SUCCESS
        // itself; the check avoids a second init when speech already started.
        if (shadowOf(tts).spokenTextList.isEmpty()) shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        AppTestHost.waitUntil("the article read aloud") { shadowOf(tts).spokenTextList.size == 3 }
        // The title is spoken first, then the content one sentence at a time: "Tap send to
        // support." and "The support desk gets the error." make three items in all.
        assertEquals(listOf("An upload error", "Tap send to support.", "The support desk gets the error."), shadowOf(tts).spokenTextList)
        // Once speech starts the player replaces the listen button.
        AppTestHost.waitUntil("the player") { home.findViewById<View>("zpPlayButtonHolder".hashCode())!!.visibility == View.VISIBLE }
        assertEquals(View.GONE, home.findViewById<View>("zpListenButtonHolder".hashCode())!!.visibility)

        // pause: the speech stops
        home.findViewById<View>("zpPlayPause".hashCode())!!.performClick()
        // Pausing calls stop on the engine, which the shadow records.
        AppTestHost.waitUntil("the pause") { shadowOf(tts).isStopped }
    }

    @Test
    fun backFromAnArticleShowsTheHome() {
        val home = openHome()
        AppTestHost.waitUntil("the widgets") { home.homeTexts().contains("An upload error") }
        AppTestHost.row(home.homeList()!!, "An upload error").findViewById<View>("zparticledescription".hashCode())!!.performClick()
        AppTestHost.waitUntil("the article") { home.shown("zpArticleTitle") == "An upload error" }

        // The first Back only leaves the article and keeps the activity; the second one, on the
        // home, finishes it.
        home.onBackPressed()
        AppTestHost.waitUntil("the home") { home.homeTexts().contains("Community topics") }
        assertNull(home.shown("zpArticleTitle"))
        assertFalse(home.isFinishing)
        // Back on the home closes the portal
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun aDeletedArticleShowsItsErrorState() {
        val home = openHome()
        AppTestHost.waitUntil("the widgets") { home.homeTexts().contains("An upload error") }
        // The row is already listed, so its tap asks for an article the backend no longer holds.
        backend.store.table("desk_kb_articles").removeIf { it["title"].asString == "An upload error" }
        AppTestHost.row(home.homeList()!!, "An upload error").findViewById<View>("zparticledescription".hashCode())!!.performClick()
        AppTestHost.waitUntil("the error state") { home.shown("zpErrorTitle") == "This could not be loaded" }
    }

    @Test
    fun theCommunityCardOpensTheDashboardWithTheBackendsTopics() {
        val home = openCommunity()
        // the community's landing page is not its categories: its tabs show
        AppTestHost.waitUntil("the tabs") { home.shown("communityTopicListScreen") == "Recent" }
        assertEquals("Categories", home.shown("categories"))
        home.findViewById<View>("communityTopicListScreen".hashCode())!!.performClick()
        val subjects = listOf("Torque settings for alloy wheels", "New checklist for electric cars", "Charging cable left in the car",
            "Tyre pressure after a swap", "High-voltage safety training", "Storing winter tyres")
        // Equality with the list means all six topics must show, in this order and with nothing
        // else.
        AppTestHost.waitUntil("the topics") { home.listTexts("community-TabViewPagingLayout") == subjects }
    }

    @Test
    fun aCategorysFollowersOpenFromTheDashboard() {
        val home = openCommunity()
        // Waits for the category's row in the tab's list, then taps its followers view.
        val followersOf = { category: String ->
            AppTestHost.waitUntil("the categories") { home.listTexts("community-TabViewPagingLayout").contains(category) }
            val list = home.findViewById<RecyclerView>("community-TabViewPagingLayoutZ_PLATFORM_RECYCLER_VIEW".hashCode())
            AppTestHost.row(list, category).findViewById<View>("communityCategoryFollowers".hashCode())!!.performClick()
        }
        followersOf("Wheels and tyres")
        AppTestHost.waitUntil("the followers") { home.listTexts("communityCategoryFollowersScreen") == listOf("Piet Jansen", "Sanne de Vries") }

        // a category nobody follows says so
        home.onBackPressed()
        followersOf("Electric cars")
        AppTestHost.waitUntil("no followers") { home.shown("zpErrorTitle") == "No followers yet" }
    }

    @Test
    fun aTopicWidgetsShowMoreListsItsTopics() {
        val home = openHome()
        AppTestHost.waitUntil("the widgets") { home.homeTexts().contains("Show more") }
        (AppTestHost.row(home.homeList()!!, "Show more").findViewById<ViewGroup>("zpShowMoreLabel".hashCode())!!.getChildAt(0)).performClick()
        // Six topics, with the last one checked, show that the whole list was loaded.
        AppTestHost.waitUntil("the topics") { home.listTexts("communityTagsTopicListScreen").size == 6 }
        assertEquals("Storing winter tyres", home.listTexts("communityTagsTopicListScreen").last())
    }

    @Test
    fun aHomeWhoseWidgetsCannotBeFetchedShowsTheDefaultCards() {
        // The flag makes the backend fail the widgets request, so the home shows its default
        // cards.
        backend.store.settings().addProperty("desk_widgets_fail", true)
        val home = openHome()
        AppTestHost.waitUntil("the cards") { home.homeTexts().contains("Solutions") }
        val texts = home.homeTexts()
        // On failure the message prints the texts that were shown; submitTicket is the card's text
        // as rendered.
        assertTrue(texts.toString(), texts.containsAll(listOf("Solutions", "Community", "submitTicket")))
        assertTrue(texts.none { it == "Recent articles" })
        assertNull(backend.store.table("desk_widgets").firstOrNull { it.has("shown") })
    }

    @Test
    fun theChatCardsOpenTheChatsOfThePortalsBots() {
        backend.store.table("desk_widgets").clear()
        val home = openHome()
        AppTestHost.waitUntil("the chat cards") { home.homeTexts().containsAll(listOf("gc", "answerBot", "zbm")) }
        // Maps each bot's kind, which is also its card's text, to the bot id the chat is expected
        // to receive.
        val bots = backend.store.table("desk_chat_bots").associate { it["kind"].asString to it["botId"].asString }
        // Each card is paired with its service type: gc with GC, answerBot with ZIA, zbm with
        // ASAP.
        for ((card, kind) in listOf("gc" to ZDServiceType.GC, "answerBot" to ZDServiceType.ZIA, "zbm" to ZDServiceType.ASAP)) {
            AppTestHost.row(home.homeList()!!, card).findViewById<View>("zpCardButton".hashCode())!!.performClick()
            // nextStartedActivity takes the intent off the shadow's queue, so each pass of the
            // loop reads its own card's intent.
            val chat = shadowOf(home).nextStartedActivity
            assertEquals(GCChatActivity::class.java.name, chat.component!!.className)
            assertEquals(bots[card], chat.getStringExtra("botId"))
            assertEquals("20066420619", chat.getStringExtra("orgId"))
            assertEquals(BackendServer.CHATS_URL, chat.getStringExtra("domain"))
            // serviceMap, keyed by bot id, must hold this card's service type once the card has
            // been tapped.
            assertEquals(kind, ZInternalUtil.serviceMap[bots[card]])
            if (card == "gc") {
                // the portal's group-chat bot starts a session on the chats' server: its welcome and question
                val screen = Robolectric.buildActivity(GCChatActivity::class.java, chat).setup()
                AppTestHost.waitUntilListed("the group chat's welcome and question", { screen.get().findViewById(com.zoho.desk.conversation.R.id.chat_list) }) {
                    screen.get().shownTexts().containsAll(listOf("Welcome to the workshop chat.", "Which car is it about? Type its licence plate."))
                }
                // The screen is taken through its lifecycle to destroy before the next card is
                // tapped.
                screen.pause().stop().destroy()
            }
        }

        // the answer bot's chat gets the portal user's token through its token hook
        var token: String? = null
        // The hook registered for the answer bot's id is called with a callback; goAsGuest sets a
        // marker text, so only a received token equals the stored one.
        ZInternalUtil.tokenHookMap[bots["answerBot"]]!!.invoke(object : ZDChatCallback.ZDTokenHook {
            override fun onTokenReceived(received: String) { token = received }
            override fun goAsGuest() { token = "guest" }
            override fun onFailed(exception: Exception) {}
        })
        AppTestHost.waitUntil("the token") { token != null }
        // The expected token is the access token the portal saved in its shared preferences.
        assertEquals(app.getSharedPreferences("desk_portal", 0).getString("access_token", null), token)
    }

    @Test
    fun aFailedTokenFetchTellsTheHook() {
        var failure: Exception? = null
        // The adapter turns a portal exception into the hook's onFailed, carrying its message
        // through.
        AsapHookManager.AsapHookRegistrar.TokenCallbackAdapter(object : ZDChatCallback.ZDTokenHook {
            override fun onTokenReceived(token: String) {}
            override fun goAsGuest() {}
            override fun onFailed(exception: Exception) { failure = exception }
        }).onException(ZDPortalException(101, "no network"))
        assertEquals("no network", failure?.message)
    }

    @Test
    fun zippingAMissingAttachmentFailsWithoutCompleting() {
        // The listed file is never written, so zipping reads a path that does not exist.
        val files = ZDPAttachmentUtil(ZDPAttachmentUtil.DeskFileHandler(app), listOf(File(app.filesDir, "1_gone.pdf").path))
        var completed = false
        var zipped: Result<Unit>? = null
        // off the main thread, whose looper runs the completion
        Thread {
            zipped = runCatching { runBlocking { ZipAttachmentsTask(files, Uri.fromFile(File(app.filesDir, "attachments.zip"))) { completed = true }.zipAttachments() } }
        }.start()
        AppTestHost.waitUntil("the zip") { zipped != null }
        assertTrue(zipped!!.isFailure)
        // The failure surfaces as an exception from zipAttachments, and the completion callback is
        // never run.
        assertFalse(completed)
    }

    @Test
    fun theAnswerBotsArticleOpensInThePortal() {
        backend.store.table("desk_widgets").clear()
        // Clears the answer bot's stored chat so its welcome is shown again.
        com.zoho.answerbot.AnswerBotTest.clearBot(app, "7301000000000202")
        val home = openHome()
        AppTestHost.waitUntil("the answer bot's card") { home.homeTexts().contains("answerBot") }
        // Taps the answer bot's card and returns the chat screen it starts.
        val open = {
            AppTestHost.row(home.homeList()!!, "answerBot").findViewById<View>("zpCardButton".hashCode())!!.performClick()
            AppTestHost.next(home, GCChatActivity::class.java)
        }
        var chat = open()
        AppTestHost.waitUntil("the bot's welcome") { chat.shownTexts().contains("Hello! Ask me about the workshop app.") }
        chat.findViewById<android.widget.EditText>(com.zoho.im.chat.R.id.chat_box).setText("How do I pick up a key?")
        chat.findViewById<View>(com.zoho.im.chat.R.id.send_button).performClick()

        // the portal user asks on the bot's signed-in routes; the article opens in the portal
        val link = BackendServer.CHATS_URL + "portal/kb/articles/103"
        // Waits until the bot's reply holds the article's link.
        com.zoho.answerbot.AnswerBotTest.waitForReply(app, backend, "7301000000000202", link)
        // The chat is opened again and the link is looked for on the new screen.
        chat = open()
        AppTestHost.waitUntil("the article") { chat.shownTexts().contains(link) }
        AppTestHost.row(chat.findViewById(com.zoho.desk.conversation.R.id.chat_list), link).findViewById<View>(com.zoho.desk.conversation.R.id.holder).performClick()
        val article = shadowOf(chat).nextStartedActivity
        assertEquals(ZDPBaseActivity::class.java.name, article.component!!.className)
        // The article is opened by the link's last path segment as its permalink.
        assertEquals("103", article.getStringExtra("kbPermaLink"))
        // The single bot session belongs to the signed-in end user, not a guest.
        assertEquals("END_USER", backend.store.table("answer_bot_sessions").single()["user"].asJsonObject["type"].asString)
    }
}
