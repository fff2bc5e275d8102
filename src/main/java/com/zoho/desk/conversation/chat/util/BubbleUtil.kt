package com.zoho.desk.conversation.chat.util

import android.view.View
import com.zoho.desk.conversation.chat.NewChatModel

/** The helpers of this file, called as BubbleUtil.fn(). */
internal object BubbleUtil {
/*
 * Picks the bubble type from the message's position in its group and passes it on with the view
 */
internal fun applyBubbleBackground(outMessageModel: NewChatModel, view: View, dimension: Int) {
    val chat = outMessageModel.message.chat
    // A message that is both top and bottom stands alone (FULL); one with neither flag sits
    // mid-group. These four cases cover every flag combination.
    val bubbleType: ZDColorUtil.BubbleType = when {
        !outMessageModel.isTop && !outMessageModel.isBottom -> ZDColorUtil.BubbleType.MIDDLE
        outMessageModel.isTop && outMessageModel.isBottom -> ZDColorUtil.BubbleType.FULL
        outMessageModel.isTop -> ZDColorUtil.BubbleType.TOP
        outMessageModel.isBottom -> ZDColorUtil.BubbleType.BOTTOM
        else -> return
    }

    BubbleDrawables.animateBubbleCorners(
        dimension, view, bubbleType, chat.direction
    )
}
}
