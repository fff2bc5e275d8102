/*
 * Builds the list of content patterns that the home screen shows. Widget definitions are read from
 * ZDPHomeDatabase. Article and topic content is downloaded and cached per widget type through
 * replaceWidgetArticles and replaceWidgetTopics, and ticket cells are kept in ticketPatterns. Each
 * fetch enters an ASAPDispatcherGroup before its request and leaves it on success or error, so
 * anything waiting on the group knows when all content has arrived. collectWidgets then reads the
 * stored widgets and cached content synchronously. Ticket cells appear in the list only if
 * checkAndFetchTickets has already filled ticketPatterns.
 */
package com.zoho.desk.asap.repositorys

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.ZDPortalTicketsAPI
import com.zoho.desk.asap.api.response.TicketsList
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil
import com.zoho.desk.asap.asap_community.entities.TopicEntity
import com.zoho.desk.asap.asap_community.entities.WidgetTopicEntity
import com.zoho.desk.asap.asap_community.localdata.DeskCommunityDatabase
import com.zoho.desk.asap.asap_tickets.entities.TicketEntity
import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup
import com.zoho.desk.asap.common.utils.DeskCommonUtil
import com.zoho.desk.asap.common.utils.ZDPCommonUtil
import com.zoho.desk.asap.entities.ZDPWidgetEntity
import com.zoho.desk.asap.kb.entities.KBArticleEntity
import com.zoho.desk.asap.kb.entities.KBWidgetsArticleEntity
import com.zoho.desk.asap.kb.localdata.DeskKBDatabase
import com.zoho.desk.asap.kb.repositorys.KBAPIRepo
import com.zoho.desk.asap.localdata.ZDPHomeDatabase
import com.zoho.desk.asap.utils.ZDPortalHomeUtil
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import java.util.ArrayList
import java.util.HashMap

/**
 * Used as a process-wide singleton through getInstance, so the flags, the DAOs and ticketPatterns
 * are shared by every caller.
 */
internal class ZDPHomeDataRepo(val context: Context){

    val database = ZDPHomeDatabase.getDatabase(context)
    val prefUtil = ZohoDeskPrefUtil.getInstance(context)
    val commonUtil = ZDPCommonUtil.getInstance(context)
    var homeUtil = ZDPortalHomeUtil.getInstance()
    val deskCommonUtil = DeskCommonUtil.getInstance()
    val gson = Gson()
    /**
     * Page size for article requests; the widget-list callback reuses it as the page size for
     * topic requests.
     */
    val articleLimit = 6
    /**
     * Page number sent with every article request made by fetchWidgetContent.
     */
    var pageIndex = 1
    /**
     * Set to true each time fetchWidgetContent starts an article request.
     */
    var hasPendingFetch = false
    var isLoaded = false
    var isRefreshing = false

    /**
     * Caches of widget content, keyed by widget type string. replaceWidgetArticles and
     * replaceWidgetTopics rewrite them, and collectWidgets reads them.
     */
    val widgetArticleDao = DeskKBDatabase.getInMemoryDatabaseDeskKBDatabase(context).deskWidgetArticleDAO()
    val widgetTopicDao = DeskCommunityDatabase.getInMemoryDatabase(context).deskWidgetTopicDAO()

    /**
     * Header plus ticket cells from the last successful ticket download. addDefaultCards copies
     * them into the home list, and a failed download leaves the previous contents in place.
     */
    internal var ticketPatterns = arrayListOf<ZPlatformContentPatternData>()

    /**
     * Starts one article request for each of the three article widget types, with a different sort
     * key for each. The success and error objects receive the group so that they can leave it. Any
     * other type starts nothing and does not enter the group, which keeps enter and leave calls
     * balanced.
     */
    fun fetchWidgetContent(widgetEntity: ZDPWidgetEntity, group: ASAPDispatcherGroup) {

        when(widgetEntity.type) {

            "RECENT_ARTICLES" -> {
                hasPendingFetch = true
                // The group is entered before the request is issued, so the count is already
                // raised even if a callback fires at once.
                group.enter()
                KBAPIRepo.getInstance(context).getArticlesWithSortBy(null, pageIndex, articleLimit, "recentArticles", RecentArticlesSuccess(this, group), RecentArticlesError(this, group))
            }

            "MOST_LIKED_ARTICLES" -> {
                hasPendingFetch = true
                group.enter()
                KBAPIRepo.getInstance(context).getArticlesWithSortBy(null, pageIndex, articleLimit, "popularArticles", MostLikedArticlesSuccess(this, group), MostLikedArticlesError(this, group))
            }

            "MOST_VIEWED_ARTICLES" -> {
                hasPendingFetch = true
                group.enter()
                KBAPIRepo.getInstance(context).getArticlesWithSortBy(null, pageIndex, articleLimit, "mostViewedArticles", MostViewedArticlesSuccess(this, group), MostViewedArticlesError(this, group))
            }
        }
    }

    companion object {
        private var instance: ZDPHomeDataRepo? = null

        /**
         * Only the context from the first call is used. Later calls return the existing repo,
         * whatever context they pass.
         */
        public fun getInstance(c : Context) : ZDPHomeDataRepo {
            if(instance == null) {
                instance = ZDPHomeDataRepo(c)
            }
            return instance!!
        }

        /**
         * Copies each item into a KBWidgetsArticleEntity by serialising it to JSON with Gson and
         * parsing it back, then tags it with widgetType. All stored rows of that type are deleted
         * before the insert. A null or empty list therefore only clears the type: for example, an
         * empty RECENT_ARTICLES response removes every cached recent article.
         */
        fun replaceWidgetArticles(repo:ZDPHomeDataRepo, articles: List<*>?, widgetType: String) {
            val mutableArticles = arrayListOf<KBWidgetsArticleEntity>()
            articles?.takeIf { it.isNotEmpty() }?.forEach { kbArticleWebDSDTO ->
                val widgetArticle = repo.gson.fromJson(repo.gson.toJson(kbArticleWebDSDTO), KBWidgetsArticleEntity::class.java)
                widgetArticle.widgetType = widgetType
                mutableArticles.add(widgetArticle)
            }
            repo.widgetArticleDao.deleteWidgetArticles(widgetType)
            if (mutableArticles.isNotEmpty()) {
                repo.widgetArticleDao.insertWidgetArticles(mutableArticles)
            }
        }

        /**
         * Does the same delete-then-insert replacement as replaceWidgetArticles, but produces
         * WidgetTopicEntity rows for the community widgets.
         */
        fun replaceWidgetTopics(repo:ZDPHomeDataRepo, topics: List<*>?, widgetType: String) {
            val mutableTopics = arrayListOf<WidgetTopicEntity>()
            topics?.takeIf { it.isNotEmpty() }?.forEach { topic ->
                val widgetTopic = repo.gson.fromJson(repo.gson.toJson(topic), WidgetTopicEntity::class.java)
                widgetTopic.widgetType = widgetType
                mutableTopics.add(widgetTopic)
            }
            repo.widgetTopicDao.deleteWidgetTopics(widgetType)
            if (mutableTopics.isNotEmpty()) {
                repo.widgetTopicDao.insertWidgetTopics(mutableTopics)
            }
        }
    }

    /**
     * Enters the group once and leaves it once on every path. It leaves at once when My Tickets is
     * unavailable, or when a current config exists and disables it. Otherwise it leaves in one of
     * the download callbacks. A null config counts as enabled here.
     */
    fun checkAndFetchTickets(group: ASAPDispatcherGroup) {
        group.enter()
        if(commonUtil.isMyTicketsAvailable) {
            val currentConfig = homeUtil.getCurrentConfig()

            if(currentConfig != null && !currentConfig.isMyTicketsEnabled) {
                group.leave()
                return
            }
        } else {
            group.leave()
            return
        }

        // Ticket processing based cards
        var paramsMap = HashMap<String, String>()
        paramsMap["from"] = "1"
        // Asks for 4 tickets, one more than the 3 cells that are shown, so a full page tells the
        // code that more tickets exist.
        paramsMap["limit"] = 4.toString()
        paramsMap["include"] = "assignee"
        // The department filter is sent only when a department id is stored.
        if (!TextUtils.isEmpty(prefUtil!!.departmentId)) {
            paramsMap["departmentId"] = prefUtil!!.departmentId
        }

        ZDPortalTicketsAPI.getTicketsList(
            object : ZDPortalCallback.TicketsCallback{
                override fun onTicketsListDownloaded(ticketList: TicketsList?) {

                    val maxTickets = 4
                    // An empty or missing list becomes null. Gson writes that as null and parses
                    // it back to null, so the elvis operator below turns it into an empty list.
                    val ticketArray = ticketList?.data?.takeIf { it.size > 0 }

                    val strData =  gson.toJson(ticketArray)
                    val ticketListEntity: List<TicketEntity> = gson.fromJson<List<TicketEntity>?>(strData, object : TypeToken<List<TicketEntity?>?>() {}.type) ?: emptyList()

                    // The list is cleared only on success, so readers see either the last good
                    // list or the fresh one.
                    ticketPatterns.clear()

                    // Header
                    val viewAllAvailable = ticketListEntity.size == maxTickets
                    // View-all is offered only when exactly 4 tickets came back. With 3 or fewer,
                    // every ticket is already shown.
                    ticketPatterns.add(ZPlatformContentPatternData("tickets", Pair("tickets", viewAllAvailable), "zpSectionHeaderPattern"))

                    // Normal Ticket Cells
                    val patterns = ticketListEntity.take(3).mapIndexed { index, item ->
                        val pattern = if (index != 2 && index != ticketListEntity.size - 1)
                            "zpTicketPattern"
                        else
                            "zpTicketWithShadowPattern"
                        ZPlatformContentPatternData(item.id, item, pattern)
                    }
                    // take(3) limits the list to at most three cells, and the last one shown gets
                    // the shadow pattern. With 4 tickets, indices 0 and 1 are plain and 2 is
                    // shadowed. With 2 tickets, index 0 is plain and index 1 is shadowed because
                    // it is the last.
                    ticketPatterns.addAll(patterns)

                    group.leave()
                }

                // A failure leaves ticketPatterns unchanged and only releases the group.
                override fun onException(zdpError: ZDPortalException?) {
                    group.leave()
                }
            },
            paramsMap as Map<String, String>
        )
    }

    /**
     * Reads the stored widgets synchronously; if none are stored, the list holds only the default
     * cards. Otherwise widgets are walked in stored order. MODULES expands into the default cards
     * at its position. Search and custom widgets each add one pattern. Article and topic widgets
     * appear only when their cached content is non-empty. scrolled is passed through to the
     * callback unchanged.
     */
    fun collectWidgets(callback: (ArrayList<ZPlatformContentPatternData>, Boolean) -> Unit, scrolled : Boolean) {

        val patterns = arrayListOf<ZPlatformContentPatternData>()
        var widgets = database.homeDao().getWidgets()

        if(widgets.isEmpty()) {
            addDefaultCards(patterns)
        } else {
            widgets?.forEach { widget ->
                when(widget.type) {

                    "MODULES" -> {
                        addDefaultCards(patterns)
                    }

                    // Search Card
                    "NEW_SEARCH" -> {
                        patterns.add(ZPlatformContentPatternData("${widget.id}_2", widget, "searchWidget"))
                    }

                    // Custom Patterns
                    "CUSTOM_WIDGETS" -> {
                        patterns.add(ZPlatformContentPatternData("${widget.id}_2", widget, "customWidgetPattern"))
                    }

                    else -> {
                        // data stays null for any other type, so such widgets add no pattern.
                        var data: Collection<Any>? = null
                        when(widget.type) {
                            "RECENT_ARTICLES", "MOST_LIKED_ARTICLES", "MOST_VIEWED_ARTICLES" -> {

                                data = widgetArticleDao.getWidgetArticles(widget.type)
                            }

                            "COMMUNITY_ANNOUNCEMENTS", "POPULAR_TOPICS", "RECENT_TOPICS", "STICKY_POSTS", "MOST_DISCUSSED_TOPICS" -> {
                                data = widgetTopicDao.getWidgetTopics(widget.type)
                            }
                        }
                        if(!data.isNullOrEmpty()) {
                            // The widget type is the pattern key, and the widget is paired with
                            // its cached rows for the renderer.
                            patterns.add(ZPlatformContentPatternData(widget.type!!, Pair(widget, data), "defaultWidgetPattern"))
                        }
                    }
                }
            }
        }

        callback(patterns, scrolled)
    }

    /**
     * Appends cards in display order. Each card needs its feature to be available and, when a
     * current config exists, its matching flag on that config. With a null config, every available
     * card is shown.
     */
    fun addDefaultCards(patterns: ArrayList<ZPlatformContentPatternData>) {

        if(commonUtil.isKBAvailable) {
            val currentConfig = homeUtil.getCurrentConfig()

            if(currentConfig == null || currentConfig.isKBEnabled) {
                patterns.add(ZPlatformContentPatternData("Solutions", "Solutions", "cardCell"))
            }
        }

        if(commonUtil.isCommunityAvailable) {
            val currentConfig = homeUtil.getCurrentConfig()

            if(currentConfig == null || currentConfig.isCommunityEnabled) {
                patterns.add(ZPlatformContentPatternData("Community", "Community", "cardCell"))
            }
        }

        if(commonUtil.isAddTicketAvailable) {
            val currentConfig = homeUtil.getCurrentConfig()

            if(currentConfig == null || currentConfig.isSubmitTicketEnabled) {
                patterns.add(ZPlatformContentPatternData("submitTicket", "submitTicket", "cardCellWithBtn"))
            }
        }

        // Add Topic also needs a signed-in user and the add-topic flag from deskCommonUtil.
        if(commonUtil.isCommunityAvailable && prefUtil.isUserSignedIn && deskCommonUtil.isAddTopicEnabled) {
            val currentConfig = homeUtil.getCurrentConfig()

            if(currentConfig == null || currentConfig.isAddTopicEnabled) {
                patterns.add(ZPlatformContentPatternData("addTopic", "addTopic", "cardCellWithBtn"))
            }
        }

        // The live chat card depends on chat having been initiated, on business hours allowing
        // chat, and on the live chat flag.
        if(prefUtil.isLiveChatInitiated && commonUtil.isChatAllowedByBusinessHours(context) && deskCommonUtil.isLiveChatEnabled) {
            val currentConfig = homeUtil.getCurrentConfig()

            if(currentConfig == null || currentConfig.isLiveChatEnabled) {
                patterns.add(ZPlatformContentPatternData("liveChat", "liveChat", "cardCellWithBtn"))
            }
        }

        if(commonUtil.isGCAvailable) {
            val currentConfig = homeUtil.getCurrentConfig()

            if(currentConfig == null || currentConfig.isChatBotEnabled) {
                patterns.add(ZPlatformContentPatternData("gc", "gc", "cardCellWithBtn"))
            }
        }

        if(commonUtil.isAnswerBotAvailable) {
            val currentConfig = homeUtil.getCurrentConfig()

            if(currentConfig == null || currentConfig.isAnswerBotEnabled) {
                patterns.add(ZPlatformContentPatternData("answerBot", "answerBot", "cardCellWithBtn"))
            }
        }

        if(commonUtil.isZBMAvailable) {
            val currentConfig = homeUtil.getCurrentConfig()

            if(currentConfig == null || currentConfig.isBMEnabled) {
                patterns.add(ZPlatformContentPatternData("zbm", "zbm", "cardCellWithBtn"))
            }
        }

        if(commonUtil.isMyTicketsAvailable) {
            val currentConfig = homeUtil.getCurrentConfig()

            if(currentConfig != null) {
                if(!currentConfig.isMyTicketsEnabled) {
                    // Returning here has the same effect as skipping the block, because this is
                    // the last block in the method.
                    return
                }
            }

            // ticketPatterns is empty until a ticket download succeeds, so before that no ticket
            // cells are added.
            if(ticketPatterns.isNotEmpty()) {
                patterns.addAll(ticketPatterns)
            }
        }
    }
}
