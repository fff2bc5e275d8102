package com.zoho.desk.asap.kb.localdata

import android.content.Context
import com.google.gson.Gson
import com.zoho.desk.asap.api.response.KBCategory
import com.zoho.desk.asap.kb.entities.KBArticleEntity
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy
import com.zoho.desk.asap.kb.entities.KBWidgetsArticleEntity

/* Stand-in for the help-desk portal SDK (not the real SDK): the knowledge base's store, kept in
   memory for the app's run (categories, articles and the home widgets' articles). */
class DeskKBDatabase private constructor() {
    private val categories = ArrayList<KBCategoryEntitiy>()
    private val widgetArticles = ArrayList<KBWidgetsArticleEntity>()
    private val gson = Gson()

    inner class KBDao {
        fun getCategories(parentId: String?, locale: String?): List<KBCategoryEntitiy> =
            categories.filter { it.parentCategoryId == parentId }

        fun deleteAllCategories() = categories.clear()

        fun deleteCategories(parentId: String?) {
            categories.removeAll { it.parentCategoryId == parentId }
        }
    }

    inner class WidgetArticleDao {
        fun getWidgetArticles(widgetType: String?): List<KBWidgetsArticleEntity> = widgetArticles.filter { it.widgetType == widgetType }

        fun deleteWidgetArticles(widgetType: String?) {
            widgetArticles.removeAll { it.widgetType == widgetType }
        }

        fun insertWidgetArticles(list: List<KBWidgetsArticleEntity>) {
            widgetArticles.addAll(list)
        }
    }

    inner class AttachmentsDao {
        fun deleteAttachments(articleId: String?) {}
    }

    private val kbDao = KBDao()
    private val articleDao = DeskKBArticleDAO()
    private val widgetArticleDao = WidgetArticleDao()
    private val attachmentsDao = AttachmentsDao()

    fun deskKBDAO() = kbDao
    fun deskKBArticleDAO() = articleDao
    fun deskWidgetArticleDAO() = widgetArticleDao
    fun deskArticleAttachmentsDAO() = attachmentsDao

    fun clearAllTables() {
        categories.clear()
        articleDao.clear()
        widgetArticles.clear()
    }

    private fun toEntity(category: KBCategory, parentId: String?) =
        gson.fromJson(gson.toJson(category), KBCategoryEntitiy::class.java).also { it.parentCategoryId = parentId }

    /** Replaces the stored sub categories of parentId with the given ones and returns them. */
    fun syncKBCategories(parentId: String?, parent: KBCategory?, list: List<KBCategory>, hasNextData: Boolean): List<KBCategoryEntitiy> {
        if (!hasNextData) kbDao.deleteCategories(parentId)
        val entities = list.map { toEntity(it, parentId) }
        categories.addAll(entities)
        return entities
    }

    fun insertKBCategoriesByPermaLink(list: List<KBCategory>) {
        list.forEach { categories.add(toEntity(it, null)) }
    }

    fun updateKBArticle(article: KBArticleEntity, locale: String?) = articleDao.insertArticles(listOf(article))

    fun updateArticleVoteCount(articleId: String?, isLike: Boolean, locale: String?) {
        articleDao.getArticle(articleId, locale)?.let {
            if (isLike) it.likeCount = ((it.likeCount?.toIntOrNull() ?: 0) + 1).toString()
            else it.dislikeCount = ((it.dislikeCount?.toIntOrNull() ?: 0) + 1).toString()
        }
    }

    companion object {
        private var instance: DeskKBDatabase? = null

        @JvmStatic
        fun getInMemoryDatabaseDeskKBDatabase(context: Context): DeskKBDatabase =
            instance ?: DeskKBDatabase().also { instance = it }
    }
}
