/*
 * Builds a small home-screen widget list from an optional header, article or topic rows and a
 * "show more" row, then routes taps on those rows to other screens. getZPlatformListData turns
 * widgetEntity and entities into pattern data tagged with pattern keys. bindListItem fills each
 * row's views from that data by its type. doPerform reads the same data, or the widget type, to
 * fill a navigation bundle. Both constructor values are read by list building and by the show-more
 * action, and initialize loads nothing itself.
 */
package com.zoho.desk.asap.databinders

import android.content.Context
import android.os.Bundle
import com.zoho.desk.asap.R
import com.zoho.desk.asap.asap_community.entities.WidgetTopicEntity
import com.zoho.desk.asap.common.databinders.ZDPortalListBinder
import com.zoho.desk.asap.common.utils.ZDPCommonConstants
import com.zoho.desk.asap.entities.ZDPWidgetEntity
import com.zoho.desk.asap.kb.entities.KBWidgetsArticleEntity
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnListUIHandler
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnNavigationHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants

/**
 * widgetEntity supplies the header title, widget type, display title and total count. entities
 * holds the rows, and only KBWidgetsArticleEntity and WidgetTopicEntity entries become item rows.
 */
class WidgetListBinder(
    context: Context,
    private var widgetEntity: ZDPWidgetEntity?,
    private var entities: List<Any>?
) : ZDPortalListBinder(context) {

    /**
     * Dispatches on the runtime type of patternData.data. Articles and topics set the description
     * view from title or subject and share one file icon. String data is either the show-more
     * label or the header title. Data of any other type, including a null header title, leaves the
     * views untouched.
     */
    override fun bindListItem(
        patternData: ZPlatformContentPatternData,
        bindingList: ArrayList<ZPlatformViewData>
    ): ArrayList<ZPlatformViewData> {

        val data = patternData.data

        when (data) {
            is KBWidgetsArticleEntity -> {
                val entity = data

                bindingList.forEach { view ->
                    when (view.key) {

                        "zparticledescription" -> {
                            view.setData(entity.title)
                        }

                        "zparticleicon" -> {
                            view.setImageData(
                                iconDrawable = deskCommonUtil.getDrawable(
                                    context,
                                    R.drawable.zdp_ic_file
                                )
                            )
                        }
                    }
                }
            }

            is WidgetTopicEntity -> {
                val entity = data

                bindingList.forEach { view ->
                    when (view.key) {

                        "zparticledescription" -> {
                            view.setData(entity.subject)
                        }

                        "zparticleicon" -> {
                            view.setImageData(
                                iconDrawable = deskCommonUtil.getDrawable(
                                    context,
                                    R.drawable.zdp_ic_file
                                )
                            )
                        }
                    }
                }
            }

            is String -> {
                // Any String row not keyed zpShowMoreLabel, such as defaultWidgetHeader, is bound
                // to the section header title view.
                val targetKey = if (patternData.patternKey == "zpShowMoreLabel") {
                    "zpShowMoreLabel"
                } else {
                    "zpSectionHeaderTitle"
                }
                // If the layout has no view with the chosen key, the list is returned unchanged.
                val view = bindingList.firstOrNull { it.key == targetKey } ?: return bindingList
                view.setData(patternData.data as? String)
            }
        }

        return bindingList
    }

    override fun doPerform(actionKey: String, patternData: ZPlatformPatternData?) {
        when (actionKey) {
            // Open the tapped article or topic
            "openDefaultWidgetItem" -> {
                val contentData = (patternData as? ZPlatformContentPatternData)?.data
                val bundle = Bundle()
                // The article detail screen is the default, and only the topic branch switches it.
                // Data of any other type still navigates, carrying only the screen key.
                var screenKey = "kbArticleDetailScreen"

                when (contentData) {

                    is KBWidgetsArticleEntity -> {
                        bundle.apply {
                            putString("articleId", contentData.id)
                            putString("articleTitle", contentData.title)
                            putString("currentModuleId", ZDPCommonConstants.KB_ID)
                        }
                    }

                    is WidgetTopicEntity -> {
                        bundle.apply {
                            putString("communityTopicId", contentData.id)
                            putString("topicSubject", contentData.subject)
                            putString("currentModuleId", ZDPCommonConstants.COMMUNITY_ID)
                            // Besides id and subject, the whole topic is passed as JSON under
                            // topicData.
                            putString("topicData", gson.toJson(contentData))
                        }
                        screenKey = "communityTopicDetailScreen"
                    }
                }

                bundle.putString("asapScreenKey", screenKey)

                // Item taps always open asapDrawerNavigationScreen, and the real target travels in
                // the bundle under asapScreenKey.
                val navigationData = ZPlatformNavigationData()
                    .setNavigationKey("asapDrawerNavigationScreen")
                    .passData(bundle)
                    .add()
                    .build()
                // With a null navHandler the tap has no effect.
                navHandler?.startNavigation(navigationData)
            }

            "zpShowMoreActionClicked" -> {
                // Maps defaultWidgetType to a list screen and a listType. For example,
                // POPULAR_TOPICS gives communityTagsTopicListScreen with mostPopularTopics, and
                // MOST_LIKED_ARTICLES gives kbArticleListScreen with popularArticles.
                val bundle = Bundle()
                val screenKey: String
                val listType: String?

                when (widgetEntity?.defaultWidgetType) {

                    "RECENT_ARTICLES" -> {
                        listType = "recentArticles"
                        screenKey = "kbArticleListScreen"
                    }

                    "POPULAR_TOPICS" -> {
                        listType = "mostPopularTopics"
                        screenKey = "communityTagsTopicListScreen"
                    }

                    "COMMUNITY_ANNOUNCEMENTS" -> {
                        screenKey = "communityTagsTopicListScreen"
                        listType = "ANNOUNCEMENT"
                    }

                    "STICKY_POSTS" -> {
                        screenKey = "communityTagsTopicListScreen"
                        listType = "stickyPosts"
                    }

                    "RECENT_TOPICS" -> {
                        screenKey = "communityTagsTopicListScreen"
                        // Recent topics send no listType, so the bundle has no listType key at
                        // all.
                        listType = null
                    }

                    "MOST_DISCUSSED_TOPICS" -> {
                        listType = "mostDiscussedTopics"
                        screenKey = "communityTagsTopicListScreen"
                    }

                    "MOST_LIKED_ARTICLES" -> {
                        listType = "popularArticles"
                        screenKey = "kbArticleListScreen"
                    }

                    "MOST_VIEWED_ARTICLES" -> {
                        listType = "mostViewedArticles"
                        screenKey = "kbArticleListScreen"
                    }

                    else -> {
                        // A null or unrecognised widget type falls back to the article detail
                        // screen with no listType.
                        listType = null
                        screenKey = "kbArticleDetailScreen"
                    }
                }

                listType?.let {
                    bundle.putString("listType", it)
                }

                bundle.putString("asapScreenKey", screenKey)
                bundle.putString("screenTitle", widgetEntity?.defaultWidgetTitle)

                // Unlike item taps, no navigation key is set here, so only the bundle's screen key
                // and title describe the target.
                val navData = ZPlatformNavigationData()
                    .add()
                    .passData(bundle)
                    .build()

                navHandler?.startNavigation(navData)
            }

            else -> {
                super.doPerform(actionKey, patternData)
            }
        }
    }

    /**
     * nextPageToken and isRefresh are ignored, so every call rebuilds the same full list from the
     * constructor values. Failure is never called.
     */
    override fun getZPlatformListData(
        success: (list: ArrayList<ZPlatformContentPatternData>) -> Unit,
        failure: (errorType: ZPlatformUIProtoConstants.ZPUIStateType) -> Unit,
        nextPageToken: String?,
        isRefresh: Boolean
    ) {
        val resultList = ArrayList<ZPlatformContentPatternData>()

        // The header row appears only when the title is non-null and the title flag is true. The
        // title serves as the row id, and defaultWidgetTitle is its data.
        if (
            widgetEntity?.title != null &&
            widgetEntity?.isTitleEnabledForWidget == true
        ) {
            resultList.add(
                ZPlatformContentPatternData(
                    widgetEntity?.title!!,
                    widgetEntity?.defaultWidgetTitle,
                    "defaultWidgetHeader"
                )
            )
            }

            // A null entities list yields at most the header row.
            entities?.forEachIndexed { index, entity ->
                when {


                    // The sixth slot shows the "show more" label instead of an item
                    index == 5 -> {
                        // This is the widget's total count, not the list size. A null widgetEntity
                        // or count becomes the text "null", which is then used as the row id.
                        val entityTotalCount = widgetEntity?.count.toString()
                        val showMoreLabel = deskCommonUtil.getString(context, R.string.DeskPortal_Label_show_more)
                        resultList.add(
                            ZPlatformContentPatternData(
                                entityTotalCount,
                                showMoreLabel,
                                "zpShowMoreLabel"
                            )
                        )
                    }


                    // Entries of other types are dropped, except at index 5, where the show-more
                    // row is added whatever the entry is.
                    entity is KBWidgetsArticleEntity ||
                            entity is WidgetTopicEntity -> {
                        // isEnd marks the final entry of the whole list, not of the visible rows.
                        val isEnd = index == (entities?.size ?: 0) - 1
                        // With 4 entities, index 3 gets defaultWidgetLastItem. With 5, index 4
                        // gets it. With 7 or more, the final entry keeps defaultWidgetItem because
                        // the size is over 5.
                        val itemKey = when {
                            isEnd && (entities?.size ?: 0) > 5 -> {
                                "defaultWidgetItem"
                            }

                            isEnd -> "defaultWidgetLastItem"

                            else -> "defaultWidgetItem"
                        }

                        // Article
                        (entity as? KBWidgetsArticleEntity)?.let {
                            // An article without an id uses its rowId as text for the row id.
                            val patternId = it.id ?: it.rowId.toString()
                            resultList.add(
                                ZPlatformContentPatternData(
                                    patternId,
                                    entity,
                                    itemKey
                                )
                            )
                        }

                        // Topic
                        (entity as? WidgetTopicEntity)?.let {
                            // Topics use their id directly, with no fallback.
                            resultList.add(
                                ZPlatformContentPatternData(
                                    it.id,
                                    entity,
                                    itemKey
                                )
                            )
                        }
                    }
                }
            }

        // The list is delivered synchronously, in entity order after the optional header.
        success.invoke(resultList)
    }

    override fun initialize(
        callerData: Bundle?,
        success: () -> Unit,
        failure: (ZPlatformUIProtoConstants.ZPUIStateType) -> Unit,
        onListUIHandler: ZPlatformOnListUIHandler,
        navigationHandler: ZPlatformOnNavigationHandler
    ) {
        // All handler wiring is left to the parent, and success is then reported here without
        // fetching anything.
        super.initialize(
            callerData,
            success,
            failure,
            onListUIHandler,
            navigationHandler
        )

        success.invoke()
    }

}
