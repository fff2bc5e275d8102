/*
 * Base activity for the ASAP screens built on the platform SDK. onCreate first sets the locale,
 * night-mode flags, status bar colour and optional screenshot blocking, and only then runs the
 * platform base onCreate. On a fresh start (not a restore) it clears the image cache at most once
 * a day. It then picks a screen key and arguments from the "onLangChanged" intent extra and
 * inflates that screen. onZPlatformAction handles one action key, which shares a URL, and returns
 * false for every other key.
 */
package com.zoho.desk.asap.common.activities

import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager

import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil
import com.zoho.desk.asap.common.R
import com.zoho.desk.asap.common.platform.ZDPortalPlatformDataBridge
import com.zoho.desk.asap.common.utils.DeskCommonUtil
import com.zoho.desk.asap.common.utils.ZDPCommonConstants
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.sdk.ZPlatformBaseActivity
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider

import java.util.Date
import java.util.Locale

open class ZDPBaseActivity : ZPlatformBaseActivity() {

    /**
     * Obtained with this activity as context when the object is constructed; onCreate uses it to
     * read and store the time the image cache was last cleared.
     */
    val prefUtil: ZohoDeskPrefUtil = ZohoDeskPrefUtil.getInstance(this)

    override val appId: String get() = "ZohoDeskASAPSDK"

    override fun getContainerViewId(): Int = R.id.platform_container

    override fun getDataProvider(): ZPlatformDataProvider {
        // The bridge gets the three .dat file names for the community, knowledge base and ticket
        // modules.
        return ZDPortalPlatformDataBridge(this, listOf("ASAP_COMMUNITY.dat", "ASAP_KB.dat", "ASAP_TICKETS.dat"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val util = DeskCommonUtil.getInstance()
        // Falls back to the device default locale when the shared utility has no locale set.
        util.getZDPlatformConfiguration().setLocale(util.getLocale() ?: Locale.getDefault())
        supportActionBar?.hide()
        // Masking keeps only the night bits of uiMode, so the stored value is UI_MODE_NIGHT_YES,
        // UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED.
        util.setNightModeFlags(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        window.statusBarColor = DeskCommonUtil.getInstance().getCurrentThemeBuilder().colorPrimaryDark
        // FLAG_SECURE is applied before super.onCreate and setContentView, so it is in place
        // before the window content is set.
        val isScreenShotDisabled = DeskCommonUtil.getInstance().isScreenShotDisabled()
        if (isScreenShotDisabled) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zdp_base)
        //deleting the invalid cached images
        if (savedInstanceState == null) {
            // The threshold is 1000*60*60*24 = 86,400,000 ms. For example, a last clear 25 hours
            // ago gives 90,000,000 ms, which exceeds it, so the cache is cleared and the current
            // time is stored.
            if ((Date().time - prefUtil.getCacheClearedTime()) > (1000 * 60 * 60 * 24)) {
                zPlatformSDK.clearGlideCache(this)
                prefUtil.setCacheClearedTime(Date().time)
            }
            val bundle = Bundle()
            // This default is kept when the extra is absent or matches none of the branches below.
            // With passInBackStack false, the drawer screen is inflated with this key.
            var asapScreenKey = "kbCategoryListScreen"
            var passInBackStack = false
            intent.getStringExtra("onLangChanged")?.let {
                when (it) {
                    "tickets" -> {
                        asapScreenKey = "ticketDashboardScreen"
                        // With singleNotif, the ticket id and number are added as well;
                        // currentModuleId is set again a few lines below in either case.
                        if (intent.getBooleanExtra("singleNotif", false)) {
                            bundle.putString("ticketId", intent.getStringExtra("ticketId"))
                            bundle.putString("ticketNumber", intent.getStringExtra("ticketNumber"))
                            bundle.putString("currentModuleId", ZDPCommonConstants.TICKETS_ID)
                        }
                        bundle.putString("ticketStatus", intent.getStringExtra("ticketStatus"))
                        bundle.putString("moduleTitle", intent.getStringExtra("moduleTitle"))
                        bundle.putString("currentModuleId", ZDPCommonConstants.TICKETS_ID)
                    }
                    "submitTicket" -> {
                        val departmentId = intent.getStringExtra("departmentId")
                        // A known department skips the department picker and opens the property
                        // editor directly. The department and layout ids are passed as arguments.
                        asapScreenKey = if (departmentId != null) {
                            passInBackStack = true
                            bundle.putString("departmentId", departmentId)
                            bundle.putString("layoutId", intent.getStringExtra("layoutId"))
                            "ticketPropertyEditorScreen"
                        } else {
                            "ticketDepartmentScreen"
                        }
                    }
                    "home" -> {
                        asapScreenKey = "ASAPHomeWithHeaderScreen"
                        passInBackStack = true
                    }
                    "Community" -> {
                        asapScreenKey = "communityCategoryListParentScreen"
                        // These checks run in order and each later match overrides the key. For
                        // example, kbPermaLink together with isAddTopic ends on the editor screen,
                        // and a topicType extra always ends on the tags topic list.
                        intent.getStringExtra("kbPermaLink")?.let {
                            bundle.putString("kbPermaLink", it)
                            asapScreenKey = "communityTopicDetailScreen"
                        }
                        intent.getStringExtra("communityTopicId")?.let {
                            bundle.putString("communityTopicId", it)
                            asapScreenKey = "communityTopicDetailScreen"
                        }
                        if (intent.getBooleanExtra("isAddTopic", false)) {
                            asapScreenKey = "communityTopicEditorScreen"
                        }
                        if (intent.getBooleanExtra("isMyTopics", false)) {
                            bundle.putString("userId", ZohoDeskPrefUtil.getInstance(applicationContext).getCurrentUserID())
                            asapScreenKey = "communityTagsTopicListScreen"
                        }
                        bundle.putString("currentModuleId", ZDPCommonConstants.COMMUNITY_ID)
                        intent.getStringExtra("topicType")?.let {
                            bundle.putString("status", it)
                            asapScreenKey = "communityTagsTopicListScreen"
                        }
                    }
                    "Solutions" -> {
                        bundle.putString("currentModuleId", ZDPCommonConstants.KB_ID)
                        intent.getStringExtra("kbPermaLink")?.let {
                            val isCategory = intent.getBooleanExtra("isCategory", false)
                            bundle.putString("kbPermaLink", it)
                            bundle.putBoolean("isCategory", isCategory)
                            // The isCategory extra picks between the sub-category list and the
                            // article detail for the same permalink.
                            asapScreenKey = if (isCategory) "kbSubCategoryListScreen" else "kbArticleDetailScreen"
                        }
                    }
                    "ticketDetails" -> {
                        asapScreenKey = "ticketDetailScreen"
                        bundle.putString("ticketId", intent.getStringExtra("ticketId"))
                        bundle.putString("ticketNumber", intent.getStringExtra("ticketNumber"))
                        bundle.putString("currentModuleId", ZDPCommonConstants.TICKETS_ID)
                        bundle.putString("ticketStatus", intent.getStringExtra("ticketStatus"))
                    }
                    "addTopic" -> {
                        asapScreenKey = "communityTopicEditorScreen"
                        passInBackStack = true
                    }
                }
            }
            // The key always travels in the bundle, so "asapDrawerNavigationScreen" receives it
            // when it is inflated instead of the target screen.
            bundle.putString("asapScreenKey", asapScreenKey)
            util.getZDPlatformConfiguration().setThemeType(DeskCommonUtil.getInstance().getThemeType())
            util.getZDPlatformConfiguration().setCopyClipboardConfig(!DeskCommonUtil.getInstance().isClipboardDisabled())
            // Only the "home", "addTopic" and department-specific "submitTicket" cases inflate
            // their screen directly; every other case goes through "asapDrawerNavigationScreen".
            inflatePlatformScreen(if (passInBackStack) asapScreenKey else "asapDrawerNavigationScreen", bundle)
        }
    }

    override fun onZPlatformAction(screenId: String, actionKey: String, data: ZPlatformPatternData?, passData: () -> Bundle?): Boolean {
        return when (actionKey) {
            "articleShareViewClicked" -> {
                val bundle = passData()
                // passData is called only for this action. A null bundle or a missing "urlToShare"
                // passes an empty string to handleShare.
                DeskCommonUtil.getInstance().handleShare(bundle?.getString("urlToShare") ?: "", this)
                true
            }
            else -> {
                // Unhandled action keys return false.
                false
            }
        }
    }
}
