package com.zoho.desk.asap.asap_community.repositorys

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.ZohoDeskPortalSDK
import com.zoho.desk.asap.api.response.ASAPUser
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity
import com.zoho.desk.asap.asap_community.entities.TopicEntity

/* Stand-in for the help-desk portal SDK (not the real SDK): the community's calls, GETs of the
   portal (ZohoDeskPortalSDK.get); the backend stand-in serves the topic lists, the categories and
   their followers, and the community's preferences. */
class CommunityAPIRepo private constructor(private val context: Context) {

    /** A page of topics. */
    class TopicsList(val data: List<TopicEntity>?)

    private var landingPage = "ALLCATEGORY"

    private fun <T> get(path: String, params: Map<String, String?>, type: java.lang.reflect.Type, onSuccess: (T) -> Unit, onFailure: (ZDPortalException) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        ZohoDeskPortalSDK.get(path, params.filterValues { it != null } as Map<String, String>, type, object : ZohoDeskPortalSDK.Result<T> {
            override fun onData(data: T) = onSuccess(data)
            override fun onException(exception: ZDPortalException) = onFailure(exception)
        })
    }

    private val topicsType = object : TypeToken<List<TopicEntity>>() {}.type

    /** Topics, newest first: of a category and label, sticky ones (isSticky) or of a type (ANNOUNCEMENT...). */
    fun getTopics(
        categoryId: String?, labelId: String?, isSticky: Boolean, type: String?, postAccessType: String?,
        userId: String?, tag: String?, from: Int, sortBy: String?, limit: Int, status: String?,
        onSuccess: (TopicsList) -> Unit, onFailure: (ZDPortalException) -> Unit
    ) = get<List<TopicEntity>>("v1/communityTopics", mapOf(
        "categoryId" to categoryId, "label" to labelId, "isSticky" to isSticky.toString(), "type" to type,
        "from" to from.toString(), "limit" to limit.toString(), "sortBy" to sortBy
    ), topicsType, { onSuccess(TopicsList(it)) }, onFailure)

    /** The most popular (mostPopularTopics) or most discussed (mostDiscussedTopics) topics. */
    fun getMostPopDisTopics(categoryId: String?, type: String, from: Int, limit: Int, onSuccess: (TopicsList) -> Unit, onFailure: (ZDPortalException) -> Unit) =
        get<List<TopicEntity>>("v1/communityTopics/$type", mapOf("categoryId" to categoryId, "from" to from.toString(), "limit" to limit.toString()),
            topicsType, { onSuccess(TopicsList(it)) }, onFailure)

    /** The community's categories. */
    fun getCategories(from: Int, onSuccess: (List<CommunityCategoryEntity>) -> Unit, onFailure: (ZDPortalException) -> Unit) =
        get("v1/communityCategories", mapOf("from" to from.toString(), "limit" to "50"),
            object : TypeToken<List<CommunityCategoryEntity>>() {}.type, onSuccess, onFailure)

    fun getCategoryFollowers(categoryId: String, from: Int, onSuccess: (List<ASAPUser>, Boolean) -> Unit, onFailure: (ZDPortalException) -> Unit) =
        get<List<ASAPUser>>("v1/communityCategories/followers", mapOf("id" to categoryId, "from" to from.toString(), "limit" to "50"),
            object : TypeToken<List<ASAPUser>>() {}.type, { onSuccess(it, it.size == 50) }, onFailure)

    /** The community's first page: ALLCATEGORY (the categories) or the recent topics. */
    fun getLandingPagePreference() = landingPage

    fun syncPreferences(onSuccess: () -> Unit, onFailure: (ZDPortalException) -> Unit) =
        get<Map<String, String>>("v1/communityPreferences", emptyMap(), object : TypeToken<Map<String, String>>() {}.type, {
            landingPage = it["landingPage"] ?: landingPage
            onSuccess()
        }, onFailure)

    companion object {
        private var instance: CommunityAPIRepo? = null

        @JvmStatic
        fun getInstance(context: Context): CommunityAPIRepo =
            instance ?: CommunityAPIRepo(context.applicationContext).also { instance = it }
    }
}
