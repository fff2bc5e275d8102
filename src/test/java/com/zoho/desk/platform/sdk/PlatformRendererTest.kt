/*
 * Renders the screens of an inline JSON definition through the platform SDK under Robolectric,
 * with two hand-written binders giving the data. The data provider hands the SDK the definition's
 * bytes and picks a binder by screen id, the tickets binder for "tickets" and the home binder for
 * anything else. open initializes the SDK, asks its screen manager to launch a screen, builds the
 * activity from the intent that was recorded, then idles the main looper so rendering has finished
 * before views are read. Views are found by the hash code of their definition keys. After each
 * test the SDK instance for this app id is cleared.
 */
package com.zoho.desk.platform.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.zoho.desk.platform.binder.core.ZPBaseBinder
import com.zoho.desk.platform.binder.core.ZPListItemDataSource
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPScreen
import com.zoho.desk.platform.binder.core.ZPScreenDataSource
import com.zoho.desk.platform.binder.core.ZPScreenSegmentType
import com.zoho.desk.platform.binder.core.ZPUIState
import com.zoho.desk.platform.binder.core.ZPUIStateType
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.binder.core.handlers.ZPScreenHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.navigation.ZPlatformOnActionListener
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.util.ZPUIData
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformFragment
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment
import com.zoho.desk.platform.sdk.view.R
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The platform renderer draws the screens of a definition with the data its binders give: a
 * detail screen (text, image, button, a hidden label), a list screen that pages and one whose
 * list is empty, and a headless widget.
 */
@RunWith(RobolectricTestRunner::class)
class PlatformRendererTest {

    /**
     * Used both to fetch the SDK instance and to clear it after each test, so all tests share one
     * key.
     */
    private val appId = "platform-renderer-test"

    /**
     * Two screens and one UI state: home is a detail screen whose container holds a vertical stack
     * of title, logo, open and note, with a tap on open sending openTickets; tickets is a list
     * with 48-high rows of one subject label; the noData state shows the label empty. Each key's
     * hashCode becomes its view id.
     */
    private val definition = """
        {"screens": [
          {"rUid": "home", "uid": "home", "screenType": "detail", "segmentsList": [
            {"segmentType": "container", "patternsList": [
              {"key": "homeColumn", "itemType": "vStack", "itemsList": [
                {"key": "title", "itemType": "label"},
                {"key": "logo", "itemType": "imageView"},
                {"key": "open", "itemType": "button", "actionsList": [{"actionKey": "openTickets", "uiActionType": "tap"}]},
                {"key": "note", "itemType": "label"}
              ]}
            ]}
          ]},
          {"rUid": "tickets", "uid": "tickets", "screenType": "list", "segmentsList": [
            {"segmentType": "listItem", "patternsList": [
              {"key": "ticketRow", "itemType": "vStack", "itemSizeAttribute": {"height": {"value": 48}},
               "itemsList": [{"key": "subject", "itemType": "label"}]}
            ]}
          ]}
        ],
        "uiStates": [
          {"uiStateType": "noData", "patternsList": [{"key": "empty", "itemType": "label"}]}
        ]}
    """.trimIndent()

    /** The home screen's binder: the texts of its views, the actions it is given. */
    private class HomeBinder : ZPScreen {
        // Receives the action key of each action the screen performs, in order.
        val actions = mutableListOf<String>()
        // While true, note's isVisible is set false on each data pass, so it renders GONE.
        var noteHidden = true
        // Kept so a test can ask the screen to refresh.
        lateinit var handler: ZPScreenHandler

        override fun onScreenHandler(screenHandler: ZPScreenHandler) {
            handler = screenHandler
        }

        // Only the container segment is rendered.
        override fun doRender(render: (ZPScreenSegmentType) -> Unit) = render(ZPScreenSegmentType.CONTAINER)

        // Called for each key of the screen: logo gets no image, only its placeholder text CI,
        // which shows in the logo group's text view.
        override fun prepareScreenData(screenDataSource: ZPScreenDataSource) = screenDataSource.prepareData { key, item ->
            when (key) {
                "title" -> item.setData("Welcome to the workshop")
                "logo" -> item.setImageData(placeHolderText = "CI")
                "open" -> item.setData("Open tickets")
                "note" -> item.isVisible = !noteHidden
            }
        }

        override fun doPerform(actionHandler: ZPActionHandler) {
            actions += actionHandler.actionKey
        }
    }

    /** The tickets list's binder: its rows, a page of 20 more at each loadMore. */
    private class TicketsBinder(count: Int) : ZPScreen, ZPListView {
        /**
         * Rows are named from 1: a binder of 30 holds Ticket 1 to Ticket 30.
         */
        val subjects = MutableList(count) { "Ticket ${it + 1}" }
        /**
         * Receives the position of each loadMore call.
         */
        val loadMoreAt = mutableListOf<Int>()

        override fun onScreenHandler(screenHandler: ZPScreenHandler) {
            // An empty binder asks for the no-data state as soon as it is handed its screen
            // handler.
            if (subjects.isEmpty()) screenHandler.setUIState(ZPUIState.Show(ZPUIStateType.NO_DATA))
        }

        override fun doRender(render: (ZPScreenSegmentType) -> Unit) = render(ZPScreenSegmentType.CONTAINER)

        override fun getItemCount() = subjects.size

        override fun getLoadMoreIntervalCount() = 5

        override fun prepareListViewData(listDataSource: ZPListItemDataSource) = listDataSource.prepareData { key, item ->
            if (key == "subject") item.setData(subjects[listDataSource.position])
        }

        /**
         * Appends 20 rows and reports success at once: from 30 rows, Ticket 31 to Ticket 50 are
         * added, giving 50.
         */
        override fun loadMore(position: Int, onComplete: (Boolean) -> Unit) {
            loadMoreAt += position
            repeat(20) { subjects += "Ticket ${subjects.size + 1}" }
            onComplete(true)
        }

        /**
         * Fills the no-data state's empty label with the message the empty-list test expects.
         */
        override fun prepareUIStateData(type: ZPUIStateType, prepareDataItem: ((String, ZPDataItem) -> Unit) -> Unit) =
            prepareDataItem { key, item -> if (key == "empty") item.setData("No tickets yet") }
    }

    /**
     * One home binder serves every open of a test, so actions and the handler stay readable after
     * rendering.
     */
    private val home = HomeBinder()
    /**
     * A var so a test can swap in another binder before open; onCreateBinder reads it when the
     * screen is created.
     */
    private var tickets = TicketsBinder(30)

    private val dataProvider = object : ZPlatformDataProvider {
        // Succeeds synchronously with the definition's bytes and never calls onFail.
        override fun getUIData(onSuccess: (ZPUIData) -> Unit, onFail: () -> Unit) =
            onSuccess(ZPUIData.ByteArray(definition.toByteArray()))

        override fun onCreateBinder(
            screenRId: String,
            screenType: ZPlatformUIProtoConstants.ZPScreenType,
            module: String,
            arguments: Bundle?
        ): ZPBaseBinder = if (screenRId == "tickets") tickets else home
    }

    /**
     * Resets the SDK for this app id so the next test initializes it again.
     */
    @After
    fun clear() = ZPlatformSDK.getInstance(appId).clear(RuntimeEnvironment.getApplication())

    /**
     * Runs all tasks queued on the main looper, letting posted rendering and click handling
     * finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Initializes the SDK and opens the screen in ZPlatformMainActivity, as screenManager.launchScreen does. */
    @Suppress("UNCHECKED_CAST")
    private fun open(screenId: String): Activity {
        val sdk = ZPlatformSDK.getInstance(appId)
        sdk.initialize(dataProvider)
        val launcher = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        sdk.screenManager.launchScreen(launcher, screenId, null)
        // Under Robolectric the launch only records an intent; its target class is read and built
        // here with the same intent.
        val intent = shadowOf(launcher).nextStartedActivity
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Without this idle, rendering posted to the main looper has not run when the test reads
        // views.
        idle()
        return activity
    }

    /**
     * The rendered screen sits in the activity's fragment wrapper as a ScreenFragment.
     */
    private fun Activity.screen(): ScreenFragment =
        (this as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.fragment_wrapper) as ScreenFragment

    /**
     * Fails with a null-pointer exception when no view has the id.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (visibility == View.VISIBLE) listOf(text.toString()) else emptyList()
        is ViewGroup -> if (visibility == View.VISIBLE) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()
        else -> emptyList()
    }

    @Test
    fun mainActivityRendersTheScreenWithTheBindersData() {
        val activity = open("home")
        // The launched activity class is checked by name.
        assertEquals("com.zoho.desk.platform.sdk.ZPlatformMainActivity", activity.javaClass.name)
        val root = activity.screen().requireView()
        assertEquals("Welcome to the workshop", root.find<TextView>("title".hashCode()).text.toString())
        assertEquals("Open tickets", root.find<Button>("open".hashCode()).text.toString())
        val logo = root.find<ViewGroup>("logo".hashCode())
        assertEquals("CI", logo.find<TextView>(R.id.z_platform_text_view).text.toString())
        // The note's visibility comes from noteHidden, true here.
        assertEquals(View.GONE, root.find<View>("note".hashCode()).visibility)
    }

    @Test
    fun aButtonsActionReachesTheBinder() {
        val root = open("home").screen().requireView()
        root.find<Button>("open".hashCode()).performClick()
        idle()
        // One tap gives exactly one action, the key named in the definition.
        assertEquals(listOf("openTickets"), home.actions)
    }

    @Test
    fun anActionTheListenerTakesIsPerformedThroughItsHandler() {
        val screen = open("home").screen()
        val performed = mutableListOf<String>()
        // Collection starts before the click so the event is not missed; each event's first
        // element holds the action handler.
        screen.lifecycleScope.launch { screen.viewModel._actionEvent.collect { performed += it.first.actionKey } }
        screen.actionListener = object : ZPlatformOnActionListener {
            // Returning true after calling perform means the action reaches the view model's event
            // stream through its handler.
            override fun onZPlatformAction(screenRUid: String, actionHandler: ZPActionHandler) = true.also { actionHandler.perform() }
        }
        screen.requireView().find<Button>("open".hashCode()).performClick()
        idle()
        assertEquals(listOf("openTickets"), performed)
    }

    @Test
    fun aHiddenComponentStaysHiddenAfterARefresh() {
        val root = open("home").screen().requireView()
        // Refresh runs the data pass again; noteHidden is still true, so note must stay GONE while
        // the title keeps its text.
        home.handler.refresh()
        idle()
        assertEquals(View.GONE, root.find<View>("note".hashCode()).visibility)
        assertEquals("Welcome to the workshop", root.find<TextView>("title".hashCode()).text.toString())
    }

    @Test
    fun theListShowsItsRowsAndLoadsMoreWhenScrolled() {
        val root = open("tickets").screen().requireView()
        val list = root.find<RecyclerView>("ticketsZ_PLATFORM_RECYCLER_VIEW".hashCode())
        assertNotNull(list)
        assertEquals(30, list.adapter!!.itemCount)
        assertTrue(list.texts().contains("Ticket 1"))
        // 10,000 pixels is far past 30 rows of 48, so the list reaches its last row and asks for
        // more.
        list.scrollBy(0, 10_000)
        idle()
        // Exactly one loadMore, at position 30, the count before the page was added.
        assertEquals(listOf(30), tickets.loadMoreAt)
        // 30 rows plus the page of 20.
        assertEquals(50, list.adapter!!.itemCount)
    }

    @Test
    fun aListWithNoItemsShowsItsEmptyState() {
        // Set before open because the binder is taken when the screen is created.
        tickets = TicketsBinder(0)
        val screen = open("tickets").screen()
        val emptyState = screen.requireView().find<FrameLayout>(R.id.z_platform_ui_state_wrapper)
        assertEquals(View.VISIBLE, emptyState.visibility)
        // Only the state's label text shows.
        assertEquals(listOf("No tickets yet"), emptyState.texts())
    }

    @Test
    fun theHeadlessManagerGivesAWidgetAndClearResetsTheSdk() {
        val sdk = ZPlatformSDK.getInstance(appId)
        sdk.initialize(dataProvider)
        // The headless manager gives a fragment for the home screen's container segment, with no
        // activity of its own.
        val widget = sdk.headlessManager!!.prepareHeadless(
            "home", ZPlatformUIProtoConstants.ZPSegmentType.container
        ) as PlatformFragment
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The host gets an AppCompat theme before the widget's views are inflated in it.
        host.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        // commitNow adds the fragment synchronously, so its view exists after the idle.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, widget).commitNow()
        idle()
        assertTrue(widget.requireView().texts().contains("Welcome to the workshop"))

        val configuration = ZPlatformSDK.getConfiguration(appId)
        sdk.clear(RuntimeEnvironment.getApplication())
        // After clear, getInstance for the same app id returns a new SDK object, while the
        // configuration fetched before is still the same object.
        assertNotSame(sdk, ZPlatformSDK.getInstance(appId))
        assertSame(configuration, ZPlatformSDK.getConfiguration(appId))
    }
}
