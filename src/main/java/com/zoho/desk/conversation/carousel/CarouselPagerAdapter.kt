/*
 * Feeds a pager one fragment per layout of a Message: a video fragment for VIDEO or AUDIO layouts
 * and an image fragment for any other type. updateMessage swaps in two index-aligned lists from
 * ChatLayoutUtil. Because getItemPosition always answers POSITION_NONE, every update makes the
 * pager rebuild all of its pages.
 */
package com.zoho.desk.conversation.carousel

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ChatLayoutUtil

/**
 * The manager is force-unwrapped, so passing null throws at construction.
 */
class CarouselPagerAdapter(manager: FragmentManager?, private val isClickable: Boolean) : FragmentStatePagerAdapter(manager!!) {

    private var message: Message? = null
    private var layouts = ArrayList<Layout>()
    private var chatLayouts = ArrayList<ChatLayout>()

    /**
     * Each page pairs layouts[i] with chatLayouts[i], so the two lists must share indexes. The
     * page label is one-based, so i = 0 of three layouts gives "1/3".
     */
    override fun getItem(i: Int): Fragment {
        return if (layouts[i].type == "IMAGE") {
            ImageCarouselFragment.newInstance(layouts[i], message, chatLayouts[i], isClickable, (i + 1).toString() + "/" + layouts.size)
        } else if (layouts[i].type == "VIDEO" || layouts[i].type == "AUDIO") {
            VideoCarouselFragment.newInstance(layouts[i], message, chatLayouts[i], isClickable, (i + 1).toString() + "/" + layouts.size, layouts[i].type, i)
        } else {
            ImageCarouselFragment.newInstance(layouts[i], message, chatLayouts[i], isClickable, (i + 1).toString() + "/" + layouts.size)
        }
    }


    fun updateMessage(message: Message, type: String?) {
        this.message = message
        val pair = ChatLayoutUtil.splitLayoutsByType(message, type)
        layouts = pair.first
        chatLayouts = pair.second
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return layouts.size
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
