/*
 * Shows a message's image, video and audio layouts in a swipeable pager for preview and selection,
 * and returns the message as the activity result when the user submits. onCreate themes the
 * toolbar and buttons, reads the intent extras, asks the view model to load the message, attaches
 * the pager adapter and starts observing. Each message emission updates the adapter, restores the
 * saved page, replaces the page listener and rebinds the buttons. Each layout-list emission
 * refreshes the submit button's enabled state and label. Selection state comes from the message's
 * chatLayouts, paired with its layouts by index.
 */
package com.zoho.desk.conversation.carousel

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.database.NewChatDataStoreFactory
import com.zoho.desk.conversation.chat.view.ChatViewModelFactory
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.LayoutSelectionCounter
import com.zoho.desk.conversation.util.ZDColorUtil
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDResourceUtil.ZDResourceName
import com.zoho.desk.conversation.util.ZDUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZInternalUtil
import java.util.Hashtable

internal class ZDCarouselActivity : AppCompatActivity() {

    private var pager: ViewPager? = null
    private var adapter: CarouselPagerAdapter? = null
    private var message: Message? = null
    /**
     * Page to show; it starts from the "position" extra and follows the user's page selections, so
     * a newly emitted message reopens on the same page.
     */
    private var position: Int = INITIAL_INDEX
    private var type: String? = null
    private var messageId: String? = null

    private var backButton: ImageView? = null
    private var cancelButton: Button? = null
    private var doneButton: Button? = null

    /**
     * Comes from the "isClickable" extra; when false, the submit button stays disabled whatever is
     * selected.
     */
    private var clickable: Boolean = false
    /**
     * Kept so that each new message emission can remove the previous listener before adding its
     * own, instead of stacking listeners.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null


    private val viewModelFactory by lazy {
        ChatViewModelFactory(NewChatDataStoreFactory.create(this))
    }
    private val viewModel: CarouselViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(CarouselViewModel::class.java)
    }


    private fun observeViewModel() {
        viewModel.messageData.observe(this) {
            it?.let {
                message = it
                adapter!!.updateMessage(message!!, type)
                // Posted so the page change runs on a later pass, after the adapter has taken the
                // updated message.
                pager!!.postDelayed({
                    pager!!.currentItem = position
                }, 1)
                pageChangeListener?.let { pager!!.removeOnPageChangeListener(it) }
                pageChangeListener = object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {  }
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {  }
                    override fun onPageSelected(position: Int) {
                        // Reports the page to the view model and records it locally, so later
                        // emissions restore this page.
                        viewModel.pagePosition.postValue(position)
                        this@ZDCarouselActivity.position = position
                    }
                }
                pager!!.addOnPageChangeListener(pageChangeListener!!)

                // Runs on every emission, which also refreshes the submit button for the new
                // message.
                bindClickListeners()
            }
        }

        viewModel.layoutList.observe(this) {
            updateSubmitButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The configuration's night-mode bits are handed to ZInternalUtil before super.onCreate
        // and before any theme color below is read.
        val nightModeValue = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        ZInternalUtil.setNightModeFlags(nightModeValue)

        super.onCreate(savedInstanceState)

        window.statusBarColor = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_PRIMARY_DARK)

        setContentView(R.layout.activity_zd_carousel)
        try {
            backButton = findViewById(R.id.back)
            backButton!!.imageTintList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_enabled)
                ),
                intArrayOf(
                    ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY)
                )
            )
            val toolbar = findViewById<Toolbar>(R.id.desktoolbar)
            val title = findViewById<TextView>(R.id.title)
            // If the window already provides an action bar, that bar gets the back icon and the
            // in-layout toolbar is hidden; otherwise the toolbar becomes the action bar.
            if (supportActionBar != null) {
                @Suppress("DEPRECATION")
                ZDUtil.setActionBarIcon(
                    R.drawable.zd_baseline_arrow_back_24,
                    supportActionBar,
                    ZDResourceUtil.renderLabel(ZDResourceName.PREVIEW)
                )
                toolbar.visibility = View.GONE
            } else {
                val actionBarDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.zd_baseline_arrow_back_24,
                )
                setSupportActionBar(toolbar)
                supportActionBar?.setHomeAsUpIndicator(actionBarDrawable)
            }

            // Both branches leave a support action bar in place, which these non-null calls rely
            // on.
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            title.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY))
            toolbar.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_PRIMARY))

            cancelButton = findViewById(R.id.cancel)
            cancelButton?.text = ZDResourceUtil.renderLabel(ZDResourceName.CANCEL)

            title.text = ZDResourceUtil.renderLabel(ZDResourceName.PREVIEW)

            doneButton = findViewById(R.id.done)
            doneButton?.text = ZDResourceUtil.renderLabel(ZDResourceName.SUBMIT)


            // Cancel and submit share the same pair of on-primary and accent colors for their
            // background and text selectors.
            ZDColorUtil.createSkipBgSelector(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY),
                ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT), cancelButton!!)

            ZDColorUtil.createSkipTextSelector(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT),
                ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY), cancelButton!!)

            ZDColorUtil.createSkipBgSelector(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY),
                ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT), doneButton!!)

            ZDColorUtil.createSkipTextSelector(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT),
                ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY), doneButton!!)

            pager = findViewById(R.id.pager)
            // Only a "messageId" extra triggers loading; the adapter and observers are set up
            // either way, but the buttons get listeners only once a message arrives.
            intent?.let {
                if (it.hasExtra("messageId")) {
                    messageId = it.getStringExtra("messageId")
                    viewModel.loadMessage(messageId!!)
                }

                if (it.hasExtra("type")) {
                    type = it.getStringExtra("type")
                }

                position = it.getIntExtra("position", INITIAL_INDEX)
                clickable = it.getBooleanExtra("isClickable", false)

                // Created before observeViewModel so that the observer's adapter access finds it
                // set.
                adapter = CarouselPagerAdapter(supportFragmentManager, clickable)
                pager!!.adapter = adapter
                observeViewModel()


            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Enables submit only when the screen is clickable and at least one media layout is selected.
     * The label adds the count from LayoutSelectionCounter: for example, a count of 3 gives
     * "<submit label> (3)", while a count of zero shows the plain label.
     */
    private fun updateSubmitButton() {
        val selectedValues = getSelectedValues()
        doneButton!!.isClickable = clickable && selectedValues.isNotEmpty()
        doneButton!!.isEnabled = clickable && selectedValues.isNotEmpty()

        val total = LayoutSelectionCounter.countSelectableLayouts(
            message!!.layouts, message!!.chatLayouts
        )
        if (total > 0) {
            val submitText = "${ZDResourceUtil.renderLabel(ZDResourceName.SUBMIT)} ($total)"
            doneButton!!.text = submitText
        } else {
            doneButton!!.text = ZDResourceUtil.renderLabel(ZDResourceName.SUBMIT)
        }
    }

    /**
     * Joins the "value" of every selected image, video or audio layout with commas.
     */
    private fun getSelectedValues(): String {
        // The counter i pairs each layout with the chatLayouts entry at the same index, so
        // chatLayouts must be at least as long as layouts. For example, IMAGE "a" selected, TEXT
        // selected and VIDEO "b" selected give "a,b", because the text layout is skipped.
        val selectedBuilder = StringBuilder()
        val gson = Gson()
        var i = 0
        message!!.layouts.forEach {
            if(message!!.chatLayouts[i].isSelected){
                if (it.type == "IMAGE" || it.type == "VIDEO" || it.type == "AUDIO") {

                    // The layout content is parsed as a JSON object and its "value" key is read; a
                    // missing key appends the text "null".
                    val hashtable = gson.fromJson(it.content, Hashtable::class.java) as Hashtable<String, String>
                    val selectedValue = hashtable["value"]
                    // Commas go only between values, never before the first.
                    if (selectedBuilder.isEmpty()) {
                        selectedBuilder.append(selectedValue)
                    } else {
                        selectedBuilder.append(",").append(selectedValue)
                    }

                }
            }
            i++
        }
        return selectedBuilder.toString()
    }

    private fun bindClickListeners() {
        // Selection is checked again on tap, so a tap with nothing selected does nothing.
        // Otherwise the whole message, with its chatLayouts selection state, is returned as
        // RESULT_OK.
        doneButton!!.setOnClickListener {
            if (getSelectedValues().isNotEmpty()) {
                val intent = Intent().apply {
                    putExtra("message", message)
                }
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        // Cancel and back finish without setResult, so the caller receives the default canceled
        // result.
        cancelButton!!.setOnClickListener {
            finish()
        }
        backButton!!.setOnClickListener {
            finish()
        }
        // Brings the button's state and label in line with the message that was just bound.
        updateSubmitButton()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action-bar up arrow closes the screen the same way the in-layout back button
            // does.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Page used when the intent has no "position" extra.
         */
        private const val INITIAL_INDEX = 0
    }


}
