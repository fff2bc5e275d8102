package com.zoho.desk.asap.asap_community.entities

/* Stand-ins for the help-desk portal SDK (not the real SDK): the community's topics and
   categories as the portal answers them (read with Gson). */

/** A topic of the community. */
class TopicEntity {
    var rowId: Long = 0
    var id: String? = null
    var subject: String? = null
    var content: String? = null
    var categoryId: String? = null
    var type: String? = null
    var label: String? = null
    var createdTime: String? = null
    var latestCommentTime: String? = null
    var commentCount: String? = null
    var likeCount: String? = null
    var viewCount: String? = null
    var isFollowing: Boolean = false
    var voted: Boolean = false
    var detailsFetched: Boolean = false
}

/** A topic shown by a home widget (widgetType: the widget's type). */
class WidgetTopicEntity {
    var rowId: Long = 0
    var id: String? = null
    var subject: String? = null
    var widgetType: String? = null
}

class CommunityCategoryEntity {
    var id: String? = null
    var name: String? = null
}
