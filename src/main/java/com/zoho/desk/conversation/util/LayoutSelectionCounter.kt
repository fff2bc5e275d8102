package com.zoho.desk.conversation.util

import com.google.gson.Gson
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout

import java.util.Hashtable

object LayoutSelectionCounter {
    @JvmStatic
    fun countSelectableLayouts(
        layouts: List<Layout>,
        chatLayoutList: List<ChatLayout>
    ): Int {
        // The lists are paired by index, and chatLayoutList must be at least as long as layouts. An
        // item counts only if it is selected, its action is "SELECT" and its type is one of those
        // listed. Content with no "action" key reads as "" and is never counted.
        return layouts
            .indices
            .count{i ->
                val layout = layouts[i]
                val content = layout.content
                val layoutContent = Gson().fromJson(content, Hashtable::class.java)
                val action = if (layoutContent?.containsKey("action") == true) {
                    layoutContent["action"] as String?
                } else ""

                chatLayoutList[i].isSelected &&
                        action == "SELECT" &&
                        (layout.type == "IMAGE" ||
                                layout.type == "VIDEO" ||
                                layout.type == "AUDIO" ||
                                layout.type == "CARD" ||
                                layout.type == "BUTTON" ||
                                layout.type == "EMOJI" ||
                                layout.type == "URL_BUTTON")
            }
    }
}
