/*
 * Holds an article's URL, title and description as a mutable data class with its own string form.
 */
package com.zoho.desk.conversation.pojo

data class ZDArticleMeta (var articleUrl : String, var title : String, var description : String) {
    override fun toString(): String {
        return "ZDArticleMeta(articleUrl=$articleUrl, title=$title, description=$description)"
    }
}
