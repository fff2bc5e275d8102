/*
 * Maps a layout to its text: CARD layouts yield the text field of their JSON content, and every
 * other type yields an empty string.
 */
package com.zoho.desk.conversation.detail

import com.zoho.desk.conversation.pojo.Layout

import org.json.JSONObject

object CardTextExtractor : (Layout) -> String {

    override fun invoke(updateLayout: Layout): String {

        return when (updateLayout.type) {
            "CARD" -> {
                val contentObject = JSONObject(updateLayout.content)
                contentObject.getString("text")
            }

            else -> {
                ""
            }
        }
    }
}
