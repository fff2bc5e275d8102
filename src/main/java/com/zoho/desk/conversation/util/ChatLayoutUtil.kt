/*
 * Works on a message whose layouts and chatLayouts lists are paired by index. One routine pulls
 * out the pairs of one layout type. The other sets selection flags on media items and hands the
 * updated chat layouts to an optional carousel view model.
 */
package com.zoho.desk.conversation.util

import com.zoho.desk.conversation.carousel.CarouselViewModel
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.pojo.Message

import org.json.JSONObject

object ChatLayoutUtil {
    @JvmStatic
    fun splitLayoutsByType(message: Message, type: String?): Pair<ArrayList<Layout>, ArrayList<ChatLayout>> {
        val filteredLayouts = ArrayList<Layout>()
        val filteredChatLayouts = ArrayList<ChatLayout>()
        // The index into layouts also reads chatLayouts, so chatLayouts must be at least as long
        // as layouts. A null type matches only layouts whose type is null.
        for ((i, layout) in message.layouts.withIndex()) {
            if (layout.type == type) {
                filteredLayouts.add(layout)
                filteredChatLayouts.add(message.chatLayouts[i])
            }
        }
        return Pair(filteredLayouts, filteredChatLayouts)
    }

    @JvmStatic
    fun updateSelectedLayouts(message:Message,selectedLayout:Layout,carouselViewModel: CarouselViewModel? , isSelected:Boolean) {
        val chatLayoutList = message.chatLayouts
        val layoutList = message.layouts
        val layoutId = selectedLayout.id
        for ((i, layout) in layoutList.withIndex()) {
            when (layout.type) {
                    "IMAGE", "AUDIO", "VIDEO" -> {
                    // JSONObject throws JSONException on content that is not valid JSON, and
                    // getString throws when "action" is absent.
                    val currentLayoutContent = JSONObject(layout.content)
                    if (currentLayoutContent.getString("action")== "REPLY"){
                        // REPLY items behave as a single choice: every REPLY item other than the
                        // chosen id is cleared. Selecting B after A leaves only B set, and
                        // deselecting clears them all.
                        chatLayoutList[i].isSelected = chatLayoutList[i].id == layoutId && isSelected
                    }else if (currentLayoutContent.getString("action")== "SELECT" && chatLayoutList[i].id==layoutId) {
                        // SELECT items change only the matching id, so several can stay selected
                        // at once.
                        chatLayoutList[i].isSelected = isSelected
                    }
                }
            }
        }
        carouselViewModel?.updateChatLayouts(chatLayoutList)
    }
    
}
