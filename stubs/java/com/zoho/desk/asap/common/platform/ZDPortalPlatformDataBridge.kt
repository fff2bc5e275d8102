package com.zoho.desk.asap.common.platform

import android.os.Bundle
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.desk.asap.asap_community.databinders.CategoryFollowersBinder
import com.zoho.desk.asap.asap_community.databinders.CommunityCategoryListBinder
import com.zoho.desk.asap.asap_community.databinders.CommunityDashboardBinder
import com.zoho.desk.asap.asap_community.databinders.CommunityTopicListBinder
import com.zoho.desk.asap.common.utils.DeskCommonUtil
import com.zoho.desk.asap.databinders.ZDPHomeBinder
import com.zoho.desk.asap.kb.databinders.ZDPArticleDetailBinder
import com.zoho.desk.platform.binder.core.ZPBaseBinder
import com.zoho.desk.platform.binder.core.ZPScreen
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.ZPlatformBaseActivity
import com.zoho.desk.platform.sdk.ZPlatformSDK
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.util.ZPUIData

/* Stand-in for the help-desk portal SDK (not the real SDK): the data provider of the portal's
   activity (ZDPBaseActivity). The screen definitions of the modules named by files (a name and
   ".dat") are the app's raw resources of the same name in lower case (res/raw/..., the JSON the
   renderer's stand-in reads), joined into one; modules without one are left out. The
   binders are the portal's own: the home (ZDPHomeBinder), an article (ZDPArticleDetailBinder), the
   community's dashboard (CommunityDashboardBinder), the pages it shows and the topic lists of a
   widget's "show more" (CommunityCategoryListBinder, CommunityTopicListBinder) and a category's
   followers (CategoryFollowersBinder); other screens have no binder here and show nothing. */
class ZDPortalPlatformDataBridge(private val activity: ZPlatformBaseActivity, private val files: List<String>) : ZPlatformDataProvider {

    private fun applyConfiguration() =
        DeskCommonUtil.getInstance().getZDPlatformConfiguration().applyTo(ZPlatformSDK.getConfiguration(activity.appId))

    override fun getUIData(onSuccess: (ZPUIData) -> Unit, onFail: () -> Unit) {
        applyConfiguration()
        val joined = JsonObject().apply {
            add("screens", JsonArray())
            add("uiStates", JsonArray())
        }
        files.map { it.substringBefore('.').lowercase() }
            .map { activity.resources.getIdentifier(it, "raw", activity.packageName) }
            .filter { it != 0 }
            .forEach { id ->
                val definition = activity.resources.openRawResource(id).bufferedReader().use { JsonParser.parseReader(it) }.asJsonObject
                listOf("screens", "uiStates").forEach { key -> definition.getAsJsonArray(key)?.let { joined.getAsJsonArray(key).addAll(it) } }
            }
        if (joined.getAsJsonArray("screens").isEmpty) {
            onFail()
            return
        }
        onSuccess(ZPUIData.ByteArray(joined.toString().toByteArray()))
    }

    override fun onCreateBinder(
        screenRId: String,
        screenType: ZPlatformUIProtoConstants.ZPScreenType,
        module: String,
        arguments: Bundle?
    ): ZPBaseBinder {
        applyConfiguration()
        return when (screenRId) {
            "ASAPHomeWithHeaderScreen", "asapDrawerNavigationScreen" -> ZDPHomeBinder(activity)
            "kbArticleDetailScreen" -> ZDPArticleDetailBinder(activity)
            "communityCategoryListParentScreen" -> CommunityDashboardBinder(activity)
            "communityCategoryListScreen" -> CommunityCategoryListBinder(activity)
            "communityTopicChildListScreen", "communityTagsTopicListScreen" -> CommunityTopicListBinder(activity)
            "communityCategoryFollowersScreen" -> CategoryFollowersBinder(activity)
            else -> object : ZPScreen {}
        }
    }
}
