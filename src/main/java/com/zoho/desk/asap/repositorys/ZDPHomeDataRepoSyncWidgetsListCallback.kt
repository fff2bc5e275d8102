/*
 * Handles the downloaded widget list. A non-empty list replaces the stored widget definitions and
 * starts one content fetch per widget: the five community topic types are fetched here, and the
 * rest are passed to fetchWidgetContent. An empty list or an error clears the stored widgets.
 * Every path ends with checkAndFetchTickets, so the group gets at least one enter/leave pair, and
 * a waiter is released once tickets and all content fetches have finished.
 */
package com.zoho.desk.asap.repositorys

import com.google.gson.reflect.TypeToken
import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.response.ASAPWidget
import com.zoho.desk.asap.asap_community.repositorys.CommunityAPIRepo
import com.zoho.desk.asap.common.utils.ASAPDispatcherGroup
import com.zoho.desk.asap.entities.ZDPWidgetEntity

internal class ZDPHomeDataRepoSyncWidgetsListCallback (private val repo: ZDPHomeDataRepo, private val group: ASAPDispatcherGroup) : ZDPortalCallback.WidgetsListCallback{
    override fun onWidgetsListDownloaded(widgetsList: List<ASAPWidget>?) {

        // articleLimit also sets the page size of each topic request, so every community widget
        // asks for up to 6 topics.
        val articleLimit = repo.articleLimit
        if(!widgetsList.isNullOrEmpty()) {
            val strData =  repo.gson.toJson(widgetsList)
            val data = repo.gson.fromJson<List<ZDPWidgetEntity>>(strData, object : TypeToken<List<ZDPWidgetEntity>>() {}.type)
            // Widgets are cleared before the insert, so widgets missing from this response
            // disappear from the stored list.
            repo.database.homeDao().clearWidgets()
            repo.database.homeDao().insertWidgets(data)

            // Fetch the content of each widget
            widgetsList.forEach { widget ->

                when (widget.type) {

                    "COMMUNITY_ANNOUNCEMENTS" -> {
                        // Each topic request asks for page 1 with articleLimit items. Both the
                        // success lambda and the error lambda leave the group, which keeps this
                        // enter balanced.
                        group.enter()
                        CommunityAPIRepo.getInstance(repo.context).getTopics(
                            null,
                            null,
                            false,
                            "ANNOUNCEMENT",
                            null,
                            null,
                            null,
                            1,
                            null,
                            articleLimit,
                            null, { topics ->
                                topics.data?.let {
                                    // A response with null data keeps the previously cached
                                    // topics. An empty list reaches replaceWidgetTopics and clears
                                    // them.
                                    ZDPHomeDataRepo.replaceWidgetTopics(repo,it, "COMMUNITY_ANNOUNCEMENTS")
                                }
                                group.leave()
                            }, {
                                group.leave()
                            })
                    }

                    "POPULAR_TOPICS" -> {
                        group.enter()
                        // The same call serves both POPULAR_TOPICS and MOST_DISCUSSED_TOPICS; the
                        // sort key string selects the ordering.
                        CommunityAPIRepo.getInstance(repo.context).getMostPopDisTopics(
                            null,
                            "mostPopularTopics",
                            1,
                            articleLimit, { topics ->
                                topics.data?.let { ZDPHomeDataRepo.replaceWidgetTopics(repo,it, "POPULAR_TOPICS") }
                                group.leave()
                            }, {
                                group.leave()
                            })
                    }

                    "RECENT_TOPICS" -> {
                        group.enter()
                        CommunityAPIRepo.getInstance(repo.context).getTopics(
                            null,
                            null,
                            false,
                            null,
                            null,
                            null,
                            null,
                            1,
                            null,
                            articleLimit,
                            null, { topics ->
                                topics.data?.let {
                                    ZDPHomeDataRepo.replaceWidgetTopics(repo,it, "RECENT_TOPICS")
                                }
                                group.leave()
                            }, {
                                group.leave()
                            })
                    }

                    "STICKY_POSTS" -> {
                        group.enter()
                        // This is the same request as RECENT_TOPICS except that the third argument
                        // is true.
                        CommunityAPIRepo.getInstance(repo.context).getTopics(
                            null,
                            null,
                            true,
                            null,
                            null,
                            null,
                            null,
                            1,
                            null,
                            articleLimit,
                            null, { topics ->
                                topics.data?.let {
                                    ZDPHomeDataRepo.replaceWidgetTopics(repo,it, "STICKY_POSTS")
                                }
                                group.leave()
                            }, {
                                group.leave()
                            })
                    }

                    "MOST_DISCUSSED_TOPICS" -> {
                        group.enter()
                        CommunityAPIRepo.getInstance(repo.context).getMostPopDisTopics(
                            null,
                            "mostDiscussedTopics",
                            1,
                            articleLimit, { topics ->
                                topics.data?.let {
                                    ZDPHomeDataRepo.replaceWidgetTopics(repo, it, "MOST_DISCUSSED_TOPICS")
                                }
                                group.leave()
                            }, {
                                group.leave()
                            })
                    }

                    else -> {
                        // handle generic cards here
                        val widgetEntity = repo.gson.fromJson(repo.gson.toJson(widget), ZDPWidgetEntity::class.java)
                        // The widget is converted to ZDPWidgetEntity through JSON so
                        // fetchWidgetContent can read its type. Types other than the three article
                        // types start no request and do not enter the group.
                        repo.fetchWidgetContent(widgetEntity, group)
                    }
                }
            }
        } else {
            // With no stored widgets, collectWidgets falls back to the default cards.
            repo.database.homeDao().clearWidgets()
        }
        // Tickets are requested after all widget fetches have started, and their enter keeps the
        // group open even when no widget fetch was started.
        repo.checkAndFetchTickets(group)
    }

    override fun onException(exception: ZDPortalException) {
        // On error, the stored widgets are cleared so the home screen falls back to default cards,
        // and tickets are still fetched.
        repo.database.homeDao().clearWidgets()
        repo.checkAndFetchTickets(group)
    }
}
