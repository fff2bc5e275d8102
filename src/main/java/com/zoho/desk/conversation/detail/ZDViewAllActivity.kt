/*
 * Displays one chat message's layouts as a full-screen list that can be searched, with a themed
 * toolbar and a title showing the item counts. A ChatDetailViewModel loads the message named by
 * the "messageId" intent extra and publishes two LiveData streams: the full message, shown only
 * while the search query is empty, and the filtered message, shown for search results. Each
 * keystroke in the SearchView sends the lowercased text to searchMessages, and button selections
 * from the adapter go to updateButtonSelection. Every emission wraps the message in
 * NewChatModel.OutMessage, copies the clickable flag onto it, submits it to the adapter and
 * refreshes the title through updateSelectionText.
 */
package com.zoho.desk.conversation.detail

import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.adapter.ZDNewColumnAdapter
import com.zoho.desk.conversation.chat.database.NewChatDataStoreFactory
import com.zoho.desk.conversation.chat.holder.columnholder.ColumnCardViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.MediaChoiceViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.SelectionItemHolder
import com.zoho.desk.conversation.chat.holder.columnholder.SelectionMessageHolder
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.desk.conversation.util.ZDUtil
import com.zoho.gc.gc_base.ZDTheme
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum
import com.zoho.gc.gc_base.ZInternalUtil
import org.json.JSONObject

class ZDViewAllActivity : AppCompatActivity(),SearchView.OnQueryTextListener {
    /**
     * Read from the "isClickable" extra in onCreate and copied onto every OutMessage before it is
     * submitted. It stays false when the extra is missing.
     */
    private var clickable: Boolean = false

    /**
     * Lazy, so the data store and factory are built on first access. That happens in onCreate
     * after super.onCreate, when the view model is first read for the search query.
     */
    private val chatStore by lazy {
        ChatDetailViewModelFactory(NewChatDataStoreFactory.create(this@ZDViewAllActivity))
    }

    /**
     * Scoped to this activity through ViewModelProvider, so the view model and its searchQuery
     * outlive configuration changes. This lets the query text be restored into the search field.
     */
    private val viewModel by lazy { ViewModelProvider(this@ZDViewAllActivity, chatStore).get(ChatDetailViewModel::class.java) }
    /**
     * Placeholder built in light mode. onCreate replaces it with
     * ZInternalUtil.currentThemeBuilder, and only its colorPrimary is read, for the toolbar.
     */
    private var theme = ZDTheme.Builder(false).build()

    private val columnAdapter =
        ZDNewColumnAdapter(
            object : ZDChatActionsInterface {
                // Only ButtonSelection actions reach the view model. Every other action type is
                // dropped.
                override fun onAction(chatAction: ZDChatAction) {
                    when (chatAction) {
                        is ZDChatAction.ButtonSelection -> viewModel.updateButtonSelection(
                            chatAction
                        )
                        else -> Unit
                    }
                }

                // No-op, so the callback passed in is never called from this screen.
                override fun onDataFetch(
                    chatQuery: ZDChatQuery,
                    callback: (ZDChatData) -> Unit
                ) = Unit

                // Maps the four outgoing item types to their detail layouts. Card, image, audio
                // and video each get a dedicated holder, and any other view type returns null.
                override fun getCustomHolder(
                    parent: ViewGroup,
                    viewType: Int,
                    actionListeners: ZDChatActionsInterface
                ): RecyclerView.ViewHolder? {
                    val inflater = LayoutInflater.from(parent.context)
                    return when (viewType) {
                        ZDNewColumnAdapter.OUT_CARD_ITEM -> ColumnCardViewHolder(
                            inflater.inflate(
                                R.layout.gc_card_detail_list, parent, false
                            ), actionListeners
                        )
                        ZDNewColumnAdapter.OUT_MEDIA_ITEM -> SelectionItemHolder(
                            inflater.inflate(
                                R.layout.zd_detail_image_item, parent, false
                            ), actionListeners
                        )
                        ZDNewColumnAdapter.OUT_AUDIO_ITEM -> {
                            MediaChoiceViewHolder(
                                inflater.inflate(R.layout.zd_detail_audio_item, parent, false),
                                actionListeners
                            )
                        }
                        ZDNewColumnAdapter.OUT_VIDEO_ITEM -> SelectionMessageHolder(
                            inflater.inflate(
                                R.layout.zd_detail_video_item, parent, false
                            ), actionListeners
                        )
                        else -> null
                    }
                }
            }, true
        )


    override fun onCreate(savedInstanceState: Bundle?) {
        // Stores the night bits of the current uiMode before the theme builder and the ZDThemeUtil
        // colors below are read.
        ZInternalUtil.setNightModeFlags(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        theme = ZInternalUtil.currentThemeBuilder
        ZDUIUtil.setStatusBarColorAndAppearance(
            this@ZDViewAllActivity,
            ZDThemeUtil.getColor(ZDColorEnum.COLOR_PRIMARY_DARK),
            false
        )
        // The status bar is colored before super.onCreate and the content view are set.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_all)
        val toolBar = findViewById<MaterialToolbar>(R.id.desk_toolbar)
        toolBar.setBackgroundColor(ZDThemeUtil.getColor(ZDColorEnum.COLOR_PRIMARY))

        // If the window already supplies an action bar, it gets the back icon and label through
        // ZDUtil and the layout toolbar is hidden. Otherwise the layout toolbar becomes the action
        // bar. AppCompat's setSupportActionBar throws when a window-decor action bar already
        // exists, which is why the two cases are kept apart.
        if (supportActionBar != null) {
            ZDUtil.setActionBarIcon(
                R.drawable.zd_baseline_arrow_back_24, supportActionBar,
                ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.CHAT_WITH_US)
            )
            toolBar.visibility = View.GONE
        } else {
            var backIcon = ContextCompat.getDrawable(
                this@ZDViewAllActivity,
                R.drawable.zd_baseline_arrow_back_24
            )
            setSupportActionBar(toolBar)
            backIcon?.setTint(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
            supportActionBar?.setHomeAsUpIndicator(backIcon)
        }
        // Enabling home-as-up is what routes the back arrow taps to android.R.id.home in
        // onOptionsItemSelected.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val helpCenterTitle = findViewById<TextView>(R.id.helpcenter_title)
        helpCenterTitle.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
        val viewAllDetail = findViewById<LinearLayout>(R.id.view_all_detail)
        viewAllDetail.setBackgroundColor(ZDThemeUtil.getColor(ZDColorEnum.WINDOW_BACKGROUND))
        val multiSelectHint = findViewById<TextView>(R.id.multi_select_hint)
        val resultView = findViewById<TextView>(R.id.result)
        val info = findViewById<ConstraintLayout>(R.id.search_list_info)
        val listLayout = findViewById<ConstraintLayout>(R.id.list_layout)
        val hint = findViewById<TextView>(R.id.hint)
        val icon = findViewById<ImageView>(R.id.icon)
        resultView.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY))
        hint.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_SECONDARY))
        hint.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SEARCH_RESULT)
        icon.imageTintList =
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
        // Overrides the COLOR_PRIMARY background set earlier with the primary color of the theme
        // loaded above.
        toolBar.setBackgroundColor(theme.colorPrimary)
        val myIntent = intent
        val search = findViewById<SearchView>(R.id.search)
        val searchClose =
            search.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
        val icSearch = search.findViewById<ImageView>(R.id.search_button)
        icSearch.imageTintList =
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
        BubbleDrawables.tintDrawable(
            context = searchClose.context,
            drawableResId = R.drawable.zd_search_clear,
            color = ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY)
        )
        searchClose.setImageResource(R.drawable.zd_search_clear)
        searchClose.invalidate()
        val searchEditText = search.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        // Clears the hint, so the field shows no placeholder text.
        searchEditText.setHint("")
        searchEditText.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
        // Restores the query kept by the view model, or uses empty text when it is null. The query
        // listener is attached only afterwards, so this restore does not trigger onQueryTextChange
        // or a new search.
        searchEditText.setText(viewModel.searchQuery.value ?: "")
        searchEditText.setHintTextColor(
            ZDThemeUtil.getColorWithAlpha(
                ZDColorEnum.COLOR_ON_PRIMARY,
                0.8f
            )
        )
        search.setOnQueryTextListener(this@ZDViewAllActivity)
        if (myIntent != null) {
            // A present "messageId" extra must hold a non-null string, or the !! throws before
            // loadMessage runs.
            if (myIntent.hasExtra("messageId")) {
                val messageId = myIntent.getStringExtra("messageId")
                viewModel.loadMessage(messageId!!)
            }
            if (myIntent.hasExtra("isClickable")) {
                clickable = myIntent.getBooleanExtra("isClickable", false)
            }
        }
        multiSelectHint.text =
            ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.MULTI_SELECTION)
        multiSelectHint.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_SECONDARY))
        multiSelectHint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_info, 0, 0, 0)
        ZDUIUtil.setTextViewDrawableColor(
            multiSelectHint,
            ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_SECONDARY)
        )
        val columnList = findViewById<RecyclerView>(R.id.column_list)
        val layoutManager = LinearLayoutManager(this@ZDViewAllActivity)
        columnList.adapter = columnAdapter
        // With no item animator, resubmitting the message after each search or selection change
        // does not animate the rows.
        columnList.itemAnimator = null
        columnList.layoutManager = layoutManager
        // Fires for search results. When the value is null, nothing is submitted, but the title is
        // still recomputed from the full message.
        viewModel.filteredMessageLiveData.observe(this) {
            it?.let { model ->
                val outMyModel = NewChatModel.OutMessage(model)
                outMyModel.clickable = clickable
                columnAdapter.submitData(outMyModel)
                // Counts the layouts that render as list items: cards, buttons other than one with
                // id "Skip", emoji, URL buttons, video, audio and images. For example, a result
                // holding only the Skip button counts zero, so the info panel shows the not-found
                // label followed by the query in quotes.
                val skip =
                    outMyModel.message.layouts.filter { (it.type == "CARD") || (it.type == "BUTTON" && it.id != "Skip") || it.type == "EMOJI" || it.type == "URL_BUTTON" || it.type == "VIDEO" || it.type == "AUDIO" || it.type == "IMAGE" }
                if (skip.size > 0) {
                    info.visibility = View.GONE
                    listLayout.visibility = View.VISIBLE
                } else {
                    info.visibility = View.VISIBLE
                    listLayout.visibility = View.GONE
                    resultView.text = ZDResourceUtil.renderLabel(
                        ZDResourceUtil.ZDResourceName.RESULT_NOT_FOUND
                    ) + " \"" + viewModel.searchQuery.value + "\""
                }
            }
            // The title is always taken from the unfiltered message, so its counts describe the
            // whole message rather than the current search result.
            viewModel.messageLiveData.value?.let { myModel ->
                val outMyModel = NewChatModel.OutMessage(myModel)
                outMyModel.clickable = clickable
                updateSelectionText(this@ZDViewAllActivity, outMyModel)
            }
        }

        // Submits the full message only when the query is non-null and empty. While a search is
        // active, updates to the full message do not replace the filtered list.
        viewModel.messageLiveData.observe(this) {
            val queryText = viewModel.searchQuery.value
            if (queryText != null && queryText.isEmpty() && it != null) {
                val outMyModel = NewChatModel.OutMessage(it)
                outMyModel.clickable = clickable
                columnAdapter.submitData(outMyModel)
                // Every layout whose content has an action other than SKIP sets the hint
                // visibility, so the last such layout decides it. For example, actions SELECT then
                // SUBMIT leave the hint hidden. Each layout content must parse as a JSON object,
                // or JSONObject throws.
                outMyModel.message.layouts.forEach { layout ->
                    val json = JSONObject(layout.content)
                    if (json.has("action") && json.getString("action") != "SKIP") {
                        multiSelectHint.visibility =
                            if (json.getString("action") == "SELECT") View.VISIBLE else View.GONE
                    }
                }
                updateSelectionText(this@ZDViewAllActivity, outMyModel)
            }
        }

    }

    companion object {
        /** Shows the item count and the selected count of an outgoing message in the toolbar title. */
        fun updateSelectionText(activity: ZDViewAllActivity, outMyModel: NewChatModel.OutMessage) {
            val helpCenterTitle = activity.findViewById<TextView>(R.id.helpcenter_title)
            // Only whether any layout has the SELECT action matters here. With none, the selected
            // count stays 0 even if some chat layouts are marked selected.
            val filteredLayout =
                outMyModel.message.layouts.filter { layout ->
                    val json = JSONObject(layout.content)
                    json.has("action") && json.getString("action") == "SELECT"
                }
            // Uses the same item types as the list-visibility check in onCreate, plus URL and
            // URL_LAST.
            val filteredActiveLayouts = outMyModel.message.layouts.filter { layout ->
                (layout.type == "CARD") || (layout.type == "BUTTON" && layout.id != "Skip") || layout.type == "EMOJI" || layout.type == "URL_BUTTON" || layout.type == "VIDEO" || layout.type == "AUDIO" || layout.type == "IMAGE" || layout.type == "URL" || layout.type == "URL_LAST"
            }
            val totalItem = filteredActiveLayouts.size
            val selectedItems =
                if (filteredLayout.firstOrNull() == null) 0 else outMyModel.message.chatLayouts.filter { it.isSelected }.size
            val chat = outMyModel.message.chat
            val layouts = outMyModel.message.layouts
            val text = (if (chat.type == "LAYOUT") layouts.joinToString { it.content } else "")
            // For an outgoing message with three CARD layouts, at least one SELECT action and two
            // selected chat layouts, the title reads "3 CARD (2)". With nothing selected, the
            // parentheses are left out. For any other direction, the title is the comma-joined
            // layout contents when the chat type is LAYOUT, and empty text otherwise.
            helpCenterTitle.text = (if (outMyModel.message.chat.direction == "out") "$totalItem " + filteredActiveLayouts.firstOrNull()?.type + " " + (if (selectedItems > 0) "($selectedItems)" else "") else text)
        }
    }

    /**
     * The menu must be non-null, since menu!! throws otherwise.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.zd_cards_selection_menu, menu)
        for (i in 0 until menu!!.size()) {
            val drawable: Drawable? = menu.getItem(i).icon
            // Mutating first gives each icon its own state, so the color filter does not change
            // other users of the same drawable resource.
            drawable?.mutate()
            drawable?.setColorFilter(
                ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val rootView = findViewById<View>(android.R.id.content)
        when (item.itemId) {
            // Submit closes the screen and then falls through to the superclass call instead of
            // returning true itself.
            R.id.option_submit_place -> {
                finish()
                ZDUIUtil.closeKeyBoard(rootView)
            }
            // The toolbar's up arrow behaves like the back key and consumes the event.
            android.R.id.home -> {
                onBackPressed()
                ZDUIUtil.closeKeyBoard(rootView)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returning true consumes the submit. Searching already happens on every text change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return true
    }

    /**
     * Runs on every edit, including clearing the field. Null text becomes empty, and the text is
     * lowercased first, so "Red" is searched as "red". Nothing is searched until the full message
     * has loaded.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        val message = viewModel.messageLiveData.value
        if (message != null) {
            viewModel.searchMessages(message.chat.messageId, (newText ?: "").lowercase())
        }
        return true
    }
}
