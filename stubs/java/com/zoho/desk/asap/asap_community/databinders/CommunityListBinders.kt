/*
 * Two list binders turn CommunityAPIRepo results into rows for the renderer. Each initialize lets
 * the base keep the navigation handler, reports success at once, and the topic binder also keeps
 * the caller's listType. getZPlatformListData maps the fetched entities to rows keyed by their id,
 * bindListItem fills a row's views by key, and the category binder's doPerform turns the followers
 * action into a navigation that passes the row's id as communityCategId.
 */
package com.zoho.desk.asap.asap_community.databinders

import android.content.Context
import android.os.Bundle
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.asap_community.R
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity
import com.zoho.desk.asap.asap_community.entities.TopicEntity
import com.zoho.desk.asap.asap_community.repositorys.CommunityAPIRepo
import com.zoho.desk.asap.common.databinders.ZDPortalListBinder
import com.zoho.desk.asap.common.databinders.uiState
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnListUIHandler
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnNavigationHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPUIStateType

/* Stand-ins for the help-desk portal SDK (not the real SDK): the community's lists that the
   dashboard's pages (CommunityDashboardBinder.getZPlatformViewPagerData) and a topic widget's
   "show more" (WidgetListBinder) name: its categories, each with a button opening its followers
   (CategoryFollowersBinder), and its topics. */

/** The community's categories; a category's followers button opens its followers. */
class CommunityCategoryListBinder(c: Context) : ZDPortalListBinder(c) {

    override fun initialize(
        callerData: Bundle?,
        success: () -> Unit,
        failure: (ZPUIStateType) -> Unit,
        onListUIHandler: ZPlatformOnListUIHandler,
        navigationHandler: ZPlatformOnNavigationHandler
    ) {
        super.initialize(callerData, success, failure, onListUIHandler, navigationHandler)
        success()
    }

    override fun getZPlatformListData(
        success: (list: ArrayList<ZPlatformContentPatternData>) -> Unit,
        failure: (errorType: ZPUIStateType) -> Unit,
        nextPageToken: String?,
        isRefresh: Boolean
    ) = CommunityAPIRepo.getInstance(context).getCategories(1, { categories ->
        success(ArrayList(categories.map { ZPlatformContentPatternData(it.id, it, "communityCategoryItem") }))
    }, { failure(it.uiState()) })

    override fun bindListItem(patternData: ZPlatformContentPatternData, bindingList: ArrayList<ZPlatformViewData>) = bindingList.onEach {
        when (it.key) {
            "communityCategoryName" -> it.setData((patternData.data as? CommunityCategoryEntity)?.name)
            "communityCategoryFollowers" -> it.setData(context.getString(R.string.DeskPortal_Label_followers))
        }
    }

    override fun doPerform(actionKey: String, patternData: ZPlatformPatternData?) {
        if (actionKey != "communityCategoryFollowersClicked" || patternData == null) return
        navHandler?.startNavigation(
            ZPlatformNavigationData().setNavigationKey("communityCategoryFollowersScreen")
                .passData(Bundle().apply { putString("communityCategId", patternData.uniqueId) }).add().build()
        )
    }
}

/**
 * The community's topics, newest comment first, or those of the list a widget's "show more" names
 * (listType: mostPopularTopics, mostDiscussedTopics, stickyPosts, ANNOUNCEMENT).
 */
class CommunityTopicListBinder(c: Context) : ZDPortalListBinder(c) {
    private var listType: String? = null

    override fun initialize(
        callerData: Bundle?,
        success: () -> Unit,
        failure: (ZPUIStateType) -> Unit,
        onListUIHandler: ZPlatformOnListUIHandler,
        navigationHandler: ZPlatformOnNavigationHandler
    ) {
        super.initialize(callerData, success, failure, onListUIHandler, navigationHandler)
        listType = callerData?.getString("listType")
        success()
    }

    override fun getZPlatformListData(
        success: (list: ArrayList<ZPlatformContentPatternData>) -> Unit,
        failure: (errorType: ZPUIStateType) -> Unit,
        nextPageToken: String?,
        isRefresh: Boolean
    ) {
        val repo = CommunityAPIRepo.getInstance(context)
        val onTopics = { topics: CommunityAPIRepo.TopicsList ->
            success(ArrayList(topics.data.orEmpty().map { ZPlatformContentPatternData(it.id, it, "communityTopicItem") }))
        }
        val onFailure = { exception: ZDPortalException -> failure(exception.uiState()) }
        listType?.takeIf { it == "mostPopularTopics" || it == "mostDiscussedTopics" }?.let { repo.getMostPopDisTopics(null, it, 1, 50, onTopics, onFailure) }
            ?: repo.getTopics(null, null, listType == "stickyPosts", listType?.takeIf { it == "ANNOUNCEMENT" }, null, null, null, 1, null, 50, null, onTopics, onFailure)
    }

    override fun bindListItem(patternData: ZPlatformContentPatternData, bindingList: ArrayList<ZPlatformViewData>) = bindingList.onEach {
        if (it.key == "communityTopicSubject") it.setData((patternData.data as? TopicEntity)?.subject)
    }
}
