/*
 * Shows a message's layouts as swipeable cards in a ViewPager2, with a TabLayout of dots under it.
 * Each bind sets the holder's one adapter on the pager, hands it the message model, and replaces
 * the previous TabLayoutMediator with a newly attached one. The dots appear only when the message
 * has more than one layout.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.adapter.ZDNewColumnAdapter
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum

class CardPagerViewHolder(view: View, actionListener: ZDChatActionsInterface) :
    BaseChatHolder(view, actionListener) {

    val pager: ViewPager2 = itemView.findViewById(R.id.card_pager)
    val adapter: ZDNewColumnAdapter = ZDNewColumnAdapter(actionListener)
    val dotsTabs: TabLayout = itemView.findViewById(R.id.pager_dots)
    private var tabMediator: TabLayoutMediator? = null


    override fun bindContent() {
        pager.adapter = adapter
        adapter.submitData(messageModel)

        // Detaching the old mediator before making a new one keeps a recycled row from having two
        // mediators bound to the same tabs and pager.
        tabMediator?.detach()
        tabMediator = TabLayoutMediator(dotsTabs, pager) { tab, position ->
            onConfigureTab(
                tab,
                position
            )
        }.also { it.attach() }
        BubbleUtil.applyBubbleBackground(
            messageModel,
            container,
            ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT)
        )
        // One or zero layouts need no page indicator, so the dots are hidden then.
        dotsTabs.visibility = if (messageModel.message.layouts.size > 1) View.VISIBLE else View.GONE
    }

    override fun updatePayloadContent() {}


    companion object {
        private fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        }
    }
}
