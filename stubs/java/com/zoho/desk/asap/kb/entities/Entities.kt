package com.zoho.desk.asap.kb.entities

/* Stand-ins for the help-desk portal SDK (not the real SDK): the knowledge base's articles and
   categories as the portal answers them (read with Gson). */

/** An article; answer (its HTML) is there once its details were read. */
class KBArticleEntity {
    var rowId: Long = 0
    var id: String? = null
    var title: String? = null
    var summary: String? = null
    var answer: String? = null
    var locale: String? = null
    var categoryId: String? = null
    var permalink: String? = null
    var likeCount: String? = null
    var dislikeCount: String? = null
    var viewCount: String? = null
    var createdTime: String? = null
    private var categoryName: String? = null

    fun setCategoryName(name: String?) {
        categoryName = name
    }

    fun getCategoryName() = categoryName
}

/** An article shown by a home widget (widgetType: the widget's type). */
class KBWidgetsArticleEntity {
    var rowId: Long = 0
    var id: String? = null
    var title: String? = null
    var summary: String? = null
    var widgetType: String? = null
}

class KBCategoryEntitiy {
    var id: String? = null
    var name: String? = null
    var parentCategoryId: String? = null
    var rootCategoryId: String? = null
    var locale: String? = null
}
