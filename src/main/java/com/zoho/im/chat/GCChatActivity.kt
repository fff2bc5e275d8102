/*
 * The chat activity. On creation it stores the night-mode flags, applies the current theme to the
 * status bar, toolbar and title, and reads orgId, botId, flowId and domain from the launching
 * intent. It passes these in a bundle to showChatFragment. Menu icons are tinted with the theme's
 * on-primary color. The restart item, visible only for the GC service type, clears stored bot data
 * and then rebuilds the chat fragment through replaceChatFragment.
 */
package com.zoho.im.chat

import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUtil
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZDTheme
import com.zoho.gc.gc_base.ZFlowDetails
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.util.ChatHelper

class GCChatActivity : FragmentHostActivity() {
    /**
     * onCreate replaces this with ZInternalUtil.currentThemeBuilder; the default only serves reads
     * made before that.
     */
    var theme = ZDTheme.Builder(false).build()

    var orgId = ""
    var botId = ""
    var flowId = ""
    /**
     * True opens the chat with botId, false with flowId; the intent extras decide which.
     */
    var useBot = true
    var domain = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        val nightMode =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // The masked bits are one of the UI_MODE_NIGHT_* values, and they are stored before
        // currentThemeBuilder is read on the next lines.
        ZInternalUtil.setNightModeFlags(nightMode)

        theme = ZInternalUtil.currentThemeBuilder
        ChatHelper.setStatusBarColor2(this, theme.colorPrimaryDark)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zdchat)

        val toolbar = findViewById<Toolbar>(R.id.desk_toolbar)
        // If the window already has an action bar, that bar gets the back icon and the label, and
        // the layout's toolbar is hidden. Otherwise the toolbar becomes the action bar, with a
        // tinted back arrow.
        if (supportActionBar != null) {
            ZDUtil.setActionBarIcon(
                R.drawable.zd_baseline_arrow_back_24,
                supportActionBar,
                ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.CHAT_WITH_US)
            )
            toolbar.visibility = View.GONE
        } else {
            val upArrow = ContextCompat.getDrawable(this, R.drawable.zd_baseline_arrow_back_24)
            upArrow?.setTint(theme.colorOnPrimary)
            setSupportActionBar(toolbar)
            supportActionBar?.setHomeAsUpIndicator(upArrow)
        }

        if (intent != null) {
            if (intent.hasExtra("orgId"))
                orgId = intent.getStringExtra("orgId")?:""

            if (intent.hasExtra("botId")) {
                botId = intent.getStringExtra("botId")?:""
                useBot = true
            }
            // flowId is checked after botId, so an intent carrying both ends with useBot false,
            // and the flow is used.
            if (intent.hasExtra("flowId")) {
                flowId = intent.getStringExtra("flowId") ?: ""
                useBot = false
            }
            if (intent.hasExtra("domain")) {
                domain = intent.getStringExtra("domain") ?: ""
            }
        }

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val title = findViewById<TextView>(R.id.helpcenter_title)
        title.setTextColor(theme.colorOnPrimary)
        title.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.CHAT_WITH_US)
        toolbar.setBackgroundColor(theme.colorPrimary)

        // Only one of botId and flowId goes into the bundle, matching useBot. orgId and domain are
        // always included, as empty strings when the intent lacked them.
        val bundle = Bundle().apply{
            putString("orgId", orgId)
            if(useBot)
                putString("botId", botId)
            else
                putString("flowId", flowId)
            putString("domain", domain)
        }

        showChatFragment(bundle)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.gc_activity_menu, menu)
        val size = menu!!.size()
        for (i in 0 until size) {
            val item = menu.getItem(i)
            val drawable = item.icon
            if (drawable != null) {
                // mutate gives this icon its own drawable state, so the color filter does not
                // change other users of the same drawable resource.
                drawable.mutate()
                drawable.setColorFilter(theme.colorOnPrimary, PorterDuff.Mode.SRC_ATOP)
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.restart -> {
                if(ZFlowDetails.isCustomFlowLoaded) {
                    // Clear the data of every loaded flow plus the custom flow, then start over
                    val customFlows = (ZFlowDetails.flows)
                    val flows = customFlows.map { it.flowId }.toMutableList()
                    flows.add("GC_CUSTOM_FLOW")
                    flows.forEach {
                        ChatHelper.clearBotData(this, it, object : ZDChatCallback.ZDClearDataCallback {
                            override fun onSuccess() {
                            }

                            override fun onFailed(exception: Exception) {

                            }

                        })
                    }
                    // The fragment is replaced straight after the clear calls start, without
                    // waiting for their callbacks, and it gets an empty bundle.
                    val bundle = Bundle()
                    replaceChatFragment(bundle)
                }else {
                    // On this path the fragment is rebuilt only in onSuccess, with the ids from
                    // launch; if clearing fails, nothing happens.
                    ChatHelper.clearBotData(
                        this,
                        if (useBot) botId else flowId,
                        object : ZDChatCallback.ZDClearDataCallback {
                            override fun onSuccess() {
                                val bundle = Bundle().apply {
                                    putString("orgId", orgId)
                                    putString(if (useBot) "botId" else "flowId", if (useBot) botId else flowId)
                                    putString("domain", domain)
                                }
                                replaceChatFragment(bundle)
                            }

                            override fun onFailed(exception: Exception) {

                            }

                        })
                }
            }
        }
        // Only home returns early; restart falls through to the superclass result instead of
        // returning true.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Restart shows only for the GC service type, so the clear-and-rebuild path above is
        // reachable only there.
        menu?.findItem(R.id.restart)?.isVisible = ZInternalUtil.serviceType == ZInternalUtil.ZDServiceType.GC
        return super.onPrepareOptionsMenu(menu)
    }
}
