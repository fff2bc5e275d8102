/*
 * Serves knowledge-base categories, articles, comments, attachments, votes and feedback through
 * onSuccess and onFailure lambdas, combining ZDPortalKBAPI calls with the local DeskKBDatabase.
 * Several list methods first report cached rows and then call the API, so one request can call
 * onSuccess twice: once from the cache if it has rows, and once after the response is synced. API
 * objects become database entities by a Gson round trip through JSON. Locales the repo fills in
 * itself come from the shared KBUtils instance, which is created on first use. Empty results are
 * reported as ZDPortalException code 104, "No data".
 */
package com.zoho.desk.asap.kb.repositorys

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.ZDPortalKBAPI
import com.zoho.desk.asap.api.response.ASAPAttachment
import com.zoho.desk.asap.api.response.ArticleComment
import com.zoho.desk.asap.api.response.KBArticle
import com.zoho.desk.asap.api.response.KBArticlesList
import com.zoho.desk.asap.api.response.KBCategoriesList
import com.zoho.desk.asap.api.response.KBCategory
import com.zoho.desk.asap.api.response.KBPrevNextArticlesList
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil
import com.zoho.desk.asap.kb.entities.KBArticleEntity
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy
import com.zoho.desk.asap.kb.localdata.DeskKBDatabase
import com.zoho.desk.asap.kb.utils.KBUtils

class KBAPIRepo(private val context: Context) {
    companion object {
        private var INSTANCE: KBAPIRepo? = null

        /**
         * Lazily creates the single shared repo; the Context from the first call is kept, and
         * contexts passed later are ignored.
         */
        fun getInstance(c: Context): KBAPIRepo {
            if (INSTANCE == null) {
                INSTANCE = KBAPIRepo(c)
            }
            return INSTANCE!!
        }
    }

    /**
     * Internal so AttachmentsDownloadListener can delete cached attachments through it.
     */
    internal var kbDatabase: DeskKBDatabase = DeskKBDatabase.getInMemoryDatabaseDeskKBDatabase(context)

    private var prefUtil: ZohoDeskPrefUtil = ZohoDeskPrefUtil.getInstance(context)

    private var gsonObj: Gson = Gson()

    /**
     * Reports the cached categories under categoryId for the current locale. When the cache is
     * empty, hasNextData decides: false fails with 104, while true stays silent so the network
     * result that follows can answer instead. For example, getRootCategories passes true on page
     * 1, so an empty cache gives no early error.
     */
    private fun fetchLocalCategories(
            categoryId:String?,
            onSuccess: (List<KBCategoryEntitiy>?, Boolean, Boolean) -> Unit,
            onFailure: (ZDPortalException) -> Unit,
            hasNextData: Boolean,
            hasPreviousData: Boolean
    ) {
        // Get categories from local database
        val localCategories = kbDatabase.deskKBDAO()
                .getCategories(categoryId, (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context))

        if (localCategories.isNotEmpty()) {
            onSuccess(localCategories, hasNextData, hasPreviousData)
        } else if (!hasNextData) {
            onFailure(ZDPortalException(104, "No data"))
        }
    }

    /**
     * Syncs a categories response into the database and reports the result. An empty or null
     * response deletes cached categories (all of them when categoryId is empty, else those under
     * categoryId) and falls through to a fresh local read, which fails with 104 if nothing is
     * left. A non-empty response is synced; with hasNextData true the synced list is returned
     * directly, otherwise the local read decides.
     */
    private fun parseCategories(
            categoryId:String?,
            category: KBCategory?,
            categoriesList: KBCategoriesList?,
            onSuccess: (List<KBCategoryEntitiy>?, Boolean, Boolean) -> Unit,
            onFailure: (ZDPortalException) -> Unit,
            hasNextData: Boolean,
            hasPreviousData: Boolean
    ) {
        val gsonObj = Gson()
        var localCategories: List<KBCategoryEntitiy>?

        if (categoriesList == null || categoriesList.data == null || categoriesList.data.isEmpty()) {
            if (TextUtils.isEmpty(categoryId)) {
                kbDatabase.deskKBDAO().deleteAllCategories()
            } else {
                kbDatabase.deskKBDAO().deleteCategories(categoryId)
            }
        } else {
            localCategories = kbDatabase.syncKBCategories(categoryId,category,categoriesList.data,hasNextData)
             // On later pages only the synced page is reported, not the whole cached list, and the
             // second flag is forced to false.
             if (hasNextData){ // exclude local also in this condition
                 onSuccess(localCategories,false,hasPreviousData)
                 return
             }
        }

        // Get categories from local database
        localCategories = kbDatabase.deskKBDAO()
                .getCategories(categoryId, (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context))
        if (localCategories.isEmpty()) {
            onFailure(ZDPortalException(104, "No data"))
        } else {
            onSuccess(localCategories, false, hasPreviousData)
        }
    }

    /**
     * Returns a cached article only if it already holds its answer body; rows with a null answer
     * are fetched again, by id or, when fromPermalink is true, with articleId used as a permalink.
     */
    fun getArticle(
            articleId: String,
            fromPermalink:Boolean,
            onSuccess: (KBArticleEntity) -> Unit,
            onFailure: (ZDPortalException) -> Unit
    ) {
        // Get article from local database
        val article = kbDatabase.deskKBArticleDAO().getArticle(articleId, (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context))
        if (article?.answer != null) {
            onSuccess(article)
            return
        }

        val getArticleDetails = object : ZDPortalCallback.ArticleDetailsCallback {
            override fun onException(exception: ZDPortalException) {
                onFailure(exception)
            }

            override fun onArticleDetailsDownloaded(article: KBArticle?) {
                if (article != null) {
                    // Articles outside the configured root categories are rejected. An empty or
                    // null id list allows any article.
                    if (prefUtil.getKBRootCategIds() != null && !prefUtil.getKBRootCategIds().isEmpty() && !prefUtil.getKBRootCategIds().contains(article.rootCategoryId)) {
                        onFailure(ZDPortalException(106, "Server exception"))
                    } else {
                        var size:Int
                        if (article.answer != null) {
                            size = article.answer.toByteArray().size
                        }else{
                            size = 0
                        }
                        // Integer division makes this true only when the quotient reaches 2, that
                        // is, for answers of at least 2,048,000 bytes. For example, 1,900,000
                        // bytes gives 1900 / 1024 = 1, so the article is not large and is stored.
                        // Large articles are returned without being written to the database.
                        var isLargeArticle = (size / 1000) / 1024 > 1.8
                        // The Gson round trip copies the API object into the entity by matching
                        // JSON field names; the category name is set separately.
                        val articleEnity = gsonObj.fromJson(gsonObj.toJson(article), KBArticleEntity::class.java)
                        articleEnity.setCategoryName(article.category.name)
                        val kbArticleEntity:KBArticleEntity
                        if (!isLargeArticle) {
                            kbDatabase.updateKBArticle(articleEnity, article.locale)
                            // Re-reads the row after the update, so the caller gets the stored
                            // version for that id and locale.
                            kbArticleEntity = kbDatabase.deskKBArticleDAO().getArticle(article.getId(), article.locale)
                        }else{
                            kbArticleEntity = articleEnity
                        }
                        onSuccess(kbArticleEntity)
                    }
                } else {
                    onFailure(ZDPortalException(106, "Server exception"))
                }
            }
        }
        if(fromPermalink){
            val param = HashMap<String, String>()
            param["permalink"] = articleId
            ZDPortalKBAPI.getArticleDetailsWithPermalink(getArticleDetails, param)
        }else {
            ZDPortalKBAPI.getArticleDetails(getArticleDetails, articleId, (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context), null)
        }
    }


    /**
     * Page 1 first reports the category's cached articles with flags (false, true), then every
     * call requests 50 articles from the API starting at from. After download, page 1 is stored
     * through insertArticlesForCategory and later pages through insertArticles. Only the new page,
     * not the whole cache, is passed to onSuccess.
     */
    fun getArticles(
            categoryId: String,
            from: Int,
            onSuccess: (List<KBArticleEntity>, Boolean, Boolean) -> Unit,
            onFailure: (ZDPortalException) -> Unit
    ) {
        // Get articles from local database
        if (from == 1) {
            val localArticles = kbDatabase.deskKBArticleDAO().getArticles(categoryId, (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context))
            if (!localArticles.isEmpty()) {
                onSuccess(localArticles, false, true)
            }
        }
        // Create a map for API parameters
        val articlesListParams = HashMap<String, String>()
        articlesListParams["categoryId"] = categoryId
        articlesListParams["from"] = from.toString()
        articlesListParams["limit"] = "50"
        articlesListParams["locale"] = (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context)

        // Create a callback to handle API response
        val articlesCallback = object : ZDPortalCallback.ArticlesCallback {
            override fun onArticlesDownloaded(kbArticlesList: KBArticlesList) {
                val listEntitys = gsonObj.fromJson<ArrayList<KBArticleEntity>>(gsonObj.toJson(kbArticlesList.data), object : TypeToken<ArrayList<KBArticleEntity>>() {}.type)
                if (from == 1) {
                    kbDatabase.deskKBArticleDAO().insertArticlesForCategory(categoryId, listEntitys)
                } else {
                    kbDatabase.deskKBArticleDAO().insertArticles(listEntitys)
                }
                val allLocalArticles = kbDatabase.deskKBArticleDAO().getArticles(categoryId, (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context))
                if (allLocalArticles.isEmpty()) {
                    onFailure(ZDPortalException(104, "No data"))
                    return
                }
                // More pages are assumed when the cache holds exactly 50 rows beyond the offset.
                // For example, from 51 with 100 cached rows gives 100 - 50 = 50, so true; from 1
                // with 37 rows gives false.
                onSuccess(listEntitys, !allLocalArticles.isEmpty() && allLocalArticles.size - (from - 1) == 50, false)
            }

            override fun onException(exception: ZDPortalException) {
                // A failed first page drops the category's cached articles unless the error code
                // is 101, which leaves the cache as it is.
                if (from == 1 && exception.errorCode != 101) {
                    kbDatabase.deskKBArticleDAO().deleteArticles(categoryId)
                }
                onFailure(exception)
            }
        }
        ZDPortalKBAPI.getArticlesList(articlesCallback, articlesListParams)
    }


    /**
     * Tag search without the cache; categoryId narrows it when given. A full page of 50 flags more
     * results, and an empty page fails with 104.
     */
    fun getArticlesByTags(
            categoryId: String?,
            tag: String,
            from: Int,
            onSuccess: (List<KBArticleEntity>, Boolean, Boolean) -> Unit,
            onFailure: (ZDPortalException) -> Unit
    ) {
        val articlesListParams = HashMap<String, String>()
        articlesListParams["tag"] = tag
        articlesListParams["from"] = from.toString()
        if (categoryId != null) {
            articlesListParams["categoryId"] = categoryId
        }
        articlesListParams["limit"] = "50"
        articlesListParams["locale"] = (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context)

        val articlesListCallback = object : ZDPortalCallback.ArticlesCallback {
            override fun onException(exception: ZDPortalException) {
                onFailure(exception)
            }

            override fun onArticlesDownloaded(kbArticlesList: KBArticlesList) {
                val kbArticleEntities = gsonObj.fromJson<ArrayList<KBArticleEntity>>(gsonObj.toJson(kbArticlesList.data), object : TypeToken<ArrayList<KBArticleEntity>>() {}.type)
                val listEntitys = kbArticleEntities
                    .let {
                        if (it.size > 0) {
                            it
                        } else {
                            null
                        }
                    }
                if (listEntitys != null) {
                    onSuccess(listEntitys, 50 == listEntitys.size, false)
                } else if(kbArticleEntities.isEmpty()){
                    onFailure(ZDPortalException(104, "No data"))
                }
            }
        }

        ZDPortalKBAPI.articlesSearchByTag(articlesListCallback, articlesListParams)
    }


    fun getArticlesWithSortBy(
            categoryId: String?,
            from: Int,
            limit: Int,
            articleType: String,
            onSuccess: (List<KBArticleEntity>, Boolean, Boolean) -> Unit,
            onFailure: (ZDPortalException) -> Unit
    ) {
        // The sort order comes from articleType: likes for popularArticles, views for
        // mostViewedArticles, and newest creation for anything else, including recentArticles.
        var sort = "-createdTime"
        when (articleType) {
            "popularArticles" -> {
                sort = "-likeCount"
            }
            "mostViewedArticles" -> {
                sort = "-viewCount"
            }
        }
        // A limit of 5 is served from the per-category KBUtils caches when they hold a non-empty
        // list, with no API call and no further pages.
        if (limit == 5) {
            when (articleType) {
                "mostViewedArticles" -> {
                    val mostViewedArticles = (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).mostViewedArticlesCache[categoryId]
                    if (mostViewedArticles != null && !mostViewedArticles.isEmpty()) {
                        onSuccess(mostViewedArticles, false, false)
                        return
                    }
                }
                "popularArticles" -> {
                    val popularArticles = (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).popularArticlesCache[categoryId]
                    if (popularArticles != null && !popularArticles.isEmpty()) {
                        onSuccess(popularArticles, false, false)
                        return
                    }
                }
                "recentArticles" -> {
                    val recentArticles = (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).recentArticlesCache[categoryId]
                    if (recentArticles != null && !recentArticles.isEmpty()) {
                        onSuccess(recentArticles, false, false)
                        return
                    }
                }
            }
        }
            val articlesListParams =  HashMap<String,String>()
            articlesListParams["from"] = from.toString()
            articlesListParams["limit"] = limit.toString()
            articlesListParams["locale"] = (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context)
            articlesListParams["sortBy"] = sort
            articlesListParams["includeChildCategoryArticles"] = "true"
            // A null categoryId or "-1" sends no category filter, so articles from every category
            // are listed; child-category articles are always included.
            val categoryIdLocal = if (categoryId != null && categoryId != "-1") {
                categoryId
            } else {
                null
            }
            categoryIdLocal?.let { articlesListParams["categoryId"] = it }
            val articlesListCallback = object: ZDPortalCallback.ArticlesCallback {
                override fun onException(exception: ZDPortalException) {
                    onFailure(exception)
                }

                override fun onArticlesDownloaded(kbArticlesList: KBArticlesList) {
                    if (kbArticlesList.data == null || kbArticlesList.data.isEmpty()) {
                        onFailure(ZDPortalException(104, "No data"))
                    } else {
                        val listEntitys = gsonObj.fromJson<ArrayList<KBArticleEntity>>(gsonObj.toJson(kbArticlesList.data), object : TypeToken<ArrayList<KBArticleEntity>>() {}.type)
                        // Only results for a limit of 5 with a non-null categoryId are cached,
                        // keyed by that id, so the next limit-5 call for the same id returns them
                        // without a request.
                        when (articleType) {
                            "mostViewedArticles" -> {
                                if (limit == 5) {
                                    categoryId?.let {
                                        (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).mostViewedArticlesCache[it] = listEntitys
                                    }
                                }
                            }
                            "popularArticles" -> {
                                if (limit == 5) {
                                    categoryId?.let {
                                        (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).popularArticlesCache[it] = listEntitys
                                    }
                                }
                            }
                            "recentArticles" -> {
                                if (limit == 5) {
                                    categoryId?.let {
                                        (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).recentArticlesCache[it] = listEntitys
                                    }
                                }
                            }
                        }
                        // A limit of 5 never reports more pages; otherwise a full page does, for
                        // example limit 20 with 20 results gives true.
                        onSuccess(listEntitys, if (limit == 5) false else listEntitys.size == limit, false)
                    }
                }
            }
            ZDPortalKBAPI.getArticlesList(articlesListCallback, articlesListParams)
    }

    /**
     * Reports cached categories first (silently when the cache is empty and includeTree is true).
     * Then, only when includeTree is true, it fetches the category tree. Without includeTree no
     * API call is made, so an empty cache fails with 104 at once.
     */
    fun getCategories(categoryId: String, includeTree: Boolean, onSuccess: (List<KBCategoryEntitiy>?, Boolean, Boolean) -> Unit, onFailure: (ZDPortalException) -> Unit) {
        fetchLocalCategories(categoryId, onSuccess, onFailure, includeTree, false)
        val kbCategoriesParams =  HashMap<String,String>()
        kbCategoriesParams["locale"] = (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context)
        kbCategoriesParams["hasArticles"] = "true"
        val kbCategoriesCallback =  object  : ZDPortalCallback.KBCategoryCallback {
            override fun onKBCategoryDownloaded(kbCategory: KBCategory) {
                // Wraps the downloaded node's child categories in a list so parseCategories can
                // sync them; hasNextData false makes it report from a fresh local read.
                val category = KBCategoriesList()
                category.data = kbCategory.child
                parseCategories(categoryId,kbCategory, category, onSuccess, onFailure, false, false)
            }
            override fun onException(exception: ZDPortalException) {
                // Any error except code 101 clears every table of the database, not just the
                // categories.
                if (exception.errorCode != 101) {
                    kbDatabase.clearAllTables()
                }
                onFailure(exception)
            }
        }

        if (includeTree) {
            kbCategoriesParams["include"] = "sectionsCount,articlesCount,allArticleCount"
            ZDPortalKBAPI.getKBCategoriesTree(kbCategoriesCallback, categoryId, kbCategoriesParams)
        }
    }


    /**
     * Fetches a category by permalink. A category outside the configured root categories fails
     * with 403; otherwise it is stored and the API object itself is returned.
     */
    fun getCategoryWithPermaLink(permaLink: String, onSuccess: (KBCategory?) -> Unit, onFailure: (ZDPortalException) -> Unit) {
        val kbCategoriesParams = HashMap<String, String>()
        kbCategoriesParams["permalink"] = permaLink
        kbCategoriesParams["include"] = "sectionsCount,articlesCount,allArticleCount"
        kbCategoriesParams["locale"] = (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context)
        kbCategoriesParams["hasArticles"] = "true"
        ZDPortalKBAPI.getKBCategoryWithPermalink(object : ZDPortalCallback.KBCategoryCallback {
            override fun onException(exception: ZDPortalException) {
                onFailure(exception)
            }

            override fun onKBCategoryDownloaded(kbCategory: KBCategory) {
                if (prefUtil.getKBRootCategIds() != null && !prefUtil.getKBRootCategIds()
                                .isEmpty() && !prefUtil.getKBRootCategIds()
                                .contains(kbCategory.rootCategoryId)
                ) {
                    onFailure(ZDPortalException(403, "Un Authenticated"))
                } else {
                    val categories = arrayListOf<KBCategory>()
                    categories.add(kbCategory)
                    kbDatabase.insertKBCategoriesByPermaLink(categories)
                    onSuccess(kbCategory)
                }
            }
        }, kbCategoriesParams)
    }

        /**
         * Requests the neighbours of the given article (limit 6) and returns a window of at most
         * five, previous articles first and then next ones. The second flag is true when more than
         * five came back in total. An empty response calls neither callback, and a null exception
         * is dropped.
         */
        fun getPrevNextArticles(
            articleId: KBArticleEntity?,
            onSuccess: (List<KBArticleEntity?>, Boolean?, Boolean?) -> Unit,
            onFailure: (ZDPortalException) -> Unit) {
            val params = HashMap<String, String>()
            val locale = (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context)
            params["limit"] = "6"
            val getPrevNextArticlesCallback = object : ZDPortalCallback.KBPrevNextArticlesCallback {
                override fun onArticlesDownloaded(prevNextArticlesList: KBPrevNextArticlesList?) {
                    val prevArticles = ArrayList<KBArticleEntity>()
                    val prevArtSize = prevNextArticlesList?.previousArticles?.size ?: 0
                    val nextArtSize = prevNextArticlesList?.nextArticles?.size ?: 0
                    // The start index into the combined list keeps the window close to the current
                    // article. For example, 4 previous and 3 next give 4 - 2 = 2, so subList(2, 7)
                    // holds the last 2 previous and all 3 next. With 6 previous and 1 next, 6 - (5
                    // - 1) = 2 keeps the last 4 previous and the 1 next. With 3 previous and 1
                    // next, the window starts at 0.
                    var fromPosition = 0
                    if (prevArtSize > 2) {
                        fromPosition = if (nextArtSize > 2) {
                            prevArtSize - 2
                        } else if (prevArtSize > 4) {
                            prevArtSize - (5 - nextArtSize)
                        } else {
                            0
                        }
                    }
                    prevNextArticlesList?.let {
                        prevArticles.addAll(gsonObj.fromJson<List<KBArticleEntity>>(gsonObj.toJson(it.previousArticles), object : TypeToken<List<KBArticleEntity>>() {}.type))
                        prevArticles.addAll(gsonObj.fromJson<List<KBArticleEntity>>(gsonObj.toJson(it.nextArticles), object : TypeToken<List<KBArticleEntity>>() {}.type))
                    }
                    prevArticles.takeIf { it.isNotEmpty() }?.let {
                        onSuccess(
                            it.subList(fromPosition, if (fromPosition + 5 > it.size) it.size else fromPosition + 5), prevArtSize + nextArtSize > 5, false)
                    }
                }

                override fun onException(exception: ZDPortalException?) {
                    exception?.let { onFailure(it) }
                }
            }
            ZDPortalKBAPI.getPrevNextArticles(articleId?.id, locale, getPrevNextArticlesCallback, params)
        }


    /**
     * Page 1 reports cached root categories first and stays silent if there are none; the
     * department filter is sent only when a department id is stored.
     */
    fun getRootCategories(
            from:Int,
            limit:Int,
            onSuccess: (List<KBCategoryEntitiy>?, Boolean?, Boolean?) -> Unit,
            onFailure: (ZDPortalException) -> Unit
    ) {
        if (from == 1) {
            fetchLocalCategories(null, onSuccess, onFailure, true, false)
        }

        val kbCategoriesParams = HashMap<String, String>()
        kbCategoriesParams["locale"] = (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context)
        val kbCategoriesCallback = object : ZDPortalCallback.KBCategoriesCallback {
            override fun onKBCategoriesDownloaded(category: KBCategoriesList?) {
                // Later pages (from != 1) get just the synced page back; the third flag is true
                // when the page filled the limit, for example limit 20 with 20 categories.
                parseCategories(null,null,category, onSuccess, onFailure, from != 1, category?.data?.size == limit)
            }

            override fun onException(exception: ZDPortalException) {
                // Only a failed first page clears the database, and not for error code 101.
                if (from == 1 && exception.errorCode != 101) {
                    kbDatabase.clearAllTables()
                }
                onFailure(exception)
            }
        }

        if (!TextUtils.isEmpty(prefUtil.getDepartmentId())) {
            kbCategoriesParams["departmentId"] = prefUtil.getDepartmentId()
        }
        kbCategoriesParams["from"] = from.toString()
        kbCategoriesParams["limit"] =  limit.toString()
        kbCategoriesParams["hasArticles"] = "true"
        kbCategoriesParams["include"] = "sectionsCount,articlesCount,allArticleCount"
        ZDPortalKBAPI.geRootKBCategories(kbCategoriesCallback, kbCategoriesParams)
    }

    /**
     * Page 1 reports a local text search first with flags (false, true); every onSuccess call also
     * carries searchString along.
     */
    fun searchArticles(searchString: String, from: Int, categoryId: String?, isFaq: Boolean, onSuccess: (List<KBArticleEntity?>?, Boolean?, Boolean?, String?) -> Unit, onFailure: (ZDPortalException) -> Unit) {
        if (from == 1) {
            val localArticles = kbDatabase.deskKBArticleDAO().searchArticles(searchString, (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context))
            if (localArticles.isNotEmpty()) {
                onSuccess(localArticles, false, true, searchString)
            }
        }

        val searchArticlesParams = HashMap<String, String>()
        searchArticlesParams["searchStr"] = searchString
        searchArticlesParams["from"] = from.toString()
        searchArticlesParams["limit"] =  "50"
        searchArticlesParams["locale"] =  (KBUtils.instance ?: KBUtils().also { KBUtils.instance = it }).locale(context)
        categoryId?.let {
            searchArticlesParams["categoryId"] =  it
        }

        if (!TextUtils.isEmpty(prefUtil.getDepartmentId())) {
            searchArticlesParams["departmentId"] = prefUtil.getDepartmentId()
        }

        val searchArticlesCallback = object : ZDPortalCallback.ArticlesCallback {
            override fun onException(exception: ZDPortalException) {
                onFailure(exception)
            }

            override fun onArticlesDownloaded(searchArticles: KBArticlesList) {
                // An empty or null response still reaches onSuccess, as an empty list with no more
                // pages, instead of failing; non-empty results are cached with insertArticles.
                var listEntitys: ArrayList<KBArticleEntity>? = arrayListOf()
                if (searchArticles.data != null && !searchArticles.data.isEmpty()) {
                    listEntitys = gsonObj.fromJson<ArrayList<KBArticleEntity>>(gsonObj.toJson(searchArticles.data), object : TypeToken<ArrayList<KBArticleEntity>>() {}.type)
                    kbDatabase.deskKBArticleDAO().insertArticles(listEntitys!!)
                }
                listEntitys?.let {
                    onSuccess.invoke(it, 50 == it.size, false, searchString)
                }
            }
        }

        ZDPortalKBAPI.searchArticles(searchArticlesCallback, isFaq, searchArticlesParams)
    }

    /**
     * Posts feedback through ArticleFeedbackListener; nothing is cached.
     */
    fun articleFeedback(articleId:String?,locale:String?,data: HashMap<String, String?>, onSuccess: () -> Unit, onFailure: (ZDPortalException) -> Unit) {
        ZDPortalKBAPI.articleFeedback(ArticleFeedbackListener(onSuccess, onFailure),articleId,locale,data,null)
    }

    /**
     * AttachmentsDownloadListener gets this repo so that an empty result can clear the article's
     * cached attachments.
     */
    fun getArticleAttchments(articleId:String?,locale:String?, onSuccess: (ArrayList<ASAPAttachment>) -> Unit,onFailure: () -> Unit) {
        ZDPortalKBAPI.getArticleAttachments(AttachmentsDownloadListener(onSuccess,this,articleId,onFailure),articleId,locale,null)
    }

    /**
     * Requests 50 comments per page, newest first; ArticleCommentsListener flags more pages when
     * all 50 arrive.
     */
    fun getArticleComments(articleId:String?,locale:String?,from:Int, onSuccess: ArrayList<ArticleComment>?.(Boolean?) -> Unit, onFailure: (ZDPortalException) -> Unit) {
        val param = HashMap<String, String>()
        param["from"] = from.toString()
        param["limit"] = "50"
        param["sortBy"] = "-commentedTime"
        ZDPortalKBAPI.getArticleComments(ArticleCommentsListener(onSuccess,onFailure),articleId,locale,param)
    }

    /**
     * Asks for up to 5 related articles and passes the raw list on; RelatedArticlesListener
     * reports any failure as null.
     */
    fun getRelatedArticles(articleId:String?,articleLocale:String,onSuccess: (KBArticlesList) -> Unit, onFailure: (ZDPortalException?) -> Unit) {
        val params = HashMap<String, String>()
        params["locale"] = articleLocale
        params["limit"] = "5"
        ZDPortalKBAPI.getRelatedArticles(articleId, articleLocale, RelatedArticlesListener(onFailure,onSuccess), params)
    }

    /**
     * Likes or dislikes an article. The local vote count changes only after the API confirms, and
     * before onSuccess runs.
     */
    fun voteArticle(articleId:String?, locale: String?,isLike: Boolean,onSuccess: () -> Unit, onFailure: (ZDPortalException) -> Unit) {
        val voteCallback = object : ZDPortalCallback.ArticleUpdateVoteCallback {
            override fun onArticleUpdated() {
                kbDatabase.updateArticleVoteCount(articleId, isLike, locale)
                onSuccess()
            }

            override fun onException(exception: ZDPortalException) {
                onFailure(exception)
            }
        }

        if (isLike) {
            ZDPortalKBAPI.likeArticle(voteCallback, articleId, locale, null)
        } else {
            ZDPortalKBAPI.dislikeArticle(voteCallback, articleId, locale, null)
        }
    }
}
